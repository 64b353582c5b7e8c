/*
 * Server-to-client list of guardian rows plus capacity figures and a seeker level for the base
 * defense screen. Encoding writes a row count, each row's nine fields, then the three trailing
 * ints; decoding mirrors that order and the client thread passes the result to
 * BaseDefenseScreen.receive.
 */
package com.jalmerel.network;

import com.jalmerel.client.screen.BaseDefenseScreen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record GuardianOverviewPayload(List<Row> rows, int capacityUsed, int capacity, int seekerLevel) implements CustomPacketPayload {
    public static final Type<GuardianOverviewPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("huntik", "guardian_overview"));
    public static final StreamCodec<FriendlyByteBuf, GuardianOverviewPayload> STREAM_CODEC = StreamCodec.of((b, p) -> {
        // With two rows the stream is the count 2, two nine-field row blocks, then capacityUsed,
        // capacity and seekerLevel.
        b.writeVarInt(p.rows.size());
        for (Row r : p.rows) {
            b.writeUtf(r.dimension());
            b.writeLong(r.pos());
            b.writeUtf(r.titanId());
            b.writeVarInt(r.coreTier());
            b.writeVarInt(r.fortification());
            b.writeFloat(r.health());
            b.writeFloat(r.maxHealth());
            b.writeUtf(r.state());
            b.writeBoolean(r.underAttack());
        }
        b.writeVarInt(p.capacityUsed);
        b.writeVarInt(p.capacity);
        b.writeVarInt(p.seekerLevel);
    }, b -> {
        int n = b.readVarInt();
        List<Row> rows = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // Row fields are read inside the constructor call, relying on left-to-right argument
            // evaluation to match the order they were written.
            rows.add(new Row(b.readUtf(), b.readLong(), b.readUtf(), b.readVarInt(), b.readVarInt(),
                    b.readFloat(), b.readFloat(), b.readUtf(), b.readBoolean()));
        }
        return new GuardianOverviewPayload(rows, b.readVarInt(), b.readVarInt(), b.readVarInt());
    });

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(GuardianOverviewPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> BaseDefenseScreen.receive(payload));
    }

    /**
     * One guardian entry as sent over the wire; its component order is the serialized order.
     */
    public record Row(String dimension, long pos, String titanId, int coreTier, int fortification,
                      float health, float maxHealth, String state, boolean underAttack) { }
}
