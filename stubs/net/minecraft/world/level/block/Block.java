// Host stand-in for Minecraft's Block: a block kind with its tags.
package net.minecraft.world.level.block;

import java.util.Set;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;

public class Block {
    final String name;
    final boolean replaceable;
    final Set<TagKey<Block>> tags;

    public Block(String name, boolean replaceable, Set<TagKey<Block>> tags) {
        this.name = name;
        this.replaceable = replaceable;
        this.tags = tags;
    }

    public BlockState defaultBlockState() {
        return new BlockState(this, 0);
    }

    public boolean isReplaceable() {
        return replaceable;
    }

    /**
     * Tags are fixed when the block is built here, while Minecraft loads them from data packs.
     */
    public boolean hasTag(TagKey<Block> tag) {
        return tags.contains(tag);
    }

    @Override
    public String toString() {
        return name;
    }
}
