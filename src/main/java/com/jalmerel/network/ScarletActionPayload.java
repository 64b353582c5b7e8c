/*
 * Sends a numeric Scarlet action code to the server. On the main thread, it calls
 * ScarletMission.act for the sending server player.
 */
package com.jalmerel.network;

import com.jalmerel.scarlet.ScarletMission;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client → server: an action in the Scarlet mission. */
public record ScarletActionPayload(int action) implements CustomPacketPayload {
    public static final Type<ScarletActionPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("huntik", "scarlet_action"));
    /**
     * The action code is the only field, written as one VAR_INT.
     */
    public static final StreamCodec<ByteBuf, ScarletActionPayload> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.VAR_INT, ScarletActionPayload::action, ScarletActionPayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(final ScarletActionPayload payload, final IPayloadContext context) {
        context.enqueueWork(() -> {
            // When the context player is not a ServerPlayer, the action is dropped and nothing is
            // called.
            if (context.player() instanceof ServerPlayer sp)
                ScarletMission.act(sp, payload.action());
        });
    }
}
