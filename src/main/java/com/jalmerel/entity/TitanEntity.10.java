package com.jalmerel.entity;
import com.jalmerel.entity.ai.YmirCombatGoal;
import com.jalmerel.npc.SeekerNpcEntity;
import com.jalmerel.spell.SpellEffects;
import com.jalmerel.titan.ControlFireDamage;
import com.jalmerel.titan.ControlledTitanBetrayal;
import com.jalmerel.titan.LegendaryDamageRule;
import com.jalmerel.titan.PendragonConfig;
import com.jalmerel.titan.TitanControl;
import com.jalmerel.titan.TitanDefinition;
import com.jalmerel.titan.TitanInteractions;
import com.jalmerel.titan.TitanThickSkin;
import com.jalmerel.titan.summon.DependentSummons;
import com.jalmerel.titan.ymir.YmirArmy;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PlayerRideableJumping;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

import software.bernie.geckolib.animatable.GeoEntity;

public class TitanEntity extends TamableAnimal implements GeoEntity, PlayerRideableJumping {

	private static final EntityDataAccessor<Boolean> DEFEAT_RECALL = SynchedEntityData.defineId(TitanEntity.class,
			EntityDataSerializers.BOOLEAN);
	private final TitanDefinition definition;
	private final DependentSummons dependentSummons = new DependentSummons();
	private long ymirSummonReadyAt;
	private boolean ymirSummonRequested;
	@Nullable
	private YmirCombatGoal ymirGoal;
	private boolean shieldBashReady;
	private boolean freelancerFirstHitBlocked;
	private int freelancerFirstBlockTicks;
	
	/**
	 * Integer.MIN_VALUE means no hit has happened yet, so any elapsed-time check against these
	 * ticks treats it as long ago.
	 */
	private int lastLanceHitTick = Integer.MIN_VALUE;
	private int lastChargeHitTick = Integer.MIN_VALUE;
	private int lastShieldBashTick = Integer.MIN_VALUE;

	public enum FreelancerAction {
		IDLE,
		LANCE_THRUST,
		SHIELD_DEFENSE,
		CHARGE
	}

	/**
	 * Draws red dust beams from one eye, or sometimes three, to the target's center,
	 * followed by a burst and sparks at the impact point.
	 */
	private void playEnforcerEyeLasers(ServerLevel level, LivingEntity target) {
		DustParticleOptions coreRed = new DustParticleOptions(new Vector3f(1.0F, 0.015F, 0.015F), 0.9F);
		DustParticleOptions edgeRed = new DustParticleOptions(new Vector3f(1.0F, 0.28F, 0.18F), 0.48F);
		Vec3 targetCenter = target.position().add(0.0D, target.getBbHeight() * 0.55D, 0.0D);

		Vec3 toTarget = targetCenter.subtract(this.getEyePosition());
		Vec3 horizontal = new Vec3(toTarget.x, 0.0D, toTarget.z);
		// When the target sits almost straight above or below, the look direction is used instead,
		// and +Z as the last fallback, so the result is never a zero vector to normalize.
		if (horizontal.horizontalDistanceSqr() < 1.0E-5D) {
			Vec3 look = this.getLookAngle();
			horizontal = new Vec3(look.x, 0.0D, look.z);
		}
		Vec3 forward = horizontal.horizontalDistanceSqr() < 1.0E-5D ?
				new Vec3(0.0D, 0.0D, 1.0D) :
				horizontal.normalize();
		Vec3 side = new Vec3(-forward.z, 0.0D, forward.x);
		double eyeSpacing = Math.max(0.08D, this.getBbWidth() * 0.11D);
		Vec3 eyeBase = new Vec3(this.getX(), this.getEyeY(), this.getZ())
				.add(forward.scale(this.getBbWidth() * 0.28D));
		// A 38% chance of the three-eye pattern.
		Vec3[] eyes = this.getRandom().nextFloat() < 0.38F ?
				new Vec3[] {
						eyeBase.add(0.0D, eyeSpacing * 0.72D, 0.0D),
						eyeBase.add(side.scale(-eyeSpacing)).add(0.0D, -eyeSpacing * 0.42D, 0.0D),
						eyeBase.add(side.scale(eyeSpacing)).add(0.0D, -eyeSpacing * 0.42D, 0.0D)
				} :
				new Vec3[] { eyeBase.add(0.0D, eyeSpacing * 0.72D, 0.0D) };

		for (Vec3 eye : eyes) {
			Vec3 toImpact = targetCenter.subtract(eye);
			// At least 18 segments, or about 2.25 per block. For example, a 10-block beam gets
			// ceil(22.5) = 23 steps, which is 24 points.
			int steps = Math.max(18, Mth.ceil(toImpact.length() * 2.25D));
			for (int i = 0; i <= steps; i++) {
				Vec3 point = eye.add(toImpact.scale((double) i / steps));
				level.sendParticles(coreRed, point.x, point.y, point.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
				if ((i & 1) == 0) {
					level.sendParticles(edgeRed, point.x, point.y, point.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
				}
			}
			level.sendParticles(coreRed, eye.x, eye.y, eye.z, 5, 0.035D, 0.035D, 0.035D, 0.0D);
		}

		level.sendParticles(coreRed, targetCenter.x, targetCenter.y, targetCenter.z,
				18, 0.30D, 0.30D, 0.30D, 0.06D);
		level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
				targetCenter.x, targetCenter.y, targetCenter.z, 8, 0.20D, 0.20D, 0.20D, 0.05D);
		this.playSound(SoundEvents.GUARDIAN_ATTACK, 1.0F, 0.72F);
	}

	public boolean isAlliedTitanTarget(LivingEntity target) {
		// If either side is under Titan control, the control rules alone decide the alliance and
		// the owner checks below are skipped.
		if (TitanControl.controlled(this) || (target instanceof TitanEntity titan && TitanControl.controlled(titan))) {
			return TitanControl.allied(this, target);
		}
		if (target == this) return true;
		if (this.isAvalonGuardian() && this.isAlliedTo(target)) return true;
		UUID owner = this.getOwnerUUID();
		if (owner == null) return false;
		if (owner.equals(target.getUUID())) return true;
		if (target.isAlliedTo(this) || this.isAlliedTo(target)) return true;
		// Two titans with the same owner count as allies, so they never hit each other through
		// splash attacks.
		return target instanceof TitanEntity other && owner.equals(other.getOwnerUUID());
	}

	private void playSlamImpact(LivingEntity hit, double damage) {
		if (!(this.level() instanceof ServerLevel level)) return;
		double radius = switch (this.definition) {
			case BRAHE -> 5.5D;
			case UNDERGOLEM -> 4.25D;
			case METAGOLEM -> 3.75D;
			default -> 2.5D;
		};
		double knockback = this.definition == TitanDefinition.BRAHE ? 1.75D : 1.0D;
		// Metagolem also knocks back and launches the primary target, on top of the splash applied
		// to everyone else.
		if (this.definition == TitanDefinition.METAGOLEM) {
			hit.knockback(1.2D, this.getX() - hit.getX(), this.getZ() - hit.getZ());
			launchFromMetagolem(hit, 1.1D);
		}
		// Splash victims exclude the primary target, which has already been struck, and any ally
		// of this titan.
		List<LivingEntity> victims = level.getEntitiesOfClass(LivingEntity.class,
				hit.getBoundingBox().inflate(radius),
				entity -> entity != this
						&& entity != hit
						&& entity.isAlive()
						&& !this.isAlliedTitanTarget(entity));
		for (LivingEntity victim : victims) {
			// Splash damage is 90% of the primary hit for Brahe and 70% for everything else, e.g.
			// 10.0 becomes 9.0 or 7.0.
			this.performScaledAttack(victim, damage * (this.definition == TitanDefinition.BRAHE ? 0.9D : 0.7D));
			victim.knockback(knockback, this.getX() - victim.getX(), this.getZ() - victim.getZ());
			if (this.definition == TitanDefinition.BRAHE) {
				victim.push(0.0D, 0.45D, 0.0D);
			} else if (this.definition == TitanDefinition.METAGOLEM) {
				launchFromMetagolem(victim, 0.85D);
			}
		}
		if (this.definition == TitanDefinition.BRAHE) {
			level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.COBBLESTONE.defaultBlockState()),
					hit.getX(), hit.getY(0.1D), hit.getZ(), 64, radius * 0.5D, 0.3D, radius * 0.5D, 0.15D);
			level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.DIRT.defaultBlockState()),
					hit.getX(), hit.getY(0.1D), hit.getZ(), 40, radius * 0.5D, 0.25D, radius * 0.5D, 0.12D);
			level.sendParticles(ParticleTypes.EXPLOSION, hit.getX(), hit.getY(0.2D), hit.getZ(), 2,
					0.5D, 0.2D, 0.5D, 0.0D);
			this.playSound(SoundEvents.RAVAGER_ATTACK, 1.4F, 0.7F);
			this.playSound(SoundEvents.ANVIL_LAND, 1.2F, 0.55F);
		} else {
			level.sendParticles(ParticleTypes.POOF,
					hit.getX(), hit.getY(0.15D), hit.getZ(),
					this.definition == TitanDefinition.METAGOLEM ? 32 : 22,
					radius * 0.4D, 0.18D, radius * 0.4D, 0.08D);
			level.sendParticles(ParticleTypes.CRIT,
					hit.getX(), hit.getY(0.45D), hit.getZ(), 18,
					radius * 0.28D, 0.35D, radius * 0.28D, 0.06D);
			this.playSound(SoundEvents.GENERIC_EXPLODE.value(), 0.8F, this.definition == TitanDefinition.REDCAP ? 1.25F : 0.65F);
		}
	}

	/** Raises the entity's upward velocity to at least the given value, keeping any stronger rise. */
	private static void launchFromMetagolem(LivingEntity hit, double upwardVelocity) {
		Vec3 velocity = hit.getDeltaMovement();
		hit.setDeltaMovement(velocity.x, Math.max(velocity.y, upwardVelocity), velocity.z);
		// These flags make the server push the new velocity to clients; without them the launch
		// can fail to show up.
		hit.hasImpulse = true;
		hit.hurtMarked = true;
	}

	private void playDiveImpact(LivingEntity victim) {
		if (!(this.level() instanceof ServerLevel level)) return;
		victim.knockback(this.definition == TitanDefinition.STRIX ? 1.65D : 1.15D,
				this.getX() - victim.getX(), this.getZ() - victim.getZ());
		if (this.definition == TitanDefinition.STRIX) {
			for (LivingEntity nearby : level.getEntitiesOfClass(LivingEntity.class,
					victim.getBoundingBox().inflate(3.25D),
					entity -> entity != this && entity != victim && entity.isAlive()
							&& !this.isAlliedTitanTarget(entity))) {
				// Strix's dive splash uses a flat 0.75 scale of attack damage, not a share of the
				// dive hit.
				this.performScaledAttack(nearby, 0.75D);
				nearby.knockback(1.2D, this.getX() - nearby.getX(), this.getZ() - nearby.getZ());
			}
			this.playSound(SoundEvents.GENERIC_EXPLODE.value(), 1.3F, 1.15F);
		} else if (this.definition == TitanDefinition.SOLWING) {
			level.sendParticles(ParticleTypes.CLOUD, victim.getX(), victim.getY(0.5D), victim.getZ(), 20,
					0.55D, 0.35D, 0.55D, 0.1D);
		} else if (this.definition == TitanDefinition.ANTEDELUVIAN) {
			this.heal(2.0F);
			level.sendParticles(ParticleTypes.SOUL, victim.getX(), victim.getY(0.55D), victim.getZ(), 14,
					0.35D, 0.45D, 0.35D, 0.04D);
		}
		if (this.definition != TitanDefinition.STRIX) {
			this.playSound(SoundEvents.PHANTOM_BITE, 0.9F, this.definition == TitanDefinition.SOLWING ? 1.45F : 0.8F);
		}
	}

	/**
	 * Lance attack; a charge hit deals more damage and, when it lands, adds extra
	 * knockback, a sound and a cloud of particles.
	 */
	public boolean performLanceStrike(LivingEntity target, boolean chargeHit) {
		this.swing(InteractionHand.MAIN_HAND);
		boolean hit = this.performScaledAttack(target, chargeHit ? 1.5D : 1.0D);
		// The cooldown timestamps are set only when the hit lands; a miss leaves the previous tick
		// in place.
		if (hit) {
			if (chargeHit) {
				this.lastChargeHitTick = this.tickCount;
			} else {
				this.lastLanceHitTick = this.tickCount;
			}
		}
		if (hit && chargeHit) {
			target.knockback(1.35D, this.getX() - target.getX(), this.getZ() - target.getZ());
			this.playSound(SoundEvents.IRON_GOLEM_ATTACK, 1.1F, 0.8F);
			if (this.level() instanceof ServerLevel level) {
				level.sendParticles(ParticleTypes.CLOUD, target.getX(), target.getY(0.5D), target.getZ(),
						14, 0.35D, 0.35D, 0.35D, 0.08D);
			}
		}
		return hit;
	}

	public void performShieldBash(LivingEntity target) {
		this.swing(InteractionHand.OFF_HAND);
		if (this.performScaledAttack(target, 0.65D)) {
			this.lastShieldBashTick = this.tickCount;
			target.knockback(1.8D, this.getX() - target.getX(), this.getZ() - target.getZ());
			this.playSound(SoundEvents.SHIELD_BLOCK, 1.0F, 0.75F);
		}
	}

	public void playChargeStartEffect() {
		this.playSound(SoundEvents.RAVAGER_ROAR, 0.45F, 1.45F);
		if (this.level() instanceof ServerLevel level) {
			level.sendParticles(ParticleTypes.CLOUD, this.getX(), this.getY(0.25D), this.getZ(),
					10, 0.35D, 0.10D, 0.35D, 0.04D);
		}
	}

	protected DamageSource meleeDamageSource(TitanAction action) {
		return this.damageSources().mobAttack(this);
	}

	private boolean performScaledAttack(LivingEntity target, double scale) {
		return this.performScaledAttack(target, scale, this.damageSources().mobAttack(this));
	}

	/**
	 * DENDRAS, a titan that is maintaining control, and allied targets never deal damage, and such
	 * a call does not break limited invisibility.
	 */
	private boolean performScaledAttack(LivingEntity target, double scale, DamageSource damageSource) {
		if (this.definition == TitanDefinition.DENDRAS
				|| TitanControl.maintaining(this)
				|| this.isAlliedTitanTarget(target)) return false;
		this.breakLimitedInvisibility();
		// A titan with no attack damage attribute deals nothing but has already broken its limited
		// invisibility above.
		if (this.getAttribute(Attributes.ATTACK_DAMAGE) == null) return false;
		float damage = (float) (this.getAttributeValue(Attributes.ATTACK_DAMAGE) * scale);
		// The damage source may be rewritten by ControlledTitanBetrayal before it is applied.
		boolean hurt = target.hurt(ControlledTitanBetrayal.adjust(this, target, damageSource), damage);
		if (hurt) this.setLastHurtMob(target);
		return hurt;
	}

	@Override
	public boolean causeFallDamage(float fallDistance, float multiplier, DamageSource damageSource) {
		// Flying titans, Mindrone, titans with fall immunity and titans riding their owner take no
		// fall damage.
		if (this.definition.isFlying()
				|| this.definition == TitanDefinition.MINDRONE
				|| SpellEffects.hasFallImmunity(this)
				|| this.isRidingOwner()) {
			return false;
		}
		return super.causeFallDamage(fallDistance, multiplier, damageSource);
	}

	@Override
	public void knockback(double strength, double directionX, double directionZ) {
		// Knockback is ignored entirely while subdivision is active.
		if (!this.isSubdivisionActive()) super.knockback(strength, directionX, directionZ);
	}

	@Override
	protected void checkFallDamage(double y, boolean onGround, BlockState state, BlockPos pos) {
		if (this.definition.isFlying() || this.definition == TitanDefinition.MINDRONE || SpellEffects.hasFallImmunity(this)) return;
		super.checkFallDamage(y, onGround, state, pos);
	}

	@Override
	public boolean hurt(DamageSource damageSource, float amount) {
		// A rolling or curled Lindorm ignores every hit except damage tagged as bypassing
		// invulnerability, before thick skin or any other check runs.
		if (this.definition == TitanDefinition.LINDORM
				&& (this.titanAction() == TitanAction.LINDORM_ROLL || this.titanAction() == TitanAction.LINDORM_CURL)
				&& !damageSource.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
		if (!this.level().isClientSide) amount = TitanThickSkin.apply(this.definition, damageSource, amount);
		// A force-return interaction short-circuits the rest of this method, so none of the later
		// blocks, parries or reductions apply to it.
		if (!this.level().isClientSide && !this.isRecalling() && this.isAlive()
				&& TitanInteractions.resultFor(this.definition, damageSource) == TitanInteractions.Result.FORCE_RETURN) {
			return this.forceReturnByInteraction(damageSource);
		}
		// Hero Alliance allies deal no damage at all, and this check comes before invulnerability
		// so it also skips the Avalon alert and retargeting.
		if (SeekerNpcEntity.areHeroAllianceAllies(this, this.resolveDamageAttacker(damageSource))) return false;
		if (this.isInvulnerableTo(damageSource)) return false;
		if (!this.level().isClientSide && this.isAvalonGuardian() && damageSource.getEntity() instanceof Player player) {
			this.alertAvalonAllies(player);
		}

		if (!this.level().isClientSide) {
			LivingEntity attacker = this.resolveDamageAttacker(damageSource);
			if (this.definition == TitanDefinition.BRAHE) {
				this.noteBraheHit(attacker, amount);
			}
			// Brahe records the hit first, so braheKeepsTarget can use the updated hit record when
			// deciding whether to stay on its current target.
			if (isValidLatestAttacker(attacker) && !this.braheKeepsTarget(attacker)) {
				retargetToLatestAttacker(attacker);
			}
		}
		if (!this.level().isClientSide && this.isPowerGuarded()
				&& damageSource.getDirectEntity() instanceof SpellProjectileEntity spell) {
			amount = SpellEffects.guardedSpellDamage(this, amount, spell.spell());
			if (!spell.spell().bypassesHonorguard()) {
				this.playSound(SoundEvents.SHIELD_BLOCK, 0.9F, 1.1F);
			}
			// Once the honorguard reduction leaves nothing, the hit is fully cancelled and the
			// later shield and Freelancer checks never see it.
			if (amount <= 0.0F) return false;
		}
		// The Freelancer blocks only its first hit from an entity, once per entity; the flag is
		// set here and never cleared in this method.
		if (!this.level().isClientSide && this.definition == TitanDefinition.FREELANCER
				&& !this.freelancerFirstHitBlocked
				&& damageSource.getEntity() != null
				&& !damageSource.is(DamageTypeTags.BYPASSES_SHIELD)
				&& !damageSource.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
			this.freelancerFirstHitBlocked = true;
			// Twelve ticks of enforced shield defence after the block, counted down elsewhere.
			this.freelancerFirstBlockTicks = 12;
			this.setFreelancerAction(FreelancerAction.SHIELD_DEFENSE);
			this.shieldBashReady = true;
			this.playSound(SoundEvents.SHIELD_BLOCK, 1.0F, 0.9F);
			if (this.level() instanceof ServerLevel level) {
				level.sendParticles(ParticleTypes.CRIT, this.getX(), this.getY(0.65D), this.getZ(),
						12, 0.3D, 0.45D, 0.3D, 0.05D);
			}
			return false;
		}
		// A blocking titan takes a quarter of the damage from a hit with a direct entity, e.g. 8.0
		// becomes 2.0, and gains a shield bash.
		if (!this.level().isClientSide && this.isBlocking() && damageSource.getDirectEntity() != null
				&& !damageSource.is(DamageTypeTags.BYPASSES_SHIELD)) {
			amount *= 0.25F;
			this.shieldBashReady = true;
			this.playSound(SoundEvents.SHIELD_BLOCK, 0.9F, 0.9F);
			if (this.level() instanceof ServerLevel level) {
				level.sendParticles(ParticleTypes.CRIT, this.getX(), this.getY(0.65D), this.getZ(),
						8, 0.3D, 0.45D, 0.3D, 0.05D);
			}
		}
		if (!this.level().isClientSide && this.definition == TitanDefinition.SABRIEL) {
			if (this.trySabrielParry(damageSource)) return false;
			amount = this.applyUnaffectedByInjury(damageSource, amount);
			if (amount <= 0.0F) return false;
		}
		// Pendragon's Legendary Resilience reduces hits from non-Legendary titans
		// by the configured fraction.
		if (!this.level().isClientSide && this.definition == TitanDefinition.PENDRAGON) {
			amount = this.applyLegendaryResilience(damageSource, amount);
			if (amount <= 0.0F) return false;
		}
		// Jericho absorbs 80% of energy damage; the absorbed part is passed on
		// once the hit lands.
		float jerichoAbsorbed = 0.0F;
		if (!this.level().isClientSide && this.definition == TitanDefinition.JERICHO
				&& isEnergyAttack(damageSource)) {
			// For example, a 10.0 energy hit leaves 2.0 to apply, and 8.0 goes to
			// onJerichoAbsorbed only if super.hurt accepts the hit.
			jerichoAbsorbed = amount * 0.8F;
			amount -= jerichoAbsorbed;
		}
		if (!this.level().isClientSide) {
			amount = LegendaryDamageRule.apply(this, damageSource, amount);
		}
		// Every reduction above (thick skin, honorguard, shield, parry, resilience, Jericho,
		// legendary rule) only runs on the server, so the client passes the raw amount to
		// super.hurt.
		boolean hurt = super.hurt(damageSource, amount);
		// Fire control is notified only for fire damage that actually landed.
		if (hurt && !this.level().isClientSide && ControlFireDamage.isFire(damageSource)) {
			TitanControl.onFireDamage(this);
		}
		if (hurt && jerichoAbsorbed > 0.0F) {
			this.onJerichoAbsorbed(jerichoAbsorbed);
		}
		return hurt;
	}

	/**
	 * Reduces damage dealt by a titan other than this one that is not Legendary
	 * by the configured resilience fraction; other damage is unchanged.
	 */
	private float applyLegendaryResilience(DamageSource damageSource, float amount) {
		double fraction = PendragonConfig.RESILIENCE_FRACTION.get();
		// A zero or negative fraction turns resilience off. For example, a fraction of 0.25 turns
		// a 12.0 hit into 9.0.
		if (fraction <= 0.0D || amount <= 0.0F) return amount;
		// The causing entity is checked before the direct one, so a titan is found whether it
		// struck in melee or through a projectile it owns.
		TitanEntity attacker = damageSource.getEntity() instanceof TitanEntity t ? t
				: damageSource.getDirectEntity() instanceof TitanEntity t2 ? t2 : null;
		if (attacker != null && attacker != this && !attacker.definition().isLegendary()) {
			return (float) (amount * (1.0D - fraction));
		}
		return amount;
	}

	/**
	 * Dissolves the Ymir army, plays a lightning effect and deals an overwhelming
	 * amount of damage, ignoring the current invulnerability time.
	 */
	public boolean forceReturnByInteraction(DamageSource cause) {
		// A titan that is already recalling or dead is left alone, so the army and effects are not
		// dissolved or played twice.
		if (!(this.level() instanceof ServerLevel level) || this.isRecalling() || !this.isAlive()) {
			return false;
		}
		YmirArmy.dissolveAll(this);
		level.sendParticles(ParticleTypes.ELECTRIC_SPARK, this.getX(), this.getY(0.6D), this.getZ(),
				80, this.getBbWidth() * 0.4D, this.getBbHeight() * 0.35D, this.getBbWidth() * 0.4D, 0.4D);
		level.sendParticles(ParticleTypes.FLASH, this.getX(), this.getY(0.6D), this.getZ(),
				1, 0.0D, 0.0D, 0.0D, 0.0D);
		level.playSound(null, this.blockPosition(), SoundEvents.LIGHTNING_BOLT_THUNDER,
				SoundSource.HOSTILE, 3.0F, 0.8F);
		level.playSound(null, this.blockPosition(), SoundEvents.LIGHTNING_BOLT_IMPACT,
				SoundSource.HOSTILE, 2.0F, 0.7F);
		// Resetting the invulnerability time lets this hit land even right after another hit; the
		// huge amount makes it fatal against any normal health.
		this.invulnerableTime = 0;
		return super.hurt(cause, 1.0E6F);
	}

	public DependentSummons dependentSummons() { return this.dependentSummons; }
	public long ymirSummonReadyAt() { return this.ymirSummonReadyAt; }
	public void setYmirSummonReadyAt(long readyAt) { this.ymirSummonReadyAt = readyAt; }
	public boolean ymirSummonRequested() { return this.ymirSummonRequested; }
	public void clearYmirSummonRequest() { this.ymirSummonRequested = false; }

	/** Flags a summon request; only a Ymir that is not recalling accepts it. */
	public boolean requestYmirSummon() {
		// A Ymir that is recalling refuses a request, and any other titan always returns false
		// without setting the flag.
		if (this.definition == TitanDefinition.YMIR && !this.isRecalling()) {
			this.ymirSummonRequested = true;
			return true;
		}
		return false;
	}
	@Nullable public YmirCombatGoal ymirGoal() { return this.ymirGoal; }

	public boolean isDefeatRecall() { return this.entityData.get(DEFEAT_RECALL); }
}
