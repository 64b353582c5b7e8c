package com.jalmerel.network;

import com.jalmerel.entity.TitanEntity;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client to server: vertical flight input (up/down) for a Kipperin piloted by
 * its owner. Ignored unless the sender rides their own piloted Kipperin that
 * is not being recalled.
 */
public record KipperinFlightInputPayload(boolean up, boolean down) implements CustomPacketPayload {

    public static final Type<KipperinFlightInputPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("huntik", "kipperin_flight_input"));

    public static final StreamCodec<ByteBuf, KipperinFlightInputPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, KipperinFlightInputPayload::up,
            ByteBufCodecs.BOOL, KipperinFlightInputPayload::down,
            KipperinFlightInputPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(KipperinFlightInputPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // The sender must currently be riding a TitanEntity; otherwise the input is dropped.
            if (!(context.player().getVehicle() instanceof TitanEntity titan)) return;
            // Owner check by UUID stops a passenger from steering someone else's Kipperin; while
            // it is being recalled, input is ignored.
            if (titan.isOwnerPilotedKipperin() && context.player().getUUID().equals(titan.getOwnerUUID())
                    && !titan.isRecalling()) {
                // 1 = up, -1 = down, 0 = none or both.
                titan.setKipperinVerticalInput((payload.up ? 1 : 0) - (payload.down ? 1 : 0));
            }
        });
    }
}
