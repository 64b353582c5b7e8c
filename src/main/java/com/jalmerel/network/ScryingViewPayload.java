/*
 * Carries the Scrying Glass view from server to client as five values: a state code, a progress
 * count with its maximum, a prophecy text and a line count. STREAM_CODEC writes and reads the
 * fields in one fixed order, and handle passes the decoded record to the client view code on the
 * game thread.
 */
package com.jalmerel.network;

import com.jalmerel.client.ScryingGlassClient;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The Scrying Glass view state the server sends to a player's client, which hands it to
 * {@code ScryingGlassClient}.
 */
public record ScryingViewPayload(int state, int progress, int max, String prophecy, int lines)
        implements CustomPacketPayload {

    /** The Scrying Glass is off. */
    public static final int NONE = 0;
    /**
     * Values for the state field, one for each view the client can be told to show; all nine codes
     * from 0 to 8 fit in a single VAR_INT byte.
     */
    public static final int LENS = 1;
    public static final int DAYTIME = 2;
    public static final int CLOUDS = 3;
    public static final int SHADOWED = 4;
    public static final int NO_SKY = 5;
    public static final int ALIGNING = 6;
    public static final int REVEALED = 7;
    public static final int KNOWN = 8;

    /** No scrying; the default. */
    public static final ScryingViewPayload OFF = new ScryingViewPayload(NONE, 0, 1, "", 0);

    public static final CustomPacketPayload.Type<ScryingViewPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("huntik", "scrying_view"));

    /**
     * Encoder and decoder are written out by hand, and the decoder builds the record from
     * constructor arguments that Java evaluates left to right. Its five decodes must therefore
     * stay in the same order as the five encodes above, or fields will be swapped or misread.
     */
    public static final StreamCodec<ByteBuf, ScryingViewPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                ByteBufCodecs.VAR_INT.encode(buf, p.state);
                ByteBufCodecs.VAR_INT.encode(buf, p.progress);
                ByteBufCodecs.VAR_INT.encode(buf, p.max);
                ByteBufCodecs.STRING_UTF8.encode(buf, p.prophecy);
                ByteBufCodecs.VAR_INT.encode(buf, p.lines);
            },
            buf -> new ScryingViewPayload(
                    ByteBufCodecs.VAR_INT.decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf),
                    ByteBufCodecs.STRING_UTF8.decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf)));

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(final ScryingViewPayload payload, final IPayloadContext context) {
        // enqueueWork defers the client update to the main thread instead of running it on the
        // network thread that decoded the packet.
        context.enqueueWork(() -> ScryingGlassClient.view(payload));
    }
}
