/*
 * Delivers a structure name, a distance and a direction text to the client. There,
 * ClientPayloadHandler.handleOpenHolotome receives the whole record on the main thread.
 */
package com.jalmerel.network;

import com.jalmerel.client.ClientPayloadHandler;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record OpenHolotomePayload(String structureName, int distance, String direction) implements CustomPacketPayload {
    public static final Type<OpenHolotomePayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("huntik", "open_holotome"));

    /**
     * Both strings use the codec's default length cap. Wire order is name, distance, direction,
     * which matches the record components and the constructor used by the decoder.
     */
    public static final StreamCodec<ByteBuf, OpenHolotomePayload> STREAM_CODEC = StreamCodec.composite(
        ByteBufCodecs.STRING_UTF8, OpenHolotomePayload::structureName,
        ByteBufCodecs.VAR_INT, OpenHolotomePayload::distance,
        ByteBufCodecs.STRING_UTF8, OpenHolotomePayload::direction,
        OpenHolotomePayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(final OpenHolotomePayload payload, final IPayloadContext context) {
        // The handler only queues the work, so handleOpenHolotome runs later on the main thread.
        context.enqueueWork(() -> ClientPayloadHandler.handleOpenHolotome(payload));
    }
}
