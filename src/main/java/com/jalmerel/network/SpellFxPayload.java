/*
 * Sends one spell visual effect to clients: which effect and spell, three integer ids, two points
 * in space, a size, a duration in ticks and a packed colour. The codec mixes encodings: fx, spell
 * and ticks are VAR_INTs, the three ids and color are fixed 4-byte INTs, and each of the seven
 * floats takes 4 bytes. handle hands the decoded record unchanged to the client effect code on the
 * game thread.
 */
package com.jalmerel.network;

import com.jalmerel.client.fx.SpellFxClient;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server → client: a single spell visual effect, handled by {@code SpellFxClient}.
 * {@code x/y/z} and {@code x2/y2/z2} are two points, {@code size} scales the effect and
 * {@code color} is its packed colour.
 */
public record SpellFxPayload(int fx, int spell, int id, int source, int target,
                             float x, float y, float z, float x2, float y2, float z2,
                             float size, int ticks, int color) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<SpellFxPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("huntik", "spell_fx"));

    /**
     * Fourteen writes are matched one to one by fourteen reads in the constructor's argument
     * order, which Java evaluates left to right. Adding, removing or reordering a field needs the
     * same change on both sides and in the record header.
     */
    public static final StreamCodec<ByteBuf, SpellFxPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                ByteBufCodecs.VAR_INT.encode(buf, p.fx);
                ByteBufCodecs.VAR_INT.encode(buf, p.spell);
                // Fixed-width INT keeps each id at 4 bytes, including negative values that a
                // VAR_INT would spend 5 bytes on.
                ByteBufCodecs.INT.encode(buf, p.id);
                ByteBufCodecs.INT.encode(buf, p.source);
                ByteBufCodecs.INT.encode(buf, p.target);
                ByteBufCodecs.FLOAT.encode(buf, p.x);
                ByteBufCodecs.FLOAT.encode(buf, p.y);
                ByteBufCodecs.FLOAT.encode(buf, p.z);
                ByteBufCodecs.FLOAT.encode(buf, p.x2);
                ByteBufCodecs.FLOAT.encode(buf, p.y2);
                ByteBufCodecs.FLOAT.encode(buf, p.z2);
                ByteBufCodecs.FLOAT.encode(buf, p.size);
                ByteBufCodecs.VAR_INT.encode(buf, p.ticks);
                // INT stores all 32 bits as they are, so a packed colour with the top bit set,
                // negative as an int, round-trips exactly.
                ByteBufCodecs.INT.encode(buf, p.color);
            },
            buf -> new SpellFxPayload(
                    ByteBufCodecs.VAR_INT.decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf),
                    ByteBufCodecs.INT.decode(buf),
                    ByteBufCodecs.INT.decode(buf),
                    ByteBufCodecs.INT.decode(buf),
                    ByteBufCodecs.FLOAT.decode(buf),
                    ByteBufCodecs.FLOAT.decode(buf),
                    ByteBufCodecs.FLOAT.decode(buf),
                    ByteBufCodecs.FLOAT.decode(buf),
                    ByteBufCodecs.FLOAT.decode(buf),
                    ByteBufCodecs.FLOAT.decode(buf),
                    ByteBufCodecs.FLOAT.decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf),
                    ByteBufCodecs.INT.decode(buf)));

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(final SpellFxPayload payload, final IPayloadContext context) {
        context.enqueueWork(() -> SpellFxClient.onFx(payload));
    }
}
