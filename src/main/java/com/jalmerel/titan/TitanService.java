/*
 * Runs the server-side summoning and recall of Titan entities tied to amulet item stacks.
 * toggleAmulet checks its guards in a fixed order and then does one of four things: recalls the
 * amulet's active Titan, adopts an untracked one, refuses, or bonds the amulet, spends energy,
 * spawns, places and registers a new Titan, undoing the bond and energy at each failure point. The
 * recall paths (forced return, manual recall, sacrifice, auto-recall) clear active entries through
 * removeAmuletUnit, start cooldowns through startCooldown and call beginRecall on the lead and any
 * Strix wingmates. All of them share the per-player SeekerManager state: active Titans keyed by
 * amulet id or by "amuletId#wing-i", bonded amulets, and cooldowns.
 */
package com.jalmerel.titan;

import com.jalmerel.advancement.HuntikCriteria;
import com.jalmerel.amazon.AmazonQueen;
import com.jalmerel.artifact.heart.PowerDrain;
import com.jalmerel.companion.CompanionEvents;
import com.jalmerel.companion.NpcTitanService;
import com.jalmerel.companion.TitanBondProgress;
import com.jalmerel.entity.TitanEntity;
import com.jalmerel.item.TitanAmuletItem;
import com.jalmerel.lancelot.LancelotGallery;
import com.jalmerel.npc.SeekerNpcEntity;
import com.jalmerel.quest.QuestEvents;
import com.jalmerel.registry.ModEntities;
import com.jalmerel.registry.ModItems;
import com.jalmerel.scarlet.ScarletMission;
import com.jalmerel.seeker.SeekerData;
import com.jalmerel.seeker.SeekerManager;
import com.jalmerel.seeker.SeekerMilestones;
import com.jalmerel.spell.SpellMark;
import com.jalmerel.spell.catalog.BondManager;
import com.jalmerel.titan.gaze.Petrification;
import com.jalmerel.titan.guardian.GuardianAnchors;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Static helpers only; the private constructor stops instances from being made.
 */
public final class TitanService {
    private static final Component BOND_CAPACITY_FULL = Component.translatable("message.huntik.bond_capacity_full");
    private static final Component ACTIVE_CAPACITY_FULL = Component.translatable("message.huntik.active_titan_capacity_full");
    /**
     * Forty ticks at 20 ticks per second is two seconds. manualRecall uses this value both for the
     * summon cooldown and for the amulet item cooldown.
     */
    public static final int MANUAL_RECALL_COOLDOWN_TICKS = 40;
    /**
     * Amount added on every side of the lead's bounding box when searching for wingmates to
     * recall, in both beginRecallUnit and sacrifice.
     */
    public static final double STRIX_RECALL_RADIUS = 48.0;

    private TitanService() {}

    /**
     * The order of checks matters: the ownership, voided and stationed checks come before the
     * recall path, so a blocked amulet cannot even recall. The cooldown, capacity and bond checks
     * come after it, so recalling is never held back by cooldown or slot limits.
     */
    public static void toggleAmulet(ServerPlayer player, ItemStack stack, TitanDefinition definition) {
        if (Petrification.isPetrified(player)) return;
        if (!definition.isSummonable()) {
            player.displayClientMessage(Component.translatable("message.huntik.titan_not_ready", definition.displayName()), true);
            return;
        }
        var owner = AmuletBond.owner(stack);
        if (owner.isPresent() && !owner.get().uuid().equals(player.getUUID())) {
            player.displayClientMessage(Component.translatable("message.huntik.titan_bonded_to", owner.get().name()), true);
            return;
        }
        // The amulet id is created here if the stack has none, so every later lookup, the bond and
        // the spawned entity all share one stable key.
        var amuletId = AmuletBond.getOrCreateAmuletId(stack);
        if (ScarletMission.isVoided(player.getServer(), amuletId)) {
            player.displayClientMessage(Component.translatable("message.huntik.scarlet.voided"), true);
            return;
        }
        if (GuardianAnchors.isStationed(player.getServer(), amuletId)) {
            player.displayClientMessage(Component.translatable("message.huntik.guardian.cannot_summon", definition.displayName()), true);
            return;
        }
        // Re-summon path: if this amulet already has an active Titan out,
        // using it again recalls that Titan instead of stacking a second one.
        var activeUuid = SeekerManager.activeTitan(player, amuletId);
        // A tracked entry exists. findActiveTitan needs a living entity of the same kind in some
        // loaded level; if there is none, the player only gets a message and nothing new is
        // summoned.
        if (activeUuid.isPresent()) {
            TitanEntity activeTitan = findActiveTitan(player, activeUuid.get(), definition);
            if (activeTitan != null) {
                manualRecall(player, activeTitan);
            } else {
                player.displayClientMessage(
                        Component.translatable("message.huntik.titan_active_elsewhere", definition.displayName()), true);
            }
            return;
        }

        if (AmazonQueen.challengerHeldBack(player, true)) return;
        // Titans cannot be summoned inside the Lancelot gallery.
        if (LancelotGallery.contains(player.level(), player.blockPosition())) {
            player.displayClientMessage(Component.translatable("message.huntik.lancelot.no_titans"), true);
            return;
        }

        // This amulet's Titan is already out in the world but not tracked.
        // Adopt the living entity instead of spawning a second Titan.
        TitanEntity orphan = findActiveTitanByAmulet(player, amuletId, definition);
        // The untracked Titan is registered rather than recalled, so the next use of the amulet
        // takes the recall path above.
        if (orphan != null) {
            SeekerManager.registerActiveTitan(player, amuletId, orphan.getUUID());
            player.displayClientMessage(
                    Component.translatable("message.huntik.titan_active_elsewhere", definition.displayName()), true);
            return;
        }

        if (PowerDrain.refuse(player)) return;
        // The remaining ticks are shown as whole seconds, rounded up. For example, 21 ticks gives
        // (21+19)/20 = 2 and 1 tick gives 1, so a positive cooldown never shows as 0.
        long remainingCooldown = remainingCooldown(player, definition, amuletId);
        if (remainingCooldown > 0L) {
            player.displayClientMessage(
                    Component.translatable("message.huntik.titan_recovering_time",
                            definition.displayName(), Math.max(1L, (remainingCooldown + 19L) / 20L)),
                    true);
            return;
        }

        // This is the limit on Titans out at once. It is separate from the bond limit checked
        // below, which applies only to amulets not yet bonded.
        if (!SeekerManager.canActivateTitan(player, amuletId, definition)) {
            player.displayClientMessage(ACTIVE_CAPACITY_FULL, true);
            return;
        }

        boolean bondedAmulet = SeekerManager.isBondedAmulet(player, amuletId);
        if (!bondedAmulet) {
            // First: drop bonds whose amulets are no longer anywhere on the
            // player -- a stale bond must not permanently hold a slot. Only
            // done at the cap, so the inventory scan is rare.
            if (SeekerManager.bondedTitanCount(player) >= SeekerManager.maxTitanBonds(player)) {
                releaseLostAmuletBonds(player);
            }
            if (SeekerManager.bondedTitanCount(player) >= SeekerManager.maxTitanBonds(player)) {
                player.displayClientMessage(BOND_CAPACITY_FULL, true);
                return;
            }
        }

        // newBond records whether this call created the bond, so the rollbacks below remove only a
        // bond made here. An amulet that was already bonded keeps its bond when a later step
        // fails.
        if (!SeekerManager.tryBondAmulet(player, amuletId, definition)) return;
        boolean newBond = !bondedAmulet;
        // Energy is taken after bonding, so when it fails only the new bond needs undoing; no
        // energy was spent to restore.
        if (!SeekerManager.consumeEnergy(player, definition.energyCost())) {
            if (newBond) SeekerManager.removeBondedAmulet(player, amuletId);
            return;
        }

        ServerLevel level = player.serverLevel();
        // create can return null. rollbackSummon then restores the energy and the new bond.
        TitanEntity summoned = ModEntities.titan(definition).create(level);
        if (summoned == null) {
            rollbackSummon(player, amuletId, definition, newBond);
            return;
        }
        // Owner and amulet id are set before placement and spawn, because findActiveTitanByAmulet,
        // isRecallBlocked and the recall paths find Titans by these fields.
        summoned.configureFor(player);
        summoned.setAmuletId(amuletId);
        // Apply bond progress to the Titan before it is placed.
        TitanBondProgress.applyOnSummon(player, summoned);
        // This is undone inline rather than through rollbackSummon so the player gets the "not
        // enough room" message instead of the generic one.
        if (!placeNearPlayer(player, summoned)) {
            if (newBond) SeekerManager.removeBondedAmulet(player, amuletId);
            SeekerManager.restoreEnergy(player, definition.energyCost());
            player.displayClientMessage(Component.translatable("message.huntik.titan_not_enough_room"), true);
            return;
        }
        // When addFreshEntity fails the entity never entered the world, so there is nothing to
        // discard.
        if (!level.addFreshEntity(summoned)) {
            rollbackSummon(player, amuletId, definition, newBond);
            return;
        }
        // The entity is already in the world here, so it is discarded before the rollback;
        // otherwise an untracked Titan would stay behind.
        if (!SeekerManager.registerActiveTitan(player, amuletId, definition, summoned.getUUID())) {
            summoned.discard();
            rollbackSummon(player, amuletId, definition, newBond);
            return;
        }
        // Post-spawn per-Titan behaviours.
        TitanBondProgress.afterSummon(player, summoned);
        if (definition == TitanDefinition.BRAHE) summoned.braheArrive(player);
        if (definition == TitanDefinition.STRIX) {
            List<TitanEntity> wingmates = spawnStrixWingmates(player, summoned);
            // spawnStrixWingmates returns at most two, so any other size means a partial spawn.
            // Every wingmate and the lead are discarded, and removeAmuletUnit clears the lead
            // entry registered above before bond and energy are undone.
            if (wingmates.size() != 2) {
                wingmates.forEach(Entity::discard);
                summoned.discard();
                removeAmuletUnit(player, amuletId);
                rollbackSummon(player, amuletId, definition, newBond);
                return;
            }
            // The wingmates are registered only after both have been
            // spawned successfully.
            for (int i = 0; i < wingmates.size(); i++) {
                // The keys come out as amuletId#wing-0 and amuletId#wing-1. removeAmuletUnit
                // deletes them by prefix, and heldAmuletIds strips the suffix back to the amulet
                // id.
                SeekerManager.data(player).putActiveTitan(amuletId + "#wing-" + i, wingmates.get(i).getUUID());
            }
            // The wing entries are written straight into the data, so one sync follows after both.
            SeekerManager.sync(player);
        }
        // The stack is bound to the player only after every rollback point, so a failed summon
        // leaves an unbound amulet unbound.
        if (owner.isEmpty()) AmuletBond.bind(stack, player);
        level.sendParticles(ParticleTypes.PORTAL, summoned.getX(), summoned.getY(0.5), summoned.getZ(), 32, 0.5, 0.8, 0.5, 0.15);
        level.playSound(null, summoned.blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 0.8F, 1.25F);
        player.displayClientMessage(Component.translatable("message.huntik.titan_summoned", definition.displayName()), true);
        QuestEvents.onTitanSummoned(player, definition);
        SeekerMilestones.award(player, "first_titan_summon");
        if (newBond) {
            HuntikCriteria.fire(player, "titan_bond");
            if (definition.isLegendary()) {
                HuntikCriteria.fire(player, "legendary_bond");
            }
        }
        // Counts slots in use after this summon, wing entries included if SeekerManager counts
        // them. Two or more fires the first criterion and ten or more also fires the second.
        int activeCount = SeekerManager.activeTitanSlotsUsed(player);
        if (activeCount >= 2) HuntikCriteria.fire(player, "two_titans");
        if (activeCount >= 10) HuntikCriteria.fire(player, "all_slots");
        SeekerNpcEntity.onPlayerTitanSummoned(summoned, player);
        // A story Companion tied to this Titan steps in beside it.
        CompanionEvents.onPlayerSummoned(player, summoned);
        // Spell mark: the summoned Titan joins the fight at once.
        LivingEntity mark = SpellMark.markFor(player, summoned);
        // Wingmates are found through this amulet's #wing- keys and looked up only in the
        // summoning level; a wingmate in another level gets no target.
        if (mark != null) {
            summoned.setTarget(mark);
            if (definition == TitanDefinition.STRIX) {
                for (String key : SeekerManager.data(player).activeTitans().keySet()) {
                    if (!key.startsWith(amuletId + "#wing-")) continue;
                    UUID wingId = SeekerManager.data(player).activeTitans().get(key);
                    if (level.getEntity(wingId) instanceof TitanEntity wingman) {
                        wingman.setTarget(mark);
                    }
                }
            }
        }
    }

    /**
     * Returns false and does nothing while a controlled Titan is still alive. Non-story guardians
     * are passed to their anchors. Otherwise control is ended, and the method returns true only
     * when an online player owner or a Seeker NPC owner takes the cooldown and recall.
     */
    public static boolean handleForcedReturn(TitanEntity titan) {
        if (TitanControl.controlled(titan) && titan.isAlive()) return false;
        // Stationed guardians are handled by their anchors.
        if (titan.isGuardian() && !titan.isStoryGuardian()) return GuardianAnchors.onDefeated(titan);
        TitanControl.end(titan);
        if (!(titan.level() instanceof ServerLevel)) return false;
        UUID ownerUUID = titan.getOwnerUUID();
        if (ownerUUID == null) return false;
        // The owner is looked up among online players only. An offline owner falls through to the
        // NPC check and then to false.
        ServerPlayer owner = ((ServerLevel) titan.level()).getServer().getPlayerList().getPlayer(ownerUUID);
        if (owner != null) {
            TitanDefinition definition = titan.definition();
            int cooldown = individualCooldownTicks(definition);
            UUID amuletId = titan.getAmuletId();
            // With an amulet id, the whole unit including wing entries is cleared and the
            // per-amulet cooldown starts. Without one, the entry is removed by entity UUID, and a
            // per-kind cooldown plus an item cooldown on that kind's amulet item stand in.
            if (amuletId != null) {
                removeAmuletUnit(owner, amuletId);
                startCooldown(owner, definition, amuletId, cooldown);
            } else {
                SeekerManager.removeActiveTitan(owner, titan.getUUID());
                startCooldown(owner, definition, null, cooldown);
                owner.getCooldowns().addCooldown(ModItems.amulet(definition), cooldown);
            }
            beginRecallUnit(owner, titan);
            // Backlash damage is skipped for creative and spectator players.
            if (!owner.isCreative() && !owner.isSpectator()) {
                owner.hurt(owner.damageSources().magic(), definition.backlashDamage());
            }
            owner.displayClientMessage(Component.translatable(
                    "message.huntik.titan_forced_return", definition.displayName(), definition.forcedReturnCooldownSeconds()), true);
            return true;
        }
        // NPC owners get only a cooldown and the recall; no active-slot bookkeeping is done for
        // them.
        if (titan.getOwner() instanceof SeekerNpcEntity npc) {
            TitanDefinition definition = titan.definition();
            startCooldown(npc, definition, titan.getAmuletId(), individualCooldownTicks(definition));
            beginRecallUnit(npc, titan);
            return true;
        }
        return false;
    }

    /** Gathers back only Titans owned by this player. */
    public static int autoRecallOwnedTitans(ServerPlayer player) {
        var snapshot = SeekerManager.activeTitans(player);
        long recallEpoch = SeekerManager.invalidateActiveTitans(player);
        List<TitanEntity> owned = new ArrayList<>();
        for (ServerLevel level : player.getServer().getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (entity instanceof TitanEntity titan
                        && !titan.isRemoved()
                        && titan.getAmuletId() != null && !titan.isGuardian()
                        && player.getUUID().equals(titan.getOwnerUUID())) owned.add(titan);
            }
        }
        int scheduled = 0;
        for (TitanEntity titan : owned) {
            if (isRecallBlocked(titan)) {
                titan.preserveRecallEpoch(recallEpoch);
                // Every snapshot key that pointed at this Titan is restored, not just the first,
                // so a Titan under several keys keeps all of them.
                snapshot.forEach((key, id) -> {
                    if (id.equals(titan.getUUID())) {
                        SeekerManager.data(player).putActiveTitan(key, id, titan.definition().id());
                    }
                });
                continue;
            }
            discardIntoAmulet(titan);
            scheduled++;
        }
        // One sync covers all the restored entries.
        SeekerManager.sync(player);
        return scheduled;
    }

    /** Recalls a loaded but untracked Titan immediately. */
    public static void autoRecallStaleTitan(ServerPlayer owner, TitanEntity titan) {
        // A controlled Titan is never pulled back into its amulet.
        if (TitanControl.controlled(titan)) return;
        // The entry is removed before the discard, so the Titan stops counting as active even if
        // its effects are skipped.
        SeekerManager.removeActiveTitan(owner, titan);
        discardIntoAmulet(titan);
    }

    /**
     * Controlled or already removed Titans are skipped, so a repeated call plays no second effect.
     * Particles and sound play only on a server level, but the discard happens either way.
     */
    private static void discardIntoAmulet(TitanEntity titan) {
        if (TitanControl.controlled(titan)) return;
        if (titan.isRemoved()) return;
        if (titan.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.PORTAL, titan.getX(), titan.getY(0.5), titan.getZ(), 24, 0.5, 0.8, 0.5, 0.12);
            level.playSound(null, titan.blockPosition(), SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 0.65F, 1.35F);
        }
        titan.discard();
    }

    /**
     * Seconds to ticks at 20 per second; for example, 30 seconds gives 600 ticks.
     */
    public static int individualCooldownTicks(TitanDefinition definition) {
        return definition.forcedReturnCooldownSeconds() * 20;
    }

    /**
     * How long this entity must wait before it may summon this Titan.
     * A player has a cooldown per Titan kind and per amulet; a Seeker NPC
     * tracks its own. {@code null} amuletUuid is the per-kind key.
     */
    public static long remainingCooldown(LivingEntity summoner, TitanDefinition definition, @Nullable UUID amuletUuid) {
        // For players, a null amulet id selects the per-kind cooldown and any other id the
        // per-amulet one.
        if (summoner instanceof ServerPlayer player) {
            return amuletUuid == null
                ? SeekerManager.remainingTitanCooldown(player, definition)
                : SeekerManager.remainingTitanCooldown(player, amuletUuid);
        }
        if (summoner instanceof SeekerNpcEntity npc) {
            // Seeker companions track cooldowns per amulet; other NPCs per kind.
            return amuletUuid == null || npc.companion() == null || !npc.companion().seeker
                ? npc.remainingOwnedTitanCooldown(definition)
                : NpcTitanService.remainingCooldown(npc, definition, amuletUuid);
        }
        // Any other summoner gets Long.MAX_VALUE, so every caller treats it as never ready.
        return Long.MAX_VALUE;
    }

    /** Starts the per-amulet cooldown, or the per-kind one when {@code amuletUuid} is null. */
    public static void startCooldown(LivingEntity summoner, TitanDefinition definition, @Nullable UUID amuletUuid, long ticks) {
        // Summoners that are neither players nor Seeker NPCs are ignored here, so no cooldown is
        // stored for them.
        if (summoner instanceof ServerPlayer player) {
            if (amuletUuid == null) {
                SeekerManager.startTitanCooldown(player, definition, ticks);
            } else {
                SeekerManager.startTitanCooldown(player, amuletUuid, ticks);
            }
        } else if (summoner instanceof SeekerNpcEntity npc) {
            // The NPC gets both the kind and the amulet id, which may be null, and chooses its own
            // key.
            npc.startOwnedTitanCooldown(definition, amuletUuid, ticks);
        }
    }

    /**
     * titanUuid is the tracked entity UUID. The entity must also match the Titan kind and be alive,
     * otherwise null is returned.
     */
    public static TitanEntity findActiveTitan(ServerPlayer player, UUID titanUuid, TitanDefinition definition) {
        // Looks the UUID up directly in each level and returns the first match, so a wrong kind or
        // a dead entity yields null even when the UUID exists.
        for (ServerLevel level : player.getServer().getAllLevels()) {
            if (level.getEntity(titanUuid) instanceof TitanEntity titan && titan.definition() == definition && titan.isAlive()) {
                return titan;
            }
        }
        return null;
    }

    /**
     * Locates this player's living Titan of the given kind carrying the
     * given amulet, in any level, even when it is not tracked as active.
     */
    private static TitanEntity findActiveTitanByAmulet(ServerPlayer player, UUID amuletId, TitanDefinition definition) {
        // A full scan of every entity in every level. It is reached only after the tracked-entry
        // path found nothing.
        for (ServerLevel level : player.getServer().getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (entity instanceof TitanEntity titan
                        && titan.isAlive()
                        && titan.definition() == definition
                        && player.getUUID().equals(titan.getOwnerUUID())
                        && amuletId.equals(titan.getAmuletId())) {
                    return titan;
                }
            }
        }
        return null;
    }

    /**
     * Using the amulet of a summoned Titan recalls it. The active Titan state
     * clears immediately and a short cooldown starts.
     */
    private static void manualRecall(ServerPlayer player, TitanEntity active) {
        // canRecall sends the refusal message itself. The isRecalling check stops a second use
        // during the recall from restarting the cooldown and clearing entries again.
        if (!canRecall(player, active)) return;
        if (active.isRecalling()) return;
        UUID amuletId = active.getAmuletId();
        // Same branching as a forced return, but with the short manual cooldown and no backlash.
        if (amuletId != null) {
            removeAmuletUnit(player, amuletId);
            startCooldown(player, active.definition(), amuletId, MANUAL_RECALL_COOLDOWN_TICKS);
        } else {
            SeekerManager.removeActiveTitan(player, active.getUUID());
            startCooldown(player, active.definition(), null, MANUAL_RECALL_COOLDOWN_TICKS);
            player.getCooldowns().addCooldown(ModItems.amulet(active.definition()), MANUAL_RECALL_COOLDOWN_TICKS);
        }
        beginRecallUnit(player, active);
        player.displayClientMessage(Component.translatable("message.huntik.titan_recalled", active.definition().displayName()), true);
    }

    /**
     * canRecall is checked here as well because handleForcedReturn and sacrifice-free callers
     * reach this method without going through manualRecall. Unlike sacrifice, wingmates are
     * matched by owner and distance only, so any nearby Strix of this owner is recalled even if it
     * belongs to another amulet.
     */
    private static void beginRecallUnit(LivingEntity owner, TitanEntity lead) {
        if (!canRecall(owner, lead)) return;
        lead.beginRecall();
        if (lead.definition() == TitanDefinition.STRIX && lead.level() instanceof ServerLevel level) {
            // Wingmates are found by distance, within STRIX_RECALL_RADIUS of the lead, rather than
            // by amulet id. Any Strix of this owner within range is recalled with the lead.
            for (TitanEntity wingman : level.getEntitiesOfClass(TitanEntity.class,
                    lead.getBoundingBox().inflate(STRIX_RECALL_RADIUS),
                    entity -> entity != lead && entity.definition() == TitanDefinition.STRIX
                            && owner.getUUID().equals(entity.getOwnerUUID()))) {
                wingman.beginRecall();
            }
        }
    }

    /**
     * Refuses dead, recalling, controlled, guardian or foreign-owned Titans; the owner check
     * compares entity identity. It applies the full forced-return cooldown without backlash, and
     * for other summoner types returns false before anything changes.
     */
    public static boolean sacrifice(LivingEntity summoner, TitanEntity titan) {
        if (!titan.isAlive() || titan.isRecalling() || TitanControl.controlled(titan)
                || titan.getOwner() != summoner || titan.isGuardian()) return false;
        TitanDefinition definition = titan.definition();
        int cooldown = individualCooldownTicks(definition);
        if (summoner instanceof ServerPlayer player) {
            UUID amuletId = titan.getAmuletId();
            if (amuletId != null) {
                removeAmuletUnit(player, amuletId);
                startCooldown(player, definition, amuletId, cooldown);
            } else {
                SeekerManager.removeActiveTitan(player, titan.getUUID());
                startCooldown(player, definition, null, cooldown);
                player.getCooldowns().addCooldown(ModItems.amulet(definition), cooldown);
            }
        } else if (summoner instanceof SeekerNpcEntity npc) {
            startCooldown(npc, definition, titan.getAmuletId(), cooldown);
        } else return false;
        titan.beginRecall();
        // Wingmates must share the lead's amulet id. Objects.equals lets a lead without an id
        // match only wingmates that also lack one.
        if (definition == TitanDefinition.STRIX && titan.level() instanceof ServerLevel level) {
            // The sacrificed lead takes its own wingmates back with it.
            for (TitanEntity wingman : level.getEntitiesOfClass(TitanEntity.class,
                    titan.getBoundingBox().inflate(STRIX_RECALL_RADIUS),
                    entity -> entity != titan && entity.definition() == TitanDefinition.STRIX
                            && Objects.equals(titan.getAmuletId(), entity.getAmuletId())
                            && summoner.getUUID().equals(entity.getOwnerUUID()))) {
                wingman.beginRecall();
            }
        }
        return true;
    }

    /**
     * Checks run in order: guardian (unless controlled), severed bond, then control. Only the
     * first failing check sends a message.
     */
    public static boolean canRecall(LivingEntity summoner, TitanEntity titan) {
        if (titan.isGuardian() && !TitanControl.controlled(titan)) {
            if (summoner instanceof ServerPlayer player) {
                player.displayClientMessage(Component.translatable("message.huntik.guardian.no_recall",
                        titan.definition().displayName()), true);
            }
            return false;
        }
        if (BondManager.isSevered(titan)) {
            if (summoner instanceof ServerPlayer player) {
                player.displayClientMessage(Component.literal(
                        "Sorrowbond has severed your link to this Titan."), true);
            }
            return false;
        }
        if (!isRecallBlocked(titan)) return true;
        if (summoner instanceof ServerPlayer player) {
            long now = player.level().getGameTime();
            String key = "HuntikControlRecallMessageAt";
            // The control message is throttled per player through persistent data: a new one is
            // sent only when the key is absent or 40 or more ticks have passed since the last.
            if (!player.getPersistentData().contains(key)
                    || now - player.getPersistentData().getLong(key) >= 40L) {
                player.getPersistentData().putLong(key, now);
                String name = TitanControl.controllerName(titan);
                // A name ending in "s" gets a bare apostrophe; any other name gets "'s".
                player.displayClientMessage(Component.literal(
                        "Your Titan is under " + name + (name.endsWith("s") ? "'" : "'s") + " control."), true);
            }
        }
        return false;
    }

    /**
     * Blocked when this Titan is controlled, or when any controlled Titan in any level carries the
     * same amulet id and the same owner, so a controlled wingmate blocks its whole unit. Each call
     * scans every entity in every level.
     */
    public static boolean isRecallBlocked(TitanEntity titan) {
        if (TitanControl.controlled(titan)) return true;
        if (titan.getAmuletId() == null || !(titan.level() instanceof ServerLevel level)) return false;
        for (ServerLevel candidateLevel : level.getServer().getAllLevels()) {
            for (Entity entity : candidateLevel.getAllEntities()) {
                if (entity instanceof TitanEntity controlled
                        && TitanControl.controlled(controlled)
                        && titan.getAmuletId().equals(controlled.getAmuletId())
                        && Objects.equals(titan.getOwnerUUID(), controlled.getOwnerUUID())) return true;
            }
        }
        return false;
    }

    /** Removes the amulet's active Titan entry together with its wingmate entries. */
    public static void removeAmuletUnit(ServerPlayer owner, UUID amuletId) {
        // This overload removes the plain amulet key; the wing keys are removed by prefix below.
        SeekerManager.removeActiveTitan(owner, amuletId);
        String strixPrefix = amuletId + "#wing-";
        // The key set is copied because entries are removed while iterating.
        for (String key : new ArrayList<>(SeekerManager.data(owner).activeTitans().keySet())) {
            if (key.startsWith(strixPrefix)) SeekerManager.data(owner).removeActiveTitan(key);
        }
        SeekerManager.sync(owner);
    }

    /**
     * Tries up to four offsets around the lead: left and right at 3.5 blocks raised 1.25, then
     * behind and in front raised 2.25, stopping once two wingmates are placed. side is forward
     * turned a quarter in the horizontal plane, so forward (0,0,1) gives side (-1,0,0).
     */
    private static List<TitanEntity> spawnStrixWingmates(ServerPlayer owner, TitanEntity master) {
        ServerLevel level = owner.serverLevel();
        List<TitanEntity> spawned = new ArrayList<>(2);
        Vec3 forward = new Vec3(owner.getLookAngle().x, 0, owner.getLookAngle().z);
        // Looking straight up or down leaves almost no horizontal part, so +Z is used to avoid
        // normalizing a zero vector.
        if (forward.lengthSqr() < 1.0E-4) forward = new Vec3(0, 0, 1);
        forward = forward.normalize();
        Vec3 side = new Vec3(-forward.z, 0, forward.x);
        for (Vec3 offset : new Vec3[] {
                side.scale(-3.5).add(0, 1.25, 0), side.scale(3.5).add(0, 1.25, 0),
                forward.scale(-3.5).add(0, 2.25, 0), forward.scale(3.5).add(0, 2.25, 0) }) {
            if (spawned.size() >= 2) break;
            TitanEntity wingman = ModEntities.titan(TitanDefinition.STRIX).create(level);
            if (wingman == null) continue;
            wingman.configureFor(owner);
            wingman.setAmuletId(master.getAmuletId());
            wingman.moveTo(master.getX() + offset.x, master.getY() + offset.y, master.getZ() + offset.z, master.getYRot(), 0);
            // A wingman that collides or lies outside the border is never added to the world and
            // is simply dropped; the next offset is tried.
            if (level.noCollision(wingman) && level.getWorldBorder().isWithinBounds(wingman.getBoundingBox())
                    && level.addFreshEntity(wingman)) {
                level.sendParticles(ParticleTypes.PORTAL, wingman.getX(), wingman.getY(0.5), wingman.getZ(), 18, 0.5, 0.7, 0.5, 0.12);
                spawned.add(wingman);
            }
        }
        return spawned;
    }

    /**
     * Tries six offsets (front, both sides, back and two diagonals 0.4 further out), each at three
     * heights, and keeps the first collision-free spot inside the world border. When nothing fits,
     * the Titan is left at the last spot tried and false is returned.
     */
    private static boolean placeNearPlayer(ServerPlayer player, TitanEntity titan) {
        ServerLevel level = player.serverLevel();
        Vec3 forward = new Vec3(player.getLookAngle().x, 0, player.getLookAngle().z);
        if (forward.lengthSqr() < 1.0E-4) {
            // A zero horizontal look falls back to yaw. For example, yaw 0 gives (0,0,1), the same
            // direction the look vector would have on level ground.
            float yaw = player.getYRot() * ((float) Math.PI / 180.0F);
            forward = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        } else {
            forward = forward.normalize();
        }
        Vec3 side = new Vec3(-forward.z, 0, forward.x);
        // Distance scales with width. A width of 2 gives max(2.4, 1.5+1.5) = 3.0; a width of 1
        // gives 2.25, raised to the floor of 2.4.
        double distance = Math.max(2.4, titan.getBbWidth() * 0.75 + 1.5);
        Vec3[] offsets = {
            forward.scale(distance), side.scale(distance), side.scale(-distance), forward.scale(-distance),
            forward.add(side).normalize().scale(distance + 0.4), forward.subtract(side).normalize().scale(distance + 0.4)
        };
        double baseHeight = titan.definition().isFlying() ? titan.cruiseAltitude() : 0.0;
        // Flying Titans start at cruise altitude. The lower try is clamped at 0, so when
        // baseHeight is 0 the first and third heights are the same.
        double[] heights = {baseHeight, baseHeight + 1.0, Math.max(0.0, baseHeight - 1.0)};
        for (Vec3 offset : offsets) {
            for (double height : heights) {
                titan.moveTo(player.getX() + offset.x, player.getY() + height, player.getZ() + offset.z, player.getYRot(), 0);
                if (level.noCollision(titan) && level.getWorldBorder().isWithinBounds(titan.getBoundingBox())) return true;
            }
        }
        // Ymir falls back to a wider ring search around the player.
        if (titan.definition() == TitanDefinition.YMIR) {
            // Two rings at distance+2.5 and distance+5, each with 12 points 30 degrees apart,
            // tried at five heights including below the player.
            for (double ring : new double[]{distance + 2.5, distance + 5.0}) {
                for (int step = 0; step < 12; step++) {
                    double angle = step * (Math.PI * 2.0 / 12.0);
                    Vec3 offset = forward.scale(Math.cos(angle) * ring).add(side.scale(Math.sin(angle) * ring));
                    for (double height : new double[]{0.0, 1.0, -1.0, 2.0, -2.0}) {
                        titan.moveTo(player.getX() + offset.x, player.getY() + height,
                                player.getZ() + offset.z, player.getYRot(), 0);
                        if (!level.noCollision(titan) || !level.getWorldBorder().isWithinBounds(titan.getBoundingBox())) continue;
                        // The spot must have solid ground just below.
                        if (level.noCollision(titan, titan.getBoundingBox().move(0, -0.6, 0))) continue;
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Frees bond slots held by amulets that no longer exist anywhere on the
     * player, so a stale entry cannot block the cap forever. Returns the
     * number of released bonds.
     */
    public static int releaseLostAmuletBonds(ServerPlayer player) {
        Set<String> bonded = SeekerManager.bondedTitanIds(player);
        if (bonded.isEmpty()) return 0;
        Set<String> held = heldAmuletIds(player);
        int released = 0;
        for (String idText : bonded) {
            UUID id;
            try { id = UUID.fromString(idText); } catch (IllegalArgumentException ignored) { continue; }
            if (held.contains(idText)) continue;
            if (SeekerManager.removeBondedAmulet(player, id)) released++;
        }
        return released;
    }

    /**
     * Records the bond type of every amulet with an amulet id held in the
     * inventory, ender chest and quick-access slots.
     */
    public static void backfillBondTypes(ServerPlayer player) {
        Inventory inventory = player.getInventory();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            recordType(player, inventory.getItem(slot));
        }
        PlayerEnderChestContainer chest = player.getEnderChestInventory();
        for (int slot = 0; slot < chest.getContainerSize(); slot++) {
            recordType(player, chest.getItem(slot));
        }
        SeekerData data = SeekerManager.data(player);
        for (int slot = 0; slot < 7; slot++) {
            recordType(player, data.quickAccessItem(slot));
        }
    }

    private static void recordType(ServerPlayer player, ItemStack stack) {
        if (stack.isEmpty()) return;
        if (!(stack.getItem() instanceof TitanAmuletItem amulet)) return;
        // Only stacks that already have an amulet id are recorded; none is created here.
        AmuletBond.amuletId(stack).ifPresent(id -> SeekerManager.recordBondType(player, id, amulet.titan()));
    }

    private static Set<String> heldAmuletIds(ServerPlayer player) {
        Set<String> ids = new HashSet<>();
        Inventory inventory = player.getInventory();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) collectAmuletId(inventory.getItem(slot), ids);
        PlayerEnderChestContainer chest = player.getEnderChestInventory();
        for (int slot = 0; slot < chest.getContainerSize(); slot++) collectAmuletId(chest.getItem(slot), ids);
        SeekerData data = SeekerManager.data(player);
        for (int slot = 0; slot < 7; slot++) {
            collectAmuletId(data.quickAccessItem(slot), ids);
        }
        // The stack held on the cursor counts, so an amulet being moved between slots does not
        // lose its bond.
        collectAmuletId(player.containerMenu.getCarried(), ids);
        // An active Titan's amulet counts as held. activeTitans is keyed
        // "amuletId" or "amuletId#suffix".
        for (String key : data.activeTitans().keySet()) {
            int split = key.indexOf('#');
            // Everything before the first '#' is taken as the amulet id, so both the lead key and
            // its wing keys map to the same id.
            ids.add(split < 0 ? key : key.substring(0, split));
        }
        return ids;
    }

    private static void collectAmuletId(ItemStack stack, Set<String> ids) {
        if (stack.isEmpty()) return;
        if (!(stack.getItem() instanceof TitanAmuletItem)) return;
        AmuletBond.amuletId(stack).ifPresent(id -> ids.add(id.toString()));
    }

    /**
     * Undoes only the bond (when this call made it) and the energy; any spawned entity must be
     * discarded by the caller first.
     */
    private static void rollbackSummon(ServerPlayer player, UUID amuletId, TitanDefinition definition, boolean newBond) {
        if (newBond) SeekerManager.removeBondedAmulet(player, amuletId);
        SeekerManager.restoreEnergy(player, definition.energyCost());
        player.displayClientMessage(Component.translatable("message.huntik.titan_cannot_summon"), true);
    }
}
