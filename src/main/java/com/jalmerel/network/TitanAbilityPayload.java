package com.jalmerel.network;

import com.jalmerel.entity.TitanEntity;
import com.jalmerel.item.TitanAmuletItem;
import com.jalmerel.registry.ModAttachments;
import com.jalmerel.seeker.SeekerData;
import com.jalmerel.seeker.SeekerManager;
import com.jalmerel.spell.catalog.CopiedPowers;
import com.jalmerel.titan.AmuletBond;
import com.jalmerel.titan.TitanDefinition;
import com.jalmerel.titan.TitanService;
import com.jalmerel.titan.bond.BondingEvents;
import com.jalmerel.titan.gaze.Petrification;

import io.netty.buffer.ByteBuf;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client -> server press of the titan keyed ability. Finds the pressing player's titan and
 * fires its active ability in the supplied look direction.
 */
public record TitanAbilityPayload(float x, float y, float z) implements CustomPacketPayload {

    public static final Type<TitanAbilityPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("huntik", "titan_ability"));

    /**
     * Three floats in x, y, z order; the wire layout must match on client and server, so any
     * reorder breaks both ends together.
     */
    public static final StreamCodec<ByteBuf, TitanAbilityPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.FLOAT, TitanAbilityPayload::x,
            ByteBufCodecs.FLOAT, TitanAbilityPayload::y,
            ByteBufCodecs.FLOAT, TitanAbilityPayload::z,
            TitanAbilityPayload::new);


    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(TitanAbilityPayload payload, IPayloadContext context) {
        // Network handlers run off the main thread; the work is queued so entity and level access
        // happens on the server thread.
        context.enqueueWork(() -> {
            // Only a server-side player can fire abilities; any other context is dropped silently.
            if (!(context.player() instanceof ServerPlayer player)) return;
            if (Petrification.isPetrified(player)) return; // petrified players can't use abilities

            // Riding the owner-piloted kipperin: the keyed ability goes to the ridden titan.
            if (player.getVehicle() instanceof TitanEntity vehicle && vehicle.isOwnerPilotedKipperin()) {
                // The ridden titan takes the server look angle, not the payload's vector, and no
                // bonding credit is recorded on this path.
                vehicle.triggerActiveAbility(player, player.getLookAngle());
                return;
            }

            // A copied power is held and the player isn't crouching: fire the copied power
            // instead of the titan's ability.
            if (!player.isShiftKeyDown() && CopiedPowers.holds(player)) {
                // The copied power gets no look vector here; crouching is the only way to reach
                // the titan ability while one is held.
                CopiedPowers.use(player, null);
                return;
            }

            Vec3 look = new Vec3(payload.x(), payload.y(), payload.z());
            // A near-zero vector (squared length under 1.0E-4, so length under 0.01) has no usable
            // direction, so the server's own look angle is used instead.
            if (look.lengthSqr() < 1.0E-4) look = player.getLookAngle();
            TitanEntity titan = findUserTitan(player);
            // Bonding credit is given only when the titan reports the ability actually fired.
            if (titan != null && titan.triggerActiveAbility(player, look)) {
                BondingEvents.keyedAbilityUsed(titan);
            }
        });
    }

    /** The titan this player is using to ability — prefers the amulet in quick slot 0, then any active titan. */
    private static TitanEntity findUserTitan(ServerPlayer player) {
        SeekerData data = player.getData(ModAttachments.SEEKER_DATA);

        // 1. Quick-access amulet (slot 0): its bond decides whose ability this is.
        ItemStack quick = data.quickAccessItem(0);
        // Only an amulet in quick slot 0 takes priority; other quick slots are not checked.
        if (!quick.isEmpty() && quick.getItem() instanceof TitanAmuletItem qAmulet) {
            // The amulet id doubles as the bond key for looking up which titan it has active.
            UUID bond = AmuletBond.getOrCreateAmuletId(quick);
            Optional<UUID> titanId = SeekerManager.activeTitan(player, bond);
            if (titanId.isPresent()) {
                TitanEntity t = TitanService.findActiveTitan(player, titanId.get(), qAmulet.titan());
                // A stale or dead titan from the amulet falls through to the general search
                // instead of failing.
                if (t != null && t.isAlive()) return t;
            }
        }

        // 2. Fallback: any active titan.
        for (Map.Entry<String, UUID> e : data.activeTitans().entrySet()) {
            String key = e.getKey();
            // Keys containing "#wing-" are skipped, so those entries never answer the keyed
            // ability.
            if (key.contains("#wing-")) continue;
            UUID active = e.getValue();
            if (active == null) continue;
            // The persisted type wins over the map key; the key is tried as a definition id only
            // when no type was stored or it no longer resolves.
            String persisted = data.activeTitanType(key);
            TitanDefinition def = null;
            if (persisted != null) def = TitanDefinition.byId(persisted).orElse(null);
            if (def == null) def = TitanDefinition.byId(key).orElse(null);
            if (def == null) continue;
            TitanEntity t = TitanService.findActiveTitan(player, active, def);
            // The first live titan in map iteration order wins, so with several active titans the
            // choice follows that order.
            if (t != null && t.isAlive()) return t;
        }
        // Null means nothing fires; the caller treats it as a no-op.
        return null;
    }
}
