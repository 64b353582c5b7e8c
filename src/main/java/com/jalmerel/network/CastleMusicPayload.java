/*
 * Sends a single start-or-stop flag from the server to the client for the castle background music
 * and hands it to ClientCastleMusic.
 */
package com.jalmerel.network;

import com.jalmerel.client.ClientCastleMusic;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** S→C: start or stop the castle background music on the client. */
public record CastleMusicPayload(boolean play) implements CustomPacketPayload {

    public static final Type<CastleMusicPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("huntik", "castle_music"));

    /**
     * Writes the flag as one boolean and rebuilds the record from it through the canonical
     * constructor.
     */
    public static final StreamCodec<ByteBuf, CastleMusicPayload> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.BOOL, CastleMusicPayload::play, CastleMusicPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(final CastleMusicPayload payload, final IPayloadContext context) {
        // Defers the client call to the main thread instead of running it on the network thread.
        context.enqueueWork(() -> {
            // CLIENT ONLY
            ClientCastleMusic.handle(payload.play());
        });
    }
}
