// Host stand-in for Minecraft's BlockState: a block and, for crops, its age.
package net.minecraft.world.level.block.state;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public record BlockState(Block getBlock, int age) {
    public boolean isAir() {
        return getBlock == Blocks.AIR;
    }

    public boolean canBeReplaced() {
        return getBlock.isReplaceable();
    }

    public boolean is(Block block) {
        return getBlock == block;
    }

    public boolean is(TagKey<Block> tag) {
        return getBlock.hasTag(tag);
    }

    public boolean hasProperty(IntegerProperty property) {
        return property == CropBlock.AGE && getBlock instanceof CropBlock;
    }

    /**
     * Any age is accepted here, while Minecraft throws for a value the property does not allow.
     */
    public BlockState setValue(IntegerProperty property, int value) {
        if (!hasProperty(property)) throw new IllegalArgumentException(property + " is not on " + getBlock);
        return new BlockState(getBlock, value);
    }
}
