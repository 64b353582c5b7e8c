/*
 * Reports the Mindrone feed state to the client as a single entity id. The value is taken from the
 * packet as-is and passed to `ClientMindroneFeed` on the main thread, which decides what the id
 * means.
 */
package com.jalmerel.network;

import com.jalmerel.client.ClientMindroneFeed;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server → client: the Mindrone feed state, as the id of the fed entity. */
public record MindroneFeedStatePayload(int entityId) implements CustomPacketPayload {

    public static final Type<MindroneFeedStatePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("huntik", "mindrone_feed_state"));

    /**
     * The id is sent as a VAR_INT, so small ids use fewer bytes on the wire.
     */
    public static final StreamCodec<ByteBuf, MindroneFeedStatePayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, MindroneFeedStatePayload::entityId,
                    MindroneFeedStatePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * `enqueueWork` hands the id off the network thread before client state is changed.
     */
    public static void handle(MindroneFeedStatePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> ClientMindroneFeed.handleServerState(payload.entityId()));
    }
}
