/*
 * Sends Dante's NPC name, offer state and cost from server to client, where
 * ClientPayloadHandler.handleDanteOffer receives the whole record on the main thread.
 */
package com.jalmerel.network;

import com.jalmerel.client.ClientPayloadHandler;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** S→C: Dante's current offer — the NPC's name, the offer state and its cost. */
public record DanteOfferPayload(Component npcName, int state, int cost) implements CustomPacketPayload {

    public static final Type<DanteOfferPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("huntik", "dante_offer"));

    /**
     * Field order is name, state, cost on both sides; the name uses the component codec, which
     * needs registry access, hence RegistryFriendlyByteBuf rather than a plain ByteBuf.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, DanteOfferPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ComponentSerialization.STREAM_CODEC, DanteOfferPayload::npcName,
                    ByteBufCodecs.VAR_INT, DanteOfferPayload::state,
                    ByteBufCodecs.VAR_INT, DanteOfferPayload::cost,
                    DanteOfferPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(final DanteOfferPayload payload, final IPayloadContext context) {
        // Queued so the client handler runs on the main thread, not the network thread.
        context.enqueueWork(() -> {
            // CLIENT ONLY
            ClientPayloadHandler.handleDanteOffer(payload);
        });
    }
}
