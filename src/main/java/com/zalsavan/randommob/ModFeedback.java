/*
 * Sends the mod's player-facing feedback from the server: title screens, sounds, particles, chat
 * lines and the boss bar. Title broadcasts loop over the online player list and call showTitle for
 * each player. The game start, finish, stop and party helpers choose the translation keys and
 * colours. updateBossBar redraws a ServerBossEvent on each call, choosing between a party
 * countdown, an active party and the normal spawn timer. playModifierSpawn and formatSpawnMessage
 * shape their output from the modifier's tier and display name.
 */
package com.zalsavan.randommob;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class ModFeedback {
    private ModFeedback() {
    }

    /**
     * Timings are in ticks: 12 to fade in, 50 to stay and 12 to fade out. The timing packet goes
     * first so it applies to the text sent after it.
     */
    public static void showTitle(ServerPlayer player, Component title, Component subtitle) {
        player.connection.send(new ClientboundSetTitlesAnimationPacket(12, 50, 12));
        player.connection.send(new ClientboundSetTitleTextPacket(title));
        player.connection.send(new ClientboundSetSubtitleTextPacket(subtitle));
    }

    public static void broadcastTitle(MinecraftServer server, Component title, Component subtitle) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            showTitle(player, title, subtitle);
        }
    }

    public static void playGameStart(MinecraftServer server) {
        broadcastTitle(
                server,
                Component.translatable("title.randommob.started")
                        .withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD),
                Component.translatable("subtitle.randommob.started").withStyle(ChatFormatting.GRAY)
        );
        // A null player argument sends the sound to everyone near the position. Each player gets
        // it at their own position in their own level, so each one hears the start cue.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            player.level().playSound(null, player.blockPosition(), SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.MASTER, 0.8F, 1.1F);
        }
    }

    public static void playGameFinished(MinecraftServer server) {
        broadcastTitle(
                server,
                Component.translatable("title.randommob.finished")
                        .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD),
                Component.translatable("subtitle.randommob.finished").withStyle(ChatFormatting.YELLOW)
        );
    }

    public static void playGameStopped(MinecraftServer server) {
        broadcastTitle(
                server,
                Component.translatable("title.randommob.stopped")
                        .withStyle(ChatFormatting.RED, ChatFormatting.BOLD),
                Component.translatable("subtitle.randommob.stopped").withStyle(ChatFormatting.GRAY)
        );
    }

    public static void playPartyStart(MinecraftServer server) {
        broadcastTitle(
                server,
                Component.translatable("title.randommob.party")
                        .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD),
                Component.translatable("subtitle.randommob.party")
                        .withStyle(ChatFormatting.YELLOW, ChatFormatting.BOLD)
        );
        // The false flag sends the line as chat rather than to the action bar.
        server.getPlayerList().broadcastSystemMessage(
                Component.translatable("chat.randommob.party_active")
                        .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD),
                false
        );
    }

    /**
     * A party countdown takes precedence over an active party, and either one returns before the
     * timer branch runs. Ticks turn into seconds rounded up at 20 ticks per second, so 21 ticks
     * shows 2 seconds.
     */
    public static void updateBossBar(
            ServerBossEvent bossBar,
            int timerTicks,
            int maxTicks,
            boolean partyCountdown,
            boolean partyActive,
            int partyTicksLeft
    ) {
        if (partyCountdown) {
            int seconds = (int) Math.ceil(partyTicksLeft / 20.0D);
            bossBar.setColor(BossEvent.BossBarColor.PINK);
            bossBar.setOverlay(BossEvent.BossBarOverlay.NOTCHED_10);
            bossBar.setName(
                    Component.translatable("bossbar.randommob.party_countdown", seconds)
                            .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD)
            );
            // The countdown bar is full at 100 ticks (5 seconds) and is floored at 0.05 so it
            // never looks empty. For example, 30 ticks left shows 2 seconds and progress 0.3.
            bossBar.setProgress(Math.max(0.05F, partyTicksLeft / 100.0F));
            return;
        }

        if (partyActive) {
            bossBar.setColor(BossEvent.BossBarColor.PURPLE);
            bossBar.setOverlay(BossEvent.BossBarOverlay.NOTCHED_20);
            int seconds = (int) Math.ceil(partyTicksLeft / 20.0D);
            bossBar.setName(
                    Component.translatable("bossbar.randommob.party_active", seconds)
                            .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD)
            );
            // The party bar scales against 600 ticks (30 seconds), with the same 0.05 floor. For
            // example, 300 ticks left gives progress 0.5 and 15 seconds.
            bossBar.setProgress(Math.max(0.05F, partyTicksLeft / 600.0F));
            return;
        }

        // A maxTicks of zero or less yields 0 instead of dividing. For example, 200 of 600 ticks
        // gives 0.333, just above 0.33, so the bar turns yellow.
        float progress = maxTicks > 0 ? (float) timerTicks / maxTicks : 0.0F;
        // Because seconds round up, the label turns red from 100 ticks down: 101 ticks shows 6
        // seconds in white, while 81 ticks shows 5 in red.
        int secondsLeft = (int) Math.ceil(timerTicks / 20.0D);
        bossBar.setOverlay(BossEvent.BossBarOverlay.PROGRESS);
        bossBar.setName(
                Component.translatable("bossbar.randommob.timer", secondsLeft)
                        .withStyle(
                                secondsLeft <= 5 ? ChatFormatting.RED : ChatFormatting.WHITE,
                                ChatFormatting.BOLD
                        )
        );
        // Colour bands: above 0.66 is green, above 0.33 is yellow, and anything else is red,
        // including 0.
        if (progress > 0.66F) {
            bossBar.setColor(BossEvent.BossBarColor.GREEN);
        } else if (progress > 0.33F) {
            bossBar.setColor(BossEvent.BossBarColor.YELLOW);
        } else {
            bossBar.setColor(BossEvent.BossBarColor.RED);
        }
        bossBar.setProgress(progress);
    }

    public static void playModifierSpawn(ServerLevel level, LivingEntity entity, ChaosMobMod.GameModifier modifier) {
        Vec3 pos = entity.position();
        double x = pos.x;
        // Effects are centred at half the entity's hitbox height rather than at its feet.
        double y = pos.y + entity.getBbHeight() * 0.5D;
        double z = pos.z;

        // The sendParticles arguments after the position are count, x/y/z spread and speed. Higher
        // tiers use more particles and extra particle types.
        switch (modifier.tier) {
            case EASY -> {
                level.sendParticles(ParticleTypes.HAPPY_VILLAGER, x, y, z, 12, 0.4D, 0.5D, 0.4D, 0.02D);
                level.playSound(null, entity.blockPosition(), SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.HOSTILE, 0.7F, 1.3F);
            }
            case NORMAL -> {
                level.sendParticles(ParticleTypes.WITCH, x, y, z, 16, 0.5D, 0.6D, 0.5D, 0.01D);
                level.playSound(null, entity.blockPosition(), SoundEvents.EVOKER_PREPARE_ATTACK, SoundSource.HOSTILE, 0.5F, 1.4F);
            }
            case HARD -> {
                level.sendParticles(ParticleTypes.FLAME, x, y, z, 24, 0.5D, 0.7D, 0.5D, 0.03D);
                level.sendParticles(ParticleTypes.LAVA, x, y, z, 4, 0.2D, 0.2D, 0.2D, 0.0D);
                level.playSound(null, entity.blockPosition(), SoundEvents.BLAZE_AMBIENT, SoundSource.HOSTILE, 0.6F, 0.8F);
            }
            case INSANE -> {
                level.sendParticles(ParticleTypes.DRAGON_BREATH, x, y, z, 30, 0.6D, 0.8D, 0.6D, 0.02D);
                level.sendParticles(ParticleTypes.REVERSE_PORTAL, x, y, z, 20, 0.4D, 0.6D, 0.4D, 0.1D);
                level.playSound(null, entity.blockPosition(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, 0.35F, 1.6F);
                // Every INSANE-tier modifier except INSANE_PARTY adds a 60-tick (3 second) Glowing
                // effect, amplifier 0, with ambient and visible both off.
                if (modifier != ChaosMobMod.GameModifier.INSANE_PARTY) {
                    entity.addEffect(new MobEffectInstance(MobEffects.GLOWING, 60, 0, false, false));
                }
            }
        }
    }

    public static void warnLowTimer(ServerPlayer player, int secondsLeft) {
        // Only 1 to 5 seconds produce a warning, so 0 or negative values stay silent. The true
        // flag puts the text on the action bar.
        if (secondsLeft > 0 && secondsLeft <= 5) {
            player.displayClientMessage(
                    Component.translatable("actionbar.randommob.warning", secondsLeft)
                            .withStyle(ChatFormatting.RED, ChatFormatting.BOLD),
                    true
            );
        }
    }

    /**
     * Builds "[!] target <- mob - modifier" with grey punctuation. copy() gives mutable
     * components, so the player and mob names can be styled white.
     */
    public static Component formatSpawnMessage(ServerPlayer target, LivingEntity mob, ChaosMobMod.GameModifier modifier) {
        return Component.empty()
                .append(Component.literal("[").withStyle(ChatFormatting.GRAY))
                .append(Component.literal("!").withStyle(ChatFormatting.RED))
                .append(Component.literal("] ").withStyle(ChatFormatting.GRAY))
                .append(target.getDisplayName().copy().withStyle(ChatFormatting.WHITE))
                .append(Component.literal(" <- ").withStyle(ChatFormatting.GRAY))
                .append(mob.getDisplayName().copy().withStyle(ChatFormatting.WHITE))
                .append(Component.literal(" - ").withStyle(ChatFormatting.GRAY))
                .append(modifier.getDisplayName());
    }

    public static Component welcomeMessage() {
        return Component.translatable("chat.randommob.welcome");
    }
}
