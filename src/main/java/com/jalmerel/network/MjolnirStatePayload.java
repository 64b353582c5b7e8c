/*
 * Carries a Mjolnir status snapshot from the server to the client: two entity ids, a state code, a
 * charge, two names and a master flag. `off` builds the idle form of the snapshot. The codec fixes
 * the wire layout, and `handle` passes each decoded snapshot whole to `MjolnirClient` on the main
 * thread.
 */
package com.jalmerel.network;

import com.jalmerel.client.MjolnirClient;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server → client: Mjolnir state, handed to {@link MjolnirClient}. */
public record MjolnirStatePayload(
        int primary,
        int assistant,
        int state,
        int charge,
        String assistantName,
        String primaryName,
        boolean master
) implements CustomPacketPayload {

    /** Payload with state -1, no charge, empty names and no master. */
    public static MjolnirStatePayload off(int primary, int assistant) {
        // The names are empty strings rather than null because `STRING_UTF8` cannot encode null.
        return new MjolnirStatePayload(primary, assistant, -1, 0, "", "", false);
    }

    public static final Type<MjolnirStatePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("huntik", "mjolnir_state"));

    /**
     * Encoder and decoder must match in field order and width. `assistant` and `state` use fixed
     * four-byte INTs, so the -1 state from `off` costs four bytes instead of the five a VAR_INT
     * would take. `primary` and `charge` use VAR_INT.
     */
    public static final StreamCodec<ByteBuf, MjolnirStatePayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                ByteBufCodecs.VAR_INT.encode(buf, p.primary);
                ByteBufCodecs.INT.encode(buf, p.assistant);
                ByteBufCodecs.INT.encode(buf, p.state);
                ByteBufCodecs.VAR_INT.encode(buf, p.charge);
                ByteBufCodecs.STRING_UTF8.encode(buf, p.assistantName);
                ByteBufCodecs.STRING_UTF8.encode(buf, p.primaryName);
                ByteBufCodecs.BOOL.encode(buf, p.master);
            },
            buf -> new MjolnirStatePayload(
                    ByteBufCodecs.VAR_INT.decode(buf),
                    ByteBufCodecs.INT.decode(buf),
                    ByteBufCodecs.INT.decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf),
                    ByteBufCodecs.STRING_UTF8.decode(buf),
                    ByteBufCodecs.STRING_UTF8.decode(buf),
                    ByteBufCodecs.BOOL.decode(buf)));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * The whole record is handed over unchanged, and `enqueueWork` runs the call on the main
     * client thread.
     */
    public static void handle(MjolnirStatePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> MjolnirClient.state(payload));
    }
}
