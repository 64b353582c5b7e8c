package com.jalmerel.spell;

import com.jalmerel.seeker.SeekerManager;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import java.util.Collection;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Backend of the Friendface spell:
 *
 * <ul>
 *   <li>{@link #disguiseAs(ServerPlayer, ServerPlayer, int)} — copy the target's
 *       {@code textures} profile property onto the caster's GameProfile, store
 *       the caster's own texture in SeekerManager, and broadcast an
 *       {@code ADD_PLAYER} update so every player, the caster included, sees the copied
 *       skin.</li>
 *   <li>{@link #restore(ServerPlayer, boolean)} — put the caster's original
 *       texture back, clear the stored record, broadcast again, and show the
 *       "revealed" message when {@code notify} is true.</li>
 *   <li>{@link #pickTargetPlayer} — ray-cast for another living,
 *       non-spectator player in the caster's crosshair.</li>
 * </ul>
 *
 * The disguise ends on expiry, when the caster attacks, takes damage or dies,
 * and its record is cleared on logout.
 */
@EventBusSubscriber(modid = "huntik")
public final class FriendfaceManager {

    /** Reach for the target player. */
    public static final double REACH = 16.0;
    /** 2 minutes in ticks. */
    public static final int DISGUISE_DURATION_TICKS = 2400;

    /**
     * Static-only class; not meant to be instantiated.
     */
    private FriendfaceManager() {}

    // ── Entry points ─────────────────────────────────────────────────────────

    /** Disguise as the player in the crosshair; fails when there is none. */
    public static boolean disguiseAsTarget(ServerPlayer caster) {
        ServerPlayer target = pickTargetPlayer(caster);
        if (target == null) {
            caster.displayClientMessage(Component.translatable(
                    "message.huntik.friendface.no_target"), true);
            return false;
        }
        return disguiseAs(caster, target, DISGUISE_DURATION_TICKS);
    }

    /** Copy the target's skin onto the caster for {@code durationTicks}.
     *  Fails when the target has no texture property. The caster's original
     *  texture is stored only on the first activation; a recast while
     *  disguised only switches the target and its duration. */
    public static boolean disguiseAs(ServerPlayer caster, ServerPlayer target, int durationTicks) {
        // A target with no "textures" property has no skin to copy, so the cast fails before
        // anything is stored or changed.
        Property targetTexture = firstSkin(target.getGameProfile());
        if (targetTexture == null) {
            caster.displayClientMessage(Component.translatable(
                    "message.huntik.friendface.no_target"), true);
            return false;
        }

        // Store the caster's original texture before it is overwritten below.
        GameProfile casterProfile = caster.getGameProfile();
        // Only the first activation stores the caster's own skin. Storing it on a recast would
        // save the already-copied skin and lose the original.
        if (!SeekerManager.isFriendfaceActive(caster)) {
            Property existing = firstSkin(casterProfile);
            // A missing texture or signature is stored as "", and restore reads "" as absent.
            SeekerManager.activateFriendface(caster,
                    target.getGameProfile().getName(),
                    existing == null ? "" : existing.value(),
                    existing == null || existing.signature() == null ? "" : existing.signature(),
                    durationTicks);
        } else {
            // Already disguised: keep the stored original texture, only
            // switch the target and its duration.
            SeekerManager.refreshFriendfaceTarget(caster,
                    target.getGameProfile().getName(), durationTicks);
        }

        // Replace the caster's texture property with the target's.
        casterProfile.getProperties().removeAll("textures");
        // The target's signature is copied with the value, so clients receive the same signed
        // texture the target has.
        casterProfile.getProperties().put("textures",
                new Property("textures", targetTexture.value(), targetTexture.signature()));

        broadcastAppearance(caster);
        caster.displayClientMessage(Component.translatable(
                "message.huntik.friendface.disguised", target.getGameProfile().getName()), true);
        return true;
    }

    /** Put the caster's original texture back onto their GameProfile, clear
     *  the stored record and broadcast. {@code notify} shows the "revealed"
     *  message. Returns false when there was no record. */
    public static boolean restore(ServerPlayer player, boolean notify) {
        // Without a record there is nothing to put back, so the profile is left untouched.
        if (!SeekerManager.hasFriendfaceRecord(player)) {
            return false;
        }
        GameProfile profile = player.getGameProfile();
        profile.getProperties().removeAll("textures");
        String value = SeekerManager.data(player).disguiseSkinValue();
        String signature = SeekerManager.data(player).disguiseSkinSignature();
        // An empty stored value means the caster had no texture, so none is put back and the
        // profile stays without one.
        if (!value.isEmpty()) {
            profile.getProperties().put("textures",
                    new Property("textures", value,
                            signature.isEmpty() ? null : signature));
        }
        SeekerManager.clearFriendface(player);
        // The connection is checked because restore can run when there is no connection; in that
        // case the profile is still reset but no packet is sent.
        if (player.connection != null) {
            broadcastAppearance(player);
        }
        if (notify) {
            player.displayClientMessage(Component.translatable(
                    "message.huntik.friendface.revealed"), true);
        }
        return true;
    }

    // ── Broadcast ────────────────────────────────────────────────────────────

    /** Send an {@code ADD_PLAYER} {@link ClientboundPlayerInfoUpdatePacket}
     *  for the player to every online player, the player themself included, so the
     *  current profile textures are shown. */
    private static void broadcastAppearance(ServerPlayer player) {
        // ADD_PLAYER carries the full profile with its properties, which is what makes clients
        // pick up the changed skin.
        // Clients keep an existing entry on ADD_PLAYER, so the entry is removed first and then
        // re-added with all its fields.
        ClientboundPlayerInfoRemovePacket removePkt =
                new ClientboundPlayerInfoRemovePacket(List.of(player.getUUID()));
        ClientboundPlayerInfoUpdatePacket pkt =
                ClientboundPlayerInfoUpdatePacket.createPlayerInitializing(List.of(player));
        // Every client holds an entry for each online player, trackers or not, so both packets go
        // to all players, the caster included.
        player.server.getPlayerList().broadcastAll(removePkt);
        player.server.getPlayerList().broadcastAll(pkt);
    }

    /** Returns the first living, non-spectator ServerPlayer other than the
     *  caster within {@code REACH} along the look direction, or null. */
    private static ServerPlayer pickTargetPlayer(ServerPlayer caster) {
        ServerLevel level = caster.serverLevel();
        Vec3 eye = caster.getEyePosition();
        Vec3 look = caster.getLookAngle();
        Vec3 end = eye.add(look.scale(REACH));
        // The search box spans the whole ray plus 1.5 blocks of margin, so targets beside the
        // exact line can still be hit.
        AABB box = caster.getBoundingBox().expandTowards(look.scale(REACH)).inflate(1.5);
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(level, caster, eye, end, box,
                e -> e instanceof ServerPlayer p && p != caster && p.isAlive() && !p.isSpectator());
        if (hit != null && hit.getEntity() instanceof ServerPlayer sp) return sp;
        return null;
    }

    /**
     * Returns the first "textures" property, or null when there is none.
     */
    private static Property firstSkin(GameProfile profile) {
        Collection<Property> coll = profile.getProperties().get("textures");
        if (coll == null || coll.isEmpty()) return null;
        return coll.iterator().next();
    }

    // ── Reveal paths ─────────────────────────────────────────────────────────

    /** Restores the skin once the record exists but is no longer active
     *  (the disguise has expired). */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // A record that is no longer active means the timer has run out; restore also clears the
        // record, so this fires once per disguise.
        if (SeekerManager.hasFriendfaceRecord(player) && !SeekerManager.isFriendfaceActive(player)) {
            restore(player, true);
        }
    }

    /** A disguised player who attacks is revealed. */
    @SubscribeEvent
    public static void onAttack(AttackEntityEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer attacker)) return;
        if (SeekerManager.isFriendfaceActive(attacker)) {
            restore(attacker, true);
        }
    }

    /** A disguised player who takes damage is revealed. */
    @SubscribeEvent
    public static void onDamageTaken(LivingDamageEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer caster)) return;
        if (SeekerManager.isFriendfaceActive(caster)) {
            restore(caster, true);
        }
    }

    /** On death the original skin is restored without a message. */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer caster)) return;
        // restore returns early when there is no record, so this is harmless for players who were
        // never disguised.
        restore(caster, false);
    }

    /** On logout the Friendface record is cleared. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer caster)) return;
        // The record is cleared without putting the skin back.
        SeekerManager.clearFriendface(caster);
    }

    // ── Disguise query ───────────────────────────────────────────────────────

    /** True when {@code viewer} is a server player with an active Friendface
     *  disguise; {@code target} is not inspected. */
    public static boolean isDisguisedAs(Entity target, Player viewer) {
        // Only the viewer's own state is read; any target gives the same answer.
        if (!(viewer instanceof ServerPlayer caster)) return false;
        return SeekerManager.isFriendfaceActive(caster);
    }
}
