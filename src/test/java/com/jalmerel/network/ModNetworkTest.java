/*
 * Checks the mod's network layer in three ways. Every record class that implements
 * CustomPacketPayload is filled with sample values, encoded and decoded through its registered
 * codec, and compared field by field. The prophecy sync payload round-trips a list of 65 entries.
 * The Hyperstride state handler turns the client-side flag for an entity on and then off. sample
 * and same are recursive reflection helpers: sample builds values through each record's canonical
 * constructor, and same compares arrays, lists and record components.
 */
package com.jalmerel.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalmerel.client.HyperstrideClient;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import java.lang.reflect.Array;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.RecordComponent;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar.Registration;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Every registered payload survives its own codec, and client-bound handlers update client state. */
class ModNetworkTest {
    private final Host host = Host.start();

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void everyPayloadRoundTripsThroughItsCodec() throws Exception {
        // Keys registrations by payload type id, so each sampled payload can find its codec
        // through its own type().
        Map<Object, Registration<?>> byId = new HashMap<>();
        host.payloads().getRegistrations().forEach(r -> byId.put(r.type().id(), r));
        int checked = 0;
        for (Class<?> type : Host.modClasses()) {
            // Only payload records are sampled; other mod classes are skipped.
            if (!type.isRecord() || !CustomPacketPayload.class.isAssignableFrom(type)) {
                continue;
            }
            Object payload = sample(type);
            Registration<?> registration = byId.get(((CustomPacketPayload) payload).type().id());
            assertNotNull(registration, type.getSimpleName());
            // Uses a registry-aware buffer, because codecs for item stacks and similar values need
            // registry access.
            RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), host.overworld().registryAccess());
            ((StreamCodec) registration.codec()).encode(buf, payload);
            Object decoded = ((StreamCodec) registration.codec()).decode(buf);
            assertTrue(same(payload, decoded), type.getSimpleName() + ": " + payload + " -> " + decoded);
            // No leftover bytes means decode consumed exactly what encode wrote.
            assertEquals(0, buf.readableBytes(), type.getSimpleName());
            checked++;
        }
        // checked must equal the number of registrations, so a registration with no matching
        // payload record in the scan fails here.
        assertEquals(byId.size(), checked);
    }

    @Test
    void prophecySyncReadsEveryEntryItSends() {
        List<ProphecySyncPayload.Entry> entries = new ArrayList<>();
        // Builds 65 entries. The final readableBytes check shows the decoder read the whole list
        // and the two trailing fields.
        for (int i = 0; i < 65; i++) entries.add(new ProphecySyncPayload.Entry("p" + i, 3, 1, "clue"));
        ByteBuf buf = Unpooled.buffer();
        // A plain ByteBuf is enough for this codec, so no registry-aware buffer is built.
        ProphecySyncPayload.STREAM_CODEC.encode(buf, new ProphecySyncPayload(entries, true, List.of("m")));
        ProphecySyncPayload decoded = ProphecySyncPayload.STREAM_CODEC.decode(buf);
        assertTrue(decoded.glassIdentified());
        assertEquals(List.of("m"), decoded.milestones());
        assertEquals(0, buf.readableBytes());
    }

    @Test
    @SuppressWarnings("unchecked")
    void clientBoundHandlersUpdateClientState() {
        Map<Object, Registration<?>> byId = new HashMap<>();
        host.payloads().getRegistrations().forEach(r -> byId.put(r.type().id(), r));
        // Lambda context whose player is the host player.
        IPayloadContext context = () -> host.player();
        Minecraft mc = Minecraft.getInstance();
        // Installs a fresh client level on Minecraft to hold the armor stand; finally restores the
        // previous level.
        ClientLevel previous = mc.level;
        mc.level = new ClientLevel(Level.OVERWORLD);
        try {
            ArmorStand stand = new ArmorStand(EntityType.ARMOR_STAND, mc.level);
            mc.level.addFreshEntity(stand);
            ((Registration<HyperstrideStatePayload>) byId.get(HyperstrideStatePayload.TYPE.id())).handler()
                    .handle(new HyperstrideStatePayload(stand.getId(), true), context);
            // Sending true and then false for the same entity id checks that the flag can be
            // turned on and off.
            assertTrue(HyperstrideClient.isActive(stand.getId()));
            ((Registration<HyperstrideStatePayload>) byId.get(HyperstrideStatePayload.TYPE.id())).handler()
                    .handle(new HyperstrideStatePayload(stand.getId(), false), context);
            assertFalse(HyperstrideClient.isActive(stand.getId()));
        } finally {
            mc.level = previous;
        }
    }

    /**
     * Shared by every sample call so that successive numbers differ; only sample changes it.
     */
    private static int counter;

    /** A value of the given type with every field set, built through the record's own constructor. */
    private static Object sample(Type type) throws Exception {
        if (type instanceof ParameterizedType p) {
            Class<?> raw = (Class<?>) p.getRawType();
            Type[] args = p.getActualTypeArguments();
            // Generic containers get one element sampled from their type argument, so nested types
            // such as a list of records are filled too.
            if (raw == List.class) return List.of(sample(args[0]));
            if (raw == Optional.class) return Optional.of(sample(args[0]));
            if (raw == Map.class) return Map.of(sample(args[0]), sample(args[1]));
            return sample(raw);
        }
        Class<?> c = (Class<?>) type;
        // Values cycle 1..99 and then 0, which keeps them within byte range (up to 127). For
        // example, a fifth call overall gives 5, which becomes 5000L for a long or 5.5F for a
        // float.
        int n = ++counter % 100; // distinct values, so fields written and read in different orders show
        if (c == int.class || c == Integer.class) return n;
        if (c == long.class || c == Long.class) return n * 1000L;
        if (c == float.class || c == Float.class) return n + 0.5F;
        if (c == double.class || c == Double.class) return n + 0.25;
        // Booleans follow the counter's parity, so consecutive boolean fields alternate.
        if (c == boolean.class || c == Boolean.class) return n % 2 == 0;
        if (c == byte.class || c == Byte.class) return (byte) n;
        if (c == short.class || c == Short.class) return (short) n;
        if (c == String.class) return "s" + n;
        if (c == UUID.class) return new UUID(1, 2);
        if (c == Component.class) return Component.literal("c");
        if (c == ItemStack.class) return new ItemStack(Items.DIAMOND, 2);
        if (c == CompoundTag.class) {
            CompoundTag tag = new CompoundTag();
            tag.putInt("k", 7);
            return tag;
        }
        // An enum takes its first constant.
        if (c.isEnum()) return c.getEnumConstants()[0];
        if (c.isArray()) {
            // An array gets two elements, each sampled from the component type.
            Object array = Array.newInstance(c.getComponentType(), 2);
            Array.set(array, 0, sample(c.getComponentType()));
            Array.set(array, 1, sample(c.getComponentType()));
            return array;
        }
        if (c.isRecord()) {
            RecordComponent[] components = c.getRecordComponents();
            Class<?>[] types = new Class<?>[components.length];
            Object[] values = new Object[components.length];
            for (int i = 0; i < components.length; i++) {
                types[i] = components[i].getType();
                values[i] = sample(components[i].getGenericType());
            }
            // Finds the canonical constructor from the component types. setAccessible lets it
            // build records that are not public.
            var constructor = c.getDeclaredConstructor(types);
            constructor.setAccessible(true);
            return constructor.newInstance(values);
        }
        // A component type with no rule above fails the test, naming the class.
        throw new IllegalArgumentException("No sample for " + c);
    }

    /** Equal field by field: arrays by content, item stacks by item, count and components. */
    private static boolean same(Object a, Object b) throws Exception {
        // Two nulls count as the same; one null against a value does not.
        if (a == null || b == null) return a == b;
        if (a.getClass().isArray()) {
            if (!b.getClass().isArray() || Array.getLength(a) != Array.getLength(b)) return false;
            for (int i = 0; i < Array.getLength(a); i++) if (!same(Array.get(a, i), Array.get(b, i))) return false;
            return true;
        }
        // ItemStack does not compare by value with equals, so matches checks item, count and
        // components.
        if (a instanceof ItemStack x) return b instanceof ItemStack y && ItemStack.matches(x, y);
        if (a instanceof List<?> x) {
            if (!(b instanceof List<?> y) || x.size() != y.size()) return false;
            for (int i = 0; i < x.size(); i++) if (!same(x.get(i), y.get(i))) return false;
            return true;
        }
        // Records are compared accessor by accessor, so arrays and stacks nested inside them
        // follow the rules above rather than the record's own equals.
        if (a.getClass().isRecord()) {
            if (a.getClass() != b.getClass()) return false;
            for (RecordComponent component : a.getClass().getRecordComponents()) {
                var accessor = component.getAccessor();
                accessor.setAccessible(true);
                if (!same(accessor.invoke(a), accessor.invoke(b))) return false;
            }
            return true;
        }
        // Everything else, such as boxed numbers, strings, UUIDs, tags, components, enums, maps
        // and optionals, is compared with equals.
        return a.equals(b);
    }
}
