// Host stand-in for Minecraft's Player: profile, inventory, carried stack, XP and food exhaustion.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory();
    public AbstractContainerMenu containerMenu = new AbstractContainerMenu();
    public int experienceLevel;
    public int totalExperience;
    public float experienceProgress;
    private float foodExhaustion;

    protected Player(Level level, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        setUUID(gameProfile.getId());
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    public Inventory getInventory() {
        return inventory;
    }

    @Override
    public Component getName() {
        return Component.literal(gameProfile.getName());
    }

    /**
     * Drops the message; Minecraft shows it to the player.
     */
    public void displayClientMessage(Component message, boolean actionBar) {
    }

    /** Points a player needs to get from this level to the next. */
    public static int xpNeededForLevel(int level) {
        return level >= 30 ? 112 + (level - 30) * 9 : level >= 15 ? 37 + (level - 15) * 5 : 7 + level * 2;
    }

    public int getXpNeededForNextLevel() {
        return xpNeededForLevel(experienceLevel);
    }

    public void giveExperiencePoints(int points) {
        // Level is recomputed from the total; Minecraft advances the current level's progress
        // instead.
        setTotalExperience(totalExperience + points);
    }

    /** Changing levels adds or takes the points those levels hold, so progress within a level stays. */
    public void giveExperienceLevels(int levels) {
        // Minecraft only shifts the level (zeroing all XP below zero) and keeps totalExperience;
        // here the crossed levels' points are added or taken.
        int target = Math.max(0, experienceLevel + levels);
        int total = totalExperience;
        for (int l = experienceLevel; l < target; l++) total += xpNeededForLevel(l);
        for (int l = experienceLevel - 1; l >= target; l--) total -= xpNeededForLevel(l);
        totalExperience = Math.max(0, total);
        experienceLevel = target;
    }

    private void setTotalExperience(int total) {
        totalExperience = Math.max(0, total);
        int level = 0;
        int rest = totalExperience;
        while (rest >= xpNeededForLevel(level)) rest -= xpNeededForLevel(level++);
        experienceLevel = level;
        experienceProgress = rest / (float) xpNeededForLevel(level);
    }

    public void causeFoodExhaustion(float exhaustion) {
        foodExhaustion += exhaustion;
    }

    public float getFoodExhaustion() {
        return foodExhaustion;
    }

    /** Drops the stack in front of the player as an item entity. */
    public ItemEntity drop(ItemStack stack, boolean includeThrowerName) {
        if (stack.isEmpty()) return null;
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        item.setDeltaMovement(getLookAngle().scale(0.3));
        level().addFreshEntity(item);
        return item;
    }
}
