/*
 * Tests the slot lock set by /setmodifier block, which puts a barrier named Blocked Slot into one
 * inventory slot while its mob lives; discarding that mob ends the lock and gives the slot's
 * earlier item back. lock finds the locked slot by comparing the inventory before and after the
 * command, barriers counts the inventory and the cursor together, and relog simulates leaving and
 * rejoining with a fresh player object. Further tests cover thieves, death, restores that wait for
 * a join in the right world, and boss bars.
 */
package com.zalsavan.randommob;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import com.zalsavan.randommob.example.ConsoleServer;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SlotLockTest extends ModTestSupport {
    @BeforeEach
    void seedRandom() {
        seed(1);
    }

    /** Runs /setmodifier block and gives the slot that newly holds a barrier (-1 if none). */
    int lock() {
        Inventory inv = player.getInventory();
        ItemStack[] before = new ItemStack[36];
        for (int i = 0; i < 36; i++) before[i] = inv.getItem(i);
        run("/setmodifier block");
        // Identity comparison catches the slot whose stack object turned into a barrier; only the
        // 36 main slots are searched.
        for (int i = 0; i < 36; i++) if (inv.getItem(i) != before[i] && inv.getItem(i).is(Items.BARRIER)) return i;
        return -1;
    }

    /** The newest non-player mob in the level. */
    LivingEntity mob() {
        List<LivingEntity> mobs = entities(LivingEntity.class).stream().filter(e -> !(e instanceof Player)).toList();
        return mobs.get(mobs.size() - 1);
    }

    List<ItemStack> dropped(Item item) {
        return entities(ItemEntity.class).stream().map(ItemEntity::getItem).filter(s -> s.is(item)).toList();
    }

    int barriers(Player p) {
        // The cursor stack counts too, since the tests leave barriers there to check that they get
        // cleared.
        int n = p.containerMenu.getCarried().is(Items.BARRIER) ? 1 : 0;
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) if (p.getInventory().getItem(i).is(Items.BARRIER)) n++;
        return n;
    }

    static ItemStack named(Item item, String name) {
        ItemStack stack = new ItemStack(item);
        stack.set(DataComponents.CUSTOM_NAME, Component.literal(name));
        return stack;
    }

    /** Logs out, runs offline, then a new player object with the same profile and saved inventory and XP logs in. */
    void relog(Runnable offline) {
        ServerPlayer old = player;
        server.getPlayerList().remove(old);
        offline.run();
        player = new ServerPlayer(server, level, old.getGameProfile());
        player.setPos(old.getX(), old.getY(), old.getZ());
        // Slots 0 to 40 cover the main slots, the four armour slots and the offhand.
        for (int i = 0; i < 41; i++) player.getInventory().setItem(i, old.getInventory().getItem(i));
        player.giveExperiencePoints(old.totalExperience);
        server.getPlayerList().placeNewPlayer(player);
    }

    /** Job 22: a lock barrier cannot be tossed, stacked, or used; a plain barrier can be tossed. */
    @Test
    void lockBarrierCannotBeTossedStackedOrUsed() {
        int s = lock();
        Inventory inv = player.getInventory();
        ItemStack barrier = inv.getItem(s);
        assertEquals("Blocked Slot", barrier.getHoverName().getString());
        assertFalse(player.tossItem(s));
        player.containerMenu.setCarried(new ItemStack(Items.GOLD_NUGGET));
        assertFalse(player.clickCarriedOnto(s));
        assertEquals(InteractionResult.FAIL, player.useItem(s));
        assertEquals(InteractionResult.FAIL, player.useItemOn(s, player.blockPosition().below()));
        assertSame(barrier, inv.getItem(s));
        // t is 1 when s is 0, else 0, so it never equals s.
        int t = s == 0 ? 1 : 0;
        inv.setItem(t, new ItemStack(Items.GOLD_NUGGET));
        player.containerMenu.setCarried(barrier.copy());
        // A lock barrier on the cursor cannot be placed onto another slot either.
        assertFalse(player.clickCarriedOnto(t));
        inv.setItem(t, new ItemStack(Items.BARRIER));
        // A plain barrier tosses freely, so the rules do not act on every barrier item.
        assertTrue(player.tossItem(t));
    }

    /** Rules: a moved barrier is put back (intruder and thrown barrier gone); duplicates elsewhere removed. */
    @Test
    void movedBarrierPutBackAndDuplicatesRemoved() {
        int s = lock(), t = (s + 1) % 36;
        Inventory inv = player.getInventory();
        ItemStack barrier = inv.getItem(s);
        level.addFreshEntity(new ItemEntity(level, player.getX(), player.getY(), player.getZ(), barrier));
        inv.setItem(s, new ItemStack(Items.GOLD_NUGGET, 5));
        // One tick restores the slot: the barrier returns, its thrown copy leaves the world, and
        // the 5 nuggets that took its place are dropped as one stack.
        tick(1);
        assertTrue(inv.getItem(s).is(Items.BARRIER));
        assertEquals(1, barriers(player));
        assertTrue(dropped(Items.BARRIER).isEmpty());
        assertEquals(5, dropped(Items.GOLD_NUGGET).get(0).getCount());
        inv.setItem(t, barrier.copy());
        player.containerMenu.setCarried(barrier.copy());
        // Both extra copies, the one in slot t and the one on the cursor, go within a tick,
        // leaving exactly one barrier.
        tick(1);
        assertTrue(inv.getItem(s).is(Items.BARRIER));
        assertEquals(1, barriers(player));
    }

    /** Rule: on join a barrier whose lock has ended is cleared, a live lock's barrier stays. */
    @Test
    void orphanBarrierClearedOnJoinLiveOneKept() {
        int a = lock();
        ItemStack orphan = player.getInventory().getItem(a).copy();
        // Discarding the first mob ends lock a, so the copy taken before it is an orphan.
        mob().discard();
        int b = lock();
        // f is 1 when b is 0, else 0, which keeps it off the live lock's slot.
        int f = b == 0 ? 1 : 0;
        player.getInventory().setItem(f, orphan);
        relog(() -> { });
        assertTrue(player.getInventory().getItem(f).isEmpty());
        assertTrue(player.getInventory().getItem(b).is(Items.BARRIER));
    }

    /** Rule: the ended lock's item goes to a free slot when its slot was refilled, and is dropped when full. */
    @Test
    void restoreIntoRefilledSlotGoesToFreeSlotOrIsDropped() {
        Inventory inv = player.getInventory();
        // Named Lucky helmets fill every main slot, so the restored item is recognisable and no
        // slot is free until f is emptied.
        for (int i = 0; i < 36; i++) inv.setItem(i, named(Items.LEATHER_HELMET, "Lucky"));
        int s = lock(), f = s == 0 ? 1 : 0;
        player.containerMenu.setCarried(inv.getItem(s));
        inv.setItem(s, new ItemStack(Items.DIAMOND_HELMET));
        // With the barrier on the cursor, slot s refilled and slot f emptied, the ended lock's
        // item cannot go back to s.
        inv.setItem(f, ItemStack.EMPTY);
        mob().discard();
        assertEquals("Lucky", inv.getItem(f).getHoverName().getString());
        assertTrue(inv.getItem(s).is(Items.DIAMOND_HELMET));
        assertEquals(0, barriers(player));
        // The first restore filled f again, so all 36 slots are full and the second restore must
        // drop its item into the world.
        int s2 = lock();
        player.containerMenu.setCarried(inv.getItem(s2));
        inv.setItem(s2, new ItemStack(Items.DIAMOND_HELMET));
        mob().discard();
        assertEquals(0, barriers(player));
        assertEquals("Lucky", dropped(Items.LEATHER_HELMET).get(0).getHoverName().getString());
    }

    /** Rules: lock barriers are never stolen by either thief; the player's death clears every barrier. */
    @Test
    void barriersNeverStolenAndClearedOnDeath() {
        int s = lock();
        Inventory inv = player.getInventory();
        // Slot 40 is the offhand and 39 the helmet; the two thieves take these while leaving the
        // barrier in slot s.
        inv.setItem(40, new ItemStack(Items.GOLD_NUGGET, 3));
        run("/setmodifier hey_where_are_you_going");
        inv.setItem(39, new ItemStack(Items.DIAMOND_HELMET));
        inv.setItem(40, new ItemStack(Items.GOLD_NUGGET, 4));
        run("/setmodifier hey_where_are_you_going_2");
        assertTrue(inv.getItem(39).isEmpty() && inv.getItem(40).isEmpty());
        assertTrue(inv.getItem(s).is(Items.BARRIER));
        assertTrue(mob().getPersistentData().contains("randommob:stolen_items"));
        player.containerMenu.setCarried(inv.getItem(s).copy());
        // A 1000-point hit kills the player; death clears both the slot barrier and the copy on
        // the cursor.
        player.hurt(player.damageSources().generic(), 1000);
        assertEquals(0, barriers(player));
    }

    /** Job 23: on join the bars show, this world's slot and XP restores apply, no-sprint is sent, welcome per config. */
    @Test
    void joinShowsBarsRestoresAndWelcome() {
        run("/start");
        Inventory inv = player.getInventory();
        for (int i = 0; i < 36; i++) inv.setItem(i, new ItemStack(Items.GOLD_NUGGET, 7));
        int s = lock();
        LivingEntity locker = mob();
        player.giveExperienceLevels(5);
        run("/setmodifier xp_thief");
        LivingEntity xpThief = mob();
        // The thief leaves 40 points; the 49 after relog mean the queued restore gives back 9.
        assertEquals(40, player.totalExperience);
        // The flag is set beforehand so that the check after relog shows the join turns no-sprint
        // off.
        ChaosMobMod.setClientNoSprintActive(true);
        // Both mobs go while the player is offline, so the lock and XP restores must wait for the
        // join.
        relog(() -> { locker.discard(); xpThief.discard(); });
        assertEquals(7, player.getInventory().getItem(s).getCount());
        assertEquals(0, barriers(player));
        assertEquals(49, player.totalExperience);
        assertEquals(1, player.getBossBars().size());
        assertFalse(ChaosMobMod.isNoSprintActiveForClient());
        assertTrue(screen().contains("Welcome!"), screen());
        Config.SHOW_WELCOME_MESSAGE.set(false);
        relog(() -> { });
        assertFalse(screen().contains("Welcome!"), screen());
    }

    /** Rule: restores queued in one world stay queued while the player joins another world. */
    @Test
    void pendingRestoresWaitForTheirWorld() {
        for (int i = 0; i < 36; i++) player.getInventory().setItem(i, new ItemStack(Items.GOLD_NUGGET, 7));
        player.giveExperienceLevels(5);
        int s = lock();
        LivingEntity locker = mob();
        run("/setmodifier xp_thief");
        LivingEntity xpThief = mob();
        server.getPlayerList().remove(player);
        locker.discard();
        xpThief.discard();
        // The player left before the mobs were discarded, so the restores wait for this world
        // while it is stopped.
        server.stop();
        // Joining a server with another world name, the same profile gets neither the nuggets nor
        // any experience.
        server = new MinecraftServer("other");
        server.start();
        ServerPlayer other = new ServerPlayer(server, server.overworld(), player.getGameProfile());
        server.getPlayerList().placeNewPlayer(other);
        assertTrue(other.getInventory().getItem(s).isEmpty());
        assertEquals(0, other.totalExperience);
        server.stop();
        // Starting the first world again applies the waiting restores: 7 nuggets in slot s and the
        // same 9 points as on a normal rejoin.
        player = ConsoleServer.startServer("Steve", line -> { });
        server = player.getServer();
        assertEquals(7, player.getInventory().getItem(s).getCount());
        assertEquals(9, player.totalExperience);
    }

    /** Job 24: on respawn the bars move from the old player object to the new one; leaving takes them away. */
    @Test
    void barsFollowTheCurrentPlayerObject() {
        run("/start");
        run("/setmodifier mini_boss");
        assertEquals(2, player.getBossBars().size());
        ServerPlayer old = player;
        player = server.getPlayerList().respawn(old);
        assertTrue(old.getBossBars().isEmpty());
        assertEquals(2, player.getBossBars().size());
        server.getPlayerList().remove(player);
        assertTrue(player.getBossBars().isEmpty());
    }
}
