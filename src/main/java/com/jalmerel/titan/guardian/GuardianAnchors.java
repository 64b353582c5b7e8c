/*
 * Manages guardian anchor blocks on the server: putting a Titan amulet in, taking it out, changing
 * guard settings, buying upgrades, showing the management panel and handling the anchor's
 * destruction. An amulet enters through insert, which runs a chain of checks, moves one amulet
 * from the player's hand into the anchor, records it in GuardianIndex and calls manifest. Panel
 * packets arrive at handleAction, which checks range and ownership, runs the action and sends the
 * updated state back. Patrol and zone markers take two steps: beginPlacement stores a pending
 * Placement per player in PLACING, and the next main-hand block click in onRightClickBlock uses it
 * up. The block event handlers enforce spacing and ownership and set the breaker, which
 * onAnchorRemoved later reads to decide whether the amulet goes back to the owner or drops on the
 * ground.
 */
package com.jalmerel.titan.guardian;

import com.jalmerel.block.GuardianAnchorBlock;
import com.jalmerel.block.entity.GuardianAnchorBlockEntity;
import com.jalmerel.block.entity.GuardianGateBlockEntity;
import com.jalmerel.entity.TitanEntity;
import com.jalmerel.item.TitanAmuletItem;
import com.jalmerel.network.GuardianAnchorActionPayload;
import com.jalmerel.network.GuardianAnchorStatePayload;
import com.jalmerel.network.GuardianOverviewPayload;
import com.jalmerel.network.GuardianRadiusPayload;
import com.jalmerel.quest.QuestService;
import com.jalmerel.registry.ModEntities;
import com.jalmerel.scarlet.ScarletMission;
import com.jalmerel.seeker.SeekerManager;
import com.jalmerel.titan.AmuletBond;
import com.jalmerel.titan.TitanControl;
import com.jalmerel.titan.TitanDefinition;
import com.jalmerel.titan.TitanService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Guardian anchors: insertion, retrieval, settings and upgrades, destruction,
 * and placement rules.
 */
@EventBusSubscriber(modid = "huntik")
public final class GuardianAnchors {
	/** Remote management range. */
	private static final double USE_RANGE_SQR = 8D * 8D;
	/**
	 * Radius in blocks passed to the index lookup in tooClose; an anchor found within it blocks
	 * placing or first-claiming another anchor.
	 */
	public static final double ANCHOR_SPACING = 100D;

	/**
	 * A pending marker placement: the anchor it belongs to, whether it sets the hold zone (true)
	 * or adds a patrol point (false), and the game time after which it lapses.
	 */
	private record Placement(ResourceKey<net.minecraft.world.level.Level> dimension, BlockPos anchor,
							 boolean zone, long expires) {}

	/**
	 * One pending placement per player UUID, kept only in memory; a new beginPlacement replaces
	 * the old one, and an entry is removed when a click uses it or finds it expired.
	 */
	private static final Map<UUID, Placement> PLACING = new HashMap<>();

	private GuardianAnchors() {}

	/** True while the amulet currently stands guard in some anchor anywhere. */
	public static boolean isStationed(MinecraftServer server, UUID amuletId) {
		// A null id counts as not stationed; otherwise the amulet is stationed exactly when the
		// server-wide index can find an anchor for it.
		return amuletId != null && GuardianIndex.get(server).find(server, amuletId) != null;
	}

	/**
	 * The player's guardian capacity is the cap for their seeker level, lowered to the config
	 * limit when that limit is positive; for example level cap 6 with config 4 gives 4, while
	 * config 0 leaves 6.
	 */
	public static int capacity(ServerPlayer player) {
		int levelCap = GuardianUpgrades.capacity(GuardianUpgrades.seekerLevel(player));
		int configCap = GuardianConfig.maxPerPlayer();
		return configCap > 0 ? Math.min(levelCap, configCap) : levelCap;
	}

	/**
	 * Lease check run by a guardian each second: a guardian whose loaded anchor
	 * no longer assigns it is a phantom and removes itself.
	 * Story guardians are exempt.
	 */
	public static boolean stillValid(TitanEntity guardian) {
		// Story guardians and guardians already recalling always pass, so they are never discarded
		// here.
		if (guardian.isStoryGuardian() || guardian.isRecalling()) return true;
		// The first four ticks are checked every tick; after that only ticks where tickCount +
		// entity id is a multiple of 20 are checked, which spreads guardians across different
		// ticks (id 7 is checked at tickCount 13, 33, 53 and so on).
		if (guardian.tickCount > 3 && (guardian.tickCount + guardian.getId()) % 20 != 0) return true;
		BlockPos anchorPos = guardian.guardianAnchor();
		Level level = guardian.level();
		if (anchorPos == null || !level.isLoaded(anchorPos)) return true; // do not bite in an unknown world
		// The guardian stays only while the block entity at its anchor position still lists this
		// guardian's UUID as assigned.
		if (level.getBlockEntity(anchorPos) instanceof GuardianAnchorBlockEntity anchor
				&& anchor.isAssigned(guardian.getUUID())) return true;
		// Reaching here means the anchor is loaded but does not claim this guardian, so it
		// vanishes with a portal burst and the caller gets false.
		if (level instanceof ServerLevel server) {
			server.sendParticles(ParticleTypes.PORTAL, guardian.getX(), guardian.getY(0.5), guardian.getZ(),
				16, 0.5, 0.8, 0.5, 0.12);
		}
		guardian.discard();
		return false;
	}

	// -------------------------------------------------------------------------
	// Defeat -> per-amulet recovery cooldown
	// -------------------------------------------------------------------------

	/** Returns true when the guardian fell and has been withdrawn. */
	public static boolean onDefeated(TitanEntity guardian) {
		// Only non-story guardians are withdrawn; for anything else the caller keeps its own death
		// handling.
		if (!guardian.isGuardian() || guardian.isStoryGuardian()) return false;
		// Any control held over the body is ended before the recovery cooldown is worked out and
		// the recall starts.
		TitanControl.end(guardian);
		BlockPos anchorPos = guardian.guardianAnchor();
		var def = guardian.definition();
		// Recovery is the Titan's individual cooldown scaled by the recovery factor, with a floor
		// of 20 ticks: 600 ticks at factor 0.5 gives 300, and at factor 0.01 gives 6, which is
		// raised to 20.
		long ticks = Math.max(20L,
			Math.round(TitanService.individualCooldownTicks(def) * guardian.guardianSettings().recoveryFactor()));
		// When the anchor block entity is present, its settings' factor replaces the one taken
		// from the guardian, and the anchor itself records the cooldown for this guardian UUID.
		if (guardian.level().getBlockEntity(anchorPos) instanceof GuardianAnchorBlockEntity anchor) {
			ticks = Math.max(20L, Math.round(TitanService.individualCooldownTicks(def)
				* anchor.settings().recoveryFactor()));
			anchor.onGuardianDefeated(guardian.getUUID(), ticks);
		}
		if (guardian.level() instanceof ServerLevel server && guardian.getOwnerUUID() != null) {
			ServerPlayer owner = server.getServer().getPlayerList().getPlayer(guardian.getOwnerUUID());
			if (owner != null) {
				owner.displayClientMessage(Component.translatable("message.huntik.guardian.defeated",
					def.displayName(), (ticks + 19L) / 20L).withStyle(ChatFormatting.GOLD), false);
			}
		}
		// Recall runs last, after the anchor has recorded the defeat and the owner has been told.
		guardian.beginRecall();
		return true;
	}

	// -------------------------------------------------------------------------
	// Story guardians
	// -------------------------------------------------------------------------

	public static void registerStoryGuardian(TitanEntity guardian, BlockPos anchorPos, GuardianSettings recipe) {
		// Story guardians are set up entirely on the entity; they take no capacity, create no
		// index entry and pass every stillValid check.
		guardian.configureAsStoryGuardian(anchorPos, recipe);
	}

	// -------------------------------------------------------------------------
	// Insertion path
	// -------------------------------------------------------------------------

	/**
	 * Inserts the held amulet. The stationed Titan keeps this ItemStack's amulet
	 * UUID, and the remaining cooldown is carried into the anchor. A fresh amulet
	 * binds to the inserting player.
	 */
	public static boolean insert(ServerPlayer player, GuardianAnchorBlockEntity anchor,
								 ItemStack stack, InteractionHand hand) {
		// Only amulet items on a server level are handled; false lets the caller go on with normal
		// item use.
		if (!(stack.getItem() instanceof TitanAmuletItem titanAmulet)
			|| !(anchor.getLevel() instanceof ServerLevel level)) return false;
		MinecraftServer server = level.getServer();
		TitanDefinition def = titanAmulet.titan();
		// An anchor holds one amulet at a time; the message names the occupant, or "?" when its
		// Titan is not known.
		if (anchor.hasAmulet()) {
			fail(player, Component.translatable("message.huntik.guardian.occupied",
				anchor.titan() == null ? "?" : anchor.titan().displayName()));
			return false;
		}
		if (!anchor.isOwner(player.getUUID())) {
			fail(player, Component.translatable("message.huntik.guardian.not_owner", anchor.ownerName()));
			return false;
		}
		// The spacing rule is checked only while the anchor is unclaimed, that is on the insertion
		// that will claim it.
		if (anchor.owner() == null && tooClose(player, level, anchor.getBlockPos())) return false;
		if (!def.isSummonable()) {
			fail(player, Component.translatable("message.huntik.titan_not_ready", def.displayName()));
			return false;
		}
		// An amulet already bonded to another player is refused; an unbonded one is bound further
		// down, once every check has passed.
		var bond = AmuletBond.owner(stack);
		if (bond.isPresent() && !bond.get().uuid().equals(player.getUUID())) {
			fail(player, Component.translatable("message.huntik.titan_bonded_to", bond.get().name()));
			return false;
		}
		// A Scarlet-voided amulet can neither bind nor stand guard.
		UUID amuletId = AmuletBond.getOrCreateAmuletId(stack);
		if (ScarletMission.isVoided(server, amuletId)) {
			fail(player, Component.translatable("message.huntik.scarlet.voided"));
			return false;
		}
		// Never insert an amulet that still has a live body anywhere.
		if (SeekerManager.activeTitan(player, amuletId).isPresent()
			|| loadedBody(server, amuletId) != null) {
			fail(player, Component.translatable("message.huntik.guardian.titan_out", def.displayName()));
			return false;
		}
		// The index must not already hold this amulet id at some other anchor.
		if (isStationed(server, amuletId)) {
			fail(player, Component.translatable("message.huntik.guardian.already_stationed", def.displayName()));
			return false;
		}
		// Capacity is counted in cost units, not in anchors: with capacity 5, 3 used and a Titan
		// costing 3, 6 > 5 so the insert is refused.
		int capacity = capacity(player);
		int used = GuardianIndex.get(server).capacityUsed(player.getUUID());
		int cost = GuardianUpgrades.capacityCost(def);
		if (used + cost > capacity) {
			fail(player, Component.translatable("message.huntik.guardian.capacity", used, capacity, cost));
			return false;
		}
		// Binding comes after all checks, so a refused insert leaves the amulet unbonded.
		if (bond.isEmpty()) AmuletBond.bind(stack, player);
		// Cooldown and powerbond state are read while the seeker still tracks the amulet, before
		// it is taken out of their bonded list below.
		long remainingCooldown = TitanService.remainingCooldown(player, def, amuletId);
		boolean powerbonded = SeekerManager.data(player).isPowerbonded(amuletId.toString());
		// Exactly one amulet leaves the stack; any remainder goes back into the same hand, and an
		// emptied hand is set to ItemStack.EMPTY.
		ItemStack stored = stack.split(1);
		player.setItemInHand(hand, stack.isEmpty() ? ItemStack.EMPTY : stack);
		// An unclaimed anchor is claimed before store so the index entry built next records the
		// owner.
		if (anchor.owner() == null) anchor.claim(player);
		// An unlimited cooldown (Long.MAX_VALUE) carries over as 0 rather than locking the anchor,
		// and negative values become 0.
		anchor.store(stored, powerbonded, Math.max(0, remainingCooldown == Long.MAX_VALUE ? 0 : remainingCooldown));
		// The amulet now lives in the anchor: the seeker stops tracking it as bonded.
		SeekerManager.removeBondedAmulet(player, amuletId);
		// The index entry is built after store so it includes the new amulet; this is what
		// isStationed and capacityUsed later read.
		GuardianIndex.get(server).put(anchor.indexEntry(level));
		anchor.manifest(level);
		level.playSound(null, anchor.getBlockPos(), SoundEvents.RESPAWN_ANCHOR_CHARGE,
			net.minecraft.sounds.SoundSource.BLOCKS, 0.9f, 1.1f);
		player.displayClientMessage(Component.translatable("message.huntik.guardian.stationed",
			def.displayName()).withStyle(ChatFormatting.GOLD), false);
		// Lacking space does not undo the insertion; the amulet stays stationed and the player
		// only gets a warning.
		if (anchor.noSpace()) {
			fail(player, Component.translatable("message.huntik.guardian.no_space", def.displayName()));
		}
		QuestService.sync(player);
		return true;
	}

	/** The live body of {@code amuletId}, if any level still holds one. */
	@Nullable
	private static TitanEntity loadedBody(MinecraftServer server, UUID amuletId) {
		// Checks every entity in every level, so the cost grows with the number of loaded
		// entities; only living Titans whose amulet id matches count.
		for (ServerLevel level : server.getAllLevels()) {
			for (Entity entity : level.getAllEntities()) {
				if (entity instanceof TitanEntity body && body.isAlive()
					&& amuletId.equals(body.getAmuletId())) {
					return body;
				}
			}
		}
		return null;
	}

	// -------------------------------------------------------------------------
	// Management panel actions
	// -------------------------------------------------------------------------

	public static void handleAction(ServerPlayer player, GuardianAnchorActionPayload action) {
		// The overview request is not tied to any block, so it skips the position and range checks
		// below.
		if (action.action() == GuardianAnchorActionPayload.OVERVIEW) {
			sendOverview(player);
			return;
		}
		BlockPos pos = BlockPos.of(action.pos());
		ServerLevel level = player.serverLevel();
		// Any other action needs a loaded position within 8 blocks of the player (64 squared)
		// holding an anchor block entity; otherwise the packet is ignored without a reply.
		if (!level.isLoaded(pos) || player.distanceToSqr(Vec3.atCenterOf(pos)) > USE_RANGE_SQR
			|| !(level.getBlockEntity(pos) instanceof GuardianAnchorBlockEntity anchor)) return;
		switch (action.action()) {
			case GuardianAnchorActionPayload.TOGGLE_REST -> toggleRest(player, anchor);
			case GuardianAnchorActionPayload.REMOVE -> removeAmulet(player, anchor);
			case GuardianAnchorActionPayload.UPGRADE -> upgrade(player, anchor, action.arg());
			case GuardianAnchorActionPayload.MODE -> cycleMode(player, anchor);
			case GuardianAnchorActionPayload.PRIORITY -> cyclePriority(player, anchor);
			case GuardianAnchorActionPayload.PATROL_ADD -> beginPlacement(player, anchor, false);
			case GuardianAnchorActionPayload.PATROL_CLEAR -> {
				if (ownerCheck(player, anchor)) {
					anchor.settings().clearPatrolPoints();
					anchor.settingsChanged();
					player.displayClientMessage(Component.translatable("message.huntik.guardian.patrol_cleared"), true);
				}
			}
			case GuardianAnchorActionPayload.ZONE_SET -> beginPlacement(player, anchor, true);
			case GuardianAnchorActionPayload.ZONE_CLEAR -> {
				if (ownerCheck(player, anchor)) {
					anchor.settings().setZone(null);
					anchor.settingsChanged();
				}
			}
			case GuardianAnchorActionPayload.SHOW_RADIUS -> showRadius(player, anchor);
			case GuardianAnchorActionPayload.HOLD_NEXT -> {
				if (ownerCheck(player, anchor)) {
					anchor.settings().cycleHoldIndex();
					anchor.settingsChanged();
				}
			}
			default -> {}
		}
		// Placement actions close the panel, so no state is sent back for them; every other
		// action, even a refused one, refreshes the panel.
		if (action.action() != GuardianAnchorActionPayload.PATROL_ADD
			&& action.action() != GuardianAnchorActionPayload.ZONE_SET) {
			sendState(player, anchor, false);
		}
	}

	private static boolean ownerCheck(ServerPlayer player, GuardianAnchorBlockEntity anchor) {
		// An unclaimed anchor passes the owner test; a claimed one passes only for its owner.
		if (anchor.owner() != null && !anchor.owner().equals(player.getUUID())) {
			fail(player, Component.translatable("message.huntik.guardian.not_owner", anchor.ownerName()));
			return false;
		}
		// A guardian under someone else's control cannot be configured.
		TitanEntity guardian = anchor.guardianEntity();
		// Even the owner is refused while another player controls the stationed guardian.
		if (guardian != null && com.jalmerel.titan.TitanControl.controlled(guardian)) {
			fail(player, Component.literal("Your Titan is under "
				+ com.jalmerel.titan.TitanControl.controllerName(guardian) + "'s control."));
			return false;
		}
		return true;
	}

	/**
	 * A negative index buys the next core tier; 0 and above picks a category by its position in
	 * Category.values().
	 */
	public static void upgrade(ServerPlayer player, GuardianAnchorBlockEntity anchor, int index) {
		if (!ownerCheck(player, anchor)) return;
		GuardianSettings settings = anchor.settings();
		int level = GuardianUpgrades.seekerLevel(player);
		Component msg;
		if (index < 0) {
			// Tiers are indices into TIER_LEVELS, so a tier equal to the array length is out of
			// range and counts as maxed.
			int next = settings.coreTier() + 1;
			if (next >= GuardianUpgrades.TIER_LEVELS.length) {
				fail(player, Component.translatable("message.huntik.guardian.upgrade.max"));
				return;
			}
			if (level < GuardianUpgrades.TIER_LEVELS[next]) {
				fail(player, Component.translatable("message.huntik.guardian.upgrade.level",
					GuardianUpgrades.TIER_LEVELS[next]));
				return;
			}
			List<GuardianUpgrades.Cost> cost = GuardianUpgrades.coreCost(next);
			// Payment happens only after checkCost confirms the player can pay, so a refused
			// upgrade takes nothing.
			if (!checkCost(player, cost)) return;
			GuardianUpgrades.pay(player, cost);
			settings.setCoreTier(next);
			// Core tier messages use ROMAN at next + 1, while category ranks further down use
			// ROMAN at next itself.
			msg = Component.translatable("message.huntik.guardian.upgrade.core", GuardianUpgrades.ROMAN[next + 1]);
		} else {
			// An index past the last category is dropped without a message.
			if (index >= GuardianUpgrades.Category.values().length) return;
			GuardianUpgrades.Category category = GuardianUpgrades.Category.values()[index];
			int next = settings.rank(category) + 1;
			if (next > category.maxRank()) {
				fail(player, Component.translatable("message.huntik.guardian.upgrade.max"));
				return;
			}
			if (level < category.requiredLevel(next)) {
				fail(player, Component.translatable("message.huntik.guardian.upgrade.level",
					category.requiredLevel(next)));
				return;
			}
			// Each rank needs a minimum core tier given by category.tierOf, on top of the seeker
			// level.
			if (settings.coreTier() < category.tierOf(next)) {
				fail(player, Component.translatable("message.huntik.guardian.upgrade.core_needed",
					GuardianUpgrades.ROMAN[category.tierOf(next) + 1]));
				return;
			}
			List<GuardianUpgrades.Cost> cost = GuardianUpgrades.rankCost(category, next);
			if (!checkCost(player, cost)) return;
			GuardianUpgrades.pay(player, cost);
			settings.setRank(category, next);
			msg = Component.translatable("message.huntik.guardian.upgrade.done",
				Component.translatable("gui.huntik.guardian_anchor.cat." + category.id),
				GuardianUpgrades.ROMAN[next]);
		}
		// Settings change in place, so settingsChanged must follow to push the change to the
		// anchor.
		anchor.settingsChanged();
		ServerLevel serverLevel = (ServerLevel) anchor.getLevel();
		serverLevel.playSound(null, anchor.getBlockPos(), SoundEvents.SMITHING_TABLE_USE,
			net.minecraft.sounds.SoundSource.BLOCKS, 0.9f, 1.0f);
		serverLevel.sendParticles(ParticleTypes.ENCHANT, anchor.getBlockPos().getX() + 0.5,
			anchor.getBlockPos().getY() + 1.2, anchor.getBlockPos().getZ() + 0.5, 30, 0.4, 0.3, 0.4, 0.3);
		player.displayClientMessage(msg.copy().withStyle(ChatFormatting.GREEN), false);
		QuestService.sync(player);
	}

	/**
	 * A null cost list means the upgrade has no cost data, which is reported instead of treated as
	 * free.
	 */
	private static boolean checkCost(ServerPlayer player, @Nullable List<GuardianUpgrades.Cost> cost) {
		if (cost == null) {
			fail(player, Component.translatable("message.huntik.guardian.upgrade.no_data"));
			return false;
		}
		if (!GuardianUpgrades.canPay(player, cost)) {
			fail(player, Component.translatable("message.huntik.guardian.upgrade.cost",
				GuardianUpgrades.describe(cost)));
			return false;
		}
		return true;
	}

	private static void cycleMode(ServerPlayer player, GuardianAnchorBlockEntity anchor) {
		if (!ownerCheck(player, anchor)) return;
		GuardianSettings settings = anchor.settings();
		GuardianSettings.Mode[] modes = GuardianSettings.Mode.values();
		GuardianSettings.Mode current = settings.mode();
		// Tries each following mode in ordinal order and wraps around, taking the first one the
		// anchor's command rank allows; with three modes and the current ordinal 2, i = 1 tries
		// ordinal 0. On i = modes.length the loop reaches the current mode itself, so if nothing
		// else qualifies the mode stays as it is.
		for (int i = 1; i <= modes.length; i++) {
			GuardianSettings.Mode next = modes[(current.ordinal() + i) % modes.length];
			if (settings.command() >= next.commandRank) {
				settings.setMode(next);
				break;
			}
		}
		anchor.settingsChanged();
	}

	private static void cyclePriority(ServerPlayer player, GuardianAnchorBlockEntity anchor) {
		if (!ownerCheck(player, anchor)) return;
		GuardianSettings settings = anchor.settings();
		// Priority is locked until command reaches PRIORITY_RANK; after that it steps through all
		// values in ordinal order and wraps around.
		if (settings.command() < GuardianSettings.PRIORITY_RANK) {
			fail(player, Component.translatable("message.huntik.guardian.locked", GuardianUpgrades.ROMAN[GuardianSettings.PRIORITY_RANK]));
			return;
		}
		GuardianSettings.Priority[] values = GuardianSettings.Priority.values();
		settings.setPriority(values[(settings.priority().ordinal() + 1) % values.length]);
		anchor.settingsChanged();
	}

	// -------------------------------------------------------------------------
	// Manual retrieval path
	// -------------------------------------------------------------------------

	public static void removeAmulet(ServerPlayer player, GuardianAnchorBlockEntity anchor) {
		// Nothing happens on an empty anchor, and no message is shown.
		if (!anchor.hasAmulet() || !ownerCheck(player, anchor)) return;
		var def = anchor.titan();
		UUID amuletId = anchor.amuletId();
		// Definition, id and remaining recovery are read before release() is called, so they still
		// describe the amulet being taken out.
		long remaining = anchor.recoveryTicksLeft();
		ItemStack stored = anchor.release();
		if (amuletId != null) {
			GuardianIndex.get(player.getServer()).remove(amuletId);
			// Unfinished recovery time becomes the amulet's normal cooldown for the player, so
			// taking it out does not reset it.
			if (remaining > 0L && def != null) {
				TitanService.startCooldown(player, def, amuletId, remaining);
			}
		}
		// If the inventory cannot take the amulet, it is dropped at the player.
		if (!player.getInventory().add(stored)) player.drop(stored, false);
		anchor.getLevel().playSound(null, anchor.getBlockPos(), SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(),
			net.minecraft.sounds.SoundSource.BLOCKS, 0.9f, 1.1f);
		if (def != null) {
			player.displayClientMessage(Component.translatable("message.huntik.guardian.returned",
				def.displayName()).withStyle(ChatFormatting.GOLD), false);
		}
		QuestService.sync(player);
	}

	public static void toggleRest(ServerPlayer player, GuardianAnchorBlockEntity anchor) {
		if (!anchor.hasAmulet() || !ownerCheck(player, anchor)) return;
		boolean resting = !anchor.isResting();
		anchor.setResting(resting);
		// Only waking from rest calls manifest; starting rest leaves the body to the anchor.
		if (!resting && anchor.getLevel() instanceof ServerLevel level) anchor.manifest(level);
	}

	// -------------------------------------------------------------------------
	// Patrol points / hold zone: the next main-hand right-click on a block
	// within 60 s becomes the marker
	// -------------------------------------------------------------------------

	private static void beginPlacement(ServerPlayer player, GuardianAnchorBlockEntity anchor, boolean zone) {
		if (!ownerCheck(player, anchor)) return;
		GuardianSettings settings = anchor.settings();
		// Only the hold zone needs command rank ZONE_RANK; patrol points are limited by count
		// instead.
		if (zone && settings.command() < GuardianSettings.ZONE_RANK) {
			fail(player, Component.translatable("message.huntik.guardian.locked", GuardianUpgrades.ROMAN[GuardianSettings.ZONE_RANK]));
			return;
		}
		// The patrol point limit is enforced here.
		if (!zone && settings.storedPatrolPoints().size() >= settings.patrolCapacity()) {
			fail(player, Component.translatable("message.huntik.guardian.patrol_full",
				settings.patrolCapacity()));
			return;
		}
		// 1200 ticks is 60 seconds at 20 ticks per second; the dimension is stored so a click in
		// another dimension is refused.
		PLACING.put(player.getUUID(), new Placement(player.serverLevel().dimension(),
			anchor.getBlockPos(), zone, player.serverLevel().getGameTime() + 1200L));
		// The panel is closed so the player's next click reaches the world.
		player.closeContainer();
		player.displayClientMessage(Component.translatable(zone ? "message.huntik.guardian.zone_place"
			: "message.huntik.guardian.patrol_place").withStyle(ChatFormatting.AQUA), false);
	}

	@SubscribeEvent
	public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
		// Off-hand clicks and client-side events are ignored, so each click is handled once.
		if (!(event.getEntity() instanceof ServerPlayer player)
			|| event.getHand() != InteractionHand.MAIN_HAND) return;
		Placement placing = PLACING.get(player.getUUID());
		if (placing == null) return;
		ServerLevel level = player.serverLevel();
		// An expired placement is dropped silently and the click goes through as a normal
		// interaction.
		if (level.getGameTime() > placing.expires()) {
			PLACING.remove(player.getUUID());
			return;
		}
		// From here the click is used up: normal block interaction is cancelled and the pending
		// placement is removed even if the checks below refuse it.
		event.setCanceled(true);
		PLACING.remove(player.getUUID());
		if (!level.dimension().equals(placing.dimension()) || !level.isLoaded(placing.anchor())
			|| !(level.getBlockEntity(placing.anchor()) instanceof GuardianAnchorBlockEntity anchor)
			|| !ownerCheck(player, anchor)) {
			fail(player, Component.translatable("message.huntik.guardian.place_wrong_dimension"));
			return;
		}
		BlockPos clicked = event.getPos();
		// The marker goes on the block next to the clicked face, or the block above when there is
		// no face.
		BlockPos pos = clicked.relative(event.getFace() == null ? Direction.UP : event.getFace());
		GuardianSettings settings = anchor.settings();
		// Patrol points and the hold zone must lie within the guard radius.
		Vec3 anchorBase = Vec3.atBottomCenterOf(placing.anchor());
		// Only horizontal distance counts: with guard radius 16 the limit is 256, so a point 10
		// and 12 blocks away (100 + 144 = 244) is allowed whatever its height.
		if (GuardianBrain.horizontalDistSqr(Vec3.atBottomCenterOf(pos), anchorBase)
			> settings.guardRadius() * settings.guardRadius()) {
			fail(player, Component.translatable("message.huntik.guardian.place_outside", (int) settings.guardRadius()));
			return;
		}
		// Probe with a throwaway Titan of this anchor's kind whether it could
		// stand there; flyers may also use a spot two blocks higher.
		if (!placing.zone()) {
			TitanDefinition def = anchor.titan();
			if (def != null) {
				// The probe is created but never added to the level, and is thrown away once both
				// spots are tested.
				TitanEntity probe = ModEntities.titan(def).create(level);
				if (probe != null) {
					boolean grounded = GuardianBrain.safeSpot(level, probe, Vec3.atBottomCenterOf(pos));
					// The higher spot is tried only for flying Titans when the ground spot fails;
					// in both cases the stored point is still pos.
					boolean airborne = !grounded && def.isFlying()
						&& GuardianBrain.safeSpot(level, probe, Vec3.atBottomCenterOf(pos.above(2)));
					probe.discard();
					if (!grounded && !airborne) {
						fail(player, Component.translatable("message.huntik.guardian.place_no_room",
							def.displayName()));
						return;
					}
				}
			}
		}
		// Checked again because other patrol points may have been added since beginPlacement.
		if (!placing.zone() && settings.storedPatrolPoints().size() >= settings.patrolCapacity()) {
			fail(player, Component.translatable("message.huntik.guardian.patrol_full",
				settings.patrolCapacity()));
			return;
		}
		if (placing.zone()) {
			settings.setZone(pos);
			anchor.settingsChanged();
			player.displayClientMessage(Component.translatable("message.huntik.guardian.zone_set",
				pos.getX(), pos.getY(), pos.getZ()).withStyle(ChatFormatting.GREEN), false);
		} else {
			settings.addPatrolPoint(pos);
			anchor.settingsChanged();
			level.sendParticles(player, ParticleTypes.HAPPY_VILLAGER, true, pos.getX() + 0.5,
				pos.getY() + 0.5, pos.getZ() + 0.5, 12, 0.3, 0.6, 0.3, 0);
			player.displayClientMessage(Component.translatable("message.huntik.guardian.patrol_added",
				settings.storedPatrolPoints().size(), settings.patrolCapacity()).withStyle(ChatFormatting.GREEN), false);
		}
	}

	// -------------------------------------------------------------------------
	// Radius display
	// -------------------------------------------------------------------------

	private static void showRadius(ServerPlayer player, GuardianAnchorBlockEntity anchor) {
		GuardianSettings settings = anchor.settings();
		List<Long> points = new ArrayList<>();
		// Sends the points from patrolPoints(), not storedPatrolPoints() as the capacity checks
		// use.
		for (BlockPos point : settings.patrolPoints()) points.add(point.asLong());
		BlockPos zone = settings.zone();
		PacketDistributor.sendToPlayer(player, new GuardianRadiusPayload(anchor.getBlockPos().asLong(),
			(float) settings.guardRadius(), (float) settings.chaseRadius(), points,
			zone == null ? Long.MIN_VALUE : zone.asLong(), (float) GuardianSettings.ZONE_RADIUS, 400));
	}

	// -------------------------------------------------------------------------
	// Panel sync
	// -------------------------------------------------------------------------

	public static void open(ServerPlayer player, GuardianAnchorBlockEntity anchor) {
		// The state packet goes first with open = true, so the panel opens whether or not the
		// particle line is drawn.
		sendState(player, anchor, true);
		// Beacon for the owner: a line of end-rod particles between the anchor
		// block and the stationed Titan.
		TitanEntity guardian = anchor.guardianEntity();
		// The line is shown only to the owner and only while the guardian's body exists on a
		// server level.
		if (guardian != null && player.getUUID().equals(anchor.owner())
			&& guardian.level() instanceof ServerLevel level) {
			Vec3 from = Vec3.atCenterOf(anchor.getBlockPos()).add(0, 0.6, 0);
			Vec3 to = guardian.position().add(0, guardian.getBbHeight() * 0.5, 0);
			// About 1.5 particles per block, at most 48: a guardian 10 blocks away gives 15
			// segments and 16 particles.
			int shown = (int) Math.min(48, from.distanceTo(to) * 1.5);
			for (int i = 0; i <= shown; i++) {
				// Math.max guards the division when the distance is below 2/3 of a block and shown
				// is 0; then only a single particle at the anchor is drawn.
				Vec3 point = from.add(to.subtract(from).scale(i / (double) Math.max(1, shown)));
				level.sendParticles(player, ParticleTypes.END_ROD, true, point.x, point.y, point.z,
					1, 0, 0, 0, 0);
			}
		}
	}

	public static void sendState(ServerPlayer player, GuardianAnchorBlockEntity anchor, boolean open) {
		var def = anchor.titan();
		TitanEntity guardian = anchor.guardianEntity();
		GuardianSettings settings = anchor.settings();
		List<String> costs = new ArrayList<>();
		// The list's first entry is the next core tier's cost, then one entry for each category in
		// Category.values() order; a maxed step sends an empty string so positions stay lined up.
		costs.add(settings.coreTier() + 1 < GuardianUpgrades.TIER_LEVELS.length
			? GuardianUpgrades.describe(GuardianUpgrades.coreCost(settings.coreTier() + 1)) : "");
		for (GuardianUpgrades.Category category : GuardianUpgrades.Category.values()) {
			int next = settings.rank(category) + 1;
			costs.add(next <= category.maxRank()
				? GuardianUpgrades.describe(GuardianUpgrades.rankCost(category, next)) : "");
		}
		// Anyone may act as owner on an unclaimed anchor, which matches ownerCheck.
		boolean owner = anchor.owner() == null || anchor.owner().equals(player.getUUID());
		PacketDistributor.sendToPlayer(player, new GuardianAnchorStatePayload(open,
			anchor.getBlockPos().asLong(), def == null ? "" : def.id(), anchor.ownerName(), owner,
			anchor.stateKey(), (int) ((anchor.recoveryTicksLeft() + 19L) / 20L),
			guardian == null ? -1f : guardian.getHealth(), guardian == null ? -1f : guardian.getMaxHealth(),
			anchor.isResting(), anchor.powerbonded(), settings.save(),
			GuardianUpgrades.seekerLevel(player), costs,
			GuardianIndex.get(player.getServer()).capacityUsed(player.getUUID()),
			capacity(player)));
	}

	public static void sendOverview(ServerPlayer player) {
		MinecraftServer server = player.getServer();
		GuardianIndex index = GuardianIndex.get(server);
		// Under-attack alerts in the overview are enabled only from seeker level 100.
		boolean masterNotifications = GuardianUpgrades.seekerLevel(player) >= 100;
		List<GuardianOverviewPayload.Row> rows = new ArrayList<>();
		for (GuardianIndex.Anchor anchor : index.anchorsOf(player.getUUID())) {
			ServerLevel level = server.getLevel(anchor.dimension());
			// With the dimension not loaded, now is 0, and the row is not counted as reported.
			long now = level == null ? 0 : level.getGameTime();
			GuardianIndex.Status status = index.status(anchor.dimension(), anchor.pos());
			GuardianIndex.Entry entry = index.entryAt(anchor.dimension(), anchor.pos());
			// Live data counts only when the status was updated within the last 60 ticks and the
			// anchor's chunk is loaded; otherwise health is -1 and the state reads "unloaded".
			boolean reported = status != null && level != null && now - status.updatedAt() <= 60
				&& level.isLoaded(anchor.pos());
			// Titan id, core tier and fortification come from the live status first, then the
			// stored index entry, then empty or zero defaults.
			String titanId = status != null ? status.titanId() : entry != null ? entry.titanId() : "";
			int coreTier = status != null ? status.coreTier() : entry != null ? entry.coreTier() : 0;
			int fortification = status != null ? status.fortification()
				: entry != null ? entry.fortification() : 0;
			rows.add(new GuardianOverviewPayload.Row(anchor.dimension().location().toString(),
				anchor.pos().asLong(), titanId, coreTier, fortification,
				reported ? status.health() : -1f, reported ? status.maxHealth() : -1f,
				reported ? status.state() : "unloaded",
				masterNotifications && reported && status.underAttackUntil() > now));
		}
		PacketDistributor.sendToPlayer(player, new GuardianOverviewPayload(rows,
			index.capacityUsed(player.getUUID()), capacity(player),
			GuardianUpgrades.seekerLevel(player)));
	}

	// -------------------------------------------------------------------------
	// Placement rules
	// -------------------------------------------------------------------------

	private static boolean tooClose(ServerPlayer player, ServerLevel level, BlockPos pos) {
		var near = GuardianIndex.get(level.getServer()).nearbyAnchor(level.getServer(), player.getUUID(),
			level.dimension(), pos, ANCHOR_SPACING);
		if (near == null) return false;
		// The distance is horizontal, because pos is moved to the found anchor's height first:
		// anchors at (0, 64, 0) and (30, 70, 40) give sqrt(900 + 1600) = 50 blocks.
		int dist = (int) Math.sqrt(near.pos().distSqr(new BlockPos(pos.getX(), near.pos().getY(), pos.getZ())));
		fail(player, Component.translatable("message.huntik.guardian.too_close",
			near.pos().getX(), near.pos().getY(), near.pos().getZ(), dist, (int) ANCHOR_SPACING));
		return true;
	}

	@SubscribeEvent
	public static void onPlace(BlockEvent.EntityPlaceEvent event) {
		// Only anchor blocks are handled; a non-player placer is never checked for spacing.
		if (!(event.getPlacedBlock().getBlock() instanceof GuardianAnchorBlock)) return;
		if (event.getEntity() instanceof ServerPlayer player
			&& event.getLevel() instanceof ServerLevel level && tooClose(player, level, event.getPos())) {
			event.setCanceled(true);
			// Forget the cancelled anchor in the index.
			GuardianIndex.get(level.getServer()).removeAnchor(level.dimension(), event.getPos());
		}
	}

	// -------------------------------------------------------------------------
	// Destruction path
	// -------------------------------------------------------------------------

	public static void onAnchorRemoved(ServerLevel level, BlockPos pos, GuardianAnchorBlockEntity anchor) {
		// The anchor's index entry goes first, even when it is empty, so no stale position stays
		// in the overview.
		GuardianIndex.get(level.getServer()).removeAnchor(level.dimension(), pos);
		if (!anchor.hasAmulet()) return;
		var def = anchor.titan();
		UUID amuletId = anchor.amuletId();
		UUID ownerId = anchor.owner();
		// The breaker recorded by onBreak decides whether the amulet goes straight back to the
		// owner.
		UUID breakerId = anchor.breaker();
		long remaining = anchor.recoveryTicksLeft();
		ItemStack stored = anchor.release();
		if (amuletId != null) {
			GuardianIndex.get(level.getServer()).remove(amuletId);
		}
		ServerPlayer owner = ownerId == null ? null : level.getServer().getPlayerList().getPlayer(ownerId);
		// Cooldown carries over only when the owner is online; an offline owner's remaining
		// recovery is not moved to them.
		if (owner != null && amuletId != null && def != null && remaining > 0L) {
			TitanService.startCooldown(owner, def, amuletId, remaining);
		}
		// The amulet goes into the inventory only when the owner broke the anchor and has space;
		// an anchor broken by a creative operator, or by the owner with a full inventory, drops it
		// instead.
		if (owner != null && ownerId.equals(breakerId) && owner.getInventory().add(stored)) {
			owner.displayClientMessage(Component.translatable("message.huntik.guardian.returned",
				def == null ? "?" : def.displayName()).withStyle(ChatFormatting.GOLD), false);
		} else if (!stored.isEmpty()) {
			// Drop the amulet as a lasting, invulnerable item targeted at the owner.
			ItemEntity item = new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stored);
			// The dropped amulet is targeted at the owner, never despawns and cannot be destroyed,
			// so it stays until someone picks it up.
			if (ownerId != null) item.setTarget(ownerId);
			item.setUnlimitedLifetime();
			item.setInvulnerable(true);
			item.setDefaultPickUpDelay();
			level.addFreshEntity(item);
			if (owner != null) {
				owner.displayClientMessage(Component.translatable("message.huntik.guardian.anchor_lost",
					def == null ? "?" : def.displayName(), pos.getX(), pos.getY(), pos.getZ())
					.withStyle(ChatFormatting.RED), false);
			}
		}
		if (owner != null) QuestService.sync(owner);
	}

	@SubscribeEvent
	public static void onBreak(BlockEvent.BreakEvent event) {
		Player player = event.getPlayer();
		// Creative operators may break any gate or anchor.
		boolean creativeAdmin = player.isCreative() && player.hasPermissions(2);
		if (event.getLevel().getBlockEntity(event.getPos()) instanceof GuardianGateBlockEntity gate) {
			// Gates are checked for ownership only; an unclaimed gate can be broken by anyone.
			if (gate.owner() != null && !gate.owner().equals(player.getUUID()) && !creativeAdmin) {
				event.setCanceled(true);
				if (player instanceof ServerPlayer p) {
					fail(p, Component.translatable("message.huntik.guardian.not_owner", gate.ownerName()));
				}
			}
			return;
		}
		if (!(event.getLevel().getBlockEntity(event.getPos()) instanceof GuardianAnchorBlockEntity anchor)) return;
		boolean allowed = anchor.owner() == null || anchor.owner().equals(player.getUUID());
		// An anchor holding an amulet must be emptied before it can be broken.
		if (allowed && anchor.hasAmulet() && !creativeAdmin) {
			event.setCanceled(true);
			if (player instanceof ServerPlayer p) {
				fail(p, Component.translatable("message.huntik.guardian.empty_first"));
			}
			return;
		}
		if (!allowed && !creativeAdmin) {
			event.setCanceled(true);
			if (player instanceof ServerPlayer p) {
				fail(p, Component.translatable("message.huntik.guardian.not_owner", anchor.ownerName()));
			}
			return;
		}
		// Recorded for onAnchorRemoved, which gives the amulet back directly only when this UUID
		// matches the owner.
		anchor.setBreaker(player.getUUID());
	}

	private static void fail(ServerPlayer player, Component message) {
		// Refusals appear in red in the action bar (overlay), not in chat.
		player.displayClientMessage(message.copy().withStyle(ChatFormatting.RED), true);
	}
}
