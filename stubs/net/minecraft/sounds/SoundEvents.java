// Host stand-in for Minecraft's SoundEvents: the sounds the mod plays.
package net.minecraft.sounds;

import net.minecraft.core.Holder;

public final class SoundEvents {
    public static final SoundEvent UI_TOAST_CHALLENGE_COMPLETE = new SoundEvent("ui.toast.challenge_complete");
    public static final SoundEvent EXPERIENCE_ORB_PICKUP = new SoundEvent("entity.experience_orb.pickup");
    public static final SoundEvent EVOKER_PREPARE_ATTACK = new SoundEvent("entity.evoker.prepare_attack");
    public static final SoundEvent EVOKER_CAST_SPELL = new SoundEvent("entity.evoker.cast_spell");
    public static final SoundEvent BLAZE_AMBIENT = new SoundEvent("entity.blaze.ambient");
    public static final SoundEvent WARDEN_SONIC_BOOM = new SoundEvent("entity.warden.sonic_boom");
    public static final SoundEvent WARDEN_SONIC_CHARGE = new SoundEvent("entity.warden.sonic_charge");
    public static final SoundEvent PLAYER_ATTACK_STRONG = new SoundEvent("entity.player.attack.strong");
    public static final SoundEvent FOX_SNIFF = new SoundEvent("entity.fox.sniff");
    public static final SoundEvent IRON_TRAPDOOR_CLOSE = new SoundEvent("block.iron_trapdoor.close");
    public static final SoundEvent BEEHIVE_WORK = new SoundEvent("block.beehive.work");
    public static final SoundEvent PANDA_SNEEZE = new SoundEvent("entity.panda.sneeze");
    public static final SoundEvent FIREWORK_ROCKET_LAUNCH = new SoundEvent("entity.firework_rocket.launch");
    public static final SoundEvent ENDERMAN_TELEPORT = new SoundEvent("entity.enderman.teleport");
    public static final Holder.Reference<SoundEvent> NOTE_BLOCK_HARP = note("harp");
    public static final Holder.Reference<SoundEvent> NOTE_BLOCK_BASS = note("bass");
    public static final Holder.Reference<SoundEvent> NOTE_BLOCK_PLING = note("pling");
    public static final Holder.Reference<SoundEvent> NOTE_BLOCK_BELL = note("bell");
    public static final Holder.Reference<SoundEvent> NOTE_BLOCK_CHIME = note("chime");
    public static final Holder.Reference<SoundEvent> NOTE_BLOCK_FLUTE = note("flute");
    public static final Holder.Reference<SoundEvent> NOTE_BLOCK_GUITAR = note("guitar");
    public static final Holder.Reference<SoundEvent> NOTE_BLOCK_BIT = note("bit");
    public static final Holder.Reference<SoundEvent> NOTE_BLOCK_BANJO = note("banjo");
    public static final Holder.Reference<SoundEvent> NOTE_BLOCK_XYLOPHONE = note("xylophone");

    private SoundEvents() {
    }

    /**
     * These holders are made directly, not registered in the sound registry as Minecraft's are,
     * and their names carry no minecraft namespace.
     */
    private static Holder.Reference<SoundEvent> note(String instrument) {
        return new Holder.Reference<>(new SoundEvent("block.note_block." + instrument));
    }
}
