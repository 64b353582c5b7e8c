package com.jalmerel.titan.canon;

import com.jalmerel.artifact.piedpipe.PiedPipeEvent;
import com.jalmerel.entity.CanonTitanEntity;
import com.jalmerel.titan.TitanDefinition;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * The Conquistador's Pied Pipe readiness: on charm it drops its target and lowers its barriers;
 * when the charm ends the barriers are raised again.
 */
@EventBusSubscriber(modid = "huntik")
public final class ConquistadorBarrier {

    private ConquistadorBarrier() {}

    @SubscribeEvent
    public static void onCharmed(PiedPipeEvent.GuardianCharmed ev) {
        // Any other titan, or a non-canon entity, ignores the charm.
        if (!(ev.getTitan() instanceof CanonTitanEntity canon)
                || canon.definition() != TitanDefinition.CONQUISTADOR) return;
        // Readiness: drop the aggro AND the barriers in one motion.
        canon.setTarget(null);
        // Target and barriers drop together so a charmed Conquistador neither keeps attacking nor
        // blocks the player.
        canon.lowerBarrier(true);
    }

    @SubscribeEvent
    public static void onEnded(PiedPipeEvent.CharmEnded ev) {
        if (!(ev.getTitan() instanceof CanonTitanEntity canon)
                || canon.definition() != TitanDefinition.CONQUISTADOR) return;
        // Only barriers are restored; the cleared target is not reinstated when the charm ends.
        canon.lowerBarrier(false);
    }
}
