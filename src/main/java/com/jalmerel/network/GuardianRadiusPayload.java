/*
 * Encodes a guardian's display data as a fixed run of fields with a length-prefixed list of packed
 * patrol positions in the middle, and on the client queues it to GuardianRadiusDisplay.show.
 */
package com.jalmerel.network;

import com.jalmerel.client.GuardianRadiusDisplay;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Sent S→C to show a guardian's guard and chase radius, patrol points and zone for a number of ticks. */
public record GuardianRadiusPayload(long pos, float guard, float chase, List<Long> points,
                                    long zone, float zoneRadius, int ticks) implements CustomPacketPayload {
    public static final Type<GuardianRadiusPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("huntik", "guardian_radius"));
    public static final StreamCodec<FriendlyByteBuf, GuardianRadiusPayload> STREAM_CODEC = StreamCodec.of(
            (b, p) -> {
                // Positions travel as full eight-byte longs rather than var-longs.
                b.writeLong(p.pos);
                b.writeFloat(p.guard);
                b.writeFloat(p.chase);
                // The count must come before the longs so the decoder knows how many to read;
                // zone, zoneRadius and ticks follow the list.
                b.writeVarInt(p.points.size());
                for (long packed : p.points) b.writeLong(packed);
                b.writeLong(p.zone);
                b.writeFloat(p.zoneRadius);
                b.writeVarInt(p.ticks);
            },
            b -> {
                long pos = b.readLong();
                float guard = b.readFloat();
                float chase = b.readFloat();
                // A count of 0 leaves points empty and the decoder moves straight on to the zone
                // fields.
                int n = b.readVarInt();
                List<Long> points = new ArrayList<>();
                for (int i = 0; i < n; i++) points.add(b.readLong());
                // The last three values are read as constructor arguments; left-to-right
                // evaluation keeps zone, zoneRadius and ticks in written order.
                return new GuardianRadiusPayload(pos, guard, chase, points,
                        b.readLong(), b.readFloat(), b.readVarInt());
            });

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(GuardianRadiusPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> GuardianRadiusDisplay.show(payload));
    }
}
