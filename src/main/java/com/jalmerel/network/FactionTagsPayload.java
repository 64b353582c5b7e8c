/*
 * Sends each player's faction tag and color from server to client as a list of entries keyed by
 * player UUID, and ClientFactionData.applyTags receives the list on the main thread.
 */
package com.jalmerel.network;

import com.jalmerel.client.ClientFactionData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** S→C: name-tag info for players — faction tag and faction color — for the
 *  client's name-tag renderer. */
public record FactionTagsPayload(List<Entry> entries) implements CustomPacketPayload {

    /** One player's faction tag and color. */
    public record Entry(UUID player, String tag, int color) {}

    public static final Type<FactionTagsPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("huntik", "faction_tags"));

    public static final StreamCodec<RegistryFriendlyByteBuf, FactionTagsPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, payload) -> {
                        // Writes the count first, then for each entry a UUID, the tag and the
                        // color as a fixed int.
                        buf.writeVarInt(payload.entries.size());
                        for (Entry e : payload.entries) {
                            buf.writeUUID(e.player());
                            // A tag longer than 16 characters makes the encoder throw rather than
                            // truncate; the decoder applies the same limit of 16.
                            buf.writeUtf(e.tag(), 16);
                            buf.writeInt(e.color());
                        }
                    },
                    buf -> {
                        // The announced count is clamped to 4096 before the list is allocated; for
                        // example, 10000 becomes 4096, while 0 yields an empty list.
                        int n = Math.min(buf.readVarInt(), 4096);
                        List<Entry> entries = new ArrayList<>(n);
                        for (int i = 0; i < n; i++) {
                            // UUID, tag and color are read in argument order, matching the
                            // encoder.
                            entries.add(new Entry(buf.readUUID(), buf.readUtf(16), buf.readInt()));
                        }
                        return new FactionTagsPayload(entries);
                    });

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(final FactionTagsPayload payload, final IPayloadContext context) {
        context.enqueueWork(() -> {
            // CLIENT ONLY (see ClientFactionData)
            ClientFactionData.applyTags(payload);
        });
    }
}
