// Host stand-in for Minecraft's Blocks: the blocks the mod names, the ground, and some plants for the tags.
package net.minecraft.world.level.block;

import java.util.Set;

import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;

public final class Blocks {
    public static final Block AIR = block("air", true);
    public static final Block STONE = block("stone", false);
    public static final Block BEDROCK = block("bedrock", false);
    public static final Block OBSIDIAN = block("obsidian", false);
    public static final Block COBWEB = block("cobweb", false);
    public static final Block SLIME_BLOCK = block("slime_block", false);
    public static final Block HONEY_BLOCK = block("honey_block", false);
    public static final Block BLUE_ICE = block("blue_ice", false);
    public static final Block FARMLAND = block("farmland", false);
    public static final Block LAVA = block("lava", true);
    public static final Block SHORT_GRASS = block("short_grass", true);
    public static final Block TALL_GRASS = block("tall_grass", true);
    public static final Block FERN = block("fern", true);
    public static final Block LARGE_FERN = block("large_fern", true);
    public static final Block DEAD_BUSH = block("dead_bush", true);
    public static final Block SUGAR_CANE = block("sugar_cane", false);
    public static final Block BAMBOO = block("bamboo", false);
    public static final Block MOSS_CARPET = block("moss_carpet", false);
    public static final Block HANGING_ROOTS = block("hanging_roots", true);
    public static final Block AZALEA = block("azalea", false);
    public static final Block FLOWERING_AZALEA = block("flowering_azalea", false);
    public static final Block POPPY = new Block("poppy", false, Set.<TagKey<Block>>of(BlockTags.FLOWERS));
    public static final Block OAK_LEAVES = new Block("oak_leaves", false, Set.<TagKey<Block>>of(BlockTags.LEAVES));
    /**
     * These crops carry no tags here, so checking them against BlockTags.CROPS gives false, unlike
     * Minecraft, whose crops tag lists all four.
     */
    public static final Block WHEAT = new CropBlock("wheat");
    public static final Block CARROTS = new CropBlock("carrots");
    public static final Block POTATOES = new CropBlock("potatoes");
    public static final Block BEETROOTS = new CropBlock("beetroots");

    private Blocks() {
    }

    /**
     * Blocks made here get no tags, though in Minecraft blocks such as stone and bedrock belong to
     * several.
     */
    private static Block block(String name, boolean replaceable) {
        return new Block(name, replaceable, Set.of());
    }
}
