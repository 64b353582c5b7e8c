/*
 * Carries one int from the client that either ends the Nullifier's Dominion or picks one of its
 * commands, and applies it on the server game thread.
 */
package com.jalmerel.network;

import com.jalmerel.artifact.nullifier.NullifierDominion;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client → server choice for the Nullifier's Dominion. {@link #END} ends the
 * dominion early; any other value is the index of a
 * {@link NullifierDominion.Command}, and out-of-range values are ignored.
 */
public record NecklaceCommandPayload(int command) implements CustomPacketPayload {

    /**
     * Negative, so it can never clash with an enum ordinal, since ordinals start at 0.
     */
    public static final int END = -1;

    public static final Type<NecklaceCommandPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("huntik", "necklace_command"));

    /**
     * A fixed 4-byte INT on the wire, so negative values such as END encode as compactly as any
     * other.
     */
    public static final StreamCodec<ByteBuf, NecklaceCommandPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.INT, NecklaceCommandPayload::command,
            NecklaceCommandPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * enqueueWork defers the body to the main game thread, where Dominion and player state may be
     * changed.
     */
    public static void handle(NecklaceCommandPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Anything but a ServerPlayer, such as a missing player, is dropped silently.
            if (!(context.player() instanceof ServerPlayer player)) return;
            if (payload.command == END) {
                NullifierDominion.end(player.getServer(), player.getUUID(), "ended early");
                return;
            }
            NullifierDominion.Command[] commands = NullifierDominion.Command.values();
            // With, say, five commands, only 0 to 4 reach NullifierDominion.command; 5 or -2 are
            // dropped without a reply.
            if (payload.command < 0 || payload.command >= commands.length) return;
            // Show the command's result in the action bar.
            String message = NullifierDominion.command(player, commands[payload.command]);
            // The returned string is used as a translation key, not as literal text.
            player.displayClientMessage(Component.translatable(message), true);
        });
    }
}
