/*
 * Asks the server to spend one Seeker stat point on the stat whose ordinal is sent. The ordinal
 * travels as a single VAR_INT, and handle applies it to the sending player on the server game
 * thread.
 */
package com.jalmerel.network;

import com.jalmerel.seeker.SeekerManager;
import com.jalmerel.seeker.SeekerStat;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client → server: spend one Seeker stat point on this stat (see
 * {@code SeekerManager.spendStatPoint}).
 */
public record SpendStatPayload(int stat) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<SpendStatPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("huntik", "spend_stat"));

    /**
     * map wraps the plain VAR_INT codec: decoding builds the record from the int, and encoding
     * reads the int back through stat().
     */
    public static final StreamCodec<ByteBuf, SpendStatPayload> STREAM_CODEC =
            ByteBufCodecs.VAR_INT.map(SpendStatPayload::new, SpendStatPayload::stat);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(final SpendStatPayload payload, final IPayloadContext context) {
        context.enqueueWork(() -> {
            // The request only acts when the context player is a ServerPlayer; otherwise nothing
            // happens.
            if (context.player() instanceof ServerPlayer sp) {
                SeekerManager.spendStatPoint(sp, SeekerStat.byOrdinal(payload.stat));
            }
        });
    }
}
