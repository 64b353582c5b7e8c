/*
 * Declares the mod's sound events. Each public holder comes from sound(), which queues an entry in
 * one shared deferred register. register() attaches that register to the mod event bus so the
 * events are created during registration, and a holder's get() works only after that.
 */
package com.jalmerel.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModSounds {
    /**
     * Entries land in the built-in sound event registry as huntik:<name>.
     */
    private static final DeferredRegister<SoundEvent> SOUNDS = DeferredRegister.create(Registries.SOUND_EVENT, "huntik");

    public static final DeferredHolder<SoundEvent, SoundEvent> MINDRONE_MINDZAP_CHARGE = sound("mindrone.mindzap_charge");
    public static final DeferredHolder<SoundEvent, SoundEvent> MINDRONE_MINDZAP_FIRE = sound("mindrone.mindzap_fire");
    public static final DeferredHolder<SoundEvent, SoundEvent> MINDRONE_MINDZAP_IMPACT = sound("mindrone.mindzap_impact");
    public static final DeferredHolder<SoundEvent, SoundEvent> MINDRONE_STINGER = sound("mindrone.stinger");
    public static final DeferredHolder<SoundEvent, SoundEvent> MINDRONE_VENOM = sound("mindrone.venom");
    public static final DeferredHolder<SoundEvent, SoundEvent> MINDRONE_HUM = sound("mindrone.hum");
    public static final DeferredHolder<SoundEvent, SoundEvent> MINDRONE_CLAW = sound("mindrone.claw");
    public static final DeferredHolder<SoundEvent, SoundEvent> MINDRONE_HURT = sound("mindrone.hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> MINDRONE_HOVER = sound("mindrone.hover");
    public static final DeferredHolder<SoundEvent, SoundEvent> CASTLE_MUSIC = sound("music.vlad_dracul_castle");
    public static final DeferredHolder<SoundEvent, SoundEvent> PIED_PIPE = sound("artifact.pied_pipe");

    private ModSounds() {
    }

    /**
     * The name is both the register key and the event's location, so the two ids always match; for
     * example "mindrone.hum" gives huntik:mindrone.hum. The variable-range event lets hearing
     * distance follow playback volume.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> sound(String name) {
        return SOUNDS.register(name, () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("huntik", name)));
    }

    /**
     * Calling this static method loads the class first, so every holder above is already queued
     * before the register joins the bus.
     */
    public static void register(IEventBus modBus) {
        SOUNDS.register(modBus);
    }
}
