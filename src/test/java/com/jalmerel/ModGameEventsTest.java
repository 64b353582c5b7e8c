/*
 * Drives the mod's game-event handlers through a running Host server, checking their effects on
 * players and entities. Helpers join players the way a login does and spawn a wild Titan beside
 * them; each test then posts events or deals damage and reads back inventories, Seeker data, the
 * level's entities or goal lists. Tests that join their own players discard them and take them off
 * the player list at the end, so later tests see no leftover players.
 */
package com.jalmerel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalmerel.entity.TitanEntity;
import com.jalmerel.lancelot.GhostKnightEntity;
import com.jalmerel.lancelot.LancelotRegistry;
import com.jalmerel.registry.ModEntities;
import com.jalmerel.registry.ModItems;
import com.jalmerel.seeker.SeekerManager;
import com.jalmerel.seeker.SeekerStat;
import com.jalmerel.spell.catalog.ConjuredItems;
import com.jalmerel.titan.TitanDefinition;
import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.api.Test;
import standin.Host;

/** The game events the mod handles: login, damage, death, respawn and entities joining the level. */
class ModGameEventsTest {
    /**
     * One Host per test instance; every helper and test reads its server and overworld.
     */
    private final Host host = Host.start();

    /**
     * Counts written books in the main inventory whose custom name is exactly the raw primer key
     * string, so a copy with any other name is not counted.
     */
    private static int primers(ServerPlayer player) {
        int n = 0;
        for (ItemStack stack : player.getInventory().items) {
            Component name = stack.get(DataComponents.CUSTOM_NAME);
            if (stack.is(Items.WRITTEN_BOOK) && name != null && name.getString().equals("book.huntik.primer.title")) n++;
        }
        return n;
    }

    /**
     * The UUID comes from the name's bytes, so the same name always yields the same player
     * identity; the login event is posted only after the player is in both the player list and the
     * level, so its handlers can find it there.
     */
    private ServerPlayer joinPlayer(String name) {
        ServerPlayer player = new ServerPlayer(host.server(), host.overworld(),
                new GameProfile(UUID.nameUUIDFromBytes(name.getBytes()), name));
        host.server().getPlayerList().addPlayer(player);
        host.overworld().addFreshEntity(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    /**
     * An Icarus spawned naturally three blocks east of the player and set up as wild, so it fights
     * back and can be killed for XP.
     */
    private TitanEntity wildTitan(ServerPlayer near) {
        TitanEntity titan = ModEntities.titan(TitanDefinition.ICARUS).create(host.overworld());
        titan.moveTo(near.getX() + 3, near.getY(), near.getZ(), 0, 0);
        titan.finalizeSpawn(host.overworld(), host.overworld().getCurrentDifficultyAt(titan.blockPosition()),
                MobSpawnType.NATURAL, null);
        titan.configureAsWild();
        host.overworld().addFreshEntity(titan);
        return titan;
    }

    @Test
    void loginGivesThePrimerOnce() {
        ServerPlayer player = joinPlayer("Newcomer");
        assertEquals(1, primers(player));
        // A second login event for the same player must not add another primer.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        assertEquals(1, primers(player));
        player.discard();
        host.server().getPlayerList().removePlayer(player);
    }

    @Test
    void strengthRaisesMeleeAndAKillPaysSeekerXp() {
        ServerPlayer player = joinPlayer("Striker");
        TitanEntity titan = wildTitan(player);
        float before = titan.getHealth();
        titan.hurt(player.damageSources().playerAttack(player), 4.0F);
        // At zero Strength a 4-point player attack lands unchanged.
        assertEquals(4.0F, before - titan.getHealth(), 1.0E-4F);

        // Enough Seeker XP to earn at least one stat point, so spending one must succeed.
        SeekerManager.awardSeekerXp(player, 100_000);
        assertTrue(SeekerManager.spendStatPoint(player, SeekerStat.STRENGTH));
        int strength = SeekerManager.data(player).stat(SeekerStat.STRENGTH);
        before = titan.getHealth();
        titan.hurt(player.damageSources().playerAttack(player), 4.0F);
        // Each Strength point adds 2% to melee damage: with Strength 1 the 4-point hit deals 4 ×
        // 1.02 = 4.08.
        assertEquals(4.0F * (1 + strength * 0.02F), before - titan.getHealth(), 1.0E-4F);

        long xp = SeekerManager.data(player).seekerXp();
        // Far above the Titan's health, so this hit always kills it and the kill's XP can be
        // checked.
        titan.hurt(player.damageSources().playerAttack(player), 10_000.0F);
        assertFalse(titan.isAlive());
        assertTrue(SeekerManager.data(player).seekerXp() > xp, "no Seeker XP for the kill");
        player.discard();
        host.server().getPlayerList().removePlayer(player);
    }

    @Test
    void respawnKeepsSeekerDataAndPersistedFlags() {
        ServerPlayer player = joinPlayer("Mortal");
        SeekerManager.awardSeekerXp(player, 5_000);
        assertTrue(SeekerManager.spendStatPoint(player, SeekerStat.AGILITY));
        long xp = SeekerManager.data(player).seekerXp();

        var source = player.damageSources().genericKill();
        // Maximum damage from a generic kill source always ends the player's life.
        player.hurt(source, Float.MAX_VALUE);
        assertFalse(player.isAlive());
        // The death drops, as the game gathers them: the Titan of Spirit quest is open, so raiment is kept.
        List<ItemEntity> drops = new ArrayList<>(List.of(
                new ItemEntity(host.overworld(), 0, 0, 0, new ItemStack(ModItems.SOLOMON_CROWN.get())),
                new ItemEntity(host.overworld(), 0, 0, 0, new ItemStack(Items.IRON_SWORD))));
        // The drops list must be mutable, since the handler removes kept items from it; only the
        // sword should remain.
        NeoForge.EVENT_BUS.post(new LivingDropsEvent(player, source, drops, false));
        assertEquals(1, drops.size());
        // Respawn builds a new player object, which must still carry the kept crown and the Seeker
        // data.
        ServerPlayer reborn = host.respawn(player);
        assertTrue(reborn.getInventory().contains(new ItemStack(ModItems.SOLOMON_CROWN.get())));
        assertNotSame(player, reborn);
        assertTrue(host.server().getPlayerList().getPlayers().contains(reborn));
        assertEquals(xp, SeekerManager.data(reborn).seekerXp());
        assertEquals(1, SeekerManager.data(reborn).stat(SeekerStat.AGILITY));
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(reborn));
        // The primer the first body had is not in the new inventory, and logging in again must not
        // hand out another.
        assertEquals(0, primers(reborn), "a second primer after respawn");
        reborn.discard();
        host.server().getPlayerList().removePlayer(reborn);
    }

    @Test
    void conjuredItemsNeverJoinTheLevel() {
        ServerPlayer dev = host.player();
        ItemStack sword = new ItemStack(Items.IRON_SWORD);
        ItemStack plain = new ItemStack(Items.IRON_SWORD);
        net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
        // The boolean conjured tag in the stack's custom data marks it as conjured.
        tag.putBoolean(ConjuredItems.TAG, true);
        sword.set(DataComponents.CUSTOM_DATA, net.minecraft.world.item.component.CustomData.of(tag));
        ItemEntity conjured = dev.drop(sword, false);
        ItemEntity real = dev.drop(plain, false);
        // The conjured drop is refused by the level, so looking up its UUID finds nothing, while
        // the plain one is there.
        assertEquals(null, host.overworld().getEntity(conjured.getUUID()));
        assertEquals(real, host.overworld().getEntity(real.getUUID()));
        real.discard();
    }

    @Test
    void hostileMobKeepsItsSeekerTargetGoalAfterReload() {
        GhostKnightEntity knight = LancelotRegistry.GHOST_KNIGHT.get().create(host.overworld());
        // Goals set up at construction, before the entity ever joins the level.
        int built = knight.targetSelector.getAvailableGoals().size();
        host.overworld().addFreshEntity(knight);
        host.overworld().addFreshEntity(knight);
        // Joining twice must add the Seeker-targeting goal only once.
        assertEquals(built + 1, knight.targetSelector.getAvailableGoals().size(), "one seeker-targeting goal, however often it joins");
        // A chunk reload loads a new instance with the saved data.
        GhostKnightEntity reloaded = LancelotRegistry.GHOST_KNIGHT.get().create(host.overworld());
        CompoundTag saved = knight.saveWithoutId(new CompoundTag()).getCompound("NeoForgeData");
        // Copies each saved mod-data key into the fresh entity's persistent data, as loading it
        // from disk would.
        saved.getAllKeys().forEach(key -> reloaded.getPersistentData().put(key, saved.get(key).copy()));
        // The first knight leaves the level before the reloaded one joins.
        knight.discard();
        host.overworld().addFreshEntity(reloaded);
        assertEquals(built + 1, reloaded.targetSelector.getAvailableGoals().size());
        reloaded.discard();
    }
}
