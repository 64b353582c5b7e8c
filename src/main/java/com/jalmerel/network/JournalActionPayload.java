/*
 * Carries a journal control press from client to server as an action code, an entry id and a
 * spread index. On the server, handle checks that the sender is a server player and dispatches the
 * action code to the matching JournalService call on the main thread.
 */
package com.jalmerel.network;

import com.jalmerel.journal.JournalService;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client to server: the player presses a journal control for an entry. */
public record JournalActionPayload(int action, String entry, int spread) implements CustomPacketPayload {
    /**
     * Action codes; CLOSE uses neither entry nor spread, and FINDSHAPE and INSERT use only entry.
     */
    public static final int READ = 0;
    public static final int FINDSHAPE = 1;
    public static final int INSERT = 2;
    public static final int CLOSE = 3;

    public static final CustomPacketPayload.Type<JournalActionPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("huntik", "journal_action"));
    public static final StreamCodec<ByteBuf, JournalActionPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, JournalActionPayload::action,
            ByteBufCodecs.STRING_UTF8, JournalActionPayload::entry,
            ByteBufCodecs.VAR_INT, JournalActionPayload::spread,
            JournalActionPayload::new);

    @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(JournalActionPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Only a ServerPlayer sender goes on; with any other player the packet does nothing.
            if (!(context.player() instanceof ServerPlayer player)) return;
            switch (payload.action) {
                case READ -> JournalService.read(player, payload.entry, payload.spread);
                case FINDSHAPE -> JournalService.requestRepair(player, payload.entry);
                case INSERT -> JournalService.insertPage(player, payload.entry);
                case CLOSE -> JournalService.close(player);
                // An unknown action code is ignored rather than raising an error.
                default -> { }
            }
        });
    }
}
