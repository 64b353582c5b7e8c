/*
 * Carries a companion snapshot to the client as an entity id plus an NBT compound. The codec
 * writes the id as a VarInt and then the tag. handle uses enqueueWork to pass both to
 * CompanionClientData on the client's main thread.
 */
package com.jalmerel.companion;

import com.jalmerel.client.screen.CompanionClientData;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CompanionSyncPayload(int entityId, CompoundTag data) implements CustomPacketPayload {
    /**
     * Channel id huntik:companion_sync; both sides must register the payload under this same id.
     */
    public static final Type<CompanionSyncPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("huntik", "companion_sync"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CompanionSyncPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, CompanionSyncPayload::entityId,
            ByteBufCodecs.COMPOUND_TAG, CompanionSyncPayload::data, CompanionSyncPayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    public static void handle(CompanionSyncPayload packet, IPayloadContext context) {
        context.enqueueWork(() -> CompanionClientData.accept(packet.entityId(), packet.data()));
    }
}
