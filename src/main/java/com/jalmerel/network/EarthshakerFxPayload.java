/*
 * Tells the client to start the Earthshaker ground-impact effect, sending a position, a radius and
 * a block id that EarthshakerClient.start receives on the main thread.
 */
package com.jalmerel.network;

import com.jalmerel.client.EarthshakerClient;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** S→C: start the Earthshaker's ground-impact effect at (x, y, z) with the given
 *  radius and block id. */
public record EarthshakerFxPayload(double x, double y, double z, float radius, int block) implements CustomPacketPayload {

    public static final Type<EarthshakerFxPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("huntik", "earthshaker_fx"));

    /**
     * Wire order is x, y, z as doubles, radius as a float and block as a VarInt; composite reads
     * them back in the same order into the canonical constructor.
     */
    public static final StreamCodec<ByteBuf, EarthshakerFxPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.DOUBLE, EarthshakerFxPayload::x,
                    ByteBufCodecs.DOUBLE, EarthshakerFxPayload::y,
                    ByteBufCodecs.DOUBLE, EarthshakerFxPayload::z,
                    ByteBufCodecs.FLOAT, EarthshakerFxPayload::radius,
                    ByteBufCodecs.VAR_INT, EarthshakerFxPayload::block,
                    EarthshakerFxPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(final EarthshakerFxPayload payload, final IPayloadContext context) {
        // Queued so the effect starts on the client main thread, not the network thread.
        context.enqueueWork(() -> {
            // CLIENT ONLY
            EarthshakerClient.start(payload);
        });
    }
}
