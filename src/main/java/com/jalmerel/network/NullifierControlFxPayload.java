/*
 * Carries an entity id, an effect kind and a tick count to the client, where the handler passes
 * the decoded record to NecklaceClient.fx. The record holds no state of its own.
 */
package com.jalmerel.network;

import com.jalmerel.client.NecklaceClient;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record NullifierControlFxPayload(int entityId, int kind, int ticks) implements CustomPacketPayload {
    /**
     * These four named codes cover 0 to 3 for the kind field. The codec does not check the range,
     * so any int reaches NecklaceClient.fx.
     */
    public static final int CONTROLLED = 0;
    public static final int RELEASED = 1;
    public static final int SUPPRESSED = 2;
    public static final int REBOUND = 3;

    public static final Type<NullifierControlFxPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("huntik", "nullifier_control_fx"));

    /**
     * The three fields are written as VAR_INTs in component order: entityId, kind, then ticks. The
     * decoder reads them in that same order, so a reordered component must be changed on both
     * sides.
     */
    public static final StreamCodec<ByteBuf, NullifierControlFxPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, NullifierControlFxPayload::entityId,
                    ByteBufCodecs.VAR_INT, NullifierControlFxPayload::kind,
                    ByteBufCodecs.VAR_INT, NullifierControlFxPayload::ticks,
                    NullifierControlFxPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(final NullifierControlFxPayload payload, final IPayloadContext context) {
        // enqueueWork defers the call to the game's main thread instead of running it inside the
        // network handler.
        context.enqueueWork(() -> NecklaceClient.fx(payload));
    }
}
