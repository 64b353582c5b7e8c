/*
 * Starts the mod through Host and reflects over the mod's classes to check that every static
 * DeferredRegister field has each of its holders bound to the very object the live registry holds
 * under that id. It also needs more than 500 entries in total and at least one register for each
 * of nine core registry keys. Payload records are then matched against the registrations Host's
 * payload registrar collected. Finally a titan is built to show that a data-driven damage type
 * resolves through the world's loaded registries.
 */
package com.jalmerel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageSource;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import org.junit.jupiter.api.Test;
import standin.Host;

/** The mod starts and every registrar's entries and payloads are in their registries. */
class ModStartTest {

    @Test
    void startFillsEveryRegistrarAndPayload() throws Exception {
        Host host = Host.start();
        // Holds the key of each register seen; several registers for the same key collapse to one
        // entry for the key check at the end.
        Set<ResourceKey<?>> filled = new HashSet<>();
        int entries = 0;
        for (Class<?> type : Host.modClasses()) {
            for (Field field : type.getDeclaredFields()) {
                // Only static fields whose declared type is DeferredRegister or a subtype are
                // read, because field.get(null) below works only for static fields.
                if (!Modifier.isStatic(field.getModifiers()) || !DeferredRegister.class.isAssignableFrom(field.getType())) {
                    continue;
                }
                // Registrar fields may be private, so access is opened before reading.
                field.setAccessible(true);
                DeferredRegister<?> register = (DeferredRegister<?>) field.get(null);
                // The register's key is looked up in the root built-in registry, and the two
                // NeoForge registries are offered beside it; the first whose own key equals the
                // register's key wins. The null filter covers keys the root registry lacks, and if
                // nothing matches, orElseThrow fails the test.
                Registry<?> registry = Stream.of(BuiltInRegistries.REGISTRY.get(register.getRegistryKey().location()),
                                NeoForgeRegistries.ATTACHMENT_TYPES, NeoForgeRegistries.GLOBAL_LOOT_MODIFIER_SERIALIZERS)
                        .filter(r -> r != null && r.key().equals(register.getRegistryKey())).findFirst().orElseThrow();
                for (DeferredHolder<?, ?> holder : register.getEntries()) {
                    // The message names class, field and id, so a failure points at the registrar
                    // that left a holder unbound.
                    assertTrue(holder.isBound(), type.getSimpleName() + "." + field.getName() + ": " + holder.getId());
                    // assertSame checks identity: the holder must return the exact object stored
                    // under its id.
                    assertSame(holder.get(), registry.get(holder.getId()), holder.getId().toString());
                    entries++;
                }
                filled.add(register.getRegistryKey());
            }
        }
        // A floor on the total, so a registrar that comes out empty or classes missing from
        // Host.modClasses show up.
        assertTrue(entries > 500, "entries: " + entries);
        for (ResourceKey<?> key : new ResourceKey<?>[] {Registries.ITEM, Registries.BLOCK, Registries.BLOCK_ENTITY_TYPE,
                Registries.ENTITY_TYPE, Registries.MENU, Registries.MOB_EFFECT, Registries.SOUND_EVENT,
                Registries.CREATIVE_MODE_TAB, NeoForgeRegistries.Keys.ATTACHMENT_TYPES}) {
            assertTrue(filled.contains(key), key.toString());
        }

        // Payloads: every payload record the mod defines is recorded by RegisterPayloadHandlersEvent.
        Set<Object> registered = new HashSet<>();
        // Only each registration type's id is kept, so comparison is by id and repeats collapse in
        // the set.
        host.payloads().getRegistrations().forEach(r -> registered.add(r.type().id()));
        int payloads = 0;
        for (Class<?> type : Host.modClasses()) {
            // A payload is any record implementing CustomPacketPayload; it must expose a public
            // static TYPE field, since getField finds only public fields and get(null) needs a
            // static one.
            if (type.isRecord() && CustomPacketPayload.class.isAssignableFrom(type)) {
                CustomPacketPayload.Type<?> id = (CustomPacketPayload.Type<?>) type.getField("TYPE").get(null);
                assertTrue(registered.contains(id.id()), type.getSimpleName());
                payloads++;
            }
        }
        // With the containment check above, equal counts mean records and registrations match one
        // to one.
        assertEquals(payloads, registered.size());

        // The mod's data-driven damage types load with the world's registries, so its sources resolve.
        var titan = com.jalmerel.registry.ModEntities.titan(com.jalmerel.titan.TitanDefinition.SENTRY_TRICLOPS)
                .create(host.overworld());
        // The titan is created but never added to the world; the source only needs it as its
        // attacker.
        DamageSource source = com.jalmerel.titan.ControlledTitanBetrayal.source(titan);
        // msgId comes from the damage type loaded from data, so this ties the data entry to the
        // source.
        assertEquals("huntik.controlled_titan", source.type().msgId());
        assertSame(titan, source.getEntity());
    }
}
