/*
 * Syncs scrying state to the client in one record. It holds a list of revealed entries (id, line
 * count, note count, next clue), a flag saying whether the glass is identified, and a list of
 * milestone strings. The custom codec writes each list as a count followed by its items, and caps
 * how many items the decoder keeps. ScryingGlassClient.sync receives the decoded record on the
 * main thread.
 */
package com.jalmerel.network;

import com.jalmerel.client.ScryingGlassClient;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ProphecySyncPayload(List<Entry> revealed, boolean glassIdentified, List<String> milestones) implements CustomPacketPayload {
    public static final Type<ProphecySyncPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("huntik", "prophecy_sync"));

    public static final StreamCodec<ByteBuf, ProphecySyncPayload> STREAM_CODEC = StreamCodec.of(
        (buf, payload) -> {
            // The layout is: entry count; then for each entry its id, lines, notes and nextClue;
            // then the flag; then the milestone count and the milestone strings. The decoder must
            // read in exactly this order.
            ByteBufCodecs.VAR_INT.encode(buf, payload.revealed.size());
            for (Entry e : payload.revealed) {
                ByteBufCodecs.STRING_UTF8.encode(buf, e.id());
                ByteBufCodecs.VAR_INT.encode(buf, e.lines());
                ByteBufCodecs.VAR_INT.encode(buf, e.notes());
                ByteBufCodecs.STRING_UTF8.encode(buf, e.nextClue());
            }
            ByteBufCodecs.BOOL.encode(buf, payload.glassIdentified());
            ByteBufCodecs.VAR_INT.encode(buf, payload.milestones().size());
            for (String s : payload.milestones()) ByteBufCodecs.STRING_UTF8.encode(buf, s);
        },
        buf -> {
            // Every entry is read, but at most 64 are kept, which bounds list growth from one packet.
            int revealedCount = ByteBufCodecs.VAR_INT.decode(buf);
            List<Entry> revealed = new ArrayList<>();
            // Reading every entry, including those dropped, leaves the buffer at the flag that
            // follows. For example, with 70 entries sent, all 70 are read, 64 are kept and 6 are
            // discarded.
            for (int i = 0; i < revealedCount; i++) {
                Entry e = new Entry(
                    ByteBufCodecs.STRING_UTF8.decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf),
                    ByteBufCodecs.STRING_UTF8.decode(buf));
                if (i < 64) revealed.add(e);
            }
            // This read is correct only because the loop above consumed all the entries.
            boolean glassIdentified = ByteBufCodecs.BOOL.decode(buf);
            int milestoneCount = ByteBufCodecs.VAR_INT.decode(buf);
            List<String> milestones = new ArrayList<>();
            // Like the entries, every milestone string is read but only the first 256 are kept.
            // For example, with 300 sent, 256 are kept and 44 are read and discarded.
            for (int i = 0; i < milestoneCount; i++) {
                String s = ByteBufCodecs.STRING_UTF8.decode(buf);
                if (i < 256) milestones.add(s);
            }
            return new ProphecySyncPayload(revealed, glassIdentified, milestones);
        });

    /**
     * One revealed item: an id and a next-clue string, plus line and note counts, in the same
     * order as they appear on the wire.
     */
    public record Entry(String id, int lines, int notes, String nextClue) {}

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    public static void handle(final ProphecySyncPayload payload, final IPayloadContext context) {
        context.enqueueWork(() -> ScryingGlassClient.sync(payload));
    }
}
