package com.jalmerel.titan.gremlow;

import com.jalmerel.entity.GremlowEntity;
import com.jalmerel.entity.TitanEntity;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * The church Gremlow. While unowned it waits at its home spot facing a
 * trigger point. When a player walks up to the trigger point, or a player
 * (or a player's Titan) hurts it, it approaches that player, calls its swarm,
 * and then fights. Once the fight goes quiet for long enough it returns home
 * and waits again.
 */
public final class ChurchGremlow {

	/** Persistent-data flag that marks the church Gremlow. */
	public static final String TAG = "huntik.city_church";

	/**
	 * Home and trigger are saved in persistent data as x/y/z compounds, so they outlive a reload
	 * even though the run state does not.
	 */
	private static final String HOME = "huntik.city_church_home";
	private static final String TRIGGER = "huntik.city_church_trigger";

	/** Horizontal radius around the trigger point that starts the approach. */
	private static final double TRIGGER_RADIUS = 7.0;
	/** How close it comes to the player before multiplying. */
	private static final double MULTIPLY_DISTANCE = 5.0;
	/**
	 * Eight seconds at 20 ticks per second: if the player is still not within MULTIPLY_DISTANCE by
	 * then, it multiplies where it stands.
	 */
	private static final int APPROACH_TICKS = 8 * 20;
	/**
	 * Ceil of 23.2 is 24, plus 2 gives 26 ticks spent multiplying before the fight starts.
	 */
	private static final int MULTIPLY_TICKS = (int) Math.ceil(23.2) + 2;
	/** Quiet this long (no target, nobody near), give up and go home. */
	private static final int RETURN_TICKS = 10 * 20;
	/** Radius around the trigger point in which a player keeps the fight going. */
	private static final double CHURCH_REACH = 40.0;

	private ChurchGremlow() {}

	private enum Phase { WAITING, APPROACHING, MULTIPLYING, FIGHTING, RETURNING }

	private static final class Run {
		Phase phase = Phase.WAITING;
		long since;
		@Nullable UUID player;
		/** Tick the fight went quiet, or -1 while it is not quiet. */
		long quietSince = -1;
	}

	/** Server-only scratch, keyed weakly so an unloaded Gremlow takes its run state with it. */
	private static final Map<GremlowEntity, Run> RUNS = new WeakHashMap<>();

	/** Tags the spawn: home is where it waits, trigger is the point it faces and watches. */
	public static void mark(GremlowEntity gremlow, Vec3 home, Vec3 trigger) {
		CompoundTag data = gremlow.getPersistentData();
		data.putBoolean(TAG, true);
		data.put(HOME, toTag(home));
		data.put(TRIGGER, toTag(trigger));
	}

	public static boolean is(@Nullable GremlowEntity gremlow) {
		return gremlow != null && gremlow.getPersistentData().getBoolean(TAG);
	}

	/**
	 * True while the swarm of an unowned church Gremlow must not attack,
	 * that is in every phase but fighting.
	 */
	public static boolean holdsFire(GremlowEntity gremlow) {
		GremlowEntity root = gremlow.swarmRoot();
		if (!is(root) || root.getOwnerUUID() != null) return false;
		// A root with no run yet, for example right after loading, counts as not fighting, so its
		// swarm holds fire.
		Run run = RUNS.get(root);
		return run == null || run.phase != Phase.FIGHTING;
	}

	public static void onHurt(GremlowEntity gremlow, DamageSource source) {
		// Hits on any swarm member are routed to the root, which alone owns the run state.
		GremlowEntity root = gremlow.swarmRoot();
		if (!is(root) || root.getOwnerUUID() != null || !(root.level() instanceof ServerLevel level)) return;
		Run run = RUNS.computeIfAbsent(root, g -> new Run());
		// Only a waiting or returning Gremlow is provoked, and only by a player or a player's Titan.
		if (run.phase != Phase.WAITING && run.phase != Phase.RETURNING) return;
		Player attacker = attackerPlayer(source);
		if (attacker == null) return;
		begin(level, root, run, attacker);
	}

	public static void tick(GremlowEntity entity) {
		if (!is(entity) || entity.getOwnerUUID() != null || !(entity.level() instanceof ServerLevel level)) return;
		// Run state starts at WAITING whenever none exists, so a freshly loaded Gremlow always
		// waits at home first.
		Run run = RUNS.computeIfAbsent(entity, g -> new Run());
		long now = level.getGameTime();
		Vec3 home = read(entity.getPersistentData(), HOME);
		Vec3 trigger = read(entity.getPersistentData(), TRIGGER);
		// Without both stored positions the Gremlow is left entirely to its normal AI.
		if (home == null || trigger == null) return;

		switch (run.phase) {
			case WAITING -> {
				clearTargets(entity);
				keepAt(entity, home, trigger);
				// The trigger scan runs once every 5 ticks; positioning and target clearing still
				// run every tick.
				if (now % 5 != 0) return;
				Player player = playerNear(level, trigger, TRIGGER_RADIUS);
				if (player != null) begin(level, entity, run, player);
			}
			case APPROACHING -> {
				clearTargets(entity);
				Player player = player(level, run);
				// A lost, dead, spectating or creative player sends it home rather than on to
				// another player.
				if (player == null) { run.phase = Phase.RETURNING; return; }
				entity.getLookControl().setLookAt(player, 30.0F, 30.0F);
				if (entity.distanceTo(player) <= MULTIPLY_DISTANCE || now - run.since >= APPROACH_TICKS) {
					entity.getNavigation().stop();
					// When the swarm call fails it skips MULTIPLYING and fights straight away.
					if (GremlowSwarm.callNow(entity)) {
						run.phase = Phase.MULTIPLYING;
						run.since = now;
					} else {
						fight(entity, run, player);
					}
				} else if (now % 10 == 0) {
					entity.getNavigation().moveTo(player, 1.1D);
				}
			}
			case MULTIPLYING -> {
				clearTargets(entity);
				Player player = player(level, run);
				if (player != null) entity.getLookControl().setLookAt(player, 30.0F, 30.0F);
				if (now - run.since >= MULTIPLY_TICKS) {
					// Resets the swarm animation only if it is still showing, so any other action
					// set meanwhile is kept.
					if (entity.titanAction() == TitanEntity.TitanAction.GREMLOW_SWARM) {
						entity.setTitanAction(TitanEntity.TitanAction.IDLE);
					}
					if (player != null) fight(entity, run, player);
					else run.phase = Phase.RETURNING;
				}
			}
			case FIGHTING -> {
				// Any living target or any valid player within CHURCH_REACH of the trigger resets
				// the quiet timer.
				boolean hasTarget = entity.getTarget() != null && entity.getTarget().isAlive();
				boolean near = playerNear(level, trigger, CHURCH_REACH) != null;
				if (hasTarget || near) {
					run.quietSince = -1;
				} else if (run.quietSince < 0) {
					run.quietSince = now;
				} else if (now - run.quietSince >= RETURN_TICKS) {
					run.phase = Phase.RETURNING;
					run.player = null;
				}
			}
			case RETURNING -> {
				clearTargets(entity);
				// 2.25 is 1.5 squared: within 1.5 blocks of home it counts as arrived.
				if (entity.position().distanceToSqr(home) < 2.25) {
					entity.getNavigation().stop();
					run.phase = Phase.WAITING;
				} else if (now % 20 == 0) {
					entity.getNavigation().moveTo(home.x, home.y, home.z, 1.0D);
				}
				// Anyone stepping up to the trigger point restarts the approach.
				Player again = playerNear(level, trigger, TRIGGER_RADIUS);
				if (again != null) begin(level, entity, run, again);
			}
		}
	}

	private static void begin(ServerLevel level, GremlowEntity entity, Run run, Player player) {
		run.phase = Phase.APPROACHING;
		run.since = level.getGameTime();
		run.player = player.getUUID();
		// Clears any quiet timer left over from an earlier fight.
		run.quietSince = -1;
		// A screech announces that it is coming.
		level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
				SoundEvents.FOX_SCREECH, SoundSource.HOSTILE, 0.8F, 1.5F);
	}

	private static void fight(GremlowEntity entity, Run run, Player player) {
		run.phase = Phase.FIGHTING;
		run.quietSince = -1;
		entity.setTarget(player);
		// The whole living swarm turns on the player.
		for (GremlowEntity mate : entity.swarmState().members()) {
			if (mate.isAlive()) mate.setTarget(player);
		}
	}

	/** Drops the targets of the Gremlow and of every living swarm member. */
	private static void clearTargets(GremlowEntity entity) {
		if (entity.getTarget() != null) entity.setTarget(null);
		for (GremlowEntity mate : entity.swarmState().members()) {
			if (mate.isAlive() && mate.getTarget() != null) mate.setTarget(null);
		}
	}

	private static void keepAt(GremlowEntity entity, Vec3 home, Vec3 trigger) {
		// Beyond 1.5 blocks it walks back, re-issuing the path once a second; inside it stands
		// still facing the trigger.
		if (entity.position().distanceToSqr(home) > 1.5 * 1.5) {
			if (entity.tickCount % 20 == 0) entity.getNavigation().moveTo(home.x, home.y, home.z, 0.8D);
		} else {
			entity.getNavigation().stop();
			// Face the trigger point.
			float yaw = (float) (Mth.atan2(trigger.z - entity.getZ(), trigger.x - entity.getX()) * (180.0 / Math.PI)) - 90.0F;
			entity.setYRot(yaw);
			entity.setYBodyRot(yaw);
			entity.setYHeadRot(yaw);
		}
	}

	@Nullable
	private static Player player(ServerLevel level, Run run) {
		if (run.player == null) return null;
		Player player = level.getPlayerByUUID(run.player);
		return player != null && valid(player) ? player : null;
	}

	/**
	 * Nearest valid player within {@code radius} horizontally of the point
	 * and no more than 6 blocks above or below it.
	 */
	@Nullable
	private static Player playerNear(ServerLevel level, Vec3 trigger, double radius) {
		Player best = null;
		// Starting at radius squared makes the radius an inclusive bound; ties go to the later
		// player in the list.
		double bestDist = radius * radius;
		for (Player player : level.players()) {
			// Players more than 6 blocks above or below the point are ignored whatever their
			// horizontal distance.
			if (!valid(player) || Math.abs(player.getY() - trigger.y) > 6.0) continue;
			double dx = player.getX() - trigger.x;
			double dz = player.getZ() - trigger.z;
			double dist = dx * dx + dz * dz;
			if (dist <= bestDist) { bestDist = dist; best = player; }
		}
		return best;
	}

	private static boolean valid(Player player) {
		// Creative and spectator players never trigger, provoke or stay targeted.
		return player.isAlive() && !player.isSpectator() && !player.isCreative();
	}

	@Nullable
	private static Player attackerPlayer(DamageSource source) {
		Entity entity = source.getEntity();
		if (entity instanceof Player player) return valid(player) ? player : null;
		// Damage from a Titan is credited to its owner only when that owner is a player.
		if (entity instanceof TitanEntity titan && titan.getOwner() instanceof Player owner) {
			return valid(owner) ? owner : null;
		}
		return null;
	}

	// -- home and trigger positions are stored as x/y/z compounds

	private static CompoundTag toTag(Vec3 pos) {
		CompoundTag tag = new CompoundTag();
		tag.putDouble("x", pos.x);
		tag.putDouble("y", pos.y);
		tag.putDouble("z", pos.z);
		return tag;
	}

	@Nullable
	private static Vec3 read(CompoundTag data, String key) {
		if (!data.contains(key)) return null;
		CompoundTag tag = data.getCompound(key);
		// Missing x, y or z read as 0.
		return new Vec3(tag.getDouble("x"), tag.getDouble("y"), tag.getDouble("z"));
	}
}
