/*
 * Runs the Araknos web snare on the server. snare stores an expiry game time and the caster's UUID
 * in the target's persistent data, records the target's UUID in WEBBED, applies the effects and
 * draws a thread. onEntityTick uses WEBBED only as a fast filter and treats the persisted tag as
 * the real state. Each tick it either pins the target or calls clear. onJoin puts back into the
 * set any living entity that enters a server level with the expiry key still set. defensiveBurst
 * pushes every valid target near the titan outward and snares each one.
 */
package com.jalmerel.titan;

import com.jalmerel.entity.TitanEntity;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

import org.joml.Vector3f;

/**
 * Araknos web snare.  A webbed target is blinded, slowed and weakened, and its
 * horizontal movement is zeroed each server tick while the web lasts.  The web
 * is released when it expires, when the caster is gone, recalled or out of
 * range, or when the target catches fire.
 */
@EventBusSubscriber(modid = "huntik")
public final class AraknosWebEffects {
    /**
     * Persistent-data keys: WEB_UNTIL holds the absolute game time when the web ends, and
     * WEB_CASTER holds the UUID of the titan that cast it.
     */
    private static final String WEB_UNTIL = "HuntikAraknosWebUntil";
    private static final String WEB_CASTER = "HuntikAraknosWebCaster";
    /**
     * WEB colours the body of the thread, and the paler, smaller WEB_CORE marks every fourth point
     * and the burst on a fresh snare.
     */
    private static final DustParticleOptions WEB = new DustParticleOptions(new Vector3f(0.78f, 0.55f, 1f), 0.72f);
    private static final DustParticleOptions WEB_CORE = new DustParticleOptions(new Vector3f(0.95f, 0.88f, 1f), 0.48f);

    private AraknosWebEffects() {
    }

    /**
     * Returns false before touching the target on the client or when the titan may not attack it.
     * A repeat call overwrites the expiry and the caster. The stored expiry is at least one tick
     * ahead: at game time 1000, ticks 40 stores 1040 and ticks 0 stores 1001. The effect durations
     * use ticks unclamped. Slowness amplifier 9 is level X and Weakness amplifier 1 is level II.
     */
    public static boolean snare(TitanEntity titan, LivingEntity target, int ticks) {
        if (!(titan.level() instanceof ServerLevel level) || !TitanControl.validCombatTarget(titan, target)) return false;
        CompoundTag data = target.getPersistentData();
        data.putLong(WEB_UNTIL, level.getGameTime() + Math.max(1, ticks));
        data.putUUID(WEB_CASTER, titan.getUUID());
        WEBBED.add(target.getUUID());
        target.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, ticks, 0, false, true, true), titan);
        target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, ticks, 9, false, true, true), titan);
        target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, ticks, 1, false, true, true), titan);
        if (target instanceof ServerPlayer) target.addEffect(new MobEffectInstance(MobEffects.CONFUSION, ticks, 0, false, true, true), titan);
        renderThread(level, titan, target, true);
        level.playSound(null, target.blockPosition(), SoundEvents.COBWEB_PLACE, SoundSource.HOSTILE, 1f, 0.72f);
        return true;
    }

    public static void defensiveBurst(TitanEntity titan) {
        if (!(titan.level() instanceof ServerLevel level)) return;
        // The vertical reach is never below 4 blocks: radius 6 gives 3.9, raised to 4, and radius
        // 10 gives 6.5.
        double radius = AraknosConfig.DEFENSIVE_WEB_RADIUS.get();
        AABB area = titan.getBoundingBox().inflate(radius, Math.max(4.0, radius * 0.65), radius);
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, area, entity -> TitanControl.validCombatTarget(titan, entity))) {
            Vec3 away = target.position().subtract(titan.position());
            away = new Vec3(away.x, 0, away.z);
            // A target standing exactly on the titan's position gets a +X push, so normalize never
            // sees a zero vector.
            if (away.horizontalDistanceSqr() < 1.0e-5) away = new Vec3(1, 0, 0);
            // The velocity is 1.15 horizontally away from the titan plus 0.30 upward. hasImpulse
            // marks the change so it reaches the client.
            target.setDeltaMovement(away.normalize().scale(1.15).add(0, 0.30, 0));
            target.hasImpulse = true;
            // Webs from the burst last at most 55 ticks, however long the configured humanoid
            // duration is.
            snare(titan, target, Math.min(55, AraknosConfig.HUMANOID_WEB_DURATION.get()));
        }
        Vec3 center = titan.position().add(0, titan.getBbHeight() * 0.45, 0);
        level.sendParticles(WEB, center.x, center.y, center.z, 70, radius * 0.55, 1.2, radius * 0.55, 0.04);
        level.sendParticles(ParticleTypes.ENCHANT, center.x, center.y, center.z, 32, radius * 0.45, 1.0, radius * 0.45, 0.08);
        level.playSound(null, titan.blockPosition(), SoundEvents.ILLUSIONER_CAST_SPELL, SoundSource.HOSTILE, 1.3f, 0.65f);
    }

    /**
     * Only a cache of entities to check each tick. An entry is dropped when its tag is gone or the
     * web is cleared, and the persistent tag decides the outcome.
     */
    private static final Set<UUID> WEBBED = ConcurrentHashMap.newKeySet();


    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (event.getLevel() instanceof ServerLevel && event.getEntity() instanceof LivingEntity living && living.getPersistentData().contains(WEB_UNTIL)) WEBBED.add(living.getUUID());
    }

    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        // Most entities leave at the first check, so untracked entities cost one set lookup per
        // tick.
        if (WEBBED.isEmpty() || !WEBBED.contains(event.getEntity().getUUID()) || !(event.getEntity() instanceof LivingEntity target) || !(target.level() instanceof ServerLevel level)) return;
        CompoundTag data = target.getPersistentData();
        long until = data.getLong(WEB_UNTIL);
        // getLong returns 0 when the key is missing, so a tag removed elsewhere just removes the
        // stale set entry.
        if (until <= 0) { WEBBED.remove(target.getUUID()); return; }
        TitanEntity caster = resolveCaster(level, data);
        // When the caster is null, alive is false. The || in the next condition then stops before
        // caster.distanceToSqr is reached.
        boolean alive = target.isAlive() && caster != null && caster.isAlive() && !caster.isRemoved() && !caster.isRecalling();
        // Range is compared squared: a RANGE of 16 allows a squared distance up to 256.
        if (level.getGameTime() >= until || !alive || target.isOnFire() || caster.distanceToSqr(target) > AraknosConfig.RANGE.get() * AraknosConfig.RANGE.get()) {
            // Effects are removed only when fire breaks the web. Otherwise blindness, slowness and
            // the rest run out on their own timers.
            clear(target, target.isOnFire());
            return;
        }
        // Only horizontal motion is zeroed, so the target can still fall or jump in place.
        target.setDeltaMovement(0, target.getDeltaMovement().y, 0);
        target.hasImpulse = true;
        if (target instanceof ServerPlayer player) {
            // Every 10th player tick the view is nudged by up to ±6° of yaw and ±3° of pitch, with
            // pitch kept within ±75°.
            if (player.tickCount % 10 == 0) {
                float yawJitter = (player.getRandom().nextFloat() - 0.5f) * 12f;
                float pitchJitter = (player.getRandom().nextFloat() - 0.5f) * 6f;
                player.setYRot(player.getYRot() + yawJitter);
                player.setXRot(Mth.clamp(player.getXRot() + pitchJitter, -75f, 75f));
            }
        }
        // The thread is redrawn every third tick rather than every tick.
        if (target.tickCount % 3 == 0) renderThread(level, caster, target, false);
    }

    private static TitanEntity resolveCaster(ServerLevel level, CompoundTag data) {
        if (!data.hasUUID(WEB_CASTER)) return null;
        // Only an Araknos titan counts as caster. Any other entity with that UUID gives null, and
        // the web is released.
        return level.getEntity(data.getUUID(WEB_CASTER)) instanceof TitanEntity titan && titan.definition() == TitanDefinition.ARAKNOS ? titan : null;
    }

    private static void clear(LivingEntity target, boolean fire) {
        CompoundTag data = target.getPersistentData();
        WEBBED.remove(target.getUUID());
        data.remove(WEB_UNTIL); data.remove(WEB_CASTER);
        if (fire) {
            target.removeEffect(MobEffects.BLINDNESS);
            target.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
            target.removeEffect(MobEffects.WEAKNESS);
            target.removeEffect(MobEffects.CONFUSION);
        }
    }

    /**
     * Segments are twice the distance, clamped to 8–56. A 10-block gap gives 20 segments and 21
     * particles, and a 40-block gap caps at 56. The inclusive loop draws both endpoints.
     */
    private static void renderThread(ServerLevel level, TitanEntity caster, LivingEntity target, boolean full) {
        Vec3 start = caster.position().add(0, caster.getBbHeight() * 0.58, 0);
        Vec3 end = target.position().add(0, target.getBbHeight() * 0.62, 0);
        Vec3 delta = end.subtract(start);
        int segments = Mth.clamp((int) (delta.length() * 2.0), 8, 56);
        for (int i = 0; i <= segments; i++) {
            Vec3 point = start.add(delta.scale((double) i / segments));
            level.sendParticles(i % 4 == 0 ? WEB_CORE : WEB, point.x, point.y, point.z, 1, 0, 0, 0, 0);
        }
        // full is true only from snare, which adds a 24-particle burst at the target.
        if (full) level.sendParticles(WEB_CORE, end.x, end.y, end.z, 24, 0.35, 0.5, 0.35, 0.03);
    }
}
