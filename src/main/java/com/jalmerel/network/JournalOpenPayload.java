/*
 * Sends the journal's entry list to the client together with an open flag and hands it to the
 * journal screen on arrival. The codec is written by hand: a boolean, an entry count, then nine
 * fields per entry in a fixed order that the decoder reads back through the Entry constructor's
 * argument order. The decoder keeps at most 256 entries however many were written.
 */
package com.jalmerel.network;

import com.jalmerel.client.screen.JournalScreen;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server to client: open the journal screen with the given entries. At most 256 entries are read. */
public record JournalOpenPayload(boolean open, List<Entry> entries) implements CustomPacketPayload {
    /**
     * One entry's display data; spreads and state travel as VarInts, the other fields as UTF-8
     * strings and booleans.
     */
    public record Entry(String id, String chapter, String type, int spreads, int state, boolean repairable,
                        String read, String art, boolean hasPage) {
    }

    public static final CustomPacketPayload.Type<JournalOpenPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("huntik", "journal_open"));
    public static final StreamCodec<ByteBuf, JournalOpenPayload> STREAM_CODEC = StreamCodec.of(
            (buf, payload) -> {
                ByteBufCodecs.BOOL.encode(buf, payload.open);
                // The full count is written, so a list longer than 256 still sends every entry.
                ByteBufCodecs.VAR_INT.encode(buf, payload.entries.size());
                for (Entry entry : payload.entries) {
                    ByteBufCodecs.STRING_UTF8.encode(buf, entry.id);
                    ByteBufCodecs.STRING_UTF8.encode(buf, entry.chapter);
                    ByteBufCodecs.STRING_UTF8.encode(buf, entry.type);
                    ByteBufCodecs.VAR_INT.encode(buf, entry.spreads);
                    ByteBufCodecs.VAR_INT.encode(buf, entry.state);
                    ByteBufCodecs.BOOL.encode(buf, entry.repairable);
                    ByteBufCodecs.STRING_UTF8.encode(buf, entry.read);
                    ByteBufCodecs.STRING_UTF8.encode(buf, entry.art);
                    ByteBufCodecs.BOOL.encode(buf, entry.hasPage);
                }
            },
            buf -> {
                boolean open = ByteBufCodecs.BOOL.decode(buf);
                // Caps the count at 256: with 300 written, 256 entries are read and the bytes of
                // the other 44 stay unread; a negative count makes the loop run zero times.
                int count = Math.min(256, ByteBufCodecs.VAR_INT.decode(buf));
                List<Entry> entries = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    // Arguments are evaluated left to right, so reads follow the write order: id,
                    // chapter, type, spreads, state, repairable, read, art, hasPage.
                    entries.add(new Entry(
                            ByteBufCodecs.STRING_UTF8.decode(buf),
                            ByteBufCodecs.STRING_UTF8.decode(buf),
                            ByteBufCodecs.STRING_UTF8.decode(buf),
                            ByteBufCodecs.VAR_INT.decode(buf),
                            ByteBufCodecs.VAR_INT.decode(buf),
                            ByteBufCodecs.BOOL.decode(buf),
                            ByteBufCodecs.STRING_UTF8.decode(buf),
                            ByteBufCodecs.STRING_UTF8.decode(buf),
                            ByteBufCodecs.BOOL.decode(buf)));
                }
                return new JournalOpenPayload(open, entries);
            });

    @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(JournalOpenPayload payload, IPayloadContext context) {
        // Runs on the client main thread, where the screen receives the whole payload including
        // the open flag.
        context.enqueueWork(() -> JournalScreen.receive(payload));
    }
}
