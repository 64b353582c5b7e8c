package com.jalmerel.spell.catalog;

import com.jalmerel.entity.SpellProjectileEntity;
import com.jalmerel.entity.TitanEntity;
import com.jalmerel.registry.ModEntities;
import com.jalmerel.spell.BladewaveVolleys;
import com.jalmerel.spell.SpellDefinition;
import com.jalmerel.spell.SpellEffects;
import com.jalmerel.spell.SpellMark;
import com.jalmerel.spell.SpellTargeting;
import com.jalmerel.titan.TitanDefinition;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Vector3f;

/**
 * The titan that Copykind copied becomes a power you can use with the titan-ability key. Each non-legendary titan maps to one of a
 * dozen power kinds, and the power recharges after each use until the Copykind buff fades.
 *
 * The tick loop carries the ongoing ones: the lunge dash, the breath stream, the leap's fall protection, the post-grab drop and the
 * swarm. The rest resolve the moment the power is used.
 */
@EventBusSubscriber(modid = "huntik")
public final class CopiedPowers {
	private CopiedPowers() {}
	
	/** All the copied powers collapsed to one CATEGORY of effect. Each needs different physics, so the category is what the loop runs. */
	public enum Kind { LUNGE, CLEAVE, SHOCKWAVE, BOLT, FIREBALL, BREATH, LEAP, GUARD, GRAPPLE, VINES, SWARM, ROCKS }
	
	/** What a copied power is: its name, how it fires (the category), its colour, its strength, its recharge, its flags and its look. */
	public record Power(String name, Kind kind, int color, float mult, int recharge, int flags, SpellDefinition look) {
		/**
		 * The short form has no flags and the default look, which cleave shows as a blade sweep.
		 */
		Power(String n, Kind k, int c, float m, int r) {
			this(n, k, c, m, r, 0, SpellDefinition.STORMFLARE);
		}
	}
	
	/** What the user IS holding: the power, where it came from, and the scaled-once base damage and buff deadline. */
	private static final class Held {
		LivingEntity user;
		TitanDefinition from;
		Power power;
		float base;
		long until;
		long readyAt;
		
		int lungeTicks;
		Vec3 lungeDir = Vec3.ZERO;
		final Set<UUID> lungeHit = new HashSet<>();
		
		int breathTicks;
		long guardUntil;
		long leapUntil;
		@Nullable LivingEntity grabbed; // the one you are holding aloft; it is slammed down shortly after
		int grabTicks;
		@Nullable LivingEntity swarmed; // the one being swarmed
		long swarmUntil;
	}
	
	/** At most ONE copied power per entity. Re-Copykind replaces it. */
	private static final Map<UUID, Held> HELD = new ConcurrentHashMap<>();
	
	private static final double LUNGE_SPEED = 1.7;
	private static final int LUNGE_TICKS = 8;
	private static final int GUARD_TICKS = 60;
	private static final int BREATH_TICKS = 16;
	private static final int SWARM_TICKS = 60;
	private static final double BOLT_RANGE = 24.0;
	/**
	 * These are bit flags tested with &, so each value must be a distinct power of two that does
	 * not clash with BLIND or STAGGER.
	 */
	public static final int FROST = 4, BURN = 8;
	
	/**
	 * BLIND and STAGGER share the flags field with FROST and BURN.
	 */
	public static final int BLIND = 1, STAGGER = 2;
	
	/** What the captured titan turns into, or null if it has no copied power. */
	@Nullable
	public static Power powerOf(TitanEntity titan) {
		return powerOf(titan.definition());
	}
	
	/**
	 * The same, keyed by the definition. A legendary has no copied power.
	 */
	@Nullable
	public static Power powerOf(TitanDefinition def) {
		// Legendary titans are rejected before the species switch, so no entry below applies to
		// them.
		if (def.isLegendary()) return null;
		// Named species have their own move; anything else falls back by titan type below.
		Power own = switch (def) {
			case FREELANCER -> new Power("Lance Charge", Kind.LUNGE, 0xFFB347, 1.10F, 60);
			case MARAUDER -> new Power("Brutal Swing", Kind.CLEAVE, 0xC0392B, 1.00F, 60);
			case SABRIEL -> new Power("Rapier Lunge", Kind.LUNGE, 0x9FD3FF, 1.10F, 50);
			case CALIBAN -> new Power("Savage Claws", Kind.CLEAVE, 0x8E44AD, 1.00F, 60);
			case KILTHANE -> new Power("Kilthane Strike", Kind.LUNGE, 0x5DADE2, 1.10F, 60);
			case VIGILANTE -> new Power("Vigilante Strike", Kind.LUNGE, 0x9AA5A6, 1.10F, 60);
			case UNDERGOLEM -> new Power("Ground Pound", Kind.SHOCKWAVE, 0x8D6E63, 0.9F, 80);
			case REDCAP -> new Power("Redcap Rush", Kind.LUNGE, 0xE74C3C, 1.00F, 50);
			case HARLEKIN -> new Power("Harlekin Hex", Kind.BOLT, 0xB04CFF, 1.0F, 50, 0, SpellDefinition.HOPESHATTER);
			case GAREON -> new Power("Chain Seize", Kind.GRAPPLE, 0xD35400, 1.0F, 80);
			case METAGOLEM -> new Power("Metal Slam", Kind.SHOCKWAVE, 0xB0BEC5, 0.9F, 80);
			case ICARUS -> new Power("Blinding Bolt", Kind.BOLT, 0xFFF3B0, 0.9F, 60, BLIND, SpellDefinition.STORMFLARE);
			case STRIX -> new Power("Strix Flight", Kind.LEAP, 0xA9B4B8, 0.0F, 80);
			case SOLWING -> new Power("Sun Wings", Kind.LEAP, 0xFFC93C, 0.0F, 80);
			case ANTEDELUVIAN -> new Power("Dragon Breath", Kind.BREATH, 0xFF6A1A, 1.00F, 100);
			case ANUBIAN -> new Power("Anubian Flame", Kind.FIREBALL, 0xFF8C1A, 1.0F, 50);
			case PELLINORE -> new Power("Knight's Charge", Kind.LUNGE, 0xD4AC0D, 1.10F, 60);
			case LINDORM -> new Power("Dragon Roll", Kind.LUNGE, 0x27AE60, 1.20F, 70);
			case ENFORCER -> new Power("Enforcer Slam", Kind.SHOCKWAVE, 0x5D6D7E, 0.9F, 80);
			case JERICHO -> new Power("Jericho's Grip", Kind.GRAPPLE, 0xE8DCC0, 1.00F, 80);
			case BRAHE -> new Power("Rock Barrage", Kind.ROCKS, 0x9E9E9E, 1.00F, 60);
			case DENDRAS -> new Power("Dendras Fire", Kind.FIREBALL, 0xFF5722, 1.0F, 50);
			case KIPPERIN -> new Power("Kipperin Flight", Kind.LEAP, 0x7DCEA0, 0.0F, 80);
			case IRON_GOLEM -> new Power("Iron Slam", Kind.SHOCKWAVE, 0xCFD8DC, 0.9F, 80);
			case MINDRONE -> new Power("Mindzap", Kind.BOLT, 0xFF3B3B, 1.00F, 50, 0, SpellDefinition.THUNDERCUT);
			case YMIR -> new Power("Frost Stomp", Kind.SHOCKWAVE, 0x8FD8FF, 0.9F, 80, FROST, SpellDefinition.STORMFLARE);
			case GREMLOW -> new Power("Gremlow Swarm", Kind.SWARM, 0x6D8B3A, 1.0F, 120);
			case HEARTHWARDEN -> new Power("Staff Strike", Kind.LUNGE, 0x7FDBFF, 1.10F, 60);
			case BASELAIRD -> new Power("Defender", Kind.GUARD, 0xD4AF37, 0.0F, 140);
			case PALAMEDES -> new Power("Knight's Charge", Kind.LUNGE, 0x5DADE2, 1.10F, 60);
			case BONELASHER -> new Power("Legendary Defender", Kind.GUARD, 0xE8DCC0, 0.0F, 140);
			case SHAKRIT -> new Power("Fire Breath", Kind.BREATH, 0xFF7A1A, 1.00F, 100);
			case VULCANA -> new Power("Fireball", Kind.FIREBALL, 0xFF4500, 1.0F, 50);
			case CAVALIER -> new Power("Cross Slash", Kind.CLEAVE, 0xFF7A1A, 1.0F, 60, BURN, SpellDefinition.SACROBLADE);
			case GYBOLG -> new Power("Fury Blade", Kind.CLEAVE, 0x2ECC71, 1.10F, 70);
			case BREAKER -> new Power("Grapple", Kind.GRAPPLE, 0x95A5A6, 1.00F, 80);
			case CONQUISTADOR -> new Power("Heavy Sword", Kind.CLEAVE, 0xC9A227, 1.10F, 70);
			case THORNMENT -> new Power("Vine Strike", Kind.VINES, 0x3FAF4A, 0.6F, 80);
			case KOPESH -> new Power("Locust Swarm", Kind.SWARM, 0xC9A227, 1.0F, 120);
			case DARK_PHARAOH -> new Power("Sandsweep", Kind.BOLT, 0xE0C080, 1.0F, 60, STAGGER, SpellDefinition.STORMFLARE);
			case PSIKOFEN -> new Power("Chain Snare", Kind.VINES, 0xC9A227, 0.6F, 80);
			case SEKHMET -> new Power("Twin Scimitars", Kind.CLEAVE, 0xE8C25A, 1.0F, 60);
			case SENTRY_TRICLOPS -> new Power("Sentinel Fist", Kind.CLEAVE, 0x8C7A60, 1.2F, 80);
			case HOPLITE -> new Power("Phalanx Strike", Kind.CLEAVE, 0xD4A537, 0.9F, 60);
			case FENRIS -> new Power("Fury Attack", Kind.LUNGE, 0x5B6B86, 1.1F, 70);
			case MEDUSA -> new Power("Medusa's Claws", Kind.CLEAVE, 0x8F9A4E, 1.00F, 50);
			default -> null;
		};
		if (own != null) return own;
		// Any non-legendary titan without its own entry always gets a fallback power, so copyable
		// is false only for legendaries.
		return switch (def.titanType()) {
			case DRACO, SWARA -> new Power(def.displayName() + " Charge", Kind.LUNGE, 0xFFB347, 1.0F, 60);
			case LITHO -> new Power(def.displayName() + " Slam", Kind.SHOCKWAVE, 0x9E9E9E, 0.9F, 80);
			case KRONO -> new Power(def.displayName() + " Flight", Kind.LEAP, 0xA9B4B8, 0.0F, 80);
			case YAMA -> new Power(def.displayName() + " Bolt", Kind.BOLT, 0xB04CFF, 1.0F, 50);
			default -> new Power(def.displayName() + " Strike", Kind.CLEAVE, 0xC9A227, 1.0F, 60);
		};
	}
	
	/** Whether this titan has a copied power at all. */
	public static boolean copyable(TitanEntity titan) {
		return powerOf(titan) != null;
	}
	
	/**
	 * Grants the titan's power to the user for a while. Capped at ONE, re-capturing replaces it, and it fades with the Copykind buff.
	 */
	public static void grant(LivingEntity user, TitanEntity titan, int durationTicks) {
		Power power = powerOf(titan);
		if (power == null || !(user.level() instanceof ServerLevel level)) return;
		// The previous hold's ongoing effects are cut before it is replaced, so a grab or swarm
		// from the old power stops.
		endEffects(HELD.remove(user.getUUID()));
		Held h = new Held();
		h.user = user;
		h.from = titan.definition();
		h.power = power;
		// The base damage is worked out once, from the copied titan's attack. For example, attack
		// 5 gives 6 + 2.4 * 5 = 18 before the power's mult.
		h.base = 6.0F + 2.4F * titan.definition().attack();
		h.until = level.getGameTime() + durationTicks;
		// Ready at once; the recharge is counted from the last use (see use()).
		h.readyAt = level.getGameTime();
		HELD.put(user.getUUID(), h);
		BuffManager.apply(user, SpellDefinition.COPYKIND, durationTicks, new BuffManager.Spec());
		if (user instanceof ServerPlayer sp) {
			sp.displayClientMessage(Component.literal("Copied " + power.name() + " from "
					+ titan.definition().displayName() + " - press ")
					.append(Component.keybind("key.huntik.titan_ability"))
					.append(" to use it (" + durationTicks / 20 + "s)")
					.withStyle(ChatFormatting.GREEN), true);
		}
	}
	
	public static boolean holds(LivingEntity user) {
		Held h = HELD.get(user.getUUID());
		// All three must hold: a record, an unexpired deadline and the buff still on. Losing any
		// one of them disables use before the tick loop removes the record.
		return h != null && user.level().getGameTime() < h.until && BuffManager.has(user, SpellDefinition.COPYKIND);
	}
	
	/**
	 * Fires the held power if it is ready. A player fires along their look; a mob needs a harmable target to aim at.
	 * The recharge is counted from the last successful use.
	 */
	public static boolean use(LivingEntity user, @Nullable LivingEntity hint) {
		Held h = HELD.get(user.getUUID());
		if (h == null || !holds(user)) return false;
		if (!(user.level() instanceof ServerLevel level)) return false;
		long now = level.getGameTime();
		if (now < h.readyAt) {
			// Rounds the wait up to whole seconds and never shows less than 1. For example, 21
			// ticks left gives (21 + 19) / 20 = 2s.
			if (user instanceof ServerPlayer sp) sp.displayClientMessage(Component
					.literal(h.power.name() + " ready in " + Math.max(1, (h.readyAt - now + 19) / 20) + "s")
					.withStyle(ChatFormatting.GRAY), true);
			return false;
		}
		// Restrained or silenced users cannot use the power.
		boolean player = user instanceof Player;
		if (RestraintManager.isHeld(user) || BuffManager.hasFlag(user, BuffManager.Flag.SILENCED)) {
			if (user instanceof ServerPlayer sp) sp.displayClientMessage(
					Component.literal("You cannot use " + h.power.name() + " while bound.").withStyle(ChatFormatting.GRAY), true);
			else h.readyAt = now + 20;
			return false;
		}
		if (!player && (hint == null || !SpellTargeting.canHarm(user, hint))) return false;
		Vec3 toward = player ? user.getLookAngle() : aimAt(user, hint);
		if (toward == null) return false;
		boolean fired = switch (h.power.kind) {
			case LUNGE -> lunge(level, h, toward);
			case CLEAVE -> cleave(level, h, toward);
			case SHOCKWAVE -> shockwave(level, h);
			case BOLT -> bolt(level, h, toward, player ? null : hint);
			case FIREBALL -> fireball(level, h, toward);
			case BREATH -> breath(level, h);
			case LEAP -> leap(level, h, toward);
			case GUARD -> guard(level, h);
			case GRAPPLE -> grapple(level, h, player ? null : hint);
			case VINES -> vines(level, h, player ? null : hint);
			case SWARM -> swarm(level, h, player ? null : hint);
			case ROCKS -> rocks(level, h, toward);
		};
		// A failed attempt by a mob still waits a second before it tries again.
		if (fired) h.readyAt = now + h.power.recharge;
		else if (!player) h.readyAt = now + 20;
		return fired;
	}
	
	/** Turn the user to face what it shoots at. Returns the unit vector, or null. */
	@Nullable
	private static Vec3 aimAt(LivingEntity user, @Nullable LivingEntity hint) {
		if (hint == null) return null;
		Vec3 to = hint.position().add(0, hint.getBbHeight() * 0.5, 0).subtract(user.getEyePosition());
		// A target at the eye itself has no usable direction, so aiming gives up and the mob use
		// fails.
		if (to.lengthSqr() < 1.0E-4) return null;
		// Minecraft yaw is measured from +Z, so the atan2 angle from +X is shifted by 90 degrees.
		float yaw = (float) (Mth.atan2(to.z, to.x) * Mth.RAD_TO_DEG) - 90.0F;
		user.setYRot(yaw);
		user.yBodyRot = yaw;
		user.yHeadRot = yaw;
		// Pitch is negative when looking up, hence the minus sign on the elevation angle.
		user.setXRot((float) (-Mth.atan2(to.y, Math.sqrt(to.x * to.x + to.z * to.z)) * Mth.RAD_TO_DEG));
		return to.normalize();
	}
	
	private static Vec3 flat(Vec3 v) {
		Vec3 f = new Vec3(v.x, 0, v.z);
		// Looking straight up or down has no horizontal part, so +Z is used rather than
		// normalising a zero vector.
		return f.lengthSqr() < 1.0E-4 ? new Vec3(0, 0, 1) : f.normalize();
	}
	
	/**
	 * Hit one target as a mob attack from the user, if the user may harm it. {@code breath} clears the target's hurt cooldown so
	 * rapid repeated hits all land.
	 */
	private static boolean hit(LivingEntity user, LivingEntity target, float amount, double knockback, boolean breath) {
		if (!SpellTargeting.canHarm(user, target)) return false;
		// Clears the hurt cooldown so repeated small ticks all land instead of being absorbed by
		// the previous hit.
		if (breath) target.invulnerableTime = 0;
		
		SpellMark.mark(user, target);
		// A mob-attack type with no direct entity, placed at the user's position. The guard
		// handler reads that position to judge facing.
		DamageSource src = new DamageSource(user.damageSources().mobAttack(user).typeHolder(), null, user, user.position());
		boolean hurt = target.hurt(src, amount);
		if (hurt && knockback > 0) target.knockback(knockback, user.getX() - target.getX(), user.getZ() - target.getZ());
		return hurt;
	}
	
	private static void sound(ServerLevel level, Entity e, SoundEvent s, float vol, float pitch) {
		level.playSound(null, e.getX(), e.getY(), e.getZ(), s, SoundSource.PLAYERS, vol, pitch);
	}
	
	private static DustParticleOptions dust(int color, float size) {
		return new DustParticleOptions(new Vector3f(((color >> 16) & 0xFF) / 255.0F, ((color >> 8) & 0xFF) / 255.0F,
				(color & 0xFF) / 255.0F), size);
	}
	
	/** Sets the velocity AND marks it to be sent, so the client sees the motion. */
	private static void push(Entity e, Vec3 v) {
		e.setDeltaMovement(v);
		// hurtMarked makes the server send the new velocity. Without it, a player would not see
		// the push on their own client.
		e.hasImpulse = true;
		e.hurtMarked = true;
	}
	
	/** A head-on dash; the tick loop hurts whatever the body passes through. */
	private static boolean lunge(ServerLevel level, Held h, Vec3 toward) {
		LivingEntity user = h.user;
		h.lungeDir = flat(toward);
		h.lungeTicks = LUNGE_TICKS;
		h.lungeHit.clear();
		// Keeps at least 0.25 upward, or the current rise if larger, so the dash starts off the
		// ground.
		push(user, new Vec3(h.lungeDir.x * LUNGE_SPEED, Math.max(0.25, user.getDeltaMovement().y), h.lungeDir.z * LUNGE_SPEED));
		user.resetFallDistance();
		
		SpellFx.send(level, SpellFx.SHELL, SpellDefinition.OVERSLAM, 0, user, null, user.position(), Vec3.ZERO, 1.0F, 10, h.power.color);
		sound(level, user, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 1.2F, 0.7F);
		sound(level, user, SoundEvents.PHANTOM_SWOOP, 0.8F, 1.3F);
		return true;
	}
	
	/** A heavy melee swing. */
	private static boolean cleave(ServerLevel level, Held h, Vec3 toward) {
		LivingEntity user = h.user;
		Vec3 flat = flat(toward);
		double reach = 4.5;
		for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, user.getBoundingBox().inflate(reach, 2, reach),
				n -> n != user && n.isAlive())) {
			Vec3 to = new Vec3(e.getX() - user.getX(), 0, e.getZ() - user.getZ());
			double d = to.length();
			if (d > reach + e.getBbWidth() * 0.5 || Math.abs(e.getY() - user.getY()) > 2.5) continue;
			// The close ring around you is hit whichever way you face - you cannot miss the thing at your feet.
			if (d > 0.6 && to.scale(1 / d).dot(flat) < 0.5) continue;
			if (!user.hasLineOfSight(e)) continue;
			if (hit(user, e, h.base * h.power.mult, 0.8, false) && (h.power.flags & BURN) != 0) e.igniteForSeconds(4);
		}
		// The default look is shown as a blade sweep.
		SpellFx.send(level, SpellFx.ARC, h.power.look == SpellDefinition.STORMFLARE ? SpellDefinition.SACROBLADE : h.power.look, 0, user, null,
				user.position().add(0, user.getBbHeight() * 0.55, 0), flat, (float) reach, 10, h.power.color);
		sound(level, user, SoundEvents.PLAYER_ATTACK_SWEEP, 1.3F, 0.6F);
		if ((h.power.flags & BURN) != 0) sound(level, user, SoundEvents.FIRECHARGE_USE, 0.8F, 1.1F);
		return true;
	}
	
	/** A ground pulse that throws everything near you up and away. */
	private static boolean shockwave(ServerLevel level, Held h) {
		LivingEntity user = h.user;
		double r = 5.5;
		for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, user.getBoundingBox().inflate(r, 3, r),
				n -> n != user && n.isAlive())) {
			// Horizontal distance only; the height gap is checked separately against 3 blocks.
			double d = Math.sqrt(e.distanceToSqr(user.getX(), e.getY(), user.getZ()));
			if (d > r || Math.abs(e.getY() - user.getY()) > 3) continue;
			// Full damage within 2 blocks, then a linear fall to 0.6 at the edge. For example, d =
			// 3.75 is halfway along 2..5.5 and gives 0.8.
			float dmg = h.base * h.power.mult * (d < 2 ? 1.0F : (float) Mth.lerp((d - 2) / (r - 2), 1.0, 0.6));
			if (!hit(user, e, dmg, 0, false)) continue;
			
			Vec3 away = flat(e.position().subtract(user.position()));
			// Lifted AND pushed away from you.
			push(e, e.getDeltaMovement().add(away.x * 1.0, 0.45, away.z * 1.0));
			if ((h.power.flags & FROST) != 0) {
				e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 2), user);
				e.setTicksFrozen(Math.max(e.getTicksFrozen(), 120));
			}
		}
		Vec3 at = user.position().add(0, 0.1, 0);
		SpellFx.send(level, SpellFx.RING, SpellDefinition.EARTHTIDE, 0, user, null, at, new Vec3(0, 1, 0), (float) r, 12, h.power.color);
		// The ground itself ripples outward in rings of block particles.
		BlockState ground = level.getBlockState(user.blockPosition().below());
		// Over air, dirt is used so the ring still has a block texture.
		if (ground.isAir()) ground = Blocks.DIRT.defaultBlockState();
		for (int s = 0; s < 24; s++) {
			double a = s * Math.PI * 2 / 24;
			for (double rr = 1.5; rr <= r; rr += 2.0) {
				level.sendParticles(new BlockParticleOption(
						ParticleTypes.BLOCK, ground), user.getX() + Math.cos(a) * rr, user.getY() + 0.1,
						user.getZ() + Math.sin(a) * rr, 2, 0.1, 0.05, 0.1, 0.15);
			}
		}
		if ((h.power.flags & FROST) != 0) {
			level.sendParticles(ParticleTypes.SNOWFLAKE, user.getX(), user.getY() + 0.3, user.getZ(), 60,
					r * 0.4, 0.3, r * 0.4, 0.05);
		}
		sound(level, user, SoundEvents.GENERIC_EXPLODE.value(), 1.0F, 0.6F);
		sound(level, user, SoundEvents.ANVIL_LAND, 0.6F, 0.5F);
		return true;
	}
	
	/** A ranged shot. Blinds, staggers, or just hurts, by its flags. */
	private static boolean bolt(ServerLevel level, Held h, Vec3 toward, @Nullable LivingEntity hint) {
		LivingEntity user = h.user;
		// Without a given target, pick one along the look.
		LivingEntity target = hint != null ? hint
				: SpellTargeting.pickEntity(user, BOLT_RANGE, 0.4F, t -> SpellTargeting.canHarm(user, t), true)
						instanceof LivingEntity hitable ? hitable : null;
		Vec3 end;
		if (target != null) {
			end = target.position().add(0, target.getBbHeight() * 0.5, 0);
		} else {
			// No target: the shot ends at the surface looked at, or at full range.
			Vec3 surface = SpellTargeting.pickSurface(user, BOLT_RANGE);
			end = surface != null ? surface : user.getEyePosition().add(toward.scale(BOLT_RANGE));
		}
		SpellFx.send(level, SpellFx.BEAM, h.power.look, 0, user, target, user.position(), end, 0.35F, 9, h.power.color);
		SpellFx.send(level, SpellFx.FLASH, h.power.look, 0, null, null, end, Vec3.ZERO, 1.3F, 8, h.power.color);
		level.sendParticles(dust(h.power.color, 1.2F), end.x, end.y, end.z, 16, 0.35, 0.35, 0.35, 0);
		
		sound(level, user, (h.power.flags & STAGGER) != 0 ? SoundEvents.SAND_BREAK : SoundEvents.BEACON_DEACTIVATE, 1.2F, 1.6F);
		// Only a landed hit blinds or staggers.
		if (target != null && hit(user, target, h.base * h.power.mult, (h.power.flags & STAGGER) != 0 ? 0.6 : 0.2, false)) {
			if ((h.power.flags & BLIND) != 0) target.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 60, 0), user);
			if ((h.power.flags & STAGGER) != 0) {
				target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 2), user);
				level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
						Blocks.SAND.defaultBlockState()), end.x, end.y, end.z, 30, 0.4, 0.4, 0.4,
						0.1);
			}
		}
		return true;
	}
	
	/** A real fireball projectile, hitting for the power's damage. */
	private static boolean fireball(ServerLevel level, Held h, Vec3 toward) {
		LivingEntity user = h.user;
		SpellProjectileEntity proj = SpellEffects.spawnProjectile(level, user, SpellDefinition.BOLTFLARE, 1.0F);
		// No projectile could be made, so nothing is fired and no recharge is spent.
		if (proj == null) return false;
		proj.setDamageOverride(h.base * h.power.mult);
		proj.setPos(user.getX(), user.getEyeY() - 0.1, user.getZ());
		proj.shoot(toward.x, toward.y, toward.z, 2.2F, 0.0F);
		// If the world refuses the projectile, this counts as not fired and the recharge is not
		// started.
		if (!level.addFreshEntity(proj)) return false;
		level.sendParticles(ParticleTypes.FLAME, user.getX() + toward.x, user.getEyeY() - 0.1 + toward.y,
				user.getZ() + toward.z, 12, 0.15, 0.15, 0.15, 0.05);
		sound(level, user, SoundEvents.BLAZE_SHOOT, 1.0F, 0.9F);
		return true;
	}
	
	/**
	 * A channelled, cone-shaped fire breath. This only starts it; the tick loop applies the cone until it runs out.
	 */
	private static boolean breath(ServerLevel level, Held h) {
		LivingEntity user = h.user;
		h.breathTicks = BREATH_TICKS;
		SpellFx.send(level, SpellFx.STREAM, SpellDefinition.ENDERFLAME, 0, user, null, user.position(), new Vec3(7.0, 0, 0), 0.7F, 16,
				h.power.color);
		sound(level, user, SoundEvents.ENDER_DRAGON_SHOOT, 1.0F, 0.8F);
		sound(level, user, SoundEvents.FIRECHARGE_USE, 1.0F, 0.6F);
		return true;
	}
	
	/**
	 * A leap forward and up along the look, carried by slow falling. Fall damage is suppressed for a while in the tick loop.
	 */
	private static boolean leap(ServerLevel level, Held h, Vec3 toward) {
		LivingEntity user = h.user;
		Vec3 flat = flat(toward);
		push(user, new Vec3(flat.x * 1.0, 1.15, flat.z * 1.0));
		user.resetFallDistance();
		user.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 80, 0, false, false, true));
		// Fall damage is ignored for 100 ticks, longer than the 80-tick slow fall, to cover the
		// landing.
		h.leapUntil = level.getGameTime() + 100L;
		// A launch burst at the feet, then wing dust around the body.
		Vec3 feet = user.position().add(0, 0.1, 0);
		SpellFx.send(level, SpellFx.RING, SpellDefinition.POWERSTRIDE, 0, user, null, feet, new Vec3(0, 1, 0), 2.2F, 10, h.power.color);
		level.sendParticles(ParticleTypes.CLOUD, user.getX(), user.getY() + 0.2, user.getZ(), 20, 0.5,
				0.1, 0.5, 0.08);
		level.sendParticles(dust(h.power.color, 1.0F), user.getX(), user.getY() + 1.0, user.getZ(), 24, 0.6, 0.5, 0.6, 0);
		sound(level, user, SoundEvents.ENDER_DRAGON_FLAP, 1.0F, 1.4F);
		return true;
	}
	
	/** Raises a guard for a few seconds; the damage handler reduces incoming hits while it lasts. */
	private static boolean guard(ServerLevel level, Held h) {
		LivingEntity user = h.user;
		h.guardUntil = level.getGameTime() + GUARD_TICKS;
		SpellFx.send(level, SpellFx.SHELL, SpellDefinition.OVERSLAM, 0, user, null, user.position(), Vec3.ZERO, 1.1F, 60, h.power.color);
		sound(level, user, SoundEvents.ARMOR_EQUIP_NETHERITE.value(), 1.2F, 0.8F);
		sound(level, user, SoundEvents.SHIELD_BLOCK, 1.0F, 0.7F);
		return true;
	}
	
	/** SEIZES the thing you are looking at, lifts it, and slams it down. */
	private static boolean grapple(ServerLevel level, Held h, @Nullable LivingEntity hint) {
		LivingEntity user = h.user;
		LivingEntity target = hint != null ? hint
				: SpellTargeting.pickEntity(user, 4.5, 0.5F, t -> SpellTargeting.canHarm(user, t), true)
						instanceof LivingEntity m ? m : null;
		// 36 is 6 blocks squared. A mob's hint can come from further than the 4.5 pick range, so
		// this also bounds that case.
		if (target == null || user.distanceToSqr(target) > 36 || !SpellTargeting.canHarm(user, target)) {
			if (user instanceof ServerPlayer sp) sp.displayClientMessage(
					Component.literal("Nothing in reach to grab.").withStyle(ChatFormatting.GRAY), true);
			return false;
		}
		// Large entities and bosses cannot be grabbed.
		if (target.getBbHeight() > 3.5F || target.getBbWidth() > 2.5F || target.getType().is(Tags.EntityTypes.BOSSES)) {
			if (user instanceof ServerPlayer sp) sp.displayClientMessage(Component.literal("That is too big to grab.")
					.withStyle(ChatFormatting.GRAY), true);
			return false;
		}
		// The lift hit is half strength. The landing hit later adds 0.6, for 1.1 times the base in
		// all when both land.
		hit(user, target, h.base * h.power.mult * 0.5F, 0, false);
		// The lift is a single upward velocity, nudged slightly toward the user.
		Vec3 fromUser = flat(user.position().subtract(target.position()));
		// A single upward velocity; the tick loop handles the rest of the grab.
		push(target, new Vec3(fromUser.x * 0.2, 0.95, fromUser.z * 0.2));
		h.grabbed = target;
		// Restarts the grab timeline that tickGrab counts from.
		h.grabTicks = 0;
		SpellFx.send(level, SpellFx.TETHER, SpellDefinition.MAGICNET, 0, user, target, user.position(), target.position(), 1.0F, 12,
				h.power.color);
		sound(level, user, SoundEvents.ARMOR_EQUIP_CHAIN.value(), 1.3F, 0.6F);
		return true;
	}
	
	/** BINDS one target with vines. */
	private static boolean vines(ServerLevel level, Held h, @Nullable LivingEntity hint) {
		LivingEntity user = h.user;
		LivingEntity target = hint != null ? hint
				: SpellTargeting.pickEntity(user, 14, 0.4F, t -> SpellTargeting.canHarm(user, t), true)
						instanceof LivingEntity m ? m : null;
		if (target == null || !SpellTargeting.canHarm(user, target)) {
			if (user instanceof ServerPlayer sp) sp.displayClientMessage(
					Component.literal("No enemy in sight for the vines.").withStyle(ChatFormatting.GRAY), true);
			return false;
		}
		SpellFx.send(level, SpellFx.LASH, SpellDefinition.BRISTLEBIND, 0, user, target, user.position(), target.position(), 0.3F, 10,
				h.power.color);
		hit(user, target, h.base * h.power.mult, 0, false);
		// The bind lasts 60 ticks and is placed even if the damage hit above did not land.
		RestraintManager.bind(user, target, SpellDefinition.BRISTLEBIND, 60);
		sound(level, user, SoundEvents.VINE_STEP, 1.4F, 0.6F);
		sound(level, user, SoundEvents.SWEET_BERRY_BUSH_BREAK, 1.2F, 0.6F);
		return true;
	}
	
	/** SWARMS one target; the tick loop stings it while the swarm lasts. */
	private static boolean swarm(ServerLevel level, Held h, @Nullable LivingEntity hint) {
		LivingEntity user = h.user;
		LivingEntity target = hint != null ? hint
				: SpellTargeting.pickEntity(user, 18, 0.5F, t -> SpellTargeting.canHarm(user, t), true)
						instanceof LivingEntity m ? m : null;
		if (target == null || !SpellTargeting.canHarm(user, target)) {
			if (user instanceof ServerPlayer sp) sp.displayClientMessage(
					Component.literal("No enemy in sight for the swarm.").withStyle(ChatFormatting.GRAY), true);
			return false;
		}
		h.swarmed = target;
		// The swarm runs for SWARM_TICKS and can be ended early by tickSwarm's checks.
		h.swarmUntil = level.getGameTime() + SWARM_TICKS;
		// A stream of particles from the user's eyes to the target.
		Vec3 eye = user.getEyePosition();
		Vec3 to = target.position().add(0, target.getBbHeight() * 0.6, 0);
		for (int i = 0; i <= 12; i++) {
			Vec3 p = eye.lerp(to, i / 12.0);
			level.sendParticles(dust(h.power.color, 0.7F), p.x, p.y, p.z, 3, 0.25, 0.25, 0.25, 0);
		}
		sound(level, user, SoundEvents.BEE_LOOP_AGGRESSIVE, 1.5F, 0.6F);
		return true;
	}
	
	/** Throws a spread of three cobblestone projectiles along the aim. */
	private static boolean rocks(ServerLevel level, Held h, Vec3 toward) {
		LivingEntity user = h.user;
		boolean any = false;
		for (int i = 0; i < 3; i++) {
			SpellProjectileEntity stone = ModEntities.SPELL_PROJECTILE.get().create(level);
			if (stone == null) continue;
			stone.configure(user, SpellDefinition.BOLTFLARE);
			stone.setItem(new ItemStack(Blocks.COBBLESTONE.asItem()));
			stone.setDamageOverride(h.base * h.power.mult * 0.45F);
			stone.setPos(user.getX(), user.getEyeY() - 0.2, user.getZ());
			// All three stones share one volley started on this tick.
			stone.configureVolley(BladewaveVolleys.start(level.getGameTime(), 1), 32.0);
			// The 5.0 inaccuracy spreads the three stones apart; the small y offset lifts the aim
			// slightly.
			stone.shoot(toward.x, toward.y + 0.04, toward.z, 1.7F, 5.0F);
			// True if at least one stone entered the world. Only when none did is the use treated
			// as failed.
			any |= level.addFreshEntity(stone);
		}
		level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
				Blocks.COBBLESTONE.defaultBlockState()), user.getX() + toward.x, user.getEyeY() - 0.2 + toward.y,
				user.getZ() + toward.z, 18, 0.3, 0.3, 0.3, 0.08);
		sound(level, user, SoundEvents.STONE_BREAK, 1.4F, 0.6F);
		return any;
	}
	
	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		// Nothing is copied, so the loop skips all work.
		if (HELD.isEmpty()) return;
		// Iterates a snapshot of the values, so removals from HELD during the pass do not affect
		// this loop.
		for (Held h : new ArrayList<>(HELD.values())) {
			LivingEntity user = h.user;
			if (!(user.level() instanceof ServerLevel level)) continue;
			long now = level.getGameTime();
			// The hold ends on death, removal, timeout or loss of the buff, whichever comes first.
			if (user.isRemoved() || !user.isAlive() || now >= h.until || !BuffManager.has(user, SpellDefinition.COPYKIND)) {
				// Removes only if the map still holds this same hold, so a newer grant made
				// meanwhile is kept.
				HELD.remove(user.getUUID(), h);
				endEffects(h);
				if (user instanceof ServerPlayer sp && sp.isAlive()) sp.displayClientMessage(
						Component.literal("Copykind has faded.").withStyle(ChatFormatting.GRAY), true);
				continue;
			}
			tickLunge(level, h);
			tickBreath(level, h);
			tickGrab(level, h, now);
			tickSwarm(level, h, now);
			if (now < h.leapUntil) user.resetFallDistance();
			// A mob uses its power on its own when ready and its target is in range and in sight.
			if (!(user instanceof Player) && user instanceof Mob mob && now >= h.readyAt
					&& h.lungeTicks <= 0 && h.breathTicks <= 0 && mob.getTarget() != null && mob.getTarget().isAlive()
					&& inRange(h.power.kind, mob.distanceTo(mob.getTarget())) && mob.hasLineOfSight(mob.getTarget()))
				use(mob, mob.getTarget());
		}
	}
	
	/** The distance each power is for, so a mob only fires when it can land it. */
	private static boolean inRange(Kind k, double d) {
		return switch (k) {
			case LUNGE, BREATH -> d <= 7;
			case CLEAVE, SHOCKWAVE, GUARD, GRAPPLE -> d <= 4;
			// Ranged kinds need at least 3 blocks, so a mob does not shoot at point blank.
			case BOLT, FIREBALL, ROCKS -> d >= 3 && d <= 20;
			// The leap is only used to close an 8 to 14 block gap.
			case LEAP -> d >= 8 && d <= 14;
			case VINES -> d <= 13;
			case SWARM -> d <= 16;
		};
	}
	
	/** Churn the dash: hurt whatever the body passes through, once each. */
	private static void tickLunge(ServerLevel level, Held h) {
		if (h.lungeTicks <= 0) return;
		h.lungeTicks--;
		LivingEntity user = h.user;
		user.resetFallDistance();
		// Sweep the BODY plus a step ahead along the dash, so a single tick can never carry you
		// clean through something.
		AABB sweep = user.getBoundingBox().inflate(0.9, 0.4, 0.9).expandTowards(h.lungeDir.scale(0.8));
		for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, sweep, n -> n != user && n.isAlive())) {
			// Set.add returns false for a UUID already hit, so each entity is hurt at most once
			// per lunge.
			if (!h.lungeHit.add(e.getUUID())) continue;
			if (hit(user, e, h.base * h.power.mult, 1.0, false)) {
				Vec3 at = e.position().add(0, e.getBbHeight() * 0.5, 0);
				level.sendParticles(ParticleTypes.CRIT, at.x, at.y, at.z, 14, 0.3, 0.4, 0.3, 0.3);
				level.sendParticles(dust(h.power.color, 1.1F), at.x, at.y, at.z, 12, 0.35, 0.4, 0.35, 0);
				sound(level, e, SoundEvents.PLAYER_ATTACK_STRONG, 1.2F, 0.7F);
			}
		}
		// A streak behind the dasher.
		level.sendParticles(dust(h.power.color, 0.9F), user.getX(), user.getY() + user.getBbHeight() * 0.5, user.getZ(), 3, 0.2, 0.4,
				0.2, 0);
	}
	
	/**
	 * A real breath: a CONE in front of you, REAPPLIED every other tick so it is read as a stream rather than a poke, with the particles
	 * laid out as the flame itself so you can see WHERE it will burn.
	 */
	private static void tickBreath(ServerLevel level, Held h) {
		if (h.breathTicks <= 0) return;
		h.breathTicks--;
		// Only even counts apply. A 16-tick breath decrements to 15..0, so it hits on 14, 12, ...
		// 0: eight pulses of 0.13, about 1.04 times one full hit.
		if (h.breathTicks % 2 != 0) return;
		LivingEntity user = h.user;
		// A mob with a target turns to face it; otherwise the breath follows the user's look.
		Vec3 look = (user instanceof Mob m && m.getTarget() != null) ? aimAt(user, m.getTarget()) : user.getLookAngle();
		if (look == null) look = user.getLookAngle();
		Vec3 origin = user.getEyePosition();
		double len = 7.0;
		for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, user.getBoundingBox().inflate(len),
				n -> n != user && n.isAlive())) {
			Vec3 to = e.position().add(0, e.getBbHeight() * 0.5, 0).subtract(origin);
			double d = to.length();
			// Half the target's width is allowed past the cone's length.
			if (d > len + e.getBbWidth() * 0.5 || d < 0.001) continue;
			// Within 1.2 blocks, anything is caught regardless of angle.
			if (d > 1.2 && to.scale(1 / d).dot(look) < 0.85) continue; // ~31 degrees off-axis
			if (!user.hasLineOfSight(e)) continue; // a fire that ignores walls is not a fire
			if (hit(user, e, h.base * h.power.mult * 0.13F, 0, true)) e.igniteForSeconds(4);
		}
		for (int i = 1; i <= 6; i++) {
			Vec3 p = origin.add(look.scale(i * 1.1));
			level.sendParticles(ParticleTypes.FLAME, p.x, p.y, p.z, 3, 0.15 * i, 0.12 * i, 0.15 * i, 0.02);
		}
	}
	
	/**
	 * The grab: after the lift, the target is driven down and takes damage once it lands (or after a timeout).
	 */
	private static void tickGrab(ServerLevel level, Held h, long now) {
		LivingEntity g = h.grabbed;
		if (g == null) return;
		// A grabbed target that died, despawned or changed level is dropped without the slam.
		if (!g.isAlive() || g.isRemoved() || g.level() != level) {
			h.grabbed = null;
			return;
		}
		h.grabTicks++;
		// One firm push down after the lift.
		if (h.grabTicks == 8) push(g, new Vec3(0, -2.2, 0));
		else if (h.grabTicks > 9 && (g.onGround() || h.grabTicks > 30)) {
			hit(h.user, g, h.base * h.power.mult * 0.6F, 0, true);
			g.resetFallDistance();
			Vec3 at = g.position().add(0, 0.1, 0);
			SpellFx.send(level, SpellFx.RING, SpellDefinition.EARTHTIDE, 0, null, null, at,
					new Vec3(0, 1, 0), 2.5F, 10, h.power.color);
			// The target's own ground cracks, not yours.
			BlockState under = level.getBlockState(g.blockPosition().below());
			if (!under.isAir()) level.sendParticles(new BlockParticleOption(
					ParticleTypes.BLOCK, under), at.x, at.y, at.z, 30, 0.6, 0.1, 0.6, 0.15);
			sound(level, g, SoundEvents.GENERIC_EXPLODE.value(), 0.7F, 0.8F);
			h.grabbed = null;
		}
	}
	
	/** Hold a swarm on one target for as long as it lasts. */
	private static void tickSwarm(ServerLevel level, Held h, long now) {
		LivingEntity t = h.swarmed;
		if (t == null) return;
		// The swarm also stops as soon as the user may no longer harm the target.
		if (!t.isAlive() || t.isRemoved() || t.level() != level || now >= h.swarmUntil || !SpellTargeting.canHarm(h.user, t)) {
			h.swarmed = null;
			return;
		}
		AABB b = t.getBoundingBox();
		// Particles every other tick, the power's colour mixed with a dark one, spread over the target's body.
		if (now % 2 == 0) {
			level.sendParticles(dust(h.power.color, 0.55F), t.getX(), t.getY() + t.getBbHeight() * 0.5, t.getZ(), 10,
					b.getXsize() * 0.6, b.getYsize() * 0.45, b.getZsize() * 0.6, 0);
			level.sendParticles(dust(0x2A2010, 0.5F), t.getX(), t.getY() + t.getBbHeight() * 0.5, t.getZ(), 6,
					b.getXsize() * 0.7, b.getYsize() * 0.5, b.getZsize() * 0.7, 0);
		}
		// Stings on every tenth tick counted back from the end. A 60-tick swarm gives about five
		// stings of 0.2, roughly one full hit in total.
		if ((h.swarmUntil - now) % 10 == 0) {
			hit(h.user, t, h.base * h.power.mult * 0.2F, 0, true);
			// Blinds a player; slows anything else.
			t.addEffect(new MobEffectInstance(t instanceof Player ? MobEffects.BLINDNESS : MobEffects.MOVEMENT_SLOWDOWN, 30, 0), h.user);
		}
	}
	
	/**
	 * Clear every live effect when a hold ends, so nothing carries over.
	 */
	private static void endEffects(@Nullable Held h) {
		if (h == null) return;
		h.grabbed = null;
		h.swarmed = null;
		h.lungeTicks = 0;
		h.breathTicks = 0;
		// leapUntil is left alone, so fall protection outlasts the hold's end.
		h.guardUntil = 0;
		// The leap stays (you ARE in the air until you land) and times itself out.
	}
	
	/**
	 * While a guard is up, hits with a known source are reduced: strongly if they come from the front, less from elsewhere.
	 */
	@SubscribeEvent
	public static void onIncomingDamage(LivingIncomingDamageEvent event) {
		LivingEntity entity = event.getEntity();
		if (entity.level().isClientSide) return;
		Held h = HELD.get(entity.getUUID());
		if (h == null || entity.level().getGameTime() >= h.guardUntil) return;
		Vec3 from = event.getSource().getSourcePosition();
		// Damage with no source position (fall, fire and the like) is never reduced by the guard.
		if (from == null) return;
		Vec3 toward = flat(from.subtract(entity.position()));
		boolean frontal = toward.dot(flat(entity.getLookAngle())) > 0.2; // ~78 degrees off-axis still counts as frontal
		// A frontal hit keeps 20% of its damage; a hit from elsewhere keeps 70%.
		event.setAmount(event.getAmount() * (frontal ? 0.2F : 0.7F));
		if (frontal && entity.level() instanceof ServerLevel level) {
			sound(level, entity, SoundEvents.SHIELD_BLOCK, 1.0F, 0.8F);
			Vec3 at = entity.position().add(toward.scale(0.7)).add(0, entity.getBbHeight() * 0.55, 0);
			level.sendParticles(dust(h.power.color, 1.2F), at.x, at.y, at.z, 12, 0.3, 0.4, 0.3, 0);
		}
	}
	
	@SubscribeEvent
	public static void onDeath(LivingDeathEvent event) {
		endEffects(HELD.remove(event.getEntity().getUUID()));
	}
	
	@SubscribeEvent
	public static void onLeave(EntityLeaveLevelEvent event) {
		// Players are skipped here. Their hold is ended by logout or death instead, so it survives
		// moving between levels.
		if (!event.getLevel().isClientSide() && !(event.getEntity() instanceof ServerPlayer)) {
			endEffects(HELD.remove(event.getEntity().getUUID()));
		}
	}
	
	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		endEffects(HELD.remove(event.getEntity().getUUID()));
	}
	
	@SubscribeEvent
	public static void onStopping(ServerStoppingEvent event) {
		// Holds are dropped at shutdown without ending effects, since the world is going away.
		HELD.clear();
	}
}
