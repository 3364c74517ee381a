// Host stand-in for Minecraft's player Inventory: 36 main slots, then 4 armour slots and the offhand.
package net.minecraft.world.entity.player;

import java.util.Arrays;

import net.minecraft.world.item.ItemStack;

public class Inventory {
    public static final int MAIN_SLOTS = 36;
    private final ItemStack[] slots = new ItemStack[MAIN_SLOTS + 5];

    public Inventory() {
        Arrays.fill(slots, ItemStack.EMPTY);
    }

    public int getContainerSize() {
        return slots.length;
    }

    public ItemStack getItem(int slot) {
        return slots[slot];
    }

    public void setItem(int slot, ItemStack stack) {
        slots[slot] = stack;
    }

    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack old = slots[slot];
        slots[slot] = ItemStack.EMPTY;
        return old;
    }

    /** Tops up matching stacks, then fills empty main slots; the stack's count drops by what fit. */
    public boolean add(ItemStack stack) {
        // An oversize stack goes whole into one empty slot here; Minecraft splits it at the
        // maximum stack size.
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int i = 0; i < MAIN_SLOTS && !stack.isEmpty(); i++) {
                ItemStack here = slots[i];
                if (pass == 0 && !here.isEmpty() && here.isSameItemSameComponents(stack)) {
                    int moved = Math.min(stack.getCount(), here.getMaxStackSize() - here.getCount());
                    here.setCount(here.getCount() + Math.max(0, moved));
                    stack.setCount(stack.getCount() - Math.max(0, moved));
                } else if (pass == 1 && here.isEmpty()) {
                    slots[i] = stack.copy();
                    stack.setCount(0);
                }
            }
        }
        return stack.isEmpty();
    }
}
