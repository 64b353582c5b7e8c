package com.jalmerel.combat;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;

// Sword-block. Raising a guard reduces incoming damage, cuts knockback, and slows
// you while held. Server-authoritative: the client only sends a state change;
// this class decides whether the guard takes, applies the slowdown, and broadcasts.
public final class SwordBlocking {
    private SwordBlocking() {}

    // Incoming damage multiplied by this while blocking.
    private static final float BLOCKED_DAMAGE_MULTIPLIER = 0.5f;
    // Knockback is scaled by this so you hold your ground rather than fly back.
    private static final double BLOCKED_KNOCKBACK_REDUCTION = 0.5;
    // Movement speed cut while the guard is up (a -50% slowdown via an add-multiplied-
    // total modifier).
    private static final double SLOWDOWN_FRACTION = -0.5;
    private static final ResourceLocation SLOWDOWN_ID = ResourceLocation.fromNamespaceAndPath("huntik", "sword_blocking");

    // Any sword counts. The common sword tags cover swords added by other mods too,
    // not just vanilla's ItemTags.SWORDS.
    private static final TagKey<net.minecraft.world.item.Item> COMMON_SWORDS =
        TagKey.create(net.minecraft.core.registries.Registries.ITEM, ResourceLocation.fromNamespaceAndPath("c", "tools/sword"));
    private static final TagKey<net.minecraft.world.item.Item> COMMON_SWORDS_PLURAL =
        TagKey.create(net.minecraft.core.registries.Registries.ITEM, ResourceLocation.fromNamespaceAndPath("c", "tools/swords"));

    // Players currently blocking. Server state, keyed by player UUID.
    private static final Set<java.util.UUID> BLOCKING = ConcurrentHashMap.newKeySet();

    /**
     * An empty stack is rejected first. Any one of the class check and the three tags is enough.
     */
    public static boolean isSword(ItemStack stack) {
        return !stack.isEmpty()
            && (stack.getItem() instanceof SwordItem
                || stack.is(ItemTags.SWORDS)
                || stack.is(COMMON_SWORDS)
                || stack.is(COMMON_SWORDS_PLURAL));
    }

    // Whether the player is allowed to raise the guard with their current item: alive,
    // not a spectator, not mid-item-use (eating/drawing a bow), and holding a sword.
    public static boolean canRaiseGuard(Player player) {
        return player.isAlive()
            && !player.isSpectator()
            && !player.isUsingItem()
            && isSword(player.getMainHandItem());
    }

    public static boolean isBlocking(Player player) {
        return BLOCKING.contains(player.getUUID());
    }

    // Server-side: set the guard state. No-op when it would not change, or when the
    // player could not actually raise a guard. Broadcasts the new state to this
    // player and everyone tracking them.
    public static void setBlocking(ServerPlayer player, boolean blocking) {
        // A request to block is downgraded to "not blocking" when the guard cannot be raised, so
        // an unarmed request can still lower an existing guard.
        boolean shouldBlock = blocking && canRaiseGuard(player);
        // Returning early when the requested state already holds keeps repeated client requests
        // from re-sending packets or re-applying the modifier.
        if (shouldBlock == BLOCKING.contains(player.getUUID())) return;
        // The set is updated before the slowdown and broadcast, so isBlocking already reports the
        // new state while they run.
        if (shouldBlock) BLOCKING.add(player.getUUID()); else BLOCKING.remove(player.getUUID());
        applySlowdown(player, shouldBlock);
        broadcast(player, shouldBlock);
    }

    // Force the guard off (item switched, death, respawn, dimension change, logout).
    public static void clear(ServerPlayer player) {
        // The modifier is removed even if the player was not in the set, so a stale slowdown is
        // still cleared. Packets are sent only on a real change.
        boolean was = BLOCKING.remove(player.getUUID());
        applySlowdown(player, false);
        if (was) broadcast(player, false);
    }

    public static void forget(java.util.UUID id) {
        BLOCKING.remove(id);
    }

    // Bring a newly-tracked player up to speed on who is currently blocking.
    public static void syncTo(ServerPlayer viewer, ServerPlayer blocker) {
        if (isBlocking(blocker)) {
            net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(viewer,
                new com.jalmerel.network.SwordBlockStatePayload(blocker.getId(), true));
        }
    }

    private static void broadcast(ServerPlayer player, boolean blocking) {
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
            new com.jalmerel.network.SwordBlockStatePayload(player.getId(), blocking));
    }

    private static void applySlowdown(LivingEntity entity, boolean active) {
        net.minecraft.world.entity.ai.attributes.AttributeInstance inst =
            entity.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED);
        if (inst == null) return;
        // Removing by id first keeps at most one slowdown modifier on the attribute, however many
        // times this runs.
        inst.removeModifier(SLOWDOWN_ID);
        if (active) {
            // ADD_MULTIPLIED_TOTAL with -0.5 halves the final speed, for example 0.1 becomes 0.05.
            inst.addTransientModifier(new net.minecraft.world.entity.ai.attributes.AttributeModifier(SLOWDOWN_ID, SLOWDOWN_FRACTION,
                net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    // Whether an incoming hit is something a sword guard stops. Armour- or
    // invulnerability-bypassing damage, fire, drowning, freezing and fall damage
    // ignore the guard. Everything attacker-or-projectile caused is a blockable strike.
    public static boolean isBlockable(DamageSource source) {
        if (source.is(DamageTypeTags.BYPASSES_ARMOR) || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
            || source.is(DamageTypeTags.IS_FIRE) || source.is(DamageTypeTags.IS_DROWNING)
            || source.is(DamageTypeTags.IS_FREEZING) || source.is(DamageTypeTags.IS_FALL)) {
            return false;
        }
        // Damage with neither a causing nor a direct entity, such as environmental damage, is
        // never blockable.
        return source.getEntity() != null || source.getDirectEntity() != null;
    }

    /**
     * Worked example: a 10-point hit becomes 10 * 0.5 + 0.5 = 5.5.
     */
    public static float blockedDamage(float amount) {
        // Always take at least a little: the hit is scaled by BLOCKED_DAMAGE_MULTIPLIER
        // plus a fixed remainder.
        return amount * BLOCKED_DAMAGE_MULTIPLIER + (1 - BLOCKED_DAMAGE_MULTIPLIER);
    }

    public static double blockedKnockback(double strength) {
        // Worked example: a knockback strength of 0.4 becomes 0.2.
        return strength * BLOCKED_KNOCKBACK_REDUCTION;
    }
}
