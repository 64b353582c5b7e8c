/*
 * Checks that breaking shields with SpellDispel also ends an active Honorguard: after activation,
 * breaking at least one shield must clear the flag SeekerManager reports.
 */
package com.jalmerel.seeker;

import static org.junit.jupiter.api.Assertions.*;

import com.jalmerel.spell.catalog.SpellDispel;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import standin.Host;

class SeekerHonorguardTest {
    private final Host host = Host.start();
    private final ServerPlayer dev = host.player();

    @Test
    void breakingShieldsEndsAPlayersHonorguard() {
        SeekerManager.activateHonorguard(dev);
        assertTrue(SeekerManager.isHonorguardActive(dev));
        assertTrue(SpellDispel.breakShields(dev) >= 1);
        assertFalse(SeekerManager.isHonorguardActive(dev));
    }
}
