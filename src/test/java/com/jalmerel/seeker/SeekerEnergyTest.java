/*
 * Checks how Seeker Energy is spent and regenerated, and the XP paid for defeating hostile Seeker
 * NPCs. Tests change state through admin commands and read it through SeekerManager.data. After
 * each test, XP is set back to 0 and energy is refilled, so the next test starts from the bottom
 * of the curve at full energy. placeNpc sets up NPCs the way placed content does, so kill rewards
 * can be compared by spawn type.
 */
package com.jalmerel.seeker;

import static org.junit.jupiter.api.Assertions.*;

import com.jalmerel.npc.SeekerNpcEntity;
import com.jalmerel.spell.SpellDefinition;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.MobSpawnType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import standin.Host;

class SeekerEnergyTest {
    private final Host host = Host.start();
    private final ServerPlayer dev = host.player();

    @AfterEach
    void reset() {
        host.run("huntik seeker xp set Dev 0");
        host.run("huntik energyrefill");
    }

    /** A Seeker NPC placed the way a structure places one (finalizeSpawn, then added to the level). */
    private SeekerNpcEntity placeNpc(String id, MobSpawnType spawnType) {
        // The NPC is created four blocks along x from the player, at the player's height.
        var npc = (SeekerNpcEntity) BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(id)).create(host.overworld());
        npc.moveTo(dev.getX() + 4, dev.getY(), dev.getZ(), 0, 0);
        // The spawn type passed here is what separates the paying kill from the non-paying one in
        // the XP test.
        npc.finalizeSpawn(host.overworld(), host.overworld().getCurrentDifficultyAt(npc.blockPosition()), spawnType, null);
        host.overworld().addFreshEntity(npc);
        return npc;
    }

    @Test
    void castingSpendsEnergyThatRegeneratesAfterThePause() {
        // Spells must cost energy for this test, so unlimited spells is switched off first.
        host.run("huntik unlimitedspells off");
        host.run("huntik seeker level Dev 50");
        host.run("huntik energyrefill");
        SeekerData data = SeekerManager.data(dev);
        // At level 50 the maximum is 150; level 1 gives 52 and level 100 gives 250, so the maximum
        // is 50 plus 2 per level.
        assertEquals(150.0, data.energy(), 1.0E-9);
        host.run("huntik test spells cast boltflare");
        double spent = 150.0 - SpellDefinition.BOLTFLARE.energyCost();
        assertEquals(spent, data.energy(), 1.0E-9);
        // For the first 99 ticks after the cast, no energy returns.
        host.tick(99);
        assertEquals(spent, data.energy(), 1.0E-9);
        host.tick(21);
        // Level 50 regenerates 1 + 50 * 0.04 = 3 energy a second: 21 ticks give 3.15.
        assertEquals(spent + 3.15, data.energy(), 1.0E-6);
        // Another 400 ticks refill to the maximum, and regeneration stops there.
        host.tick(400);
        assertEquals(150.0, data.energy(), 1.0E-9);
        // Lowering the level clamps the stored energy to the new maximum.
        host.run("huntik seeker level Dev 1");
        assertEquals(52.0, data.energy(), 1.0E-9);
    }

    @Test
    void killingAHostileSeekerPaysTierXpOnlyForPlacedOnes() {
        host.run("huntik seeker xp set Dev 0");
        SeekerData data = SeekerManager.data(dev);
        SeekerNpcEntity summoned = placeNpc("huntik:organization_seeker", MobSpawnType.COMMAND);
        // An NPC spawned by COMMAND dies without paying any XP.
        summoned.hurt(dev.damageSources().playerAttack(dev), 10_000f);
        assertFalse(summoned.isAlive());
        assertEquals(0L, data.seekerXp());
        // The first-victory milestone pays only once per player, so its bonus is expected only if
        // this player has not earned it yet.
        int milestone = data.hasXpMilestone("first_seeker_victory") ? 0 : XpConfig.DEFAULT_FIRST_SEEKER_VICTORY_XP;
        SeekerNpcEntity placed = placeNpc("huntik:organization_seeker", MobSpawnType.STRUCTURE);
        placed.hurt(dev.damageSources().playerAttack(dev), 10_000f);
        // The STRUCTURE spawn pays the normal tier XP plus the milestone, when that is due.
        assertEquals(XpConfig.DEFAULT_NORMAL_SEEKER_XP + milestone, data.seekerXp());
        assertTrue(data.hasXpMilestone("first_seeker_victory"));
        // A second death event for the same body pays nothing more.
        SeekerXpEvents.awardFor(placed, dev.damageSources().playerAttack(dev));
        assertEquals(XpConfig.DEFAULT_NORMAL_SEEKER_XP + milestone, data.seekerXp());
        // Thirty ticks after death the body is gone from the level.
        host.tick(30);
        assertNull(host.overworld().getEntity(placed.getUUID()));
    }
}
