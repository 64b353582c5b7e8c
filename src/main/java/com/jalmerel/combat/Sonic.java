package com.jalmerel.combat;

import com.jalmerel.entity.GremlowEntity;
import com.jalmerel.entity.TitanEntity;
import com.jalmerel.titan.TitanDefinition;
import com.jalmerel.titan.gremlow.GremlowSwarm;

import java.util.EnumSet;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.common.NeoForge;

// Sonic susceptibility, as a server-side hook: impact code calls Sonic.strike() and
// Titans whose definition is in SONIC_SUSCEPTIBLE react to it.
//
// To extend: call Sonic.strike(attacker, target, amount) from any impact path.
public final class Sonic {
    private Sonic() {}

    /**
     * Membership is by TitanDefinition, so adding a definition here makes every Titan of that kind
     * susceptible.
     */
    public static final Set<TitanDefinition> SONIC_SUSCEPTIBLE = EnumSet.of(TitanDefinition.GREMLOW);

    public static boolean susceptible(@Nullable LivingEntity target) {
        // A null or non-Titan target fails the instanceof test and yields false.
        return target instanceof TitanEntity t && SONIC_SUSCEPTIBLE.contains(t.definition());
    }

    /**
     * Posted on the NeoForge bus once per strike. The handled flag can only be set, never cleared,
     * so one listener claiming it is final.
     */
    public static final class SonicStrike extends Event {
        @Nullable private final LivingEntity source;
        private final LivingEntity target;
        private final int strength;
        private boolean handled;

        public SonicStrike(@Nullable LivingEntity source, LivingEntity target, int strength) {
            this.source = source;
            this.target = target;
            this.strength = strength;
        }
        @Nullable public LivingEntity getSource() { return source; }
        public LivingEntity getTarget() { return target; }
        public int getStrength() { return strength; }
        public boolean isHandled() { return handled; }
        public void setHandled() { this.handled = true; }
    }

    // The single server-side entry point. A listener that marks the event handled
    // replaces the default reaction.
    public static void strike(@Nullable LivingEntity source, LivingEntity target, int strength) {
        // Only the server reacts; on the client this returns before any event is posted, so
        // listeners and the default reaction both run only on the logical server.
        if (target.level().isClientSide) return;
        SonicStrike event = new SonicStrike(source, target, strength);
        NeoForge.EVENT_BUS.post(event);
        // A listener that called setHandled() suppresses the default below, so listeners must mark
        // the event only when they fully replace the reaction.
        if (event.isHandled()) return;

        // The default reaction covers only GremlowEntity targets; any other target is left to
        // listeners.
        if (target instanceof GremlowEntity g) {
            GremlowSwarm.sonicDisrupt(g, source, strength);
        }
    }
}
