/*
 * Syncs a caster's telekinesis hold to clients: the caster and target entity ids, whether the
 * target is held, and the hold distance. The composite codec writes these as two VAR_INTs, a BOOL
 * and a FLOAT in record order. handle passes the record to the client post-effect code on the game
 * thread.
 */
package com.jalmerel.network;

import com.jalmerel.client.SpellPostFx;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server → client: a caster's telekinesis hold state (target, whether it is held and the
 * hold distance), handled by {@code SpellPostFx}.
 */
public record TelekinesisSyncPayload(int casterId, int targetEntityId, boolean holding,
        float holdDistance) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<TelekinesisSyncPayload> TYPE =
            new CustomPacketPayload.Type<>(
                    ResourceLocation.fromNamespaceAndPath("huntik", "telekinesis_sync"));

    /**
     * composite takes codec and getter pairs in wire order, then the canonical constructor. If
     * casterId and targetEntityId were listed the other way round, it would still compile, since
     * both are VAR_INT, but the two ids would arrive swapped.
     */
    public static final StreamCodec<ByteBuf, TelekinesisSyncPayload> STREAM_CODEC = StreamCodec
            .composite(
                    ByteBufCodecs.VAR_INT, TelekinesisSyncPayload::casterId,
                    ByteBufCodecs.VAR_INT, TelekinesisSyncPayload::targetEntityId,
                    ByteBufCodecs.BOOL, TelekinesisSyncPayload::holding,
                    ByteBufCodecs.FLOAT, TelekinesisSyncPayload::holdDistance,
                    TelekinesisSyncPayload::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(final TelekinesisSyncPayload payload, final IPayloadContext context) {
        context.enqueueWork(() -> SpellPostFx.handleTelekinesisSync(payload));
    }
}
