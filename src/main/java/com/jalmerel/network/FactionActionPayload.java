/*
 * Carries one faction request from client to server as an action code plus two strings and an int,
 * and FactionViews.handle interprets them for the sending ServerPlayer on the server thread.
 */
package com.jalmerel.network;

import com.jalmerel.faction.FactionViews;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** C→S: a faction action request, handled by FactionViews on the server.
 *  {@code a}, {@code b} and {@code n} are action-specific arguments. */
public record FactionActionPayload(int action, String a, String b, int n) implements CustomPacketPayload {
    /**
     * Action codes 0 to 16 travel in the action field; the server handler decides how each code
     * uses a, b and n.
     */
    public static final int SYNC = 0, CREATE = 1, INVITE = 2, ACCEPT_INVITE = 3,
            DECLINE_INVITE = 4, LEAVE = 5, KICK = 6, SET_RANK = 7, TRANSFER = 8,
            DISBAND = 9, SET_HOME = 10, CLEAR_HOME = 11, SETTING = 12, STYLE = 13,
            RENAME = 14, RELATION = 15, NPC_FACTION_HOME = 16;

    public static final Type<FactionActionPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("huntik", "faction_action"));

    /**
     * Each string is limited to 64 characters by stringUtf8(64), so a longer a or b makes encoding
     * or decoding fail rather than being truncated.
     */
    public static final StreamCodec<ByteBuf, FactionActionPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, FactionActionPayload::action,
                    ByteBufCodecs.stringUtf8(64), FactionActionPayload::a,
                    ByteBufCodecs.stringUtf8(64), FactionActionPayload::b,
                    ByteBufCodecs.VAR_INT, FactionActionPayload::n,
                    FactionActionPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(final FactionActionPayload payload, final IPayloadContext context) {
        context.enqueueWork(() -> {
            // Requests whose context player is not a ServerPlayer are dropped without any reply.
            if (context.player() instanceof ServerPlayer sp) {
                FactionViews.handle(sp, payload);
            }
        });
    }
}
