/*
 * Client-to-server request for a guardian anchor: an action code from the constants below, a
 * packed position and an optional argument, decoded by the composite codec and handed to
 * GuardianAnchors.handleAction on the server thread.
 */
package com.jalmerel.network;

import com.jalmerel.titan.guardian.GuardianAnchors;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record GuardianAnchorActionPayload(int action, long pos, int arg) implements CustomPacketPayload {
    public static final int REFRESH = 0, TOGGLE_REST = 1, REMOVE = 2, UPGRADE = 3, MODE = 4, PRIORITY = 5;
    public static final int PATROL_ADD = 6, PATROL_CLEAR = 7, ZONE_SET = 8, ZONE_CLEAR = 9;
    public static final int SHOW_RADIUS = 10, HOLD_NEXT = 11, OVERVIEW = 12;
    public static final Type<GuardianAnchorActionPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("huntik", "guardian_anchor_action"));
    /**
     * Field order on the wire is action, pos, arg, each variable-length, matching the record
     * components.
     */
    public static final StreamCodec<ByteBuf, GuardianAnchorActionPayload> STREAM_CODEC = StreamCodec.composite(ByteBufCodecs.VAR_INT, GuardianAnchorActionPayload::action, ByteBufCodecs.VAR_LONG, GuardianAnchorActionPayload::pos, ByteBufCodecs.VAR_INT, GuardianAnchorActionPayload::arg, GuardianAnchorActionPayload::new);

    /**
     * Shorthand for actions that need no argument; arg is sent as 0.
     */
    public GuardianAnchorActionPayload(int action, long pos) { this(action, pos, 0); }
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    public static void handle(GuardianAnchorActionPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Work is dropped unless the sending side is a server player, so a payload arriving
            // without a server-side player does nothing.
            if (context.player() instanceof ServerPlayer player) GuardianAnchors.handleAction(player, payload);
        });
    }
}
