package com.jalmerel.network;

import com.jalmerel.client.ClientPayloadHandler;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server → client: a spell casting-timing notification for an entity, handled by
 * {@code ClientPayloadHandler}. {@code kind} is one of the constants below.
 */
public record SpellCastPayload(int entityId, int spell, int kind, int elapsed, int extra)
        implements CustomPacketPayload {

    /** A spell began its wind-up. */
    public static final int START = 0;
    /** A channelled spell is ticking. */
    public static final int CHANNEL = 1;
    /** A channelled spell ended. */
    public static final int CHANNEL_END = 2;
    /** An in-progress spell was cancelled. */
    public static final int CANCEL = 3;
    /** A hold-charge spell began charging. */
    public static final int CHARGE = 4;
    /** The charge was released. */
    public static final int CHARGE_END = 5;

    /**
     * The "huntik:spell_cast" id must match on client and server.
     */
    public static final CustomPacketPayload.Type<SpellCastPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("huntik", "spell_cast"));

    /**
     * All five fields are VarInts; negative values cost five bytes each, so keep elapsed and extra
     * non-negative where possible.
     */
    public static final StreamCodec<ByteBuf, SpellCastPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, SpellCastPayload::entityId,
            ByteBufCodecs.VAR_INT, SpellCastPayload::spell,
            ByteBufCodecs.VAR_INT, SpellCastPayload::kind,
            ByteBufCodecs.VAR_INT, SpellCastPayload::elapsed,
            ByteBufCodecs.VAR_INT, SpellCastPayload::extra,
            SpellCastPayload::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Deferred to the main thread so ClientPayloadHandler can touch the client world.
     */
    public static void handle(final SpellCastPayload payload, final IPayloadContext context) {
        context.enqueueWork(() -> ClientPayloadHandler.handleSpellCast(payload));
    }
}
