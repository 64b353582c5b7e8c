/*
 * Sends the full set of structure-lock boxes from the server to the client as one flat int array,
 * and stores it in a client-side static field. Each packet replaces the whole array rather than
 * merging into it. The decoder limits how many ints it will read, so the declared count in the
 * packet cannot force a huge allocation.
 */
package com.jalmerel.network;

import com.jalmerel.world.StructureLocks;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server → client sync of the structure-lock boxes as a flat int array, stored in
 *  {@link StructureLocks#clientBoxes}. */
public record LockedAreasPayload(int[] boxes) implements CustomPacketPayload {

    public static final Type<LockedAreasPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("huntik", "locked_areas"));

    /** Cap on how many box ints a decoded packet may carry. */
    private static final int MAX_BOX_INTS = 6 * 4096;

    /**
     * The wire form is a VAR_INT count followed by that many fixed four-byte ints. A sent array of
     * 30000 ints decodes as only its first 24576 ints.
     */
    public static final StreamCodec<ByteBuf, LockedAreasPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                ByteBufCodecs.VAR_INT.encode(buf, p.boxes.length);
                for (int v : p.boxes) ByteBufCodecs.INT.encode(buf, v);
            },
            buf -> {
                int n = Math.min(ByteBufCodecs.VAR_INT.decode(buf), MAX_BOX_INTS);
                int[] arr = new int[n];
                for (int i = 0; i < n; i++) arr[i] = ByteBufCodecs.INT.decode(buf);
                return new LockedAreasPayload(arr);
            });

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * The assignment runs on the main thread through `enqueueWork` and swaps in the received array
     * reference in one step.
     */
    public static void handle(LockedAreasPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> StructureLocks.clientBoxes = payload.boxes());
    }
}
