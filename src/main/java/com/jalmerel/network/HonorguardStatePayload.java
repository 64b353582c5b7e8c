/*
 * Syncs one shield bubble's state from server to clients as six VarInts: entity id, mode,
 * remaining and elapsed counters, kind and an extra value. handle unpacks the fields and hands
 * them to HonorguardClient.onState on the client main thread.
 */
package com.jalmerel.network;

import com.jalmerel.client.HonorguardClient;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server to clients: keep a shield bubble in sync.
 * {@code mode} is one of {@link #ACTIVE}, {@link #EXPIRE}, {@link #BREAK} or
 * {@link #CLEAR}; {@code kind} selects HonorGuard or Armorbrand.
 */
public record HonorguardStatePayload(int entityId, int mode, int remaining, int elapsed,
                                     int kind, int extra) implements CustomPacketPayload {

    /**
     * Values for mode; they travel as plain ints, so server and client must agree on these numbers
     * and the codec does not reject others.
     */
    public static final int ACTIVE = 0;
    public static final int EXPIRE = 1;
    public static final int BREAK = 2;
    public static final int CLEAR = 3;

    /**
     * Values for kind; like mode, any other int passes through the codec unchecked.
     */
    public static final int KIND_HONORGUARD = 0;
    public static final int KIND_ARMORBRAND = 1;

    public static final CustomPacketPayload.Type<HonorguardStatePayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("huntik", "honorguard_state"));

    /**
     * All six fields are VarInts, which keeps small non-negative counters to one or two bytes; a
     * negative value still encodes but takes five bytes.
     */
    public static final StreamCodec<ByteBuf, HonorguardStatePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, HonorguardStatePayload::entityId,
            ByteBufCodecs.VAR_INT, HonorguardStatePayload::mode,
            ByteBufCodecs.VAR_INT, HonorguardStatePayload::remaining,
            ByteBufCodecs.VAR_INT, HonorguardStatePayload::elapsed,
            ByteBufCodecs.VAR_INT, HonorguardStatePayload::kind,
            ByteBufCodecs.VAR_INT, HonorguardStatePayload::extra,
            HonorguardStatePayload::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(HonorguardStatePayload payload, IPayloadContext context) {
        // Fields are passed in record order, so a change to the onState parameter order must be
        // matched here.
        context.enqueueWork(() -> HonorguardClient.onState(payload.entityId, payload.mode,
                payload.remaining, payload.elapsed, payload.kind, payload.extra));
    }
}
