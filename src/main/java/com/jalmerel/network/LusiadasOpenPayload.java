/*
 * Tells the client to open the Os Lusíadas book screen. It carries whether the book is in a
 * lectern and that lectern's packed position. Decoding happens on the network thread, and opening
 * the screen is deferred to the main thread.
 */
package com.jalmerel.network;

import com.jalmerel.client.screen.OsLusiadasScreen;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server → client: open the Os Lusíadas book screen, either for a held book or a lectern. */
public record LusiadasOpenPayload(boolean fromLectern, long lectern)
        implements CustomPacketPayload {

    public static final Type<LusiadasOpenPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("huntik", "lusiadas_open"));

    /**
     * BOOL then VAR_LONG. The lectern value is always sent, whatever the flag holds.
     */
    public static final StreamCodec<ByteBuf, LusiadasOpenPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.BOOL, LusiadasOpenPayload::fromLectern,
                    ByteBufCodecs.VAR_LONG, LusiadasOpenPayload::lectern,
                    LusiadasOpenPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * The screen is opened through `enqueueWork` because screens must not be created off the main
     * client thread.
     */
    public static void handle(LusiadasOpenPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> OsLusiadasScreen.open(payload.fromLectern(), payload.lectern()));
    }
}
