/*
 * Server-to-client snapshot of one guardian anchor for its screen: owner, state, health, rest and
 * bond flags, settings tag, viewer level, cost strings and capacity. The hand-written codec writes
 * each field in declaration order and the decoder reads them back in that same order, so the two
 * lambdas must change together. On receipt the record is queued onto the client thread and given
 * to GuardianAnchorScreen.receive.
 */
package com.jalmerel.network;

import com.jalmerel.client.screen.GuardianAnchorScreen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record GuardianAnchorStatePayload(boolean open, long pos, String titanId, String ownerName, boolean isOwner,
                                         String state, int recoverySeconds, float health, float maxHealth,
                                         boolean resting, boolean powerbonded, CompoundTag settings, int viewerLevel,
                                         List<String> costs, int capacityUsed, int capacity) implements CustomPacketPayload {
    public static final Type<GuardianAnchorStatePayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("huntik", "guardian_anchor_state"));
    public static final StreamCodec<FriendlyByteBuf, GuardianAnchorStatePayload> STREAM_CODEC = StreamCodec.of((buf, payload) -> {
        buf.writeBoolean(payload.open);
        buf.writeLong(payload.pos);
        buf.writeUtf(payload.titanId);
        buf.writeUtf(payload.ownerName);
        buf.writeBoolean(payload.isOwner);
        buf.writeUtf(payload.state);
        buf.writeVarInt(payload.recoverySeconds);
        buf.writeFloat(payload.health);
        buf.writeFloat(payload.maxHealth);
        buf.writeBoolean(payload.resting);
        buf.writeBoolean(payload.powerbonded);
        buf.writeNbt(payload.settings);
        buf.writeVarInt(payload.viewerLevel);
        // The cost list is length-prefixed: its size goes first as a var-int, then one string per
        // entry, so an empty list costs a single byte.
        buf.writeVarInt(payload.costs.size());
        for (String cost : payload.costs) buf.writeUtf(cost);
        buf.writeVarInt(payload.capacityUsed);
        buf.writeVarInt(payload.capacity);
    }, buf -> {
        boolean open = buf.readBoolean();
        long pos = buf.readLong();
        String titan = buf.readUtf();
        String owner = buf.readUtf();
        boolean isOwner = buf.readBoolean();
        String state = buf.readUtf();
        int recovery = buf.readVarInt();
        float health = buf.readFloat();
        float maxHealth = buf.readFloat();
        boolean resting = buf.readBoolean();
        boolean powerbonded = buf.readBoolean();
        // readNbt can yield null; the constructor call below swaps that for an empty tag so the
        // screen always gets a non-null settings value.
        CompoundTag settings = buf.readNbt();
        int level = buf.readVarInt();
        int costCount = buf.readVarInt();
        List<String> costs = new ArrayList<>();
        for (int i = 0; i < costCount; i++) costs.add(buf.readUtf());
        // capacityUsed and capacity are read inside the argument list; Java evaluates arguments
        // left to right, so capacityUsed is read before capacity, matching the write order.
        return new GuardianAnchorStatePayload(open, pos, titan, owner, isOwner, state, recovery, health, maxHealth,
                resting, powerbonded, settings != null ? settings : new CompoundTag(), level, costs,
                buf.readVarInt(), buf.readVarInt());
    });
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    public static void handle(GuardianAnchorStatePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> GuardianAnchorScreen.receive(payload));
    }
}
