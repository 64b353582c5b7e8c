/*
 * Event types that each carry the living entity they concern. There is one final subclass for
 * activation, one for overload, which also carries a boolean read through isRitual, and one for
 * ritual completion.
 */
package com.jalmerel.artifact.heart;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.Event;

public abstract class HeartEvent extends Event {
    private final LivingEntity entity;

    protected HeartEvent(LivingEntity entity) {
        this.entity = entity;
    }

    public LivingEntity getEntity() {
        return entity;
    }

    public static final class Activated extends HeartEvent {
        public Activated(LivingEntity entity) {
            super(entity);
        }
    }

    public static final class Overloaded extends HeartEvent {
        private final boolean ritual;

        public Overloaded(LivingEntity entity, boolean ritual) {
            super(entity);
            this.ritual = ritual;
        }

        public boolean isRitual() {
            return ritual;
        }
    }

    public static final class RitualCompleted extends HeartEvent {
        public RitualCompleted(LivingEntity entity) {
            super(entity);
        }
    }
}
