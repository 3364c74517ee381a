// Host stand-in for Minecraft's CropBlock: a plant with a growth age.
package net.minecraft.world.level.block;

import java.util.Set;

import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class CropBlock extends Block {
    public static final IntegerProperty AGE = new IntegerProperty("age");

    public CropBlock(String name) {
        super(name, false, Set.of());
    }
}
