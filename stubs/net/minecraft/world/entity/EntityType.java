// Host stand-in for Minecraft's EntityType: the types the mod names plus the two golems, with size and base attributes.
package net.minecraft.world.entity;

import java.util.function.BiFunction;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.animal.Bee;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    public static final EntityType<Player> PLAYER = register("player", null, MobCategory.MISC, false, 0.6F, 1.8F, 20, 1, 0);
    public static final EntityType<Zombie> ZOMBIE = register("zombie", Zombie::new, MobCategory.MONSTER, true, 0.6F, 1.95F, 20, 3, 0);
    public static final EntityType<Monster> WARDEN = register("warden", Monster::new, MobCategory.MONSTER, true, 0.9F, 2.9F, 500, 30, 1);
    public static final EntityType<Monster> WITHER = register("wither", Monster::new, MobCategory.MONSTER, true, 0.9F, 3.5F, 300, 2, 0);
    public static final EntityType<EnderDragon> ENDER_DRAGON = register("ender_dragon", EnderDragon::new, MobCategory.MONSTER, true, 16F, 8F, 200, 10, 0);
    public static final EntityType<Bee> BEE = register("bee", Bee::new, MobCategory.CREATURE, true, 0.7F, 0.6F, 10, 2, 0);
    public static final EntityType<Chicken> CHICKEN = register("chicken", Chicken::new, MobCategory.CREATURE, true, 0.4F, 0.7F, 4, 1, 0);
    public static final EntityType<PathfinderMob> IRON_GOLEM = register("iron_golem", PathfinderMob::new, MobCategory.MISC, true, 1.4F, 2.7F, 100, 15, 1);
    public static final EntityType<PathfinderMob> SNOW_GOLEM = register("snow_golem", PathfinderMob::new, MobCategory.MISC, true, 0.7F, 1.9F, 4, 1, 0);
    public static final EntityType<LightningBolt> LIGHTNING_BOLT = register("lightning_bolt", LightningBolt::new, MobCategory.MISC, true, 0F, 0F, 0, 0, 0);
    public static final EntityType<Entity> ITEM = register("item", null, MobCategory.MISC, true, 0.25F, 0.25F, 0, 0, 0);
    public static final EntityType<Entity> TNT = register("tnt", null, MobCategory.MISC, true, 0.98F, 0.98F, 0, 0, 0);
    public static final EntityType<Entity> FIREWORK_ROCKET = register("firework_rocket", null, MobCategory.MISC, true, 0.25F, 0.25F, 0, 0, 0);
    public static final EntityType<Entity> EXPERIENCE_ORB = register("experience_orb", null, MobCategory.MISC, true, 0.5F, 0.5F, 0, 0, 0);

    private final BiFunction<EntityType<T>, Level, T> factory;
    private final MobCategory category;
    private final boolean summonable;
    final float width;
    final float height;
    /**
     * Minecraft takes a living type's base max health, attack damage and knockback resistance from
     * DefaultAttributes, not from the EntityType; this stub keeps them here for LivingEntity's
     * constructor to read.
     */
    final double maxHealth;
    final double attackDamage;
    final double knockbackResistance;

    private EntityType(BiFunction<EntityType<T>, Level, T> factory, MobCategory category, boolean summonable, float width,
                       float height, double maxHealth, double attackDamage, double knockbackResistance) {
        this.factory = factory;
        this.category = category;
        this.summonable = summonable;
        this.width = width;
        this.height = height;
        this.maxHealth = maxHealth;
        this.attackDamage = attackDamage;
        this.knockbackResistance = knockbackResistance;
    }

    private static <T extends Entity> EntityType<T> register(String path, BiFunction<EntityType<T>, Level, T> factory,
            MobCategory category, boolean summonable, float width, float height, double maxHealth, double attack, double knockback) {
        return BuiltInRegistries.ENTITY_TYPE.register(ResourceLocation.withDefaultNamespace(path),
                new EntityType<>(factory, category, summonable, width, height, maxHealth, attack, knockback));
    }

    public static void bootstrap() {
    }

    /** A fresh entity that is not yet in the level; null for types that cannot be made this way. */
    public T create(Level level) {
        return factory == null ? null : factory.apply(this, level);
    }

    public MobCategory getCategory() {
        return category;
    }

    public boolean canSummon() {
        return summonable;
    }

    public Component getDescription() {
        return Component.translatable("entity.minecraft." + BuiltInRegistries.ENTITY_TYPE.getKey(this).getPath());
    }
}
