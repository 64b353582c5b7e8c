/*
 * Transfers a whole set of block positions, each packed into a long, to the client. The handler
 * replaces PlacedBlocks.clientPlaced with a fresh set built from the array, rather than adding to
 * the old set.
 */
package com.jalmerel.network;

import com.jalmerel.world.PlacedBlocks;

import io.netty.buffer.ByteBuf;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record PlacedBlocksPayload(long[] positions) implements CustomPacketPayload {
    public static final Type<PlacedBlocksPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("huntik", "placed_blocks"));

    public static final StreamCodec<ByteBuf, PlacedBlocksPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                // The layout is a VAR_INT count followed by that many VAR_LONG values. The decoder
                // below depends on this exact order.
                ByteBufCodecs.VAR_INT.encode(buf, p.positions.length);
                for (long l : p.positions) ByteBufCodecs.VAR_LONG.encode(buf, l);
            },
            buf -> {
                // Cap the count before allocating the array.
                int n = Math.min(ByteBufCodecs.VAR_INT.decode(buf), 8192);
                // With the cap, a sent count of 10000 gives an array of 8192, and the loop reads
                // only 8192 values.
                long[] arr = new long[n];
                for (int i = 0; i < n; i++) arr[i] = ByteBufCodecs.VAR_LONG.decode(buf);
                return new PlacedBlocksPayload(arr);
            });

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(final PlacedBlocksPayload payload, final IPayloadContext context) {
        context.enqueueWork(() -> {
            // A new set is assigned rather than the old one being changed. Duplicate longs
            // collapse to one entry, and positions missing from this packet no longer appear.
            Set<Long> set = new HashSet<>();
            for (long l : payload.positions) set.add(l);
            PlacedBlocks.clientPlaced = set;
        });
    }
}
