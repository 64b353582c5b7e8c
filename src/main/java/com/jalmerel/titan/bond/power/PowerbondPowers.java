/*
 * Registers one powerbond power per Titan kind in an enum-keyed table and carries out those powers
 * from three event hooks: incoming damage, each Titan's entity tick and the server tick. The
 * damage hook sorts each hit into five cases (the Seeker attacked, the bonded Titan attacked, the
 * Titan striking, a controlled Titan striking, the Seeker striking) and hands each case to a
 * switch over the Titan's kind. The entity-tick hook runs every tenth tick per Titan and starts
 * charges, auras, telegraphed attacks and follow-ups. The server-tick hook drains a queue of work
 * deferred by one tick. Cooldowns, windows, counters and pending attacks live in each Titan's
 * persistent data as absolute game times, so the hooks share state only through that data and a
 * re-entrancy counter that keeps these powers' own damage out of the damage hook.
 */
package com.jalmerel.titan.bond.power;

import com.jalmerel.entity.TitanEntity;
import com.jalmerel.item.WillbladeItem;
import com.jalmerel.spell.SpellDamage;
import com.jalmerel.titan.TitanControl;
import com.jalmerel.titan.TitanDefinition;
import com.jalmerel.titan.gremlow.GremlowSwarm;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * The powerbond signature power of each Titan, and the event hooks that
 * drive them: reactions to incoming damage, on-hit effects and periodic work.
 */
@EventBusSubscriber(modid = "huntik")
public final class PowerbondPowers {

    public static final int BRAHE_COOLDOWN = 60;
    public static final int BRAHE_STONES = 6;
    public static final float KIPPERIN_FUSION_FLY_SPEED = 0.09F;
    public static final float ANUBIAN_COOLDOWN_SCALE = 0.7F;

    /**
     * EnumMap keeps entries in the enum's declaration order, so all() lists powers in
     * TitanDefinition order rather than registration order; a kind with no def call maps to null.
     */
    private static final Map<TitanDefinition, PowerbondPower> POWERS =
            new EnumMap<>(TitanDefinition.class);

    /**
     * Key prefixes in a Titan's persistent data: CD plus a suffix holds the game time a cooldown
     * ends, PENDING holds one telegraphed attack, and COUNT prefixes every per-power window,
     * counter and remembered foe UUID.
     */
    private static final String CD = "huntik:pb_cd";
    private static final String PENDING = "huntik:pb_pending";
    private static final String COUNT = "huntik:pb_count";

    /**
     * Re-entrancy guard: non-zero while we are inside our own damage calls,
     * so the incoming-damage handler doesn't read our strikes as fresh
     * attacks and recurse.
     */
    private static int dealing;

    /**
     * Work deferred to the next server tick, capped at 256 entries.
     */
    private static final java.util.List<Runnable> NEXT_TICK = new java.util.ArrayList<>();

    /**
     * Once 256 jobs are queued in one tick, further jobs are dropped without running, so each
     * deferred job re-checks its entities when it does run.
     */
    private static void later(Runnable work) {
        if (NEXT_TICK.size() < 256) NEXT_TICK.add(work);
    }

    /**
     * True only when both entities exist and share a level, since distanceTo across dimensions
     * would compare raw coordinates; being null-safe, it lets callers pass getOwner() directly and
     * dereference the owner only inside the guarded branch.
     */
    private static boolean near(@javax.annotation.Nullable Entity a, @javax.annotation.Nullable Entity b,
                                double range) {
        return a != null && b != null && a.level() == b.level() && a.distanceTo(b) <= range;
    }

    @net.neoforged.bus.api.SubscribeEvent
    public static void onServerTick(net.neoforged.neoforge.event.tick.ServerTickEvent.Post event) {
        // The queue is copied and cleared before running, so a job that calls later() lands in the
        // next tick's batch instead of growing the list being iterated.
        if (NEXT_TICK.isEmpty()) return;
        java.util.List<Runnable> jobs = new java.util.ArrayList<>(NEXT_TICK);
        NEXT_TICK.clear();
        for (Runnable job : jobs) job.run();
    }

    /**
     * Dropping queued jobs at shutdown keeps lambdas that hold entities from running against a
     * later server started in the same process.
     */
    @net.neoforged.bus.api.SubscribeEvent
    public static void onServerStopping(net.neoforged.neoforge.event.server.ServerStoppingEvent event) {
        NEXT_TICK.clear();
    }

    static {
        // Each line binds a Titan kind to its power id, a canon flag, its trigger class and a
        // cooldown in ticks (20 per second); the cooldown is read back through cooldown(), and a
        // zero cooldown means use() is ready again on the very next check.
        def(TitanDefinition.FREELANCER, "guardians_oath", false,
                PowerbondPower.Trigger.REACTIVE, 160);
        def(TitanDefinition.MARAUDER, "relentless_assault", false,
                PowerbondPower.Trigger.ON_HIT, 120);
        def(TitanDefinition.SABRIEL, "aegis_riposte", false,
                PowerbondPower.Trigger.REACTIVE, 60);
        def(TitanDefinition.CALIBAN, "mirror_fight", true,
                PowerbondPower.Trigger.SEEKER_LINKED, 30);
        def(TitanDefinition.KILTHANE, "battle_momentum", false,
                PowerbondPower.Trigger.ON_HIT, 0);
        def(TitanDefinition.VIGILANTE, "shadow_justice", false,
                PowerbondPower.Trigger.PASSIVE, 200);
        def(TitanDefinition.UNDERGOLEM, "earthen_bastion", false,
                PowerbondPower.Trigger.REACTIVE, 600);
        def(TitanDefinition.REDCAP, "fierce_rush", false,
                PowerbondPower.Trigger.COMBAT, 160);
        def(TitanDefinition.HARLEKIN, "tricksters_dance", false,
                PowerbondPower.Trigger.REACTIVE, 80);
        def(TitanDefinition.GAREON, "scramblemind", true,
                PowerbondPower.Trigger.COMBAT, 240);
        def(TitanDefinition.METAGOLEM, "reinforced_core", false,
                PowerbondPower.Trigger.REACTIVE, 900);
        def(TitanDefinition.ICARUS, "sky_guardian", false,
                PowerbondPower.Trigger.COMBAT, 120);
        def(TitanDefinition.STRIX, "night_hunter", false,
                PowerbondPower.Trigger.PASSIVE, 0);
        def(TitanDefinition.SOLWING, "radiant_flight", false,
                PowerbondPower.Trigger.PASSIVE, 400);
        def(TitanDefinition.ANTEDELUVIAN, "primeval_quake", false,
                PowerbondPower.Trigger.ON_HIT, 0);
        def(TitanDefinition.WARDEN, "resonant_fury", false,
                PowerbondPower.Trigger.COMBAT, 400);
        def(TitanDefinition.ANUBIAN, "perfect_subdivision", false,
                PowerbondPower.Trigger.UPGRADE, 0);
        def(TitanDefinition.PELLINORE, "knights_resolve", false,
                PowerbondPower.Trigger.REACTIVE, 100);
        def(TitanDefinition.LINDORM, "spinnerslash", true,
                PowerbondPower.Trigger.COMBAT, 120);
        def(TitanDefinition.ENFORCER, "execution_beam", false,
                PowerbondPower.Trigger.COMBAT, 200);
        def(TitanDefinition.JERICHO, "blood_assault", false,
                PowerbondPower.Trigger.ON_HIT, 80);
        def(TitanDefinition.BRAHE, "arcane_mastery", false,
                PowerbondPower.Trigger.UPGRADE, 60);
        def(TitanDefinition.ARAKNOS, "supreme_control", false,
                PowerbondPower.Trigger.PASSIVE, 0);
        def(TitanDefinition.DENDRAS, "puppet_master", false,
                PowerbondPower.Trigger.PASSIVE, 0);
        def(TitanDefinition.PENDRAGON, "bladeflare", true,
                PowerbondPower.Trigger.SEEKER_LINKED, 80);
        def(TitanDefinition.QUETZALCOATL, "tempest_sovereign", false,
                PowerbondPower.Trigger.COMBAT, 300);
        def(TitanDefinition.KIPPERIN, "winged_fusion", true,
                PowerbondPower.Trigger.PASSIVE, 0);
        def(TitanDefinition.IRON_GOLEM, "iron_fortress", false,
                PowerbondPower.Trigger.REACTIVE, 60);
        def(TitanDefinition.MINDRONE, "mind_link", false,
                PowerbondPower.Trigger.PASSIVE, 200);
        def(TitanDefinition.YMIR, "ancient_frost", false,
                PowerbondPower.Trigger.COMBAT, 240);
        def(TitanDefinition.GREMLOW, "swarm_coordination", false,
                PowerbondPower.Trigger.PASSIVE, 40);
        def(TitanDefinition.ADAMASTOR, "lord_of_storms", false,
                PowerbondPower.Trigger.COMBAT, 160);
        def(TitanDefinition.BEHEMOTH, "cataclysmic_charge", false,
                PowerbondPower.Trigger.COMBAT, 360);
        def(TitanDefinition.HEARTHWARDEN, "sacred_bulwark", false,
                PowerbondPower.Trigger.REACTIVE, 120);
        def(TitanDefinition.BASELAIRD, "highland_bond", false,
                PowerbondPower.Trigger.SEEKER_LINKED, 40);
        def(TitanDefinition.PALAMEDES, "knights_challenge", false,
                PowerbondPower.Trigger.COMBAT, 300);
        def(TitanDefinition.BONELASHER, "bone_tempest", false,
                PowerbondPower.Trigger.COMBAT, 160);
        def(TitanDefinition.SHAKRIT, "predator_instinct", false,
                PowerbondPower.Trigger.ON_HIT, 0);
        def(TitanDefinition.VULCANA, "volcanic_surge", false,
                PowerbondPower.Trigger.COMBAT, 320);
        def(TitanDefinition.TAO, "perfect_harmony", false,
                PowerbondPower.Trigger.SEEKER_LINKED, 80);
        def(TitanDefinition.CAVALIER, "champions_charge", false,
                PowerbondPower.Trigger.COMBAT, 200);
        def(TitanDefinition.GYBOLG, "forest_wrath", false,
                PowerbondPower.Trigger.ON_HIT, 0);
        def(TitanDefinition.BREAKER, "crushing_grip", true,
                PowerbondPower.Trigger.UPGRADE, 400);
        def(TitanDefinition.CONQUISTADOR, "conquerors_advance", false,
                PowerbondPower.Trigger.COMBAT, 240);
        def(TitanDefinition.OVERLOS, "transcendent_power", false,
                PowerbondPower.Trigger.REACTIVE, 1200);
        def(TitanDefinition.THORNMENT, "thorn_dominion", false,
                PowerbondPower.Trigger.COMBAT, 200);
        def(TitanDefinition.KOPESH, "twin_crescent", false,
                PowerbondPower.Trigger.ON_HIT, 40);
        def(TitanDefinition.DARK_PHARAOH, "pharaohs_dominion", false,
                PowerbondPower.Trigger.COMBAT, 240);
        def(TitanDefinition.PSIKOFEN, "psychic_overload", false,
                PowerbondPower.Trigger.COMBAT, 280);
        def(TitanDefinition.SEKHMET, "divine_wrath", false,
                PowerbondPower.Trigger.REACTIVE, 400);
        def(TitanDefinition.SENTRY_TRICLOPS, "tri_eye_sentinel", false,
                PowerbondPower.Trigger.COMBAT, 120);
        def(TitanDefinition.HOPLITE, "phalanx_guard", false,
                PowerbondPower.Trigger.PASSIVE, 0);
        def(TitanDefinition.FENRIS, "primal_fury", false,
                PowerbondPower.Trigger.UPGRADE, 440);
        def(TitanDefinition.MEDUSA, "stonegaze_mastery", false,
                PowerbondPower.Trigger.UPGRADE, 180);
    }

    /**
     * A repeated kind would overwrite the earlier entry, as EnumMap.put replaces the stored value.
     */
    private static void def(TitanDefinition def, String id,
                            boolean canon, PowerbondPower.Trigger trigger, int cooldownTicks) {
        POWERS.put(def, new PowerbondPower(def, id, canon, trigger, cooldownTicks));
    }

    /**
     * Returns null for a kind never passed to def.
     */
    public static @Nullable PowerbondPower power(TitanDefinition def) {
        return POWERS.get(def);
    }

    public static int size() {
        return POWERS.size();
    }

    // -----------------------------------------------------------------------
    // shared plumbing
    // -----------------------------------------------------------------------

    /** Powerbonded, alive, not recalling, server-side, not mind-controlled
     *  and not a Gremlow swarm copy. */
    static boolean active(@Nullable TitanEntity titan) {
        // Checking for null first lets a null Titan short-circuit before any method call;
        // client-side entities fail the isClientSide test, so every hook gated on active() runs
        // its power logic only on the server.
        return titan != null && titan.isPowerbonded() && titan.isAlive()
                && !titan.isRecalling() && !titan.level().isClientSide
                && !TitanControl.controlled(titan)
                && !com.jalmerel.titan.gremlow.GremlowSwarm.isCopy(titan);
    }

    /** Would {@code titan}'s owner call this an enemy? */
    static boolean enemy(TitanEntity titan, @Nullable LivingEntity e) {
        // Self, dead and spectating entities are never enemies, and actors flagged by
        // AtlantisEvents are excluded before any alliance logic runs.
        if (e == null || e == titan || !e.isAlive() || e.isSpectator()) return false;
        if (com.jalmerel.atlantis.AtlantisEvents.isActor(e)) return false;
        // The owner may be null for an unowned Titan; the owner-based tests below are then
        // skipped.
        LivingEntity owner = titan.getOwner();
        // Team alliance in either direction, or an alliance under the control system, rules the
        // entity out.
        if (titan.isAlliedTo(e) || e.isAlliedTo(titan)
                || TitanControl.allied(titan, e)) return false;
        if (owner != null) {
            // The owner, the owner's allies and any other Titan that records the same owner UUID
            // are treated as friendly.
            if (e == owner || e.isAlliedTo(owner) || owner.isAlliedTo(e)) return false;
            if (e instanceof TitanEntity other
                    && owner.getUUID().equals(other.getOwnerUUID())) return false;
        }
        // A player is hostile only when it is this Titan's own current target, and that case is
        // then settled by validCombatTarget.
        if (e instanceof net.minecraft.world.entity.player.Player && e != titan.getTarget()) return false;
        if (e == titan.getTarget()) return TitanControl.validCombatTarget(titan, e);
        // A mob counts when it is hunting the Titan or its owner, even a neutral mob or a piglin.
        if (e instanceof Mob mob
                && (mob.getTarget() == titan || (owner != null && mob.getTarget() == owner))) return true;
        // Neutral mobs and piglins only count when they target us (above).
        return !(e instanceof net.minecraft.world.entity.NeutralMob
                || e instanceof net.minecraft.world.entity.monster.piglin.AbstractPiglin)
                && e instanceof net.minecraft.world.entity.monster.Enemy;
    }

    /**
     * The broad phase takes a cube of half-side r, then keeps entities whose feet lie inside the
     * sphere of radius r and that pass enemy(); for r = 4 the cutoff is a squared distance of 16.
     * The result is a fresh ArrayList, so callers may sort or slice it.
     */
    static java.util.List<LivingEntity> enemiesAround(TitanEntity titan, Vec3 center, double r) {
        java.util.List<LivingEntity> out = new java.util.ArrayList<>();
        for (LivingEntity e : titan.level().getEntitiesOfClass(LivingEntity.class,
                new AABB(center, center).inflate(r))) {
            if (e.distanceToSqr(center) <= r * r && enemy(titan, e)) out.add(e);
        }
        return out;
    }

    /**
     * This is absolute level game time, not the entity's tickCount, so deadlines stored in
     * persistent data stay valid after the entity is saved and reloaded.
     */
    private static long now(Entity e) {
        return e.level().getGameTime();
    }

    /**
     * A missing key reads as 0, so a Titan with no stored cooldown is ready at once; every caller
     * passes an empty suffix, so all of a Titan's powers share one timer.
     */
    private static boolean ready(TitanEntity titan, String key) {
        return now(titan) >= titan.getPersistentData().getLong(CD + key);
    }

    /**
     * Stores the end time: at game time 1000 with 160 ticks the key holds 1160, and ready() is
     * true again from tick 1160.
     */
    private static void cool(TitanEntity titan, String key, int ticks) {
        titan.getPersistentData().putLong(CD + key, now(titan) + ticks);
    }

    /**
     * Checks and starts the cooldown in one step; it is spent only when it was ready, so callers
     * gate their effect on a true result.
     */
    private static boolean use(TitanEntity titan, String key, int ticks) {
        if (!ready(titan, key)) return false;
        cool(titan, key, ticks);
        return true;
    }

    /**
     * Falls back to 100 ticks for a kind with no registered power.
     */
    private static int cooldown(TitanEntity titan) {
        PowerbondPower power = POWERS.get(titan.definition());
        return power != null ? power.cooldownTicks() : 100;
    }

    /**
     * Offensive hit through the vanilla damage pipeline, without recursing
     * into our own reactive handlers.
     */
    static boolean strike(TitanEntity titan, LivingEntity target, float amount) {
        // Non-positive amounts and non-enemies are rejected before the counter is touched.
        if (amount <= 0 || !enemy(titan, target)) return false;
        // Raising the counter makes onIncoming ignore the damage event that this hurt call fires.
        dealing++;
        try {
            // Clearing invulnerability lets several strikes in one tick all land; if the engine
            // still rejects the hit, the old window is put back so the refused hit leaves the
            // target's protection as it was.
            int prevInvul = target.invulnerableTime;
            target.invulnerableTime = 0;
            boolean hit = target.hurt(titan.damageSources().mobAttack(titan), amount);
            if (!hit) target.invulnerableTime = prevInvul;
            return hit;
        } finally {
            // The finally block keeps the counter balanced even if hurt throws; a counter left
            // above zero would make onIncoming skip every later event.
            dealing--;
        }
    }

    /** As {@link #strike}, but via the magic channel. */
    static boolean magic(TitanEntity titan, LivingEntity target, float amount) {
        // Same guard and counter as strike, but damage goes through SpellDamage.deal with an
        // indirect-magic source from the Titan, and the result is whatever that call reports.
        if (amount <= 0 || !enemy(titan, target)) return false;
        dealing++;
        try {
            target.invulnerableTime = 0;
            return SpellDamage.deal(target, titan.damageSources().indirectMagic(titan, titan), amount);
        } finally {
            dealing--;
        }
    }

    /**
     * Every power scales from the Titan's effective basic attack, so multipliers like 0.6 or 1.5
     * below are fractions or multiples of one ordinary hit.
     */
    private static float blow(TitanEntity titan) {
        return titan.effectiveBasicDamage();
    }

    private static void effect(LivingEntity target, Holder<MobEffect> effect, int ticks,
                               int amp, @Nullable Entity source) {
        // Effects are non-ambient with visible particles, and the source entity is handed to
        // addEffect so the effect records who applied it.
        target.addEffect(new MobEffectInstance(effect, ticks, amp, false, true), source);
    }

    private static void particles(Entity at, net.minecraft.core.particles.ParticleOptions particle,
                                  int count, double spread, double speed) {
        // Particles start at half the entity's height, and vertical spread is 0.6 times the
        // horizontal spread: a spread of 1.0 gives 0.6 up and down.
        if (at.level() instanceof ServerLevel level) {
            level.sendParticles(particle, at.getX(), at.getY(0.5), at.getZ(),
                    count, spread, spread * 0.6, spread, speed);
        }
    }

    private static void ring(TitanEntity titan, Vec3 center, double radius,
                             net.minecraft.core.particles.ParticleOptions particle) {
        if (!(titan.level() instanceof ServerLevel level)) return;
        // Eight points per block of radius with a floor of 12: radius 3 gives 24 points and radius
        // 1 gives 12, each 0.2 above the centre.
        int points = Math.max(12, (int) (radius * 8));
        for (int i = 0; i < points; i++) {
            double a = Math.PI * 2 * i / points;
            level.sendParticles(particle,
                    center.x + Math.cos(a) * radius, center.y + 0.2, center.z + Math.sin(a) * radius,
                    1, 0, 0.05, 0, 0);
        }
    }

    private static void sound(Entity at, net.minecraft.sounds.SoundEvent sound, float volume, float pitch) {
        // A null player lets every nearby client hear it, the owner included; these sounds play on
        // the hostile channel.
        at.level().playSound(null, at.blockPosition(), sound,
                net.minecraft.sounds.SoundSource.HOSTILE, volume, pitch);
    }

    /** Shove a foe away from a point, as if the Titan had swept it. */
    private static void push(LivingEntity target, Entity from, double strength) {
        // Vanilla knockback takes the direction towards the source and pushes the opposite way, so
        // the target moves away from the from entity; hurtMarked forces the new velocity out to
        // clients.
        target.knockback(strength, from.getX() - target.getX(), from.getZ() - target.getZ());
        target.hurtMarked = true;
    }

    /** The active, non-guardian Titans {@code owner} holds within {@code range}. */
    static java.util.List<TitanEntity> pbTitansOf(LivingEntity owner, double range) {
        // Matches by owner identity, so it finds only Titans whose getOwner returns this same
        // loaded entity; the search box is the owner's bounding box grown by range on every axis.
        return owner.level().getEntitiesOfClass(TitanEntity.class,
                owner.getBoundingBox().inflate(range),
                e -> e.getOwner() == owner && active(e) && !e.isGuardian());
    }

    /**
     * A Seeker for reaction purposes: the player, or a Seeker NPC whose
     * companion data marks it as a Seeker.
     */
    private static boolean isSeeker(LivingEntity le) {
        // Players always count; an NPC counts only when it has companion data whose seeker flag is
        // set.
        return le instanceof net.minecraft.world.entity.player.Player
                || le instanceof com.jalmerel.npc.SeekerNpcEntity sk
                   && sk.companion() != null && sk.companion().seeker;
    }

    // -----------------------------------------------------------------------
    // the hook: every reaction and on-hit effect
    // -----------------------------------------------------------------------

    @net.neoforged.bus.api.SubscribeEvent(priority = net.neoforged.bus.api.EventPriority.LOW)
    public static void onIncoming(
            net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent event) {
        // The counter check drops events fired by this class's own hurt calls, and because the
        // handler runs at LOW priority, a cancellation by an earlier listener stops every reaction
        // here.
        if (dealing > 0 || event.getEntity().level().isClientSide || event.isCanceled()) return;
        LivingEntity defender = event.getEntity();
        DamageSource source = event.getSource();
        // Skip hits that land deep inside the invulnerability window, so
        // reactions don't spend cooldowns on blows the engine may discard.
        if (defender.invulnerableTime > 10 || defender.isDamageSourceBlocked(source)) return;
        // This is the causing entity, such as the shooter of an arrow; getDirectEntity would be
        // the arrow itself.
        Entity attackerEntity = source.getEntity();

        // --- the Seeker is under attack --------------------------------------
        if (isSeeker(defender) && attackerEntity instanceof LivingEntity attacker
                && attacker != defender) {
            // Seeker guards here only change the amount, and the amount they leave is what the
            // later stages see.
            seekerAttacked(event, defender, attacker);
        }
        if (event.isCanceled()) return;

        // --- the bonded Titan is under attack -------------------------------
        if (defender instanceof TitanEntity titan && active(titan)
                && attackerEntity instanceof LivingEntity attacker) {
            titanAttacked(event, titan, attacker, source);
        }
        // Sabriel and Harlekin cancel the hit inside titanAttacked, and this check then keeps
        // on-hit effects from running for a blow that never lands.
        if (event.isCanceled()) return;

        // --- the bonded Titan strikes ---------------------------------------
        if (attackerEntity instanceof TitanEntity titan && active(titan)
                && source.getDirectEntity() == titan) {
            // Only blows dealt by the Titan's own body qualify, because the direct entity must be
            // the Titan; its projectiles don't trigger on-hit powers.
            titanStrikes(event, titan, defender);
        }

        // --- controlled Titans: Araknos / Dendras tag ------------------------
        if (attackerEntity instanceof TitanEntity controlled && TitanControl.controlled(controlled)) {
            // Runs for any Titan under control; controlledStrikes itself decides whether the
            // controller's bonus applies.
            controlledStrikes(event, controlled);
        }

        // --- the Seeker strikes ----------------------------------------------
        if (attackerEntity instanceof LivingEntity attacker && isSeeker(attacker)
                    && attacker != defender && !(source.getDirectEntity() instanceof TitanEntity)) {
            // Hits whose direct entity is a Titan are left out even when the recorded cause is a
            // Seeker, so a Titan's blow is never treated as the Seeker's own.
            seekerStrikes(event, attacker, defender, source);
        }
    }

    // -----------------------------------------------------------------------
    // reactions to the Seeker being attacked
    // -----------------------------------------------------------------------

    private static void seekerAttacked(
            net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent event,
            LivingEntity seeker, LivingEntity attacker) {
        // only one damage-reducing guard (Freelancer, Hearthwarden, Hoplite) applies per hit
        boolean used = false;
        // Titans within 12 blocks of the Seeker each test hostility for themselves, counting any
        // mob that targets the Seeker even when enemy() would reject it.
        for (TitanEntity titan : pbTitansOf(seeker, 12.0)) {
            boolean hostile = enemy(titan, attacker)
                    || (attacker instanceof Mob mob && mob.getTarget() == seeker);
            if (!hostile) continue;
            if (event.isCanceled()) return;
            switch (titan.definition()) {
                case FREELANCER -> {
                    // Guardian's Oath: takes part of a heavy blow on himself
                    // and strikes back
                    if (!used && event.getAmount() >= 3.0f
                            && titan.distanceTo(seeker) <= 6.0 + titan.getBbWidth()
                            && use(titan, "", cooldown(titan))) {
                        // Claiming the single guard slot makes a Hearthwarden or Hoplite later in
                        // the loop leave this hit alone.
                        used = true;
                        // Worked example: a 10-point blow is cut by 6 to 4 for the Seeker, and the
                        // Freelancer takes half the blocked part, 3 points, as generic damage.
                        float blocked = event.getAmount() * 0.6f;
                        event.setAmount(event.getAmount() - blocked);
                        // The self-damage is wrapped in the counter so the Freelancer's own hurt
                        // doesn't start titanAttacked reactions on himself.
                        dealing++;
                        try {
                            titan.hurt(titan.damageSources().generic(), blocked * 0.5f);
                        } finally { dealing--; }
                        // strike re-checks enemy(), so a mob that merely targets the Seeker but
                        // fails enemy() is pushed and not hit.
                        strike(titan, attacker, blow(titan));
                        push(attacker, titan, 1.0);
                        particles(titan, ParticleTypes.ENCHANTED_HIT, 20, 0.6, 0.2);
                        sound(titan, SoundEvents.SHIELD_BLOCK, 1.0f, 0.8f);
                    }
                }
                case HEARTHWARDEN -> {
                    // Sacred Bulwark: softens the blow and sets the attacker alight
                    if (!used && titan.distanceTo(seeker) <= 8.0 + titan.getBbWidth()
                            && use(titan, "", cooldown(titan))) {
                        used = true;
                        // Keeps 60% of the blow, so 10 becomes 6; unlike the Freelancer there is
                        // no minimum amount.
                        event.setAmount(event.getAmount() * 0.6f);
                        // Fire and magic go only to true enemies; a mob counted hostile just for
                        // targeting the Seeker is not set alight.
                        if (enemy(titan, attacker)) {
                            attacker.igniteForSeconds(4);
                            magic(titan, attacker, blow(titan) * 0.5f);
                        }
                        particles(seeker, ParticleTypes.FLAME, 24, 0.6, 0.02);
                    }
                }
                // Pellinore doesn't take the guard slot, so he can act on the same hit as a guard,
                // and his range is measured to the attacker rather than to the Seeker.
                case PELLINORE -> {
                    // A Knight's Resolve: strikes the attacker and takes it on
                    if (titan.distanceTo(attacker) <= 10.0 + titan.getBbWidth()
                            && use(titan, "", cooldown(titan))) {
                        strike(titan, attacker, blow(titan));
                        push(attacker, titan, 0.8);
                        // Making the attacker his own target hands it to the target-based powers
                        // and the combat checks in onTick.
                        titan.setTarget(attacker);
                        particles(attacker, ParticleTypes.CRIT, 16, 0.4, 0.2);
                    }
                }
                case HOPLITE -> {
                    // Phalanx Guard: while blocking or walled up nearby, he
                    // blunts the blow
                    if (!used && (titan.isBlocking()
                            || (titan instanceof com.jalmerel.entity.CanonTitanEntity canon
                                && canon.hopWall()))
                            && titan.distanceTo(seeker) <= 4.0 + titan.getBbWidth()) {
                        // No cooldown: every hit while the stance holds is cut to 60%, though it
                        // still takes the guard slot.
                        used = true;
                        event.setAmount(event.getAmount() * 0.6f);
                        particles(seeker, ParticleTypes.ENCHANTED_HIT, 6, 0.4, 0.1);
                    }
                }
                case UNDERGOLEM -> {
                    // Earthen Bastion: below half health the Seeker and the
                    // Titan harden and nearby foes are pushed off
                    if (seeker.getHealth() - event.getAmount() < seeker.getMaxHealth() * 0.5f
                            && use(titan, "", cooldown(titan))) {
                        // Health after the blow is tested: with 20 max, 14 current and a 5-point
                        // hit, 9 is under 10 and the bastion triggers; amplifier 1 is Resistance
                        // II for 5 seconds on both.
                        effect(seeker, MobEffects.DAMAGE_RESISTANCE, 100, 1, titan);
                        effect(titan, MobEffects.DAMAGE_RESISTANCE, 100, 1, titan);
                        // Foes within 4 blocks of the Seeker are shoved away from the Seeker, not
                        // from the Titan.
                        for (LivingEntity e : enemiesAround(titan, seeker.position(), 4)) {
                            push(e, seeker, 1.2);
                        }
                        ring(titan, seeker.position(), 3.0,
                            new net.minecraft.core.particles.BlockParticleOption(
                                    ParticleTypes.BLOCK, net.minecraft.world.level.block.Blocks.ROOTED_DIRT.defaultBlockState()));
                        sound(seeker, SoundEvents.ANVIL_LAND, 0.6f, 0.6f);
                    }
                }
                // Any hostile attack on the Seeker opens the window when the cooldown allows, and
                // the Seeker's damage is left unchanged.
                case SEKHMET -> {
                    // opens a wrath window for her own strikes
                    if (use(titan, "", cooldown(titan))) {
                        // titanStrikes reads the same key. With 120 ticks the window lasts six
                        // seconds.
                        titan.getPersistentData().putLong(COUNT + "wrath", now(titan) + 120);
                        particles(titan, ParticleTypes.FLAME, 20, 0.8, 0.02);
                        sound(titan, SoundEvents.RAVAGER_ROAR, 0.7f, 1.4f);
                    }
                }
                case SOLWING -> {
                    // Radiant Flight: regenerates the Seeker
                    if (use(titan, "", cooldown(titan))) {
                        effect(seeker, MobEffects.REGENERATION, 100, 0, titan);
                        particles(seeker, ParticleTypes.END_ROD, 16, 0.5, 0.02);
                    }
                }
                default -> { }
            }
        }
    }

    // -----------------------------------------------------------------------
    // reactions to our own Titan being attacked
    // -----------------------------------------------------------------------

    private static void titanAttacked(
            net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent event,
            TitanEntity titan, LivingEntity attacker, DamageSource source) {
        // Reactions only answer true enemies, so a friendly or neutral hit goes through untouched.
        if (!enemy(titan, attacker)) return;
        // Melee means the attacker is also the direct entity; arrows and other projectiles fail
        // this.
        boolean melee = source.getDirectEntity() == attacker;
        switch (titan.definition()) {
            case SABRIEL -> {
                // Aegis Riposte: a melee blow from the front is cancelled and
                // answered
                Vec3 to = attacker.position().subtract(titan.position()).normalize();
                // A dot product above 0.3 on unit vectors puts the attacker within about 72
                // degrees of where the Sabriel looks, in full 3D, so blows from the side-rear or
                // from far above are not parried.
                if (!melee || titan.getLookAngle().dot(to) <= 0.3) return;
                if (use(titan, "", cooldown(titan))) {
                    // Cancelling drops the whole blow, and onIncoming then returns before any
                    // on-hit effects of the attacker run.
                    event.setCanceled(true);
                    strike(titan, attacker, blow(titan) * 0.8f);
                    sound(titan, SoundEvents.SHIELD_BLOCK, 1.0f, 1.2f);
                    particles(titan, ParticleTypes.ENCHANTED_HIT, 12, 0.5, 0.2);
                }
            }
            case HARLEKIN -> {
                // dodges and reappears behind the attacker
                if (!melee || titan.getRandom().nextFloat() >= 0.4f || !use(titan, "", cooldown(titan))) return;
                event.setCanceled(true);
                // Zeroing the vertical part keeps the spot level: 1.5 blocks behind the attacker's
                // facing, placed at the attacker's feet height.
                Vec3 behind = attacker.position().add(attacker.getLookAngle().multiply(-1.5, 0, -1.5));
                // The moved box is tested first; if the spot is blocked the Harlekin stays put but
                // still counterattacks.
                if (titan.level().noCollision(titan, titan.getBoundingBox().move(behind.subtract(titan.position())))) {
                    titan.teleportTo(behind.x, attacker.getY(), behind.z);
                }
                strike(titan, attacker, blow(titan) * 0.8f);
                particles(titan, ParticleTypes.WITCH, 16, 0.5, 0.1);
                sound(titan, SoundEvents.ENDERMAN_TELEPORT, 0.6f, 1.6f);
            }
            case IRON_GOLEM -> {
                // Iron Fortress: answers melee with a launching blow
                if (!melee || !use(titan, "", cooldown(titan))) return;
                // Half a basic blow, then knockback of 1.4 plus 0.4 upward velocity throws the
                // attacker.
                strike(titan, attacker, blow(titan) * 0.5f);
                push(attacker, titan, 1.4);
                attacker.setDeltaMovement(attacker.getDeltaMovement().add(0, 0.4, 0));
                sound(titan, SoundEvents.IRON_GOLEM_ATTACK, 1.0f, 0.8f);
            }
            case METAGOLEM -> {
                // Reinforced Core: below 40% health, absorption and resistance
                if (titan.getHealth() - event.getAmount() >= titan.getMaxHealth() * 0.4f) return;
                if (!use(titan, "", cooldown(titan))) return;
                // Max keeps a larger existing absorption; the floor is 20% of max health, 20
                // points for a 100-health Titan.
                titan.setAbsorptionAmount(Math.max(titan.getAbsorptionAmount(), titan.getMaxHealth() * 0.2f));
                effect(titan, MobEffects.DAMAGE_RESISTANCE, 160, 0, titan);
                particles(titan, ParticleTypes.ELECTRIC_SPARK, 30, 0.9, 0.2);
                sound(titan, SoundEvents.ANVIL_LAND, 0.8f, 1.2f);
            }
            case PALAMEDES -> {
                // the challenged foe hits him for less while the duel lasts
                var data = titan.getPersistentData();
                // The duel foe and end time come from Knight's Challenge in onTick; while the duel
                // lasts, that foe's blows lose a quarter with no cooldown.
                if (data.hasUUID(COUNT + "duel") && data.getUUID(COUNT + "duel").equals(attacker.getUUID())
                        && now(titan) < data.getLong(COUNT + "duelUntil")) {
                    event.setAmount(event.getAmount() * 0.75f);
                }
            }
            case OVERLOS -> {
                // Transcendent Power: below half health he hardens and
                // strengthens a nearby owner
                if (titan.getHealth() - event.getAmount() >= titan.getMaxHealth() * 0.5f) return;
                if (!use(titan, "", cooldown(titan))) return;
                effect(titan, MobEffects.DAMAGE_RESISTANCE, 120, 1, titan);
                if (near(titan.getOwner(), titan, 16)) {
                    effect(titan.getOwner(), MobEffects.DAMAGE_BOOST, 120, 0, titan);
                }
                particles(titan, ParticleTypes.TOTEM_OF_UNDYING, 40, 1.2, 0.3);
                sound(titan, SoundEvents.BEACON_POWER_SELECT, 1.0f, 1.6f);
            }
            default -> { }
        }
    }

    // -----------------------------------------------------------------------
    // on-hit effects when our own Titan lands a blow
    // -----------------------------------------------------------------------

    private static void titanStrikes(
            net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent event,
            TitanEntity titan, LivingEntity target) {
        // Hits on non-enemies, such as a player that is not the current target, get no bonuses.
        if (!enemy(titan, target)) return;
        var data = titan.getPersistentData();
        // Read once so every window check in this call uses the same tick.
        long now = now(titan);

        switch (titan.definition()) {
            case SEKHMET -> {
                // inside the wrath window her hits land harder and heal her
                if (now < data.getLong(COUNT + "wrath")) {
                    event.setAmount(event.getAmount() * 1.5f);
                    titan.heal(event.getAmount() * 0.15f);
                }
            }
            // The cooldown gates only the timestamp; this hit lands at its normal amount.
            case MARAUDER -> {
                // marks the start of an assault; follow-up strikes run in onTick
                if (use(titan, "", cooldown(titan))) data.putLong(COUNT + "assault", now);
            }
            case KILTHANE -> {
                // stacking on every hit against the same foe within 3 seconds,
                // up to four stacks
                boolean same = data.hasUUID(COUNT + "foe")
                        && data.getUUID(COUNT + "foe").equals(target.getUUID())
                        && now - data.getLong(COUNT + "last") <= 60;
                // The first hit on a foe, or one after a gap over 60 ticks, sets zero stacks;
                // consecutive hits then give 1, 2, 3 and 4 stacks, scaling damage by 1.15, 1.30,
                // 1.45 and at most 1.60.
                int stacks = same ? Math.min(4, data.getInt(COUNT + "stacks") + 1) : 0;
                // Foe and time are stored on every hit, so switching targets restarts the chain.
                data.putUUID(COUNT + "foe", target.getUUID());
                data.putLong(COUNT + "last", now);
                data.putInt(COUNT + "stacks", stacks);
                if (stacks > 0) event.setAmount(event.getAmount() * (1f + 0.15f * stacks));
            }
            case VIGILANTE -> {
                // striking from invisibility doubles the blow, weakens the
                // foe and restarts the cooldown
                if (titan.hasEffect(MobEffects.INVISIBILITY)) {
                    // Invisibility is consumed by the hit, and restarting the shared cooldown
                    // delays onTick from granting it again.
                    titan.removeEffect(MobEffects.INVISIBILITY);
                    event.setAmount(event.getAmount() * 2.0f);
                    effect(target, MobEffects.WEAKNESS, 100, 0, titan);
                    cool(titan, "", cooldown(titan));
                    particles(target, ParticleTypes.CRIT, 20, 0.4, 0.3);
                }
            }
            case ANTEDELUVIAN -> {
                // every fourth blow quakes the ground: nearby foes are hit
                // and slowed
                int count = data.getInt(COUNT + "quake") + 1;
                // The counter is stored modulo 4: hits one to three store 1 to 3, and the fourth
                // computes 4, stores 0 and quakes.
                data.putInt(COUNT + "quake", count % 4);
                if (count >= 4) {
                    for (LivingEntity e : enemiesAround(titan, target.position(), 3.0)) {
                        // The struck foe isn't hit again by the quake, since this event already
                        // damages it, but it is still slowed.
                        if (e != target) strike(titan, e, blow(titan) * 0.7f);
                        effect(e, MobEffects.MOVEMENT_SLOWDOWN, 40, 1, titan);
                    }
                    ring(titan, target.position(), 3.0, ParticleTypes.CLOUD);
                    sound(target, SoundEvents.ANVIL_LAND, 0.5f, 0.5f);
                }
            }
            case ICARUS -> {
                // strikes from above hit harder and shove
                if (titan.getY() > target.getY() + 2) {
                    event.setAmount(event.getAmount() * 1.5f);
                    push(target, titan, 0.6);
                }
            }
            case STRIX -> {
                // at night or in the dark: marks the foe, and hits a marked
                // foe harder
                if (titan.level().isNight() || titan.level().getMaxLocalRawBrightness(target.blockPosition()) < 7) {
                    if (target.hasEffect(MobEffects.GLOWING)) {
                        event.setAmount(event.getAmount() * 1.35f);
                    }
                    effect(target, MobEffects.GLOWING, 120, 0, titan);
                }
            }
            case ENFORCER -> {
                // hits other Titans harder
                if (target instanceof TitanEntity) {
                    event.setAmount(event.getAmount() * 1.4f);
                }
            }
            case JERICHO -> {
                // against a slowed foe the bite is decisive and feeds him
                if (target.hasEffect(MobEffects.MOVEMENT_SLOWDOWN)
                        && use(titan, "", cooldown(titan))) {
                    // The heal reads the raised amount: a 10-point bite becomes 16 and heals 3.2.
                    event.setAmount(event.getAmount() * 1.6f);
                    titan.heal(event.getAmount() * 0.2f);
                    particles(target, ParticleTypes.DAMAGE_INDICATOR, 10, 0.4, 0.1);
                }
            }
            case SHAKRIT -> {
                // every third consecutive hit on the same foe lands 1.8x
                boolean same = data.hasUUID(COUNT + "prey")
                        && data.getUUID(COUNT + "prey").equals(target.getUUID());
                // A new prey restarts at 1; the count is stored modulo 3, so hits go 1, 2, then
                // the third lands at 1.8 times and stores 0 for the next cycle.
                int bites = same ? data.getInt(COUNT + "bites") + 1 : 1;
                data.putUUID(COUNT + "prey", target.getUUID());
                data.putInt(COUNT + "bites", bites % 3);
                if (bites >= 3) {
                    event.setAmount(event.getAmount() * 1.8f);
                    particles(target, ParticleTypes.CRIT, 16, 0.5, 0.3);
                }
            }
            case GYBOLG -> {
                // every fourth strike roots the foe
                int count = data.getInt(COUNT + "roots") + 1;
                // Same modulo-4 counter as the quake; the fourth strike applies Slowness IV for 2
                // seconds.
                data.putInt(COUNT + "roots", count % 4);
                if (count >= 4) {
                    effect(target, MobEffects.MOVEMENT_SLOWDOWN, 40, 3, titan);
                    particles(target, ParticleTypes.SPORE_BLOSSOM_AIR, 30, 0.8, 0.05);
                }
            }
            case KOPESH -> {
                // twin-crescent sweep: the strike also cleaves the nearest
                // other foe
                if (use(titan, "", cooldown(titan))) {
                    // Only foes within 4 blocks of the struck foe count; the cleave uses 60% of
                    // this event's current amount, and the cooldown is spent even when no other
                    // foe is near.
                    enemiesAround(titan, target.position(), 4.0).stream()
                            .filter(e -> e != target)
                            .min(java.util.Comparator.comparingDouble(e -> e.distanceToSqr(target)))
                            .ifPresent(e -> {
                                strike(titan, e, event.getAmount() * 0.6f);
                                particles(e, ParticleTypes.SWEEP_ATTACK, 3, 0.3, 0.0);
                            });
                }
            }
            case DARK_PHARAOH -> {
                // the struck foe withers
                effect(target, MobEffects.WITHER, 60, 0, titan);
            }
            case MINDRONE -> {
                // the struck foe is weakened
                effect(target, MobEffects.WEAKNESS, 80, 0, titan);
            }
            case GAREON -> {
                // scrambles a struck mob, on cooldown
                if (target instanceof Mob mob && use(titan, "", cooldown(titan))) {
                    // Non-mob targets such as players are never scrambled and spend no cooldown,
                    // because the instanceof test runs first.
                    scramble(titan, mob);
                }
            }
            case BASELAIRD -> {
                // a hit inside the Seeker-linked window lands 30% harder, once
                if (now <= data.getLong(COUNT + "linked")) {
                    event.setAmount(event.getAmount() * 1.3f);
                    data.remove(COUNT + "linked");
                }
            }
            default -> { }
        }
    }

    // -----------------------------------------------------------------------
    // hits by Titans under Araknos / Dendras control
    // -----------------------------------------------------------------------

    private static void controlledStrikes(LivingIncomingDamageEvent event, TitanEntity controlled) {
        // The bonus depends on whoever controls the Titan, and only while that controller itself
        // passes active().
        TitanEntity controller = controlled.controlState().controller;
        if (controller == null || !active(controller)) return;
        // Araknos control adds 20% and Dendras 25%; any other controller adds nothing.
        if (controller.definition() == TitanDefinition.ARAKNOS) {
            event.setAmount(event.getAmount() * 1.2f);
        } else if (controller.definition() == TitanDefinition.DENDRAS) {
            event.setAmount(event.getAmount() * 1.25f);
        }
    }

    // -----------------------------------------------------------------------
    // reactions to the Seeker landing a blow
    // -----------------------------------------------------------------------

    private static void seekerStrikes(LivingIncomingDamageEvent event, LivingEntity seeker,
                                      LivingEntity victim, DamageSource source) {
        // Titans within 16 blocks are gathered; several may react to one hit, each on its own
        // cooldown.
        List<TitanEntity> titans = pbTitansOf(seeker, 16.0);
        if (titans.isEmpty()) return;
        long now = now(seeker);
        for (TitanEntity titan : titans) {
            // Engaged also covers mobs fighting the Seeker or this Titan, and the Titan's own
            // target, any of which enemy() may reject.
            boolean engaged = enemy(titan, victim)
                    || (victim instanceof Mob mob && (mob.getTarget() == seeker || mob.getTarget() == titan))
                    || victim == titan.getTarget();
            if (!engaged) continue;
            switch (titan.definition()) {
                case BASELAIRD -> {
                    // opens a short window for the Titan's next hit
                    if (use(titan, "", cooldown(titan))) {
                        // Opens 40 ticks for the Titan's next hit, which titanStrikes reads and
                        // then consumes.
                        titan.getPersistentData().putLong(COUNT + "linked", now + 40);
                    }
                }
                case CALIBAN -> {
                    // Mirror Fight: next tick he closes in on the same foe and
                    // strikes it too
                    if (titan.distanceTo(victim) <= 10.0 + titan.getBbWidth()
                            && use(titan, "", cooldown(titan))) {
                        // Deferred one server tick so the Seeker's own hit resolves first; the job
                        // re-checks the Titan and the foe because either may have changed by then.
                        later(() -> {
                            if (!active(titan) || !(enemy(titan, victim) || victim == titan.getTarget())) return;
                            // Beyond 3 blocks plus width, the Caliban jumps to a point 1.5 blocks
                            // short of the foe on the line between them, at the foe's height, if
                            // its box fits there.
                            if (titan.distanceTo(victim) > 3.0 + titan.getBbWidth()) {
                                Vec3 step = victim.position().subtract(titan.position()).normalize().scale(1.5);
                                Vec3 dest = new Vec3(victim.getX() - step.x, victim.getY(), victim.getZ() - step.z);
                                if (titan.level().noCollision(titan,
                                        titan.getBoundingBox().move(dest.subtract(titan.position())))) {
                                    titan.teleportTo(dest.x, dest.y, dest.z);
                                }
                            }
                            // The follow-up deals 60% of a basic blow and adopts the foe as the
                            // Caliban's target.
                            strike(titan, victim, blow(titan) * 0.6f);
                            titan.setTarget(victim);
                            particles(victim, ParticleTypes.SWEEP_ATTACK, 2, 0.3, 0.0);
                        });
                    }
                }
                case PENDRAGON -> {
                    // a direct Willblade hit fires a bladeflare next tick
                    if (source.getDirectEntity() == seeker
                            && seeker.getMainHandItem().getItem() instanceof WillbladeItem
                            && use(titan, "", cooldown(titan))) {
                        // A direct melee hit with a Willblade in the main hand queues the flare,
                        // which fires from the Seeker's eyes next tick if the Seeker is alive and
                        // the Titan still active.
                        later(() -> {
                            if (active(titan) && seeker.isAlive()) {
                                bladeflare(titan, seeker);
                            }
                        });
                    }
                }
                case TAO -> {
                    // Perfect Harmony: hitting the foe Tao struck within the
                    // last 3 seconds heals both and weakens the foe
                    CompoundTag data = titan.getPersistentData();
                    // Foe and time come from taoStruck in onTick; a Seeker hit within 60 ticks on
                    // the same foe heals the Seeker at least 1 and Tao twice that, so a 6-point
                    // hit heals 3 and 6.
                    if (data.hasUUID(COUNT + "harmonyFoe")
                            && data.getUUID(COUNT + "harmonyFoe").equals(victim.getUUID())
                            && now - data.getLong(COUNT + "harmonyAt") <= 60
                            && use(titan, "", cooldown(titan))) {
                        float mend = Math.max(1.0f, event.getAmount() * 0.5f);
                        seeker.heal(mend);
                        titan.heal(mend * 2.0f);
                        effect(victim, MobEffects.WEAKNESS, 100, 0, titan);
                        particles(seeker, ParticleTypes.HAPPY_VILLAGER, 10, 0.5, 0.0);
                    }
                }
                default -> { }
            }
        }
    }

    // Tao remembers the foe he last struck, for the Seeker's follow-up hit.
    private static void taoStruck(TitanEntity tao, LivingEntity target) {
        // Overwritten on every record, so only the latest foe can complete a harmony.
        tao.getPersistentData().putUUID(COUNT + "harmonyFoe", target.getUUID());
        tao.getPersistentData().putLong(COUNT + "harmonyAt", now(tao));
    }

    private static void bladeflare(TitanEntity pen, LivingEntity owner) {
        // an eight-block flame lane along the wielder's look
        Vec3 eye = owner.getEyePosition();
        Vec3 dir = owner.getLookAngle().normalize();
        // The cast holds because this runs only from a server-tick job queued by a server-side
        // damage event.
        ServerLevel sl = (ServerLevel) owner.level();
        // Particles every block for eight blocks out from the eye.
        for (int i = 1; i <= 8; i++) {
            Vec3 p = eye.add(dir.scale(i));
            sl.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, p.x, p.y, p.z, 3, 0.15, 0.15, 0.15, 0.01);
            sl.sendParticles(ParticleTypes.FLAME, p.x, p.y, p.z, 2, 0.1, 0.1, 0.1, 0.01);
        }
        // The box is only a coarse filter; the projection test below keeps foes whose centre lies
        // 0 to 8 blocks along the look and within 1.5 plus half their width of the line.
        AABB lane = new AABB(eye, eye.add(dir.scale(8))).inflate(1.0);
        for (LivingEntity e : sl.getEntitiesOfClass(LivingEntity.class, lane)) {
            if (e == owner || !enemy(pen, e)) continue;
            Vec3 rel = e.getBoundingBox().getCenter().subtract(eye);
            double along = rel.dot(dir);
            if (along < 0 || along > 8) continue;
            if (rel.subtract(dir.scale(along)).length() > 1.5 + e.getBbWidth() / 2) continue;
            // 40% of a basic blow as magic plus 3 seconds of fire; magic() re-checks enemy() on
            // its own.
            magic(pen, e, pen.effectiveBasicDamage() * 0.4f);
            e.igniteForSeconds(3);
        }
        sound(owner, SoundEvents.BLAZE_SHOOT, 0.8f, 1.3f);
    }

    private static void scramble(TitanEntity gareon, Mob mob) {
        // the mob drops its chase and turns on a nearby hostile, if any
        LivingEntity other = null;
        // Takes the first hostile within 8 blocks that the Gareon also counts as an enemy; with
        // none found, the mob's target is set to null, clearing its chase.
        for (LivingEntity e : mob.level().getEntitiesOfClass(LivingEntity.class,
                mob.getBoundingBox().inflate(8), c -> c != mob && c instanceof Enemy
                        && c.isAlive() && enemy(gareon, c))) { other = e; break; }
        mob.setTarget(other);
        // Stopping navigation drops the current path so the old chase doesn't carry on.
        mob.getNavigation().stop();
        effect(mob, MobEffects.CONFUSION, 80, 0, gareon);
        effect(mob, MobEffects.MOVEMENT_SLOWDOWN, 40, 0, gareon);
        particles(mob, ParticleTypes.WITCH, 20, 0.5, 0.05);
    }

    // -----------------------------------------------------------------------
    // periodic work: telegraphs, auras, target-lock behaviours, charges
    // -----------------------------------------------------------------------

    @SubscribeEvent
    public static void onTick(EntityTickEvent.Post event) {
        // runs every 10 ticks per Titan, staggered by entity id
        if (!(event.getEntity() instanceof TitanEntity titan)
                || (titan.tickCount + titan.getId()) % 10 != 0 || !active(titan)) return;
        // A Titan's handler fires when tickCount plus entity id is a multiple of 10: an id of 7
        // runs at tickCount 3, 13, 23 and so on, spreading Titans over ticks. Durations below are
        // measured in game time, so every window test has a 10-tick resolution.
        LivingEntity owner = titan.getOwner();
        LivingEntity target = titan.getTarget();
        // Fighting needs a current target that enemy() accepts, and most combat powers below gate
        // on it.
        boolean fighting = target != null && enemy(titan, target);
        long now = now(titan);
        CompoundTag data = titan.getPersistentData();

        // a telegraphed attack is pending: unleash it when due, otherwise keep signalling
        if (data.contains(PENDING)) {
            // While a telegraphed attack is stored, the return below skips every other periodic
            // power for this Titan.
            CompoundTag pending = data.getCompound(PENDING);
            // With At at 1015 and checks at 1010 and 1020, the 1010 check only shows particles and
            // the 1020 check unleashes.
            if (now >= pending.getLong("At")) {
                data.remove(PENDING);
                // The foe is looked up by UUID; if it unloaded, turned friendly or is 32 blocks or
                // more away, the attack is dropped with the key already removed.
                LivingEntity foe = pending.hasUUID("Foe") && titan.level() instanceof ServerLevel level
                        && level.getEntity(pending.getUUID("Foe")) instanceof LivingEntity le ? le : null;
                if (foe != null && enemy(titan, foe) && foe.distanceTo(titan) < 32.0) {
                    unleash(titan, foe);
                }
            } else {
                particles(titan, telegraph(titan.definition()), 12, 0.8, 0.05);
            }
            return;
        }

        switch (titan.definition()) {
            case SOLWING -> {
                // Only after more than 4 blocks of fall; the 60-tick effect outlasts the 10 ticks
                // between checks.
                if (near(owner, titan, 24.0) && owner.fallDistance > 4.0f) {
                    effect(owner, MobEffects.SLOW_FALLING, 60, 0, titan);
                }
            }
            case IRON_GOLEM -> {
                // now % 80 < 10 is a 10-tick window, so one check in every 80 ticks lands in it,
                // and 90 ticks of Resistance outlasts that cycle while the owner stays near.
                if (near(owner, titan, 8.0 + titan.getBbWidth()) && now % 80 < 10) {
                    effect(titan, MobEffects.DAMAGE_RESISTANCE, 90, 0, titan);
                }
            }
            case PALAMEDES -> {
                // Knight's Challenge: duel the toughest foe engaging us
                if (fighting && use(titan, "", cooldown(titan))) {
                    // The centre is the owner when within 24 blocks, else the Titan; candidates
                    // are the current target or mobs targeting the Titan or owner, the highest max
                    // health wins, and the target is the fallback.
                    LivingEntity champion = enemiesAround(titan,
                            near(owner, titan, 24.0) ? owner.position() : titan.position(), 12.0).stream()
                            .filter(e -> e == target || e instanceof Mob m
                                    && (m.getTarget() == titan || m.getTarget() == owner))
                            .max(Comparator.comparingDouble(LivingEntity::getMaxHealth)).orElse(target);
                    data.putUUID(COUNT + "duel", champion.getUUID());
                    // The duel lasts 120 ticks; titanAttacked reads both keys to cut that foe's
                    // damage, and the foe is made to target the Palamedes.
                    data.putLong(COUNT + "duelUntil", now + 120);
                    titan.setTarget(champion);
                    if (champion instanceof Mob mob) {
                        mob.setTarget(titan);
                    }
                    particles(champion, ParticleTypes.ANGRY_VILLAGER, 6, 0.5, 0.0);
                }
            }
            case MARAUDER -> {
                // follow-up strikes for a second after the assault began
                long start = data.getLong(COUNT + "assault");
                // The start comes from the Marauder's hit, and follow-ups strike at 40% while
                // within 20 ticks and close. With start 1000 and checks at 1005 and 1015, both
                // strike and the second clears the key; a missing key reads 0 and fails start > 0.
                if (fighting && start > 0 && now - start <= 20
                        && titan.distanceTo(target) < 4.0 + titan.getBbWidth()) {
                    strike(titan, target, blow(titan) * 0.4f);
                    particles(target, ParticleTypes.SWEEP_ATTACK, 1, 0.2, 0.0);
                    if (now - start >= 10) {
                        data.remove(COUNT + "assault");
                    }
                }
            }
            case VIGILANTE -> {
                // vanishes when left unharmed for a while
                if (titan.getLastHurtByMobTimestamp() + 60 < titan.tickCount && ready(titan, "")
                        && !titan.hasEffect(MobEffects.INVISIBILITY)) {
                    effect(titan, MobEffects.INVISIBILITY, 200, 0, titan);
                }
            }
            case ICARUS -> {
                // Slow falling for the owner after 5 blocks of fall, checked before the combat
                // lift.
                if (near(owner, titan, 24.0) && owner.fallDistance > 5.0f) {
                    effect(owner, MobEffects.SLOW_FALLING, 60, 0, titan);
                }
                // Below 3 blocks over the target, an upward kick of 0.8 lifts the Icarus towards
                // the height that earns the dive bonus in titanStrikes.
                if (fighting && titan.getY() < target.getY() + 3.0 && use(titan, "", cooldown(titan))) {
                    titan.setDeltaMovement(titan.getDeltaMovement().add(0.0, 0.8, 0.0));
                    titan.hurtMarked = true;
                }
            }
            case STRIX -> {
                // Night vision lasts 320 ticks and is refreshed about every 100, so it stays above
                // the 200 ticks under which vanilla night vision starts to flicker.
                if (near(owner, titan, 24.0) && (titan.level().isNight()
                        || titan.level().getMaxLocalRawBrightness(owner.blockPosition()) < 7) && now % 100 < 10) {
                    effect(owner, MobEffects.NIGHT_VISION, 320, 0, titan);
                }
            }
            case ENFORCER -> {
                // Within 26 blocks and in line of sight: a beam, then 1.5 basic blows of magic.
                if (fighting && titan.distanceTo(target) < 26.0 && titan.hasLineOfSight(target)
                        && use(titan, "", cooldown(titan))) {
                    beam(titan, target, ParticleTypes.DAMAGE_INDICATOR);
                    magic(titan, target, blow(titan) * 1.5f);
                }
            }
            case DARK_PHARAOH -> {
                if (fighting && use(titan, "", cooldown(titan))) {
                    for (LivingEntity e : enemiesAround(titan, titan.position(),
                            6.0 + titan.getBbWidth() / 2.0f)) {
                        effect(e, MobEffects.WEAKNESS, 80, 0, titan);
                        effect(e, MobEffects.MOVEMENT_SLOWDOWN, 80, 0, titan);
                    }
                    ring(titan, titan.position(), 5.0, ParticleTypes.SOUL);
                    sound(titan, SoundEvents.EVOKER_CAST_SPELL, 0.8f, 0.7f);
                }
            }
            case MINDRONE -> {
                // reveals the foes around the owner
                if (fighting && near(owner, titan, 32.0) && use(titan, "", cooldown(titan))) {
                    for (LivingEntity e : enemiesAround(titan, owner.position(), 16.0)) {
                        effect(e, MobEffects.GLOWING, 160, 0, titan);
                    }
                }
            }
            case GAREON -> {
                // Periodic form of the on-hit scramble; both paths spend the same shared cooldown.
                if (fighting && target instanceof Mob mob && use(titan, "", cooldown(titan))) {
                    scramble(titan, mob);
                }
            }
            case TAO -> {
                // Records the target only if the Tao hurt it within the last 10 ticks, which the
                // 10-tick cadence just covers; seekerStrikes then has 60 ticks to complete the
                // harmony.
                if (fighting && titan.getLastHurtMob() == target
                        && titan.tickCount - titan.getLastHurtMobTimestamp() <= 10) {
                    taoStruck(titan, target);
                }
            }
            case REDCAP, CAVALIER, CONQUISTADOR -> {
                // a running charge hits on contact or expires; otherwise start one
                if (data.contains(COUNT + "charging")) {
                    // A running charge resolves its foe by UUID; it lands when within 2.5 plus
                    // width before the deadline, and is cleared once the deadline passes or the
                    // foe can't be found.
                    LivingEntity foe = data.hasUUID(COUNT + "chargeFoe")
                            && titan.level() instanceof ServerLevel level
                            && level.getEntity(data.getUUID(COUNT + "chargeFoe")) instanceof LivingEntity le
                            ? le : null;
                    if (now <= data.getLong(COUNT + "charging") && foe != null) {
                        if (titan.distanceTo(foe) <= 2.5 + titan.getBbWidth()) {
                            data.remove(COUNT + "charging");
                            chargeImpact(titan, foe);
                        }
                    } else {
                        data.remove(COUNT + "charging");
                    }
                } else if (fighting) {
                    double dist = titan.distanceTo(target);
                    // A new charge starts only when none is running, and only at targets between 5
                    // plus width and 16 blocks away.
                    if (dist > 5.0 + titan.getBbWidth() && dist < 16.0 && use(titan, "", cooldown(titan))) {
                        charge(titan, target);
                    }
                }
            }
            case WARDEN, BEHEMOTH, VULCANA -> {
                if (fighting && titan.distanceTo(target) < 20.0 && use(titan, "", cooldown(titan))) {
                    // Warden waits 20 ticks, Behemoth and Vulcana 15, before the pending branch
                    // above unleashes the attack.
                    telegraph(titan, target, titan.definition() == TitanDefinition.WARDEN ? 20 : 15);
                }
            }
            case LINDORM -> {
                // Spinnerslash: hits and pushes everything around him
                if (fighting && titan.distanceTo(target) < 5.0 + titan.getBbWidth()
                        && use(titan, "", cooldown(titan))) {
                    // Radius 4.5 plus half the width; each foe takes 90% of a basic blow and a
                    // push, then the Lindorm turns half a circle.
                    for (LivingEntity e : enemiesAround(titan, titan.position(),
                            4.5 + titan.getBbWidth() / 2.0f)) {
                        strike(titan, e, blow(titan) * 0.9f);
                        push(e, titan, 0.9);
                    }
                    ring(titan, titan.position().add(0.0, 0.8, 0.0), 3.5, ParticleTypes.SWEEP_ATTACK);
                    sound(titan, SoundEvents.PLAYER_ATTACK_SWEEP, 1.2f, 0.6f);
                    titan.setYRot(titan.getYRot() + 180.0f);
                }
            }
            case QUETZALCOATL -> {
                if (fighting && use(titan, "", cooldown(titan))) {
                    // Everything within 6 blocks is pushed hard, and only in rain does the target
                    // also take a 1.5x lightning strike.
                    for (LivingEntity e : enemiesAround(titan, titan.position(), 6.0)) {
                        push(e, titan, 1.6);
                    }
                    if (titan.level().isRaining()) {
                        lightning(titan, target, blow(titan) * 1.5f);
                    }
                    ring(titan, titan.position(), 4.0, ParticleTypes.CLOUD);
                }
            }
            case YMIR -> {
                if (fighting && titan.distanceTo(target) < 8.0 + titan.getBbWidth()
                        && use(titan, "", cooldown(titan))) {
                    // Radius 6 plus half the width: 60% blows, Slowness III for 3 seconds and at
                    // least 120 frozen ticks, never shortening a longer freeze.
                    for (LivingEntity e : enemiesAround(titan, titan.position(),
                            6.0 + titan.getBbWidth() / 2.0f)) {
                        strike(titan, e, blow(titan) * 0.6f);
                        effect(e, MobEffects.MOVEMENT_SLOWDOWN, 60, 2, titan);
                        e.setTicksFrozen(Math.max(e.getTicksFrozen(), 120));
                    }
                    ring(titan, titan.position(), 5.0, ParticleTypes.SNOWFLAKE);
                    sound(titan, SoundEvents.POWDER_SNOW_BREAK, 1.2f, 0.5f);
                }
            }
            case GREMLOW -> {
                // points the swarm copies anchored to this Gremlow at its target
                if (fighting && use(titan, "", cooldown(titan))) {
                    // Only swarm copies within 24 blocks whose anchor is this Gremlow are pointed
                    // at the target.
                    for (TitanEntity copy : titan.level().getEntitiesOfClass(TitanEntity.class,
                            titan.getBoundingBox().inflate(24.0),
                            c -> c != titan && GremlowSwarm.isCopy(c) && GremlowSwarm.anchor(c) == titan)) {
                        if (copy.getTarget() != target) {
                            copy.setTarget(target);
                        }
                    }
                }
            }
            case ADAMASTOR -> {
                // lightning in rain or water, otherwise a shockwave
                if (fighting && titan.distanceTo(target) < 24.0 && use(titan, "", cooldown(titan))) {
                    // On dry land and out of rain it shoves foes within 7 plus half the width;
                    // otherwise lightning hits the target for two basic blows.
                    if (!titan.level().isRaining() && !titan.isInWater()) {
                        for (LivingEntity e : enemiesAround(titan, titan.position(),
                                7.0 + titan.getBbWidth() / 2.0f)) {
                            push(e, titan, 1.8);
                        }
                        ring(titan, titan.position(), 6.0, ParticleTypes.SPLASH);
                    } else {
                        lightning(titan, target, blow(titan) * 2.0f);
                    }
                }
            }
            case BONELASHER -> {
                // hits the three nearest foes
                if (fighting && use(titan, "", cooldown(titan))) {
                    // Sorted by squared distance to the Bonelasher; subList caps the list at
                    // three, so with two foes only two are hit.
                    List<LivingEntity> foes = enemiesAround(titan, titan.position(), 10.0);
                    foes.sort(Comparator.comparingDouble(e -> e.distanceToSqr(titan)));
                    for (LivingEntity e : foes.subList(0, Math.min(3, foes.size()))) {
                        beam(titan, e, ParticleTypes.ASH);
                        strike(titan, e, blow(titan) * 0.7f);
                        effect(e, MobEffects.MOVEMENT_SLOWDOWN, 40, 1, titan);
                    }
                }
            }
            case THORNMENT -> {
                if (fighting && use(titan, "", cooldown(titan))) {
                    // Centred on the target, so the target is among those hit: 30% blows and
                    // Slowness IV for 2 seconds.
                    for (LivingEntity e : enemiesAround(titan, target.position(), 5.0)) {
                        strike(titan, e, blow(titan) * 0.3f);
                        effect(e, MobEffects.MOVEMENT_SLOWDOWN, 40, 3, titan);
                    }
                    ring(titan, target.position(), 4.0, ParticleTypes.SPORE_BLOSSOM_AIR);
                }
            }
            case PSIKOFEN -> {
                // overloads the target and up to two foes near it; a foe can
                // be overloaded again only after 10 seconds
                if (fighting && use(titan, "", cooldown(titan))) {
                    // The target goes first, then at most two other foes within 6 blocks of it.
                    List<LivingEntity> minds = new ArrayList<>();
                    minds.add(target);
                    for (LivingEntity e : enemiesAround(titan, target.position(), 6.0)) {
                        if (e != target && minds.size() < 3) {
                            minds.add(e);
                        }
                    }
                    for (LivingEntity e : minds) {
                        // A 200-tick mark in the foe's own data blocks repeat overloads from any
                        // Psikofen; a marked foe is skipped but still takes one of the three
                        // slots.
                        if (e.getPersistentData().getLong("huntik:pb_overloaded") > now) continue;
                        e.getPersistentData().putLong("huntik:pb_overloaded", now + 200);
                        // Slowness V and Weakness II for 2 seconds.
                        effect(e, MobEffects.MOVEMENT_SLOWDOWN, 40, 4, titan);
                        effect(e, MobEffects.WEAKNESS, 40, 1, titan);
                        beam(titan, e, ParticleTypes.ENCHANT);
                    }
                }
            }
            case SENTRY_TRICLOPS -> {
                // zaps and marks the three nearest foes in sight
                if (fighting && use(titan, "", cooldown(titan))) {
                    // The three nearest within 16 blocks are chosen first; one out of sight is
                    // skipped, not replaced by the fourth nearest.
                    List<LivingEntity> foes = enemiesAround(titan, titan.position(), 16.0);
                    foes.sort(Comparator.comparingDouble(e -> e.distanceToSqr(titan)));
                    for (LivingEntity e : foes.subList(0, Math.min(3, foes.size()))) {
                        if (!titan.hasLineOfSight(e)) continue;
                        beam(titan, e, ParticleTypes.ELECTRIC_SPARK);
                        magic(titan, e, blow(titan) * 0.6f);
                        effect(e, MobEffects.GLOWING, 80, 0, titan);
                    }
                }
            }
            case KIPPERIN -> {
                // while riding on the owner: resistance and no fall damage
                if (owner != null && titan.getVehicle() == owner) {
                    effect(owner, MobEffects.DAMAGE_RESISTANCE, 30, 0, titan);
                    owner.resetFallDistance();
                    if (!owner.onGround()) {
                        particles(owner, ParticleTypes.END_ROD, 2, 0.3, 0.0);
                    }
                }
            }
            default -> { }
        }
    }

    /** The particle shown while a telegraphed attack charges. */
    private static ParticleOptions telegraph(TitanDefinition def) {
        // Kinds without their own particle fall back to crits.
        return switch (def) {
            case WARDEN -> ParticleTypes.SCULK_CHARGE_POP;
            case BEHEMOTH -> ParticleTypes.CLOUD;
            case VULCANA -> ParticleTypes.LAVA;
            default -> ParticleTypes.CRIT;
        };
    }

    /** Schedules a telegraphed attack on {@code foe} in {@code delay} ticks. */
    private static void telegraph(TitanEntity titan, LivingEntity foe, int delay) {
        // A Titan holds one pending attack at a time; a new one replaces whatever is stored under
        // the same key.
        CompoundTag pending = new CompoundTag();
        pending.putLong("At", now(titan) + delay);
        pending.putUUID("Foe", foe.getUUID());
        titan.getPersistentData().put(PENDING, pending);
        // The Warden charges with its sonic sound, the others roar.
        sound(titan, titan.definition() == TitanDefinition.WARDEN ? SoundEvents.WARDEN_SONIC_CHARGE
                : SoundEvents.RAVAGER_ROAR, 1.0f, 0.8f);
    }

    private static void unleash(TitanEntity titan, LivingEntity foe) {
        switch (titan.definition()) {
            case WARDEN -> {
                // sonic boom along the line to the foe, up to 24 blocks
                Vec3 eye = titan.getEyePosition();
                Vec3 center = foe.getBoundingBox().getCenter();
                Vec3 dir = center.subtract(eye).normalize();
                // Reach runs 4 blocks past the foe, capped at 24: a foe 10 blocks off gives a
                // 14-block line.
                double reach = Math.min(24.0, eye.distanceTo(center) + 4.0);
                ServerLevel sl = (ServerLevel) titan.level();
                for (double d = 1.0; d <= reach; d += 1.0) {
                    sl.sendParticles(ParticleTypes.SONIC_BOOM, eye.x + dir.x * d, eye.y + dir.y * d,
                            eye.z + dir.z * d, 1, 0.0, 0.0, 0.0, 0.0);
                }
                // The box grown by 1.5 is a coarse filter; the test below keeps entities whose
                // centre projects 0 to reach along the line and lies within 1.5 plus half their
                // width of it.
                for (LivingEntity e : sl.getEntitiesOfClass(LivingEntity.class,
                        new AABB(eye, eye.add(dir.scale(reach))).inflate(1.5))) {
                    Vec3 rel = e.getBoundingBox().getCenter().subtract(eye);
                    double along = rel.dot(dir);
                    if (along < 0 || along > reach) continue;
                    if (rel.subtract(dir.scale(along)).length() > 1.5 + e.getBbWidth() / 2.0f) continue;
                    if (!enemy(titan, e)) continue;
                    // Damage goes straight to hurt with a sonic-boom source at twice a basic blow,
                    // wrapped in the counter with invulnerability cleared as in strike().
                    dealing++;
                    try {
                        e.invulnerableTime = 0;
                        e.hurt(titan.damageSources().sonicBoom(titan), blow(titan) * 2.0f);
                    } finally {
                        dealing--;
                    }
                }
                sound(titan, SoundEvents.WARDEN_SONIC_BOOM, 2.0f, 1.0f);
            }
            case BEHEMOTH -> {
                // leaps at the foe and slams the ground around it
                if (titan.definition() == TitanDefinition.BEHEMOTH) {
                    // Leap speed is a quarter of the distance, capped at 2.5, plus 0.3 up: a foe 8
                    // blocks off gives 2.0 and one 12 off gives 2.5. The slam is applied in this
                    // same call at the foe's position, not on landing.
                    Vec3 to = foe.position().subtract(titan.position());
                    titan.setDeltaMovement(to.normalize().scale(Math.min(2.5, to.length() / 4.0))
                            .add(0.0, 0.3, 0.0));
                    titan.hurtMarked = true;
                }
                Vec3 center = titan.definition() == TitanDefinition.BEHEMOTH ? foe.position() : titan.position();
                double radius = titan.definition() == TitanDefinition.BEHEMOTH
                        ? 3.5 : 4.0 + titan.getBbWidth() / 2.0f;
                // Each foe within 3.5 of the foe takes 1.8 basic blows and an upward kick of 0.5.
                for (LivingEntity e : enemiesAround(titan, center, radius)) {
                    strike(titan, e, blow(titan) * (titan.definition() == TitanDefinition.BEHEMOTH ? 1.8f : 1.5f));
                    e.setDeltaMovement(e.getDeltaMovement().add(0.0, 0.5, 0.0));
                    e.hurtMarked = true;
                }
                ring(titan, center, radius, new BlockParticleOption(ParticleTypes.BLOCK, Blocks.STONE.defaultBlockState()));
                sound(titan, SoundEvents.ANVIL_LAND, 1.2f, 0.4f);
            }
            case VULCANA -> {
                // eruption under the foe: burns everything around it
                for (LivingEntity e : enemiesAround(titan, foe.position(), 3.5)) {
                    magic(titan, e, blow(titan) * 1.4f);
                    if (!e.fireImmune()) {
                        e.igniteForSeconds(5.0f);
                    }
                }
                if (titan.level() instanceof ServerLevel level) {
                    level.sendParticles(ParticleTypes.LAVA, foe.getX(), foe.getY(), foe.getZ(), 40,
                            1.5, 0.3, 1.5, 0.2);
                    level.sendParticles(ParticleTypes.FLAME, foe.getX(), foe.getY() + 0.5, foe.getZ(), 60,
                            1.5, 1.0, 1.5, 0.05);
                }
                sound(foe, SoundEvents.BLAZE_SHOOT, 1.2f, 0.5f);
            }
            default -> { }
        }
    }

    /** Launches a charge at {@code foe}; it lands in onTick within one second. */
    private static void charge(TitanEntity titan, LivingEntity foe) {
        // Speed is a fifth of the distance, capped at 1.8, plus 0.2 up: 6 blocks gives 1.2 and 10
        // gives 1.8. The 20-tick deadline and the foe's UUID let onTick decide the impact.
        Vec3 to = foe.position().subtract(titan.position());
        titan.setDeltaMovement(to.normalize().scale(Math.min(1.8, to.length() / 5.0)).add(0.0, 0.2, 0.0));
        titan.hurtMarked = true;
        titan.getPersistentData().putLong(COUNT + "charging", now(titan) + 20);
        titan.getPersistentData().putUUID(COUNT + "chargeFoe", foe.getUUID());
        particles(titan, ParticleTypes.CLOUD, 12, 0.6, 0.05);
        sound(titan, SoundEvents.RAVAGER_ROAR, 0.6f, 1.2f);
    }

    private static void chargeImpact(TitanEntity titan, LivingEntity foe) {
        // Redcap hits for 1.2 basic blows, Cavalier 1.5, Conquistador 1.
        float scale = switch (titan.definition()) {
            case REDCAP -> 1.2f;
            case CAVALIER -> 1.5f;
            default -> 1.0f;
        };
        // Knockback only follows a hit the engine accepted.
        if (strike(titan, foe, blow(titan) * scale)) {
            push(foe, titan, 1.0);
        }
        LivingEntity owner = titan.getOwner();
        if (titan.definition() == TitanDefinition.CAVALIER && near(owner, titan, 16.0)) {
            effect(owner, MobEffects.DAMAGE_RESISTANCE, 80, 0, titan);
        }
        if (titan.definition() == TitanDefinition.CONQUISTADOR) {
            effect(titan, MobEffects.DAMAGE_RESISTANCE, 100, 0, titan);
            for (LivingEntity e : enemiesAround(titan, titan.position().add(titan.getLookAngle().scale(2.0)), 2.5)) {
                if (e != foe) {
                    strike(titan, e, blow(titan) * 0.7f);
                }
            }
        }
    }

    /** A particle line from the Titan's eyes to the target's centre. */
    private static void beam(TitanEntity titan, LivingEntity target, ParticleOptions particle) {
        if (!(titan.level() instanceof ServerLevel level)) return;
        Vec3 eye = titan.getEyePosition();
        Vec3 span = target.getBoundingBox().getCenter().subtract(eye);
        // Two particles per block, at most 40 steps: an 8-block gap gives 16 steps and 17
        // particles. Math.max guards the division when the target's centre sits at the eye.
        int steps = (int) Math.min(40.0, span.length() * 2.0);
        for (int i = 0; i <= steps; i++) {
            Vec3 p = eye.add(span.scale((double) i / Math.max(1, steps)));
            level.sendParticles(particle, p.x, p.y, p.z, 1, 0.0, 0.0, 0.0, 0.0);
        }
    }

    /** A particle lightning strike on the target, dealing magic damage. */
    private static void lightning(TitanEntity titan, LivingEntity target, float amount) {
        if (!(titan.level() instanceof ServerLevel level)) return;
        // Twelve spark bursts stacked 0.8 apart rise about 9 blocks over the target, followed by a
        // flash and thunder on the weather channel.
        for (int i = 0; i < 12; i++) {
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, target.getX(), target.getY() + i * 0.8,
                    target.getZ(), 4, 0.15, 0.2, 0.15, 0.05);
        }
        level.sendParticles(ParticleTypes.FLASH, target.getX(), target.getY() + 1.0, target.getZ(),
                1, 0.0, 0.0, 0.0, 0.0);
        level.playSound(null, target.blockPosition(), SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.WEATHER,
                1.2f, 1.0f);
        // The visuals play even if magic() then rejects the target as a non-enemy or the amount as
        // zero.
        magic(titan, target, amount);
    }

    public static List<PowerbondPower> all() {
        // Returns an unmodifiable copy in enum order.
        return List.copyOf(POWERS.values());
    }
}
