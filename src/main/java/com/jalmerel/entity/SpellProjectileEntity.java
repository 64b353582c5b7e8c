/*
 * Implements a spell bolt with no gravity whose spell, damage override, energy style and blinding
 * flag live in synchronised entity data and are also saved to the entity tag. On the server, each
 * tick first removes energy bolts whose titan owner is dead, removed or recalling, then holds the
 * bolt still during its warning delay, lets the base class move it, and discards it after 100
 * ticks or once it leaves its volley range. When the base class reports an entity hit, onHitEntity
 * filters repeat, volley, allied and friendly targets, deals resolvedDamage, and then applies the
 * spell's side effect. onHit then discards the bolt on the server after any hit.
 */
package com.jalmerel.entity;

import com.jalmerel.npc.SeekerNpcEntity;
import com.jalmerel.spell.BladewaveVolleys;
import com.jalmerel.spell.HonorguardManager;
import com.jalmerel.spell.SpellDamage;
import com.jalmerel.spell.SpellDefinition;
import com.jalmerel.spell.SpellEffects;
import com.jalmerel.spell.SpellMark;
import com.jalmerel.spell.SpellVfx;
import com.jalmerel.spell.catalog.CatalogSpells;
import com.jalmerel.titan.DendrasConfig;
import com.jalmerel.titan.IcarusConfig;
import com.jalmerel.titan.TitanControl;
import com.jalmerel.titan.TitanDefinition;
import com.jalmerel.titan.power.PendragonAbilities;
import com.jalmerel.titan.power.PendragonEnergyVisuals;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Thrown spell bolt; spell, damage override, energy style and blinding flag are synchronised onto the entity. */
public final class SpellProjectileEntity extends ThrowableItemProjectile {
	/**
	 * Stores the SpellDefinition ordinal; spell() turns an out-of-range value back into BOLTFLARE.
	 */
	private static final EntityDataAccessor<Integer> SPELL =
			SynchedEntityData.defineId(SpellProjectileEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Float> DAMAGE_OVERRIDE =
			SynchedEntityData.defineId(SpellProjectileEntity.class, EntityDataSerializers.FLOAT);
	private static final EntityDataAccessor<Boolean> ICARUS_BLINDING =
			SynchedEntityData.defineId(SpellProjectileEntity.class, EntityDataSerializers.BOOLEAN);

	/** Sentinel: fall back to the definition's static projectile damage. */
	public static final float NO_DAMAGE_OVERRIDE = -1F;

	/**
	 * UUIDs of living targets this bolt has already struck; kept only in memory and never written
	 * to the save tag.
	 */
	private final Set<UUID> hitEntities = new HashSet<>();
	private static final EntityDataAccessor<Integer> ENERGY_STYLE =
			SynchedEntityData.defineId(SpellProjectileEntity.class, EntityDataSerializers.INT);
	/**
	 * Server-side delay before an energy bolt starts moving; it is saved as EnergyWarning.
	 */
	private int warningTicks;
	/** Volley membership: each target is struck once and the bolt culls past this range. */
	private UUID volley;
	/**
	 * Both volley fields stay null or zero unless configureVolley runs, and neither is saved, so a
	 * reloaded bolt is no longer range-culled.
	 */
	private Vec3 volleyOrigin;
	private double volleyRange;

	/**
	 * Call this after the bolt is positioned, because the range origin is captured from the
	 * current position.
	 */
	public void configureVolley(UUID volley, double range) {
		this.volley = volley;
		this.volleyOrigin = position();
		this.volleyRange = range;
	}

	/** Energy visual style of this bolt; 0 for an ordinary spell bolt. */
	public int energyStyle() {
		return entityData.get(ENERGY_STYLE);
	}

	public void configurePendragonEnergy(boolean drop, int warning) {
		// Style 2 marks a drop bolt, which tick sends straight down once its warning runs out;
		// style 1 is a blast, which gets the Pendragon splash on impact.
		entityData.set(ENERGY_STYLE, drop ? 2 : 1);
		this.warningTicks = warning;
	}

	public void configureIcarusBlindingBolt() {
		entityData.set(ICARUS_BLINDING, true);
	}

	public boolean isIcarusBlindingBolt() {
		return entityData.get(ICARUS_BLINDING);
	}

	public SpellProjectileEntity(EntityType<? extends SpellProjectileEntity> type, Level level) {
		super(type, level);
	}

	public void configure(LivingEntity owner, SpellDefinition spell) {
		setOwner(owner);
		setSpell(spell);
	}

	public SpellDefinition spell() {
		int ordinal = entityData.get(SPELL);
		SpellDefinition[] values = SpellDefinition.values();
		return ordinal >= 0 && ordinal < values.length ? values[ordinal] : SpellDefinition.BOLTFLARE;
	}

	public void setSpell(SpellDefinition spell) {
		entityData.set(SPELL, spell.ordinal());
	}

	/**
	 * These defaults give a plain BOLTFLARE bolt with no override, no energy style and no
	 * blinding.
	 */
	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(SPELL, SpellDefinition.BOLTFLARE.ordinal());
		builder.define(DAMAGE_OVERRIDE, NO_DAMAGE_OVERRIDE);
		builder.define(ENERGY_STYLE, 0);
		builder.define(ICARUS_BLINDING, false);
	}

	/** Pins this bolt's damage over the spell default. */
	public void setDamageOverride(float damage) {
		entityData.set(DAMAGE_OVERRIDE, damage);
	}

	/** The synchronised override; {@link #NO_DAMAGE_OVERRIDE} when unset. */
	public float damageOverride() {
		return entityData.get(DAMAGE_OVERRIDE);
	}

	/** The damage this bolt deals when it strikes: its override, or the definition default. */
	public float resolvedDamage() {
		float override = damageOverride();
		// Any override of zero or more wins, so an override of 0 yields 0 damage, which makes
		// onHitEntity skip damage while still applying effects; the -1 sentinel falls back to the
		// spell.
		return override >= 0F ? override : spell().projectileDamage();
	}

	@Override
	public void addAdditionalSaveData(CompoundTag tag) {
		super.addAdditionalSaveData(tag);
		// The spell is saved by id rather than by ordinal, so saved bolts do not depend on enum
		// order.
		tag.putString("Spell", spell().id());
		tag.putInt("EnergyStyle", energyStyle());
		tag.putInt("EnergyWarning", warningTicks);
		tag.putBoolean("IcarusBlinding", isIcarusBlindingBolt());
		float override = damageOverride();
		// The override is written only when it is set; on load, a missing key keeps the -1
		// default.
		if (override >= 0F) {
			tag.putFloat("DamageOverride", override);
		}
	}

	@Override
	public void readAdditionalSaveData(CompoundTag tag) {
		super.readAdditionalSaveData(tag);
		// An unknown id leaves the spell unchanged, which is BOLTFLARE on a freshly created
		// entity.
		SpellDefinition.byId(tag.getString("Spell")).ifPresent(this::setSpell);
		entityData.set(ENERGY_STYLE, tag.getInt("EnergyStyle"));
		warningTicks = tag.getInt("EnergyWarning");
		entityData.set(ICARUS_BLINDING, tag.getBoolean("IcarusBlinding"));
		if (tag.contains("DamageOverride", net.minecraft.nbt.Tag.TAG_FLOAT)) {
			setDamageOverride(tag.getFloat("DamageOverride"));
		}
	}

	@Override
	protected Item getDefaultItem() {
		return Items.AMETHYST_SHARD;
	}

	@Override
	protected double getDefaultGravity() {
		// Zero gravity makes bolts travel in a straight line.
		return 0.0D;
	}

	@Override
	public void tick() {
		if (energyStyle() != 0 && !level().isClientSide) {
			if (!(getOwner() instanceof TitanEntity titan) || !titan.isAlive() || titan.isRemoved() || titan.isRecalling()) {
				discard();
				return;
			}
			PendragonEnergyVisuals.render(this);
			// Returning before super.tick keeps the bolt frozen in place, with no movement or
			// collision, for as many ticks as the warning lasts; for example, 20 warning ticks
			// means 20 stationary ticks.
			if (warningTicks > 0) {
				warningTicks--;
				return;
			}
			// Drop bolts have their velocity reset every tick, so they fall at a steady one block
			// per tick.
			if (energyStyle() == 2) {
				setDeltaMovement(0, -1.0, 0);
			}
		}
		// This check applies to any bolt, energy or not, whose titan owner is in the maintained
		// state.
		if (!level().isClientSide && getOwner() instanceof TitanEntity titan
				&& TitanControl.maintaining(titan)) {
			discard();
			return;
		}
		super.tick();
		if (!level().isClientSide && energyStyle() == 0) {
			SpellVfx.projectileTrail(this);
		}
		// Sets a hard lifespan of 100 ticks.
		if (!level().isClientSide && this.tickCount > 100) {
			discard();
		}
		// The check compares squared distances; a range of 16 is tested against 256.
		if (!level().isClientSide && volley != null && volleyOrigin != null
				&& position().distanceToSqr(volleyOrigin) > volleyRange * volleyRange) {
			discard();
		}
	}

	@Override
	protected void onHitEntity(EntityHitResult result) {
		super.onHitEntity(result);
		if (level().isClientSide) {
			return;
		}
		Entity target = result.getEntity();
		Entity shooter = getOwner();
		if (shooter instanceof TitanEntity retained && TitanControl.maintaining(retained)) {
			return;
		}
		// Set.add returns false for a repeat, so the same bolt never strikes a living target
		// twice; targets that are not living skip this guard.
		if (target instanceof LivingEntity living && !hitEntities.add(living.getUUID())) {
			return;
		}
		// Volley bolts strike each target exactly once across the whole volley.
		if (volley != null) {
			if (BladewaveVolleys.alreadyHit(volley, target.getUUID())) {
				return;
			}
			// The target is marked before the allied and friendly checks, so an ally touched by
			// one bolt of a volley also counts as hit for the whole volley.
			BladewaveVolleys.markHit(volley, target.getUUID());
		}
		// Allied targets take no hit, only the impact visual.
		if (shooter instanceof TitanEntity caster && target instanceof LivingEntity hurt
				&& caster.isAlliedTitanTarget(hurt)) {
			SpellVfx.projectileImpact(this, result.getLocation(), target);
			return;
		}
		if (shooter instanceof LivingEntity shooterLiving && target instanceof LivingEntity hurt) {
			// A hit counts as friendly when either side is a seeker with a companion that is
			// allied to the other side.
			boolean friendly = (hurt instanceof SeekerNpcEntity seeker
					&& seeker.companion() != null
					&& seeker.isAlliedTo(shooterLiving))
					|| (shooterLiving instanceof SeekerNpcEntity shooterSeeker
					&& shooterSeeker.companion() != null
					&& shooterSeeker.isAlliedTo(hurt));
			if (friendly) {
				SpellVfx.projectileImpact(this, result.getLocation(), target);
				return;
			}
		}
		float damage = resolvedDamage();
		// The block is reported first, but the damage below still goes ahead; the report does not
		// cancel it.
		if (target instanceof LivingEntity struck && SpellEffects.isGuarded(struck)) {
			HonorguardManager.reportBlock(struck, spell(), damage, shooter, result.getLocation(),
					getDeltaMovement());
		}
		if (damage > 0F) {
			if (volley != null || spell() == SpellDefinition.FIRESWARM) {
				// Clearing the invulnerability window lets several volley or FIRESWARM bolts that
				// land in quick succession each deal damage instead of being absorbed.
				target.invulnerableTime = 0;
			}
			SpellMark.mark(shooter, target);
			SpellDamage.deal(target, damageSources().indirectMagic(this, shooter), damage);
		}
		// Side effects are skipped only when honorguard blocks them for this spell, and they run
		// even when the damage is 0.
		if (!(target instanceof LivingEntity guarded && SpellEffects.honorguardBlocksEffects(guarded, spell()))
				&& target instanceof LivingEntity living) {
			if (spell() == SpellDefinition.AUGERFROST) {
				// Bolts cast by Dendras use the configured ice slow.
				boolean dendras = shooter instanceof TitanEntity caster
						&& caster.definition() == TitanDefinition.DENDRAS;
				// Casters other than Dendras apply slowness for 80 ticks at amplifier 1.
				living.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN,
						dendras ? DendrasConfig.ICE_TICKS.get() : 80,
						dendras ? DendrasConfig.ICE_AMPLIFIER.get() : 1), shooter);
			} else if (spell() == SpellDefinition.RAYPULSE && shooter != null) {
				// The vector from target to shooter goes into knockback, which pushes the target
				// the opposite way, away from the shooter.
				living.knockback(0.5F, shooter.getX() - living.getX(), shooter.getZ() - living.getZ());
			} else if (spell() == SpellDefinition.DARKVOID) {
				dragIntoVoid(result.getLocation());
			} else if (spell() == SpellDefinition.DARKWAVE) {
				applyDarkwaveKnockback(living, shooter);
			} else if (spell() == SpellDefinition.BLADEWAVE) {
				// Far softer than darkwave's knockback.
				Vec3 heading = getDeltaMovement();
				// The heading is negated, so the target is pushed along the bolt's travel
				// direction.
				living.knockback(0.45F, -heading.x, -heading.z);
			}
			if (isIcarusBlindingBolt()) {
				applyIcarusDisruption(living, shooter);
			}
			if (CatalogSpells.handles(spell())) {
				CatalogSpells.onProjectileHit(this, living, shooter);
			}
		}
		// The Pendragon splash runs for both living and non-living targets, with direct set to
		// null for the latter.
		pendragonBlastSplash(result.getLocation(), target instanceof LivingEntity living ? living : null);
		SpellVfx.projectileImpact(this, result.getLocation(), target);
	}

	private void pendragonBlastSplash(Vec3 center, @Nullable LivingEntity direct) {
		// Only style 1 bolts owned by a Pendragon titan splash.
		if (energyStyle() != 1
				|| !(getOwner() instanceof TitanEntity titan)
				|| titan.definition() != TitanDefinition.PENDRAGON) {
			return;
		}
		PendragonAbilities.blastImpact(titan, center, direct);
	}

	private void applyIcarusDisruption(LivingEntity target, Entity shooter) {
		// The disruption duration is used only for targets that are neither players nor seekers.
		int ticks = IcarusConfig.DISRUPTION_TICKS.get();
		if (target instanceof Player
				|| target instanceof SeekerNpcEntity) {
			target.addEffect(new MobEffectInstance(MobEffects.BLINDNESS,
					IcarusConfig.BLINDNESS_TICKS.get(), 0), shooter);
		} else {
			target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, ticks, 0), shooter);
			// Slowness lasts half the disruption time with a floor of 10 ticks, so 15 ticks gives
			// 7, which is raised to 10.
			target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, Math.max(10, ticks / 2), 0), shooter);
			if (target instanceof Mob mob) {
				// Clearing the target makes the mob drop its current target.
				mob.setTarget(null);
			}
		}
	}

	@Override
	protected boolean canHitEntity(Entity target) {
		// Filtering before collision lets a volley bolt pass through targets the volley has
		// already struck instead of stopping on them.
		if (volley != null && BladewaveVolleys.alreadyHit(volley, target.getUUID())) {
			return false;
		}
		// Energy bolts collide only with living entities that TitanControl accepts as combat
		// targets for their titan.
		if (energyStyle() != 0 && getOwner() instanceof TitanEntity titan) {
			return target instanceof LivingEntity living
					&& TitanControl.validCombatTarget(titan, living)
					&& super.canHitEntity(target);
		}
		return super.canHitEntity(target);
	}

	/** Shove along the bolt's travel if it has any, else directly away from the caster. */
	private void applyDarkwaveKnockback(LivingEntity target, Entity shooter) {
		Vec3 heading = getDeltaMovement();
		double dx = -heading.x;
		double dz = -heading.z;
		// A horizontal speed near zero, such as a bolt falling straight down, has no usable
		// heading, so the push falls back to pointing away from the caster.
		if (dx * dx + dz * dz < 1.0E-6D && shooter != null) {
			dx = shooter.getX() - target.getX();
			dz = shooter.getZ() - target.getZ();
		}
		target.knockback(1.5F, dx, dz);
	}

	/** Drag valid entities within DARKVOID's small radius toward the impact point. */
	private void dragIntoVoid(Vec3 center) {
		if (!(level() instanceof ServerLevel server)) {
			return;
		}
		// The search area is a cube 8 blocks wide rather than a sphere, so entities near its
		// corners are pulled from farther than 4 blocks.
		double radius = 4.0D;
		AABB area = new AABB(
				center.x - radius, center.y - radius, center.z - radius,
				center.x + radius, center.y + radius, center.z + radius);
		Entity shooter = getOwner();
		for (LivingEntity pulled : server.getEntitiesOfClass(LivingEntity.class, area,
				living -> living.isAlive() && living != shooter && !living.isSpectator())) {
			if (shooter instanceof TitanEntity caster && caster.isAlliedTitanTarget(pulled)) {
				continue;
			}
			// The pull aims half a block above the impact point.
			Vec3 pull = new Vec3(
					center.x - pulled.getX(), center.y + 0.5D - pulled.getY(), center.z - pulled.getZ());
			if (pull.lengthSqr() > 1.0E-6D) {
				// Each pulled entity gets speed 1.2 toward the impact point plus a 0.15 lift;
				// hasImpulse marks the velocity change, and resetting fall distance keeps the pull
				// from adding fall damage.
				pulled.setDeltaMovement(pull.normalize().scale(1.2D).add(0.0D, 0.15D, 0.0D));
				pulled.hasImpulse = true;
				pulled.resetFallDistance();
			}
		}
	}

	@Override
	protected void onHit(HitResult result) {
		super.onHit(result);
		if (!level().isClientSide) {
			// Entity hits already emitted their own burst with the struck point.
			if (result.getType() != HitResult.Type.ENTITY) {
				// Block and miss hits get the splash and burst here, with no direct target.
				pendragonBlastSplash(result.getLocation(), null);
				SpellVfx.projectileImpact(this, result.getLocation(), null);
			}
			// Any hit removes the bolt on the server, so a bolt never continues past its first
			// impact.
			discard();
		}
	}
}
