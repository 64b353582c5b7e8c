/*
 * Sends a Mindrone control request from the client to the server as one action code. On the main
 * thread the server either starts or stops the player's feed through `MindroneFeed`, or switches
 * the player's feedable drone between scout and combat mode. A mode switch with no feedable drone
 * reports to the player instead of failing. Any action code outside the four constants matches no
 * case and is ignored.
 */
package com.jalmerel.network;

import com.jalmerel.entity.TitanEntity;
import com.jalmerel.titan.mindrone.MindroneFeed;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client → server: Mindrone device actions. One payload, one action id; the server resolves
 *  the player's feedable Mindrone itself, the client sends no entity id. */
public record MindroneActionPayload(int action) implements CustomPacketPayload {

    /**
     * Action codes checked by the switch in `handle`.
     */
    public static final int VIEW_FEED = 0;
    public static final int STOP_FEED = 1;
    public static final int SCOUT_MODE = 2;
    public static final int COMBAT_MODE = 3;

    public static final Type<MindroneActionPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("huntik", "mindrone_action"));

    public static final StreamCodec<ByteBuf, MindroneActionPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, MindroneActionPayload::action,
                    MindroneActionPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(MindroneActionPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Only a server-side player can act, so other contexts return before any action is
            // resolved.
            if (!(context.player() instanceof ServerPlayer sp)) return;
            switch (payload.action()) {
                case VIEW_FEED -> MindroneFeed.start(sp);
                // `false` is passed straight to `MindroneFeed.stop`; what that flag controls is
                // decided there.
                case STOP_FEED -> MindroneFeed.stop(sp, false);
                // Both mode actions share this branch and differ only in the `scout` flag. For
                // example, action 3 gives `scout` false, so the drone's target is kept and the
                // combat message is shown.
                case SCOUT_MODE, COMBAT_MODE -> {
                    TitanEntity drone = MindroneFeed.feedableMindrone(sp);
                    if (drone == null) {
                        // `true` shows the message above the hotbar rather than in chat.
                        sp.displayClientMessage(Component.translatable(
                                "message.huntik.mindrone.feed_unavailable"), true);
                        return;
                    }
                    boolean scout = payload.action() == SCOUT_MODE;
                    drone.setMindroneScout(scout);
                    if (scout) drone.setTarget(null); // entering scout mode drops the current target
                    sp.displayClientMessage(Component.translatable(scout
                            ? "message.huntik.mindrone.mode_scout"
                            : "message.huntik.mindrone.mode_combat"), true);
                }
            }
        });
    }
}
