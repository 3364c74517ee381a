package com.zalsavan.randommob;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import it.unimi.dsi.fastutil.ints.IntList;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.FireworkExplosion;
import net.minecraft.world.item.component.Fireworks;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

public class ChaosMobMod {

    /**
     * 600 ticks at 20 ticks per second is 30 seconds.
     */
    private static final int DEFAULT_INTERVAL_TICKS = 600; // 30 seconds

    /**
     * All minigame state is static, so every instance of this class shares one game.
     */
    private static boolean isRunning = false;
    private static boolean chatMessagesEnabled = true;
    private static int timerTicks = 0;
    /**
     * Changed by settime. The bound the timer is clamped to while running.
     */
    private static int currentMaxTicks = DEFAULT_INTERVAL_TICKS;

    private static ServerBossEvent bossBar;

    private static final Random RANDOM = new Random();

    private static boolean partyPending = false;
    private static int partyCountdownTicks = 0;
    private static int partyActiveTicks = 0;
    private static MinecraftServer partyServer = null;
    private static GameDifficulty currentDifficulty = GameDifficulty.NORMAL;

    private static final FireworkExplosion.Shape[] FIREWORK_SHAPES = {
            FireworkExplosion.Shape.SMALL_BALL,
            FireworkExplosion.Shape.LARGE_BALL,
            FireworkExplosion.Shape.STAR,
            FireworkExplosion.Shape.CREEPER,
            FireworkExplosion.Shape.BURST
    };

    // Sneeze: pushes the entity backwards from where it is facing and sprays sneeze particles in front of it
    private static void sneeze(LivingEntity entity) {
        if (!(entity.level() instanceof ServerLevel level)) return;
        Vec3 facing = entity.getLookAngle().normalize();
        // Recoil opposite to the look direction
        entity.setDeltaMovement(facing.x * -0.7, 0.25, facing.z * -0.7);
        entity.hasImpulse = true;
        // hurtMarked makes the server send the new velocity to the client. Without it, a player's
        // recoil may not be applied client-side.
        entity.hurtMarked = true;
        // Visual spray: small sneeze cloud in front of entity
        level.sendParticles(ParticleTypes.SNEEZE,
                entity.getX() + facing.x, entity.getEyeY(), entity.getZ() + facing.z,
                12, 0.2, 0.2, 0.2, 0.05);
        level.playSound(null, entity.blockPosition(),
                SoundEvents.PANDA_SNEEZE, SoundSource.HOSTILE, 1.0f, 0.8f + RANDOM.nextFloat() * 0.6f);
    }

    private static void spawnDeathFireworks(ServerLevel level, LivingEntity entity) {
        // nextInt(3) yields 0 to 2, giving 3 to 5 rockets.
        int rocketCount = 3 + RANDOM.nextInt(3); // 3-5 rockets
        for (int i = 0; i < rocketCount; i++) {
            ItemStack firework = new ItemStack(Items.FIREWORK_ROCKET);
            FireworkExplosion.Shape shape = FIREWORK_SHAPES[RANDOM.nextInt(FIREWORK_SHAPES.length)];
            FireworkExplosion explosion = new FireworkExplosion(
                    shape,
                    IntList.of(RANDOM.nextInt(0xFFFFFF), RANDOM.nextInt(0xFFFFFF)),
                    IntList.of(RANDOM.nextInt(0xFFFFFF)),
                    RANDOM.nextBoolean(), RANDOM.nextBoolean()
            );
            // A flight duration of 1 makes the rockets burst shortly after launch.
            firework.set(DataComponents.FIREWORKS, new Fireworks(1, List.of(explosion)));
            FireworkRocketEntity rocket = new FireworkRocketEntity(
                    level,
                    entity.getX() + (RANDOM.nextDouble() - 0.5) * 1.5,
                    entity.getY() + 0.5,
                    entity.getZ() + (RANDOM.nextDouble() - 0.5) * 1.5,
                    firework
            );
            level.addFreshEntity(rocket);
        }
        level.playSound(null, entity.blockPosition(),
                SoundEvents.FIREWORK_ROCKET_LAUNCH, SoundSource.HOSTILE, 1.0f, 1.0f);
    }

    // Summoned mobs are picked by weighted random from the spawnable types
    private static void spawnSummonedMob(ServerLevel level, LivingEntity summoner) {
        List<EntityType<?>> types = getSpawnableEntityTypes();
        // With no spawnable types, nothing is summoned and no sound plays.
        if (types.isEmpty()) return;
        EntityType<?> type = pickWeightedSpawnType(types);
        Entity created = type.create(level);
        // create can yield null or a non-living entity. Both are skipped silently.
        if (!(created instanceof LivingEntity summoned)) return;

        // Spawn near the summoner
        summoned.setPos(
                summoner.getX() + (RANDOM.nextDouble() - 0.5) * 4,
                summoner.getY(),
                summoner.getZ() + (RANDOM.nextDouble() - 0.5) * 4
        );

        if (summoned instanceof Mob mob) {
            mob.finalizeSpawn(level, level.getCurrentDifficultyAt(summoned.blockPosition()), MobSpawnType.COMMAND, null);
        }

        // Inherit modifiers from the summoner
        inheritHelperFrom(summoned, summoner);
        level.addFreshEntity(summoned);
        level.playSound(null, summoner.blockPosition(),
                SoundEvents.EVOKER_CAST_SPELL, SoundSource.HOSTILE, 0.7f, 0.9f);
    }

    private static final Block[] FARM_CROPS = {
            Blocks.POTATOES, Blocks.CARROTS, Blocks.WHEAT, Blocks.BEETROOTS
    };

    private static void equipArmor(LivingEntity entity, Item helmet, Item chest,
                                   Item legs, Item boots) {
        // All four armor slots are overwritten, and anything already worn is replaced.
        entity.setItemSlot(EquipmentSlot.HEAD, new ItemStack(helmet));
        entity.setItemSlot(EquipmentSlot.CHEST, new ItemStack(chest));
        entity.setItemSlot(EquipmentSlot.LEGS, new ItemStack(legs));
        entity.setItemSlot(EquipmentSlot.FEET, new ItemStack(boots));
    }

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

        dispatcher.register(Commands.literal("start")
                .requires(src -> src.hasPermission(2))
                .executes(ctx -> {
                    // Returning 0 reports the command as failed, and the minigame is not started
                    // twice.
                    if (isRunning) {
                        ctx.getSource().sendFailure(Component.translatable("chat.randommob.already_running"));
                        return 0;
                    }
                    startMinigame(ctx.getSource().getServer());
                    return 1;
                })
        );

        dispatcher.register(Commands.literal("stop")
                .requires(src -> src.hasPermission(2))
                .executes(ctx -> {
                    if (!isRunning) {
                        ctx.getSource().sendFailure(Component.translatable("chat.randommob.not_running"));
                        return 0;
                    }
                    stopMinigame(ctx.getSource().getServer(), false);
                    return 1;
                })
        );

        dispatcher.register(Commands.literal("enablechatmessage")
                .requires(src -> src.hasPermission(2))
                .executes(ctx -> {
                    chatMessagesEnabled = true;
                    // The static flag and Config are updated together, so the two stay in step.
                    Config.setSpawnChatEnabled(true);
                    ctx.getSource().sendSuccess(() -> Component.translatable("chat.randommob.chat_enabled").withStyle(ChatFormatting.AQUA), true);
                    return 1;
                })
        );

        dispatcher.register(Commands.literal("disablechatmessage")
                .requires(src -> src.hasPermission(2))
                .executes(ctx -> {
                    chatMessagesEnabled = false;
                    Config.setSpawnChatEnabled(false);
                    ctx.getSource().sendSuccess(() -> Component.translatable("chat.randommob.chat_disabled").withStyle(ChatFormatting.AQUA), true);
                    return 1;
                })
        );

        // No permission requirement, so any player can read the help.
        dispatcher.register(Commands.literal("modhelp")
                .executes(ctx -> {
                    ctx.getSource().sendSuccess(() -> Component.translatable("chat.randommob.help.header")
                            .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD), false);
                    for (int i = 1; i <= 8; i++) {
                        // The lambda needs an effectively final copy of the loop counter.
                        // Translation keys help.line1 through help.line8 must exist.
                        final int line = i;
                        ctx.getSource().sendSuccess(() -> Component.translatable("chat.randommob.help.line" + line), false);
                    }
                    return 1;
                })
        );

        LiteralArgumentBuilder<CommandSourceStack> setDifficulty = Commands.literal("setdifficulty")
                .requires(src -> src.hasPermission(2));
        // Each difficulty gets its own literal subcommand. The lambda captures d from the enhanced
        // for loop.
        for (GameDifficulty d : GameDifficulty.values()) {
            setDifficulty.then(Commands.literal(d.getId())
                    .executes(ctx -> {
                        // Both Config and the static field are updated, so the active game and the
                        // stored setting agree.
                        Config.setDifficulty(d);
                        currentDifficulty = d;
                        ctx.getSource().sendSuccess(() -> Component.translatable("chat.randommob.difficulty_set",
                                d.getDisplayName()).withStyle(ChatFormatting.YELLOW), true);
                        return 1;
                    })
            );
        }
        // Running setdifficulty with no argument only reports the current difficulty and changes
        // nothing.
        setDifficulty.executes(ctx -> {
            ctx.getSource().sendSuccess(() -> Component.translatable("chat.randommob.difficulty_current",
                    currentDifficulty.getDisplayName()).withStyle(ChatFormatting.AQUA), false);
            return 1;
        });
        dispatcher.register(setDifficulty);

        LiteralArgumentBuilder<CommandSourceStack> setTime = Commands.literal("settime")
                .requires(src -> src.hasPermission(2));
        for (int seconds : new int[]{15, 30, 60, 90, 120}) {
            setTime.then(Commands.literal(String.valueOf(seconds))
                    .executes(ctx -> {
                        Config.setSpawnIntervalSeconds(seconds);
                        // Only the preset values registered above are accepted. 90 seconds becomes
                        // 1800 ticks at 20 ticks per second.
                        currentMaxTicks = seconds * 20;
                        if (isRunning) {
                            // When the interval is shortened while running, clamp the timer so it
                            // never exceeds the new maximum. For example, switching from 120 to 15
                            // seconds with 1800 ticks left leaves 300.
                            if (timerTicks > currentMaxTicks) timerTicks = currentMaxTicks;
                            if (bossBar != null) ModFeedback.updateBossBar(bossBar, timerTicks, currentMaxTicks, false, false, 0);
                        }
                        ctx.getSource().sendSuccess(() -> Component.translatable("chat.randommob.time_set",
                                seconds).withStyle(ChatFormatting.YELLOW), true);
                        return 1;
                    })
            );
        }
        dispatcher.register(setTime);

        LiteralArgumentBuilder<CommandSourceStack> blacklist = Commands.literal("blacklist")
                .requires(src -> src.hasPermission(2));
        blacklist.then(Commands.literal("list")
                .executes(ctx -> {
                    Set<ResourceLocation> ids = EntityBlacklist.getBlacklisted();
                    if (ids.isEmpty()) {
                        ctx.getSource().sendSuccess(() -> Component.translatable("chat.randommob.blacklist.empty")
                                .withStyle(ChatFormatting.GRAY), false);
                    } else {
                        // The header receives the count, and then each id is listed with its
                        // entity description.
                        ctx.getSource().sendSuccess(() -> Component.translatable("chat.randommob.blacklist.header", ids.size())
                                .withStyle(ChatFormatting.YELLOW, ChatFormatting.BOLD), false);
                        for (ResourceLocation id : ids) {
                            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(id);
                            ctx.getSource().sendSuccess(() -> Component.literal(" - ")
                                    .append(type.getDescription()).append(
                                            Component.literal(" (" + id + ")").withStyle(ChatFormatting.DARK_GRAY)), false);
                        }
                    }
                    return 1;
                })
        );
        blacklist.then(Commands.literal("add")
                .then(Commands.argument("entity", StringArgumentType.greedyString())
                        .suggests((ctx, sb) -> {
                            // Suggests only base spawnable types that are not already blacklisted.
                            for (EntityType<?> type : EntityBlacklist.getBaseSpawnableTypes()) {
                                ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
                                if (!EntityBlacklist.isBlacklisted(id)) {
                                    sb.suggest(id.toString());
                                }
                            }
                            return sb.buildFuture();
                        })
                        .executes(ctx -> {
                            String raw = StringArgumentType.getString(ctx, "entity");
                            Optional<ResourceLocation> id = parseEntityId(raw);
                            if (id.isEmpty()) {
                                ctx.getSource().sendFailure(Component.translatable("chat.randommob.blacklist.invalid", raw));
                                return 0;
                            }
                            // Every add result maps to a message. Only SUCCESS returns 1, and a
                            // LAST_MOB result is reported as a failure.
                            return switch (EntityBlacklist.add(id.get())) {
                                case SUCCESS -> {
                                    ctx.getSource().sendSuccess(() -> Component.translatable(
                                            "chat.randommob.blacklist.added", id.get().toString())
                                            .withStyle(ChatFormatting.GREEN), true);
                                    yield 1;
                                }
                                case ALREADY -> {
                                    ctx.getSource().sendFailure(Component.translatable(
                                            "chat.randommob.blacklist.already", id.get().toString()));
                                    yield 0;
                                }
                                case INVALID -> {
                                    ctx.getSource().sendFailure(Component.translatable(
                                            "chat.randommob.blacklist.invalid", raw));
                                    yield 0;
                                }
                                case LAST_MOB -> {
                                    ctx.getSource().sendFailure(Component.translatable(
                                            "chat.randommob.blacklist.last_mob"));
                                    yield 0;
                                }
                            };
                        })
                )
        );
        blacklist.then(Commands.literal("remove")
                .then(Commands.argument("entity", StringArgumentType.greedyString())
                        .suggests((ctx, sb) -> {
                            // Suggests only ids currently on the blacklist.
                            for (ResourceLocation id : EntityBlacklist.getBlacklisted()) {
                                sb.suggest(id.toString());
                            }
                            return sb.buildFuture();
                        })
                        .executes(ctx -> {
                            String raw = StringArgumentType.getString(ctx, "entity");
                            Optional<ResourceLocation> id = parseEntityId(raw);
                            if (id.isEmpty()) {
                                ctx.getSource().sendFailure(Component.translatable("chat.randommob.blacklist.invalid", raw));
                                return 0;
                            }
                            // Any result other than SUCCESS is reported as not found.
                            if (EntityBlacklist.remove(id.get()) == EntityBlacklist.RemoveResult.SUCCESS) {
                                ctx.getSource().sendSuccess(() -> Component.translatable(
                                        "chat.randommob.blacklist.removed", id.get().toString())
                                        .withStyle(ChatFormatting.GREEN), true);
                                return 1;
                            }
                            ctx.getSource().sendFailure(Component.translatable(
                                    "chat.randommob.blacklist.not_found", id.get().toString()));
                            return 0;
                        })
                )
        );
        dispatcher.register(blacklist);

        //setmodifier [modifier]
        LiteralArgumentBuilder<CommandSourceStack> setmodifier = Commands.literal("setmodifier")
                .requires(src -> src.hasPermission(2))
                .then(Commands.argument("modifier", StringArgumentType.word())
                        .suggests((ctx, sb) -> {
                            for (GameModifier mod : GameModifier.values()) {
                                sb.suggest(mod.commandName);
                            }
                            return sb.buildFuture();
                        })
                        .executes(ctx -> {
                            String modName = StringArgumentType.getString(ctx, "modifier");
                            Optional<GameModifier> found = GameModifier.findByCommandName(modName);
                            if (found.isEmpty()) {
                                ctx.getSource().sendFailure(Component.translatable(
                                        "chat.randommob.unknown_modifier", modName));
                                return 0;
                            }
                            GameModifier chosenMod = found.get();
                            MinecraftServer server = ctx.getSource().getServer();
                            // INSANE_PARTY is refused when the minigame is not running. All other
                            // modifiers can be spawned at any time.
                            if (chosenMod == GameModifier.INSANE_PARTY && !isRunning) {
                                ctx.getSource().sendFailure(Component.translatable("chat.randommob.not_running"));
                                return 0;
                            }
                            List<ServerPlayer> players = server.getPlayerList().getPlayers();
                            if (players.isEmpty()) {
                                ctx.getSource().sendFailure(Component.translatable("chat.randommob.no_players"));
                                return 0;
                            }
                            ServerPlayer target;
                            // getPlayerOrException throws when the source is not a player, such as
                            // the console or a command block. In that case a random online player
                            // becomes the target. The empty-list check above keeps the nextInt
                            // bound positive.
                            try {
                                target = ctx.getSource().getPlayerOrException();
                            } catch (Exception e) {
                                target = players.get(RANDOM.nextInt(players.size()));
                            }
                            ServerLevel level = target.serverLevel();
                            List<EntityType<?>> types = getSpawnableEntityTypes();
                            if (types.isEmpty()) {
                                ctx.getSource().sendFailure(Component.translatable("chat.randommob.no_entity_types"));
                                return 0;
                            }
                            EntityType<?> type = pickWeightedSpawnType(types);
                            Entity created = type.create(level);
                            if (!(created instanceof LivingEntity living)) return 1;
                            // The position is set before finalizeSpawn, because finalizeSpawn is
                            // given the local difficulty at this block position.
                            living.setPos(target.getX(), target.getY(), target.getZ());
                            if (living instanceof Mob mob) {
                                mob.finalizeSpawn(level, level.getCurrentDifficultyAt(living.blockPosition()), MobSpawnType.COMMAND, null);
                            }
                            applyModifier(living, chosenMod);
                            // Reaching here with partyPending set means the created mob is never
                            // added to the world. Instead the command arms the party countdown:
                            // 100 ticks is 5 seconds at 20 ticks per second, the same 5 passed to
                            // the broadcast message.
                            if (partyPending) {
                                // A countdown or party that is already running counts as active.
                                // The pending flag is still cleared before failing, so it does not
                                // carry over to the next setmodifier call.
                                boolean insaneActive = partyCountdownTicks > 0 || partyActiveTicks > 0;
                                if (insaneActive) {
                                    partyPending = false;
                                    ctx.getSource().sendFailure(Component.translatable(
                                            "chat.randommob.party_already_running"));
                                    return 0;
                                }
                                // Clear the flag before arming the countdown, so the pending state
                                // and the countdown state are never both set.
                                partyPending = false;
                                partyCountdownTicks = 100;
                                partyServer = server;
                                server.getPlayerList().broadcastSystemMessage(Component.translatable(
                                                "chat.randommob.party_starting", 5)
                                        .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD), false);
                                return 1;
                            }
                            level.addFreshEntity(living);
                            ModFeedback.playModifierSpawn(level, living, chosenMod);
                            ctx.getSource().sendSuccess(() -> Component.translatable(
                                    "chat.randommob.setmodifier", living.getDisplayName(),
                                    chosenMod.getDisplayName()).withStyle(ChatFormatting.GREEN), true);
                            // For roulette, the starting modifier is announced right after
                            // spawning, if one is present.
                            if (chosenMod == GameModifier.INSANE_ROULETTE) {
                                getRouletteCurrentModifier(living)
                                        .ifPresent(current -> broadcastRouletteModifier(living, current));
                            }
                            return 1;
                        })
                );
        dispatcher.register(setmodifier);
    }
}
