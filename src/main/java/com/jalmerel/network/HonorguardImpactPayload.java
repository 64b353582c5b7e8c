/*
 * Carries one shield impact from server to clients: the entity id, a direction vector, a strength
 * level and a special kind, coded as VarInts and floats in record order by a composite codec.
 * handle passes the whole payload to the client shield code on the main thread.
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
 * Server to clients: an impact on an HonorGuard shield, with its direction
 * {@code (dx, dy, dz)}, a strength and an optional special kind.
 */
public record HonorguardImpactPayload(int entityId, float dx, float dy, float dz,
                                      int strength, int special) implements CustomPacketPayload {

    /**
     * Values for strength; the codec accepts any int, so a value outside these three reaches the
     * client unchanged.
     */
    public static final int SMALL = 0;
    public static final int NORMAL = 1;
    public static final int HEAVY = 2;

    /**
     * Values for special, with SPECIAL_NONE marking a plain impact.
     */
    public static final int SPECIAL_NONE = 0;
    public static final int SPECIAL_NULLCURSE = 1;
    public static final int SPECIAL_DARKWAVE = 2;

    public static final CustomPacketPayload.Type<HonorguardImpactPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("huntik", "honorguard_impact"));

    /**
     * The composite writes and reads fields in the listed order, which must match the record's
     * constructor parameter order for decoding to land each value in the right field.
     */
    public static final StreamCodec<ByteBuf, HonorguardImpactPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, HonorguardImpactPayload::entityId,
            ByteBufCodecs.FLOAT, HonorguardImpactPayload::dx,
            ByteBufCodecs.FLOAT, HonorguardImpactPayload::dy,
            ByteBufCodecs.FLOAT, HonorguardImpactPayload::dz,
            ByteBufCodecs.VAR_INT, HonorguardImpactPayload::strength,
            ByteBufCodecs.VAR_INT, HonorguardImpactPayload::special,
            HonorguardImpactPayload::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(HonorguardImpactPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> HonorguardClient.onImpact(payload));
    }
}
