package com.jalmerel.artifact.piedpipe;

import com.jalmerel.entity.TitanEntity;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.Event;

/**
 * Charm transitions of the Pied Pipe, carrying the Titan and the piper.
 */
public abstract class PiedPipeEvent extends Event {
    /**
     * Base for Pied Pipe bus events; both fields are fixed at construction.
     */
    private final TitanEntity titan;
    private final LivingEntity piper;

    protected PiedPipeEvent(TitanEntity titan, LivingEntity piper) {
        this.titan = titan;
        this.piper = piper;
    }

    public TitanEntity getTitan() {
        return titan;
    }

    public LivingEntity getPiper() {
        return piper;
    }

    /** A Titan was charmed. */
    public static final class Charmed extends PiedPipeEvent {
        public Charmed(TitanEntity titan, LivingEntity piper) {
            super(titan, piper);
        }
    }

    /** A charm ended. */
    public static final class CharmEnded extends PiedPipeEvent {
        public CharmEnded(TitanEntity titan, LivingEntity piper) {
            super(titan, piper);
        }
    }

    /** A guardian Titan was charmed. */
    public static final class GuardianCharmed extends PiedPipeEvent {
        /**
         * Fired for guardian Titans, separately from the plain Charmed event.
         */
        public GuardianCharmed(TitanEntity titan, LivingEntity piper) {
            super(titan, piper);
        }
    }
}
