/*
 * Routes server-side player lifecycle, movement, hunger and combat events into the Seeker, Titan,
 * quick-access and spell services. Two static maps keyed by player UUID carry state from tick to
 * tick. One holds the last known dimension and position, so a large jump that no teleport event
 * reported still recalls Titans. The other holds the last exhaustion level, so hunger drains at
 * half speed. Login, respawn, teleport and dimension-change handlers overwrite the stored location
 * so the next tick does not see that move as a jump, and death and logout drop both entries.
 */
package com.jalmerel.seeker;

import com.jalmerel.HuntikMod;
import com.jalmerel.entity.SpellProjectileEntity;
import com.jalmerel.quickaccess.QuickAccessService;
import com.jalmerel.quickaccess.QuickAccessSlot;
import com.jalmerel.registry.ModAttachments;
import com.jalmerel.spell.SpellDamage;
import com.jalmerel.spell.SpellEffects;
import com.jalmerel.spell.SpellVfx;
import com.jalmerel.titan.TitanService;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AdvancementEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "huntik")
public final class SeekerEvents {
    /**
     * Squared so it can be compared with distanceToSqr without a square root; a 40-block move in
     * one tick gives 1600, above 1024, and counts as a jump.
     */
    private static final double UNANNOUNCED_TELEPORT_DISTANCE_SQR = 32.0D * 32.0D;
    /**
     * Entries are written on every tick, login, respawn, teleport and dimension change, and
     * removed only on death and logout.
     */
    private static final Map<UUID, PlayerLocation> LAST_PLAYER_LOCATIONS = new HashMap<>();

    // Fraction of each tick's exhaustion gain that is rolled back, so hunger drains at half speed.
    private static final float HUNGER_DRAIN_MULTIPLIER = 0.5F;
    // Amount vanilla subtracts from exhaustion each time it consumes saturation or food.
    private static final float EXHAUSTION_STEP = 4.0F;
    /**
     * Exhaustion as left at the end of the previous tick; a missing entry makes the next tick
     * record a baseline without changing anything.
     */
    private static final Map<UUID, Float> LAST_EXHAUSTION = new HashMap<>();

    /**
     * The dimension is kept with the position so that a move to another dimension counts as a jump
     * even when the coordinates barely change.
     */
    private record PlayerLocation(ResourceKey<Level> dimension, Vec3 position) {
    }

    private SeekerEvents() {
    }

    @SubscribeEvent
    private static void onPlayerTick(PlayerTickEvent.Post event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            PlayerLocation current = new PlayerLocation(player.level().dimension(), player.position());
            // put returns the old entry while storing the new one, so each jump is compared once
            // and triggers a single recall; a player with no entry yet, as after death or logout,
            // never recalls on that tick.
            PlayerLocation previous = LAST_PLAYER_LOCATIONS.put(player.getUUID(), current);
            if (previous != null && (!previous.dimension().equals(current.dimension())
                    || previous.position().distanceToSqr(current.position()) > UNANNOUNCED_TELEPORT_DISTANCE_SQR)) {
                TitanService.autoRecallOwnedTitans(player);
            }
            SeekerManager.tick(player);
            QuickAccessService.reconcile(player);
            SpellVfx.tickPlayer(player);
            slowHungerDrain(player);
        }
    }

    /**
     * Works from the change since the last tick rather than the absolute value. Example: last 1.0,
     * now 1.6 gives spent 0.6, so 0.3 is removed and 1.3 is written. Wrap example: last 3.8, now
     * 0.2 gives 0.2 - 3.8 + 4 = 0.4, so 0.2 is removed and 0.0 is written.
     */
    private static void slowHungerDrain(ServerPlayer player) {
        FoodData food = player.getFoodData();
        float exhaustion = food.getExhaustionLevel();
        UUID playerId = player.getUUID();
        Float last = LAST_EXHAUSTION.get(playerId);
        // Peaceful never ticks vanilla hunger down, so leave exhaustion alone there.
        if (player.level().getDifficulty() == Difficulty.PEACEFUL) {
            // Still recorded on Peaceful, so a later switch away from it measures from the current
            // value instead of a stale one.
            LAST_EXHAUSTION.put(playerId, exhaustion);
            return;
        }
        if (last != null) {
            // A value that fell since last tick means vanilla consumed one EXHAUSTION_STEP;
            // add it back so the tick's real gain is measured.
            float wrapAdjustment = exhaustion < last ? EXHAUSTION_STEP : 0.0F;
            float spent = exhaustion - last + wrapAdjustment;
            // Roll back part of this tick's gain so the net drain is HUNGER_DRAIN_MULTIPLIER of vanilla.
            if (spent > 0) {
                exhaustion = Math.max(0, exhaustion - spent * HUNGER_DRAIN_MULTIPLIER);
                food.setExhaustion(exhaustion);
            }
        }
        // Stores the reduced value, so the next tick's gain is measured from what was actually
        // written.
        LAST_EXHAUSTION.put(playerId, exhaustion);
    }

    @SubscribeEvent
    private static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Recall is attempted only when the player still lists active Titans, and goes through
            // the logging wrapper so a failure does not stop the rest of the login steps.
            if (!SeekerManager.activeTitanIds(player).isEmpty()) {
                reconcileSummonedTitans(player, "login");
            }
            TitanService.releaseLostAmuletBonds(player);
            // Seeds the location so the first tick after login has a baseline to compare against.
            LAST_PLAYER_LOCATIONS.put(player.getUUID(), new PlayerLocation(
                    player.level().dimension(), player.position()));
            SeekerManager.applyMaxHealth(player, false);
            SeekerManager.refreshSpellCooldownIndicators(player);
            QuickAccessService.reconcile(player);
            // sync runs last, after every step above has had its chance to change the player's
            // data.
            SeekerManager.sync(player);
        }
    }

    @SubscribeEvent
    private static void onAdvancement(AdvancementEvent.AdvancementEarnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Only the huntik:a_new_seeker advancement can trigger the hint.
            if (!event.getAdvancement().id().equals(ResourceLocation.fromNamespaceAndPath("huntik", "a_new_seeker"))) {
                return;
            }
            if (hasHolotome(player)) {
                return;
            }
            player.sendSystemMessage(Component.translatable("message.huntik.holotome_hint")
                    .withStyle(net.minecraft.ChatFormatting.AQUA));
        }
    }

    /**
     * Checks the dedicated quick-access holotome slot first, then every slot of the player
     * inventory, which in vanilla also covers armor and offhand.
     */
    private static boolean hasHolotome(ServerPlayer player) {
        if (QuickAccessSlot.isHolotome(player.getData(ModAttachments.SEEKER_DATA)
                .quickAccessItem(QuickAccessSlot.HOLOTOME.ordinal()))) {
            return true;
        }
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            if (QuickAccessSlot.isHolotome(player.getInventory().getItem(i))) {
                return true;
            }
        }
        return false;
    }

    private static void reconcileSummonedTitans(ServerPlayer player, String reason) {
        // Catches any exception from the recall, logs it with the player name and the reason
        // string, and returns normally so the calling handler continues.
        try {
            TitanService.autoRecallOwnedTitans(player);
        } catch (Exception e) {
            HuntikMod.LOGGER.warn("Could not recall summoned Titans for {} on {}", player.getScoreboardName(), reason, e);
        }
    }

    @SubscribeEvent
    private static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            LAST_PLAYER_LOCATIONS.put(player.getUUID(), new PlayerLocation(
                    player.level().dimension(), player.position()));
            // Any Everfight carried from before death is discarded before max health is reapplied.
            SeekerManager.discardEverfight(player);
            TitanService.releaseLostAmuletBonds(player);
            SeekerManager.applyMaxHealth(player, true);
            SeekerManager.refreshSpellCooldownIndicators(player);
            // Pairs with keepSpellsThroughDeath in onPlayerDeath, which runs first.
            QuickAccessService.returnSpellsAfterRespawn(player);
            QuickAccessService.reconcile(player);
            SeekerManager.sync(player);
        }
    }

    /**
     * LOWEST priority runs after listeners at every higher priority, and since canceled events are
     * not delivered by default, it reacts only to teleports nobody canceled.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    private static void onPlayerTeleport(EntityTeleportEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // NeoForge owns the actual teleport; this is only the bond side effect.
            TitanService.autoRecallOwnedTitans(player);
            // Stores the teleport target rather than the current position, so the next tick sees
            // no jump and does not recall a second time.
            LAST_PLAYER_LOCATIONS.put(player.getUUID(), new PlayerLocation(
                    player.level().dimension(), event.getTarget()));
        }
    }

    @SubscribeEvent
    private static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            TitanService.autoRecallOwnedTitans(player);
            // Recorded after the change so the next tick does not treat the new dimension as
            // another jump.
            LAST_PLAYER_LOCATIONS.put(player.getUUID(), new PlayerLocation(
                    player.level().dimension(), player.position()));
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    private static void onPlayerDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            TitanService.autoRecallOwnedTitans(player);
            QuickAccessService.dropStoredItemsOnDeath(player);
            QuickAccessService.keepSpellsThroughDeath(player);
            // Both entries go on death; respawn reseeds the location, and the exhaustion baseline
            // starts fresh for the new food data instead of reading it as a drop.
            LAST_PLAYER_LOCATIONS.remove(player.getUUID());
            LAST_EXHAUSTION.remove(player.getUUID());
        }
    }

    @SubscribeEvent
    private static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            reconcileSummonedTitans(player, "logout");
        }
        // These removals run for any logged-out entity, not only a ServerPlayer.
        LAST_PLAYER_LOCATIONS.remove(event.getEntity().getUUID());
        LAST_EXHAUSTION.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    private static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // An armed Dragonfist doubles the next sword or axe melee hit, then is consumed.
        if (event.getSource().getEntity() instanceof ServerPlayer player
                && event.getSource().getDirectEntity() == player
                && event.getSource().is(DamageTypes.PLAYER_ATTACK)
                && !(event.getAmount() <= 0.0F)
                && SeekerManager.isDragonfistArmed(player)) {
            ItemStack held = player.getMainHandItem();
            // With any other held item the Dragonfist stays armed for a later hit.
            if (held.getItem() instanceof SwordItem || held.getItem() instanceof AxeItem) {
                SpellDamage.multiplySpell(event, 2.0F);
                // Consumed only after the doubling, so exactly one qualifying hit is doubled.
                SeekerManager.consumeDragonfist(player);
                if (event.getEntity() instanceof LivingEntity target) {
                    SpellVfx.dragonfistImpact(player, target);
                }
            }
        }
    }

    /** Guard reduces spell-projectile damage to a player, working on the finished amount. */
    @SubscribeEvent
    private static void onFinalDamage(LivingDamageEvent.Pre event) {
        // The direct entity is checked, not the owner, so only the projectile itself is guarded,
        // and the spell it carries is passed along.
        if (event.getEntity() instanceof ServerPlayer player
                && event.getSource().getDirectEntity() instanceof SpellProjectileEntity spell) {
            event.setNewDamage(SpellEffects.guardedSpellDamage(player, event.getNewDamage(), spell.spell()));
        }
    }

    /** Any real damage taken ends an active Everfight. */
    @SubscribeEvent
    private static void onDamageTaken(LivingDamageEvent.Post event) {
        // Hits whose final damage is zero, such as fully blocked or absorbed ones, leave Everfight
        // running.
        if (event.getNewDamage() <= 0.0F || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        SeekerManager.deactivateEverfight(player);
    }

    @SubscribeEvent
    private static void onFall(LivingFallEvent event) {
        // Cancelling the fall event removes all fall damage for that landing; the landing effect
        // plays first.
        if (event.getEntity() instanceof ServerPlayer player && SpellEffects.hasFallImmunity(player)) {
            com.jalmerel.spell.SpellVfx.featherdropLanding(player);
            event.setCanceled(true);
        }
    }
}
