/*
 * Tests the Seeker level curve and the admin commands built on it. Commands run through the host
 * and return a status line, which tests compare as text. The line gives level, XP within the
 * level, total XP, Willpower, stat points and each stat. The SeekerProgression methods are also
 * checked directly against each other across every level. After each test, stats, XP, stat points
 * and energy are reset, so every test starts at level 1 with nothing spent.
 */
package com.jalmerel.seeker;

import static org.junit.jupiter.api.Assertions.*;

import com.jalmerel.network.SpendStatPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import standin.Host;

class SeekerLevelTest {
    private final Host host = Host.start();
    private final ServerPlayer dev = host.player();

    private SeekerData data() {
        return SeekerManager.data(dev);
    }

    @AfterEach
    void reset() {
        host.run("huntik seeker resetstats Dev");
        host.run("huntik seeker xp set Dev 0");
        host.run("huntik seeker statpoints Dev 0");
        host.run("huntik energyrefill");
    }

    @Test
    void levelCommandSetsLevelXpAndStatPoints() {
        String reply = host.run("huntik seeker level Dev 10");
        // Each level costs 100 plus 20 per level already gained, so reaching level 10 takes
        // 100+120+…+260 = 1620 and the next step is 280. The nine stat points are one per level
        // after the first.
        assertEquals("Dev: Level 10, XP 0/280 (total 1620), Willpower 0/15, stat points 9, STR 0 AGI 0 VIT 0 INT 0 SPI 0", reply);
        assertEquals(10, data().level());
        assertEquals(SeekerProgression.xpForLevel(10), data().seekerXp());
    }

    @Test
    void xpAddLevelsUpAndAnnounces() {
        host.run("huntik seeker xp set Dev 0");
        host.tick(41); // past the window in which XP notices merge with an earlier gain
        dev.receivedMessages().clear();
        String reply = host.run("huntik seeker xp add Dev 150");
        // 150 XP passes the 100 needed for level 2 and leaves 50 of the 120 needed for level 3;
        // one stat point comes with the level.
        assertTrue(reply.startsWith("Dev: Level 2, XP 50/120 (total 150)"), reply);
        String told = String.join("\n", dev.receivedMessages().stream().map(c -> c.getString()).toList());
        assertTrue(told.contains("message.huntik.seeker_level_up[1, 2]"), told);
        assertTrue(told.contains("message.huntik.stat_points_gained[1]"), told);
        // The percentage 50/120 = 41.66… is shown as 41.6, cut rather than rounded.
        assertTrue(told.contains("message.huntik.seeker_xp[message.huntik.seeker_xp.amount[150], 50, 120, 41.6]"), told);
    }

    @Test
    void xpSetStatPointsAndResetStats() {
        host.run("huntik seeker level Dev 11");
        IPayloadContext context = () -> dev;
        // A stat is spent the way a client request would spend it: through the payload handler,
        // with a context that only supplies the player.
        SpendStatPayload.handle(new SpendStatPayload(SeekerStat.VITALITY.ordinal()), context);
        assertEquals(1, data().stat(SeekerStat.VITALITY));
        assertEquals(9, data().availableStatPoints());
        // At level 11, health is 20, plus 11/5 = 2 from the level, plus 1 from the single Vitality
        // point, 23 in all.
        assertEquals(20 + 11 / 5 + 1, dev.getMaxHealth(), 1.0E-4);
        assertTrue(host.run("huntik seeker statpoints Dev 4").contains("stat points 4, STR 0 AGI 0 VIT 1"));
        // Resetting refunds the spent point, so 4 set plus 1 refunded leaves 5, and health drops
        // back to 22.
        assertTrue(host.run("huntik seeker resetstats Dev").contains("stat points 5, STR 0 AGI 0 VIT 0"));
        assertEquals(22, dev.getMaxHealth(), 1.0E-4);
        // Lowering the level with XP set keeps the level read from the curve.
        assertTrue(host.run("huntik seeker xp set Dev 1000").startsWith("Dev: Level 7, XP 100/220 (total 1000)"));
    }

    @Test
    void maxLevelThenEnergyRefill() {
        host.run("huntik seeker xp set Dev 0");
        // maxlevel gives no reply text.
        assertEquals("", host.run("huntik maxlevel"));
        assertEquals(100, data().level());
        assertEquals(SeekerProgression.maximumSeekerXp(), data().seekerXp());
        // Energy stays at the level-1 maximum of 52 until refilled, even though level 100 allows
        // 250.
        assertEquals(99, data().availableStatPoints());
        assertEquals(52.0, data().energy(), 1.0E-9);
        host.run("huntik energyrefill");
        assertEquals(250.0, data().energy(), 1.0E-9);
        assertTrue(dev.receivedMessages().getLast().getString().equals("Seeker Energy refilled to 250."));
    }

    @Test
    void commandArgumentsAreValidatedAndClamped() {
        assertEquals("The amount must be a whole number.", host.run("huntik seeker xp add Dev lots"));
        assertEquals("No online player named Nobody", host.run("huntik seeker info Nobody"));
        // Levels above 100 clamp to 100, where the XP to the next level is 0, and negative levels
        // clamp to 1.
        assertTrue(host.run("huntik seeker level Dev 250").startsWith("Dev: Level 100, XP 0/0"));
        assertTrue(host.run("huntik seeker level Dev -5").startsWith("Dev: Level 1, XP 0/100 (total 0)"));
        // A negative addition cannot take XP below 0.
        host.run("huntik seeker xp add Dev -40");
        assertEquals(0L, data().seekerXp());
        // XP is capped at the level-100 total, and stat points are clamped to the range 0 to 1000.
        assertTrue(host.run("huntik seeker xp set Dev 99999999999").contains("(total 106920)"));
        assertTrue(host.run("huntik seeker statpoints Dev 5000").contains("stat points 1000,"));
        assertTrue(host.run("huntik seeker statpoints Dev -3").contains("stat points 0,"));
    }

    @Test
    void curveAgreesWithLevelsStatPointsAndCapacities() {
        for (int level = 1; level <= 100; level++) {
            long at = SeekerProgression.xpForLevel(level);
            // For every level, the XP at its start maps back to that level, and one XP short of
            // the next level still maps to it.
            assertEquals(level, SeekerProgression.levelForXp(at));
            assertEquals(level - 1, SeekerProgression.statPointsEarned(level));
            if (level < 100) {
                assertEquals(level, SeekerProgression.levelForXp(SeekerProgression.nextLevelXp(level) - 1));
                assertEquals(SeekerProgression.xpToNextLevel(level), SeekerProgression.nextLevelXp(level) - at);
            }
        }
        // 106920 is the sum of the 99 steps 100, 120, …, 2060.
        assertEquals(106_920L, SeekerProgression.maximumSeekerXp());
        assertEquals(0L, SeekerProgression.xpToNextLevel(100));
        // Out-of-range XP is clamped: Long.MAX_VALUE reads as level 100 and -1 as level 1.
        assertEquals(100, SeekerProgression.levelForXp(Long.MAX_VALUE));
        assertEquals(1, SeekerProgression.levelForXp(-1));
        assertEquals(1.0, SeekerProgression.progressFraction(SeekerProgression.maximumSeekerXp()));
        // Level 3 needs 140 to advance, so 139 of it is 99.28…%, shown cut to 99.2.
        assertEquals("99.2", SeekerManager.percent(SeekerProgression.xpForLevel(3) + 139));
        assertEquals(12, SeekerProgression.maxTitanBonds(100));
        assertEquals(5, SeekerProgression.maxActiveTitans(100));
        assertEquals(24, SeekerProgression.maxLearnedSpells(100));
        assertEquals(60, SeekerProgression.maxWillpower(100));
        assertEquals(250, SeekerProgression.maxEnergy(100));
        assertEquals(40, SeekerProgression.maxHealth(100));
        // At level 100, regeneration is 1 + 100 × 0.04 = 5 energy per second.
        assertEquals(5.0, SeekerProgression.energyRegenPerSecond(100), 1.0E-9);
        // The kill table falls back to the same values the config defines.
        assertEquals(XpConfig.DEFAULT_NORMAL_SEEKER_XP, XpConfig.seekerXp(SeekerXpService.SeekerTier.NORMAL));
        assertEquals(XpConfig.DEFAULT_BOSS_SEEKER_XP, XpConfig.seekerXp(SeekerXpService.SeekerTier.BOSS));
        assertEquals(0, XpConfig.seekerXp(SeekerXpService.SeekerTier.NONE));
    }
}
