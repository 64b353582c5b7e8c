/*
 * Tells clients to show an aura on the entity with the given network id for a number of ticks,
 * with aura picking the kind. The three fields travel as VAR_INTs through a composite codec, and
 * handle forwards them to the client aura code on the game thread.
 */
package com.jalmerel.network;

import com.jalmerel.client.SpellAuraClient;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server → client: shows an aura overlay on an entity for {@code ticks}, handled by
 * {@code SpellAuraClient}.
 */
public record SpellAuraPayload(int entityId, int aura, int ticks) implements CustomPacketPayload {

    /**
     * Codes for lasting auras, sent in the aura field; each fits in one VAR_INT byte.
     */
    public static final int POWERSTRIDE = 1;
    public static final int STRIKEMODE = 2;
    public static final int OVERMODE = 3;
    public static final int BRISTLEBIND = 4;
    public static final int ARMORFORGE = 5;

    // One-shot flashes sent over the same channel.
    public static final int FLASH_STRIKE = 20;
    public static final int FLASH_OVER = 21;
    public static final int FLASH_FORGE = 22;
    public static final int FLASH_BIND = 23;

    /** Base aura id for per-spell auras. */
    public static final int SPELL_BASE = 1000;

    public static final CustomPacketPayload.Type<SpellAuraPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("huntik", "spell_aura"));

    /**
     * composite encodes entityId, aura and ticks in that order and passes them back to the
     * canonical constructor in the same order. An aura of SPELL_BASE itself, 1000, takes two
     * VAR_INT bytes, while the codes below 128 take one.
     */
    public static final StreamCodec<ByteBuf, SpellAuraPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, SpellAuraPayload::entityId,
            ByteBufCodecs.VAR_INT, SpellAuraPayload::aura,
            ByteBufCodecs.VAR_INT, SpellAuraPayload::ticks,
            SpellAuraPayload::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(final SpellAuraPayload payload, final IPayloadContext context) {
        // Runs on the main thread; the entity id is passed on as a plain int rather than an
        // entity, along with the aura code and tick count.
        context.enqueueWork(() -> SpellAuraClient
                .onAura(payload.entityId(), payload.aura(), payload.ticks()));
    }
}
