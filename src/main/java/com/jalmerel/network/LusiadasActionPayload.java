/*
 * Carries a button press from the Lusíadas book screen to the server: an action code, a flag for
 * whether the book is in a lectern, and that lectern's packed position. The server handler runs on
 * the main thread and passes the payload on to `AdamastorQuest` only when the sender is a server
 * player. The action code is not checked here.
 */
package com.jalmerel.network;

import com.jalmerel.titan.adamastor.AdamastorQuest;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client → server actions from the Lusíadas book screen: an action id, and whether the book
 *  was read in a lectern along with that lectern's packed position. */
public record LusiadasActionPayload(int action, boolean fromLectern, long lectern)
        implements CustomPacketPayload {

    /**
     * Action codes for the `action` field.
     */
    public static final int READ_NOTES = 0;
    public static final int TAKE = 1;

    public static final Type<LusiadasActionPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("huntik", "lusiadas_action"));

    /**
     * `composite` writes the fields in the listed order, so this order is the wire layout.
     * `lectern` is written even when `fromLectern` is false.
     */
    public static final StreamCodec<ByteBuf, LusiadasActionPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, LusiadasActionPayload::action,
                    ByteBufCodecs.BOOL, LusiadasActionPayload::fromLectern,
                    ByteBufCodecs.VAR_LONG, LusiadasActionPayload::lectern,
                    LusiadasActionPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(LusiadasActionPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // On the server, `context.player()` is the sender. If it is not a `ServerPlayer`, the
            // action is dropped without any message.
            if (context.player() instanceof ServerPlayer player) {
                AdamastorQuest.handleAction(player, payload);
            }
        });
    }
}
