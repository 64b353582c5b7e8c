/*
 * Maintains two client-side maps in Petrification, both keyed by entity id. CLIENT holds the game
 * tick at which petrification ends, and CLIENT_START holds the tick it began. A positive ticks
 * value adds or extends an entry. The two maps are removed and pruned together so that they keep
 * the same keys.
 */
package com.jalmerel.network;

import com.jalmerel.titan.gaze.Petrification;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server→client: entity petrified. ticks<=0 clears the petrification. */
public record PetrifyPayload(int entityId, int ticks) implements CustomPacketPayload {
    public static final Type<PetrifyPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("huntik", "petrify"));
    public static final StreamCodec<ByteBuf, PetrifyPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, PetrifyPayload::entityId,
            ByteBufCodecs.VAR_INT, PetrifyPayload::ticks, PetrifyPayload::new);
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    public static void handle(final PetrifyPayload p, final IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Level level = ctx.player().level();
            if (p.ticks() <= 0) {
                // Both maps drop the id together, so no start time is left behind without an end
                // time.
                Petrification.CLIENT.remove(p.entityId());
                Petrification.CLIENT_START.remove(p.entityId());
            } else {
                // Keep the original start across re-syncs.
                if (!Petrification.CLIENT.containsKey(p.entityId()))
                    Petrification.CLIENT_START.put(p.entityId(), level.getGameTime());
                // Example: at game time 1000 with ticks 60, the end is 1060 and the start is 1000.
                // A re-sync at 1030 with ticks 60 moves the end to 1090, while the start stays at
                // 1000.
                Petrification.CLIENT.put(p.entityId(), level.getGameTime() + p.ticks());
            }
            // The map is pruned only once it holds more than 512 entries. Entries whose end is
            // below the current tick are removed, and CLIENT_START is then cut to the surviving
            // keys. An entry ending exactly on the current tick is kept.
            if (Petrification.CLIENT.size() > 512) {
                Petrification.CLIENT.entrySet().removeIf(e -> e.getValue() < level.getGameTime());
                Petrification.CLIENT_START.keySet().retainAll(Petrification.CLIENT.keySet());
            }
        });
    }
}
