package com.jalmerel.titan.canon;

import com.jalmerel.artifact.piedpipe.PiedPipe;
import com.jalmerel.entity.CanonTitanEntity;
import com.jalmerel.entity.TitanEntity;
import com.jalmerel.titan.TitanControl;
import com.jalmerel.titan.TitanDefinition;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Hoplite — a team player. They don't deal the biggest hit; they make everyone else better.
 *
 * The two pillars:
 * <ol>
 *   <li><b>Teamwork</b> — the more allied Hoplites are near, the stronger they all
 *       are: each publishes a {@code tier} and scales its health and damage to it.</li>
 *   <li><b>Protection</b> — Hoplites pick up combat from their Keeper and their pack,
 *       and form a shield wall when fighting side by side.</li>
 * </ol>
 * Party isolation to the hunting pack is non-negotiable ({@link TitanControl#allied}).
 */
public final class HoplitePowers {

    /** Allied-Hoplite detection / teamwork radius. */
    public static final double RADIUS = 16.0;
    /** Teamwork caps here. */
    public static final int CAP = 3;
    /** Shield wall: an allied Hoplite must stand within this range. */
    public static final double WALL_RADIUS = 6.0;
    /** Fraction of a frontal blow the formed wall takes off. */
    public static final double WALL_FRONT_CUT = 0.15;
    /** Wall faces along its bearing only: within ±~72° of forward. */
    public static final double WALL_ARC_COS = 0.30;

    // ---- Move tuning --------------------------------------------------------------
    public static final double REACH = 2.4;
    public static final double STRIKE_START = 3.4;
    public static final double STRIKE_IMPACT = 4.0;
    public static final double BASH_REACH = 3.0;
    public static final int SLASH_HIT = 10;
    public static final int SLASH_END = 22;
    public static final int FOLLOW_HIT = 8;
    public static final int FOLLOW_END = 18;
    public static final int BASH_HIT = 8;
    public static final int BASH_END = 20;
    public static final int BASH_COOLDOWN = 120;
    public static final int RALLY_END = 48;
    public static final double SLASH = 1.0;
    public static final double FOLLOW = 0.7;
    public static final double BASH = 0.5;
    public static final double BASH_KNOCKBACK = 0.9;
    /** Stagger ticks a Shield Bash puts on a struck titan. */
    public static final int BASH_STAGGER = 12;
    public static final double SPEED = 0.36;
    public static final double KNOCKBACK_RESISTANCE = 0.5;
    private static final ResourceLocation TEAM_HEALTH =
            ResourceLocation.fromNamespaceAndPath("huntik", "hoplite_teamwork_health");
    private static final ResourceLocation TEAM_DAMAGE =
            ResourceLocation.fromNamespaceAndPath("huntik", "hoplite_teamwork_damage");
    private static final ResourceLocation WALL_SLOW =
            ResourceLocation.fromNamespaceAndPath("huntik", "hoplite_shield_wall");
    private static final Vector3f GOLD = new Vector3f(1.0f, 0.82f, 0.30f);

    private HoplitePowers() {
    }

    public static final class State {
        /** Teamwork tier this Hoplite is at (1 = fights alone). */
        public int tier = 1;
        /** Is the shield wall formed (mirrored into the hop bits). */
        public boolean wall;
        /** Allied Hoplites in range (snapshot for the debug display). */
        public int allies;
        /** The tier last announced VISIBLY (the gold pulse) — so a tier that was adopted
         *  silently from the attributes doesn't re-play its entrance. Set to the seeded
         *  tier when the Hoplite comes online. */
        public int lastTierShown = 1;
        /** Follow Up is armed. */
        public boolean followUp;
        /** The target the Follow Up was earned against. */
        public @Nullable LivingEntity followUpOn;
        /** Whether the tier has been seeded from the applied attributes. */
        public boolean seeded;
        /** The allied Hoplites currently near, refreshed every 10 ticks. */
        public List<CanonTitanEntity> near = List.of();
        /** The pack leader: the longest-lived allied Hoplite, lowest id on a tie. */
        public @Nullable CanonTitanEntity leader;
    }

    public static boolean is(TitanEntity entity) {
        return entity.definition() == TitanDefinition.HOPLITE;
    }

    public static boolean eligible(TitanEntity entity) {
        return is(entity) && entity.isAlive() && !entity.isRemoved() && !entity.isDeadOrDying()
                && !entity.isRecalling() && !entity.isTemporaryBody();
    }

    /** The OTHER Hoplites in {@code owner}'s pack, close enough to matter. Strict
     *  two-sided isolation: a Wild Hoplite is nobody's ally. */
    public static List<CanonTitanEntity> allies(ServerLevel level, CanonTitanEntity owner) {
        List<CanonTitanEntity> found = new ArrayList<>();
        for (CanonTitanEntity candidate : level.getEntitiesOfClass(CanonTitanEntity.class,
                owner.getBoundingBox().inflate(RADIUS), HoplitePowers::eligible)) {
            // The inflated box is a cube, so this trims the corners back down to a true 16-block
            // sphere.
            if (candidate == owner || candidate.distanceToSqr(owner) > RADIUS * RADIUS) {
                continue;
            }
            // The alliance is checked in both directions, so a one-sided relation, such as a Wild
            // Hoplite, is never counted.
            if (TitanControl.allied(owner, candidate) && TitanControl.allied(candidate, owner)) {
                found.add(candidate);
            }
        }
        return found;
    }

    /** Teamwork tier seen from elsewhere. */
    public static int multiplier(TitanEntity entity) {
        if (!is(entity) || !(entity instanceof CanonTitanEntity hoplite)) {
            return 1;
        }
        if (entity.level().isClientSide) {
            // The client only has the synced hop bits, which read 0 before the first publish, so
            // the value is floored at 1.
            return Math.max(1, hoplite.hopTier());
        }
        // Server-side: the tier the attribute layer is actually applying right now.
        return appliedTier(hoplite);
    }

    /** The teamwork tier as BAKED INTO the attributes. */
    private static int appliedTier(CanonTitanEntity hoplite) {
        AttributeInstance health = hoplite.getAttribute(Attributes.MAX_HEALTH);
        AttributeModifier mod = health == null ? null : health.getModifier(TEAM_HEALTH);
        if (mod == null) {
            return 1;
        }
        double perTier = hoplite.effectiveMaxHealth();
        // The modifier holds (tier - 1) times the effective max health, so dividing recovers tier
        // - 1; e.g. base 40 with a bonus of 80 gives round(2.0) = 2, so tier 3. Rounding and the
        // clamp to 1..CAP absorb small drift in the base.
        return Math.max(1, Math.min(CAP, 1 + (int) Math.round(mod.amount() / perTier)));
    }

    /** The allied Hoplites near this one (the published cache). */
    public static List<CanonTitanEntity> near(CanonTitanEntity hoplite) {
        List<CanonTitanEntity> out = new ArrayList<>();
        // The cache can be up to 10 ticks old, so each entry is checked again for life, dimension
        // and range before use.
        for (CanonTitanEntity other : hoplite.hopState().near) {
            if (eligible(other) && other.level() == hoplite.level()
                    && other.distanceToSqr(hoplite) <= RADIUS * RADIUS) {
                out.add(other);
            }
        }
        return out;
    }

    public static void tick(ServerLevel level, CanonTitanEntity hoplite) {
        State state = hoplite.hopState();
        // Seeding runs once per State. It takes the tier already baked into the attributes, for
        // example from a reload, and marks it as shown, so the gold pulse doesn't replay.
        if (!state.seeded) {
            state.seeded = true;
            // Adopt whatever tier the attributes already carry, silently.
            state.tier = appliedTier(hoplite);
            state.lastTierShown = state.tier;
        }
        // The armed Follow Up only lasts while the current target is still the one it was earned
        // against.
        if (state.followUp && hoplite.getTarget() != state.followUpOn) {
            state.followUp = false;       // the earned opening is spent or gone
        }
        // Rally is a pause in a fight, never an interruption of one.
        if (hoplite.move() == CanonTitanEntity.Move.HOP_RALLY && hoplite.getTarget() != null) {
            hoplite.cancelMove();
        }

        // Adding the entity id spreads the 10-tick scan across Hoplites, so they don't all query
        // the level on the same tick.
        int phase = (hoplite.tickCount + hoplite.getId()) % 10;
        if (phase == 0) {
            List<CanonTitanEntity> allies = allies(level, hoplite);
            state.near = allies;
            state.allies = allies.size();
            // One ally gives tier 2 and two or more give CAP (3); with no allies in range the tier
            // returns to 1.
            setTier(level, hoplite, Math.min(1 + state.allies, CAP));
            // The longest-lived Hoplite leads; ties go to the lowest id.
            CanonTitanEntity lead = hoplite;
            for (CanonTitanEntity ally : allies) {
                // The leader is whichever has the highest tickCount, that is, the longest-lived.
                // An equal count falls to the lower id, so every Hoplite in a pack elects the same
                // one.
                if (ally.tickCount > lead.tickCount
                        || (ally.tickCount == lead.tickCount && ally.getId() < lead.getId())) {
                    lead = ally;
                }
            }
            state.leader = lead;
            // Pick up a fight on our own only when nothing else is directing this Hoplite.
            if (hoplite.getTarget() == null && !TitanControl.maintaining(hoplite)
                    && !hoplite.isNoAi() && !hoplite.isGuardian()) {
                LivingEntity pick = pickTarget(hoplite, allies);
                if (pick != null) {
                    hoplite.setTarget(pick);
                }
            }
        }
        if ((hoplite.tickCount + hoplite.getId()) % 5 == 0) {
            setWall(hoplite, wallNow(level, hoplite, state));
        }
        // Publish the tier and the wall bit.
        hoplite.setHopBits(state.tier | (state.wall ? 4 : 0));
    }

    /**
     * Protection target selection: pick up blows wherever they fall on the PARTY.
     * Priority: what the Keeper recently hit, then what recently hit the Keeper, then
     * whatever a fellow Hoplite is already striking, then the closest hostile titan
     * around the Keeper.
     */
    private static @Nullable LivingEntity pickTarget(CanonTitanEntity hoplite, List<CanonTitanEntity> pack) {
        LivingEntity owner = hoplite.getCombatOwner();
        if (owner != null && owner.isAlive()) {
            LivingEntity victim = owner.getLastHurtMob();
            // Hits older than 200 ticks of the owner's own clock are ignored. The owner's victim
            // wins over the owner's attacker.
            if (victim != null && owner.tickCount - owner.getLastHurtMobTimestamp() < 200
                    && usable(hoplite, victim)) {
                return victim;
            }
            LivingEntity attacker = owner.getLastHurtByMob();
            if (attacker != null && owner.tickCount - owner.getLastHurtByMobTimestamp() < 200
                    && usable(hoplite, attacker)) {
                return attacker;
            }
        }
        for (CanonTitanEntity ally : pack) {
            LivingEntity fighting = ally.getTarget();
            // A packmate's target is only joined if this Hoplite also counts it as an area enemy.
            if (fighting != null && usable(hoplite, fighting) && hoplite.isAreaEnemy(fighting)) {
                return fighting;
            }
        }
        if (owner != null) {
            // A titan near the owner that is plainly not on our side: wild or unowned
            // titans, or anything fighting the owner or an allied titan (already gated
            // behind the usable() invariants, so this stays party-safe).
            TitanEntity closest = null;
            for (TitanEntity other : hoplite.level().getEntitiesOfClass(TitanEntity.class,
                    owner.getBoundingBox().inflate(12.0),
                    candidate -> candidate != hoplite && usable(hoplite, candidate))) {
                // Neutral means wild, or unowned and not a guardian of either kind. Engaged means
                // it is targeting the owner or a titan allied to this Hoplite.
                boolean neutral = other.isWild()
                        || (other.getCombatOwner() == null && !other.isGuardian() && !other.isStoryGuardian());
                boolean engaged = other.getTarget() == owner
                        || (other.getTarget() instanceof TitanEntity victim
                                && TitanControl.allied(hoplite, victim));
                if ((neutral || engaged) && !other.isRecalling()
                        && (closest == null || hoplite.distanceToSqr(other) < hoplite.distanceToSqr(closest))) {
                    closest = other;
                }
            }
            // The search centres on the owner's box, but the nearest pick is measured from the
            // Hoplite; null if nothing qualifies.
            return closest;
        }
        return null;
    }

    private static boolean usable(CanonTitanEntity hoplite, LivingEntity target) {
        // Every route to a target passes through here, so the 24-block range, the combat-validity
        // check and the pipe check apply to all picks.
        return target != hoplite && target.isAlive() && !target.isRemoved()
                && target.level() == hoplite.level() && hoplite.distanceTo(target) <= 24.0
                && TitanControl.validCombatTarget(hoplite, target)
                && !PiedPipe.forbidsAttack(hoplite, target);
    }

    /**
     * Push a new teamwork tier: re-stamp the two attribute bonuses at the exact value
     * for the current effective base, keep the health fraction, and on the FIRST rise
     * above what the player has already seen, signal it — gold pulse, equip click, and
     * possibly a rally.
     *
     * <p>If the attributes already hold exactly the desired bonuses, this touches
     * nothing — no strip-and-re-add, no health change.
     */
    public static void setTier(ServerLevel level, CanonTitanEntity hoplite, int newTier) {
        State state = hoplite.hopState();
        int tier = Math.max(1, Math.min(CAP, newTier));
        AttributeInstance health = hoplite.getAttribute(Attributes.MAX_HEALTH);
        AttributeInstance attack = hoplite.getAttribute(Attributes.ATTACK_DAMAGE);
        double base = hoplite.effectiveMaxHealth();
        double baseAttack = hoplite.effectiveBasicDamage();
        // Already exactly the desired effect? Touch nothing.
        boolean applied = health != null && attack != null
                && modifierMatches(health, TEAM_HEALTH, tier, base)
                && modifierMatches(attack, TEAM_DAMAGE, tier, baseAttack);
        // Also lifts lastTierShown, so a tier adopted without any change to the attributes never
        // replays its entrance later on.
        if (applied) {
            state.tier = tier;
            state.lastTierShown = Math.max(state.lastTierShown, tier);
            return;
        }
        // Captured before the modifiers change, since getMaxHealth moves with them; a zero or
        // negative max is treated as full health so the division cannot blow up.
        float hpRatio = hoplite.getMaxHealth() <= 0.0f
                ? 1.0f
                : hoplite.getHealth() / hoplite.getMaxHealth();
        Object[][] mods = new Object[][] {
            {health, TEAM_HEALTH, base},
            {attack, TEAM_DAMAGE, baseAttack},
        };
        for (Object[] m : mods) {
            AttributeInstance inst = (AttributeInstance) m[0];
            if (inst == null) {
                continue;
            }
            // Removal always runs before the add, so the id is never present twice and tier 1
            // leaves the attribute with no bonus at all.
            inst.removeModifier((ResourceLocation) m[1]);
            if (tier > 1) {
                // The bonus is (tier - 1) times the effective base, so tier 3 doubles the base on
                // top of itself; e.g. base damage 6 gives +12.
                double value = (tier - 1) * (Double) m[2];
                inst.addPermanentModifier(
                        new AttributeModifier((ResourceLocation) m[1], value, AttributeModifier.Operation.ADD_VALUE));
            }
        }
        if (hoplite.isAlive()) {
            // Keep the same health fraction under the new maximum.
            hoplite.setHealth(
                    Math.max(Math.min(1.0f, hoplite.getMaxHealth()), Math.min(hoplite.getMaxHealth(), hoplite.getMaxHealth() * hpRatio)));
        }
        int prev = state.tier;
        state.tier = tier;
        // Only a genuine rise past the highest tier already shown plays the pulse, so dropping
        // from 3 to 2 and climbing back to 3 stays quiet until a new high is reached.
        if (tier > prev && tier > state.lastTierShown) {
            announce(level, hoplite, tier);
        }
        // This is set even when the tier falls, so after a drop the next rise above the lower
        // value will announce again.
        state.lastTierShown = tier;
    }

    /** Is the desired bonus already what the attribute holds — a near-miss (a different
     *  amount or operation) must correct, not keep. */
    private static boolean modifierMatches(AttributeInstance attr, ResourceLocation id, int tier, double base) {
        AttributeModifier existing = attr.getModifier(id);
        // At tier 1 the modifier must be absent, since a leftover bonus would still count as
        // applied.
        if (tier <= 1) {
            return existing == null;
        }
        // The amount and the operation must both match; any other operation, or an amount off by
        // 1e-4 or more, makes the caller strip the modifier and re-add it.
        return existing != null && existing.operation() == AttributeModifier.Operation.ADD_VALUE
                && Math.abs(existing.amount() - (tier - 1) * base) < 1e-4;
    }

    private static void announce(ServerLevel level, CanonTitanEntity hoplite, int tier) {
        Vec3 chest = hoplite.position().add(0.0, hoplite.getBbHeight() * 0.7, 0.0);
        level.sendParticles(new DustParticleOptions(GOLD, 1.2f), chest.x, chest.y, chest.z,
                6 + 4 * tier, 0.4, 0.4, 0.4, 0.0);
        level.playSound(null, hoplite.blockPosition(), SoundEvents.ARMOR_EQUIP_IRON.value(),
                SoundSource.NEUTRAL, 0.8f, 0.8f + 0.1f * tier);
        // The rally: a quiet moment to straighten up, never while the owner was
        // recently hurt.
        LivingEntity owner = hoplite.getCombatOwner();
        // The rally is skipped if the owner took a hit within the last 200 ticks, or while this
        // Hoplite is busy, has a target, is on cooldown or is still pathing.
        boolean wounded = owner != null && owner.getLastHurtByMob() != null
                && owner.tickCount - owner.getLastHurtByMobTimestamp() < 200;
        if (!hoplite.busy() && hoplite.getTarget() == null && hoplite.ready(CanonTitanEntity.Move.HOP_RALLY)
                && !wounded && hoplite.getNavigation().isDone()) {
            hoplite.startMove(CanonTitanEntity.Move.HOP_RALLY, null);
            // The 600-tick cooldown is set at the start, so the rally can't restart while it
            // plays.
            hoplite.cooldown(CanonTitanEntity.Move.HOP_RALLY, 600);    // 30 s
        }
    }

    // --- Shield wall (defense) ---------------------------------------------------

    /**
     * Form the wall right now? Only at tier 2+, for a Hoplite that is not busy, meleeing
     * or charging, with a live target within 14 blocks to its front, and an allied
     * Hoplite within {@link #WALL_RADIUS} facing the same target.
     */
    private static boolean wallNow(ServerLevel level, CanonTitanEntity hoplite, State state) {
        // A lone Hoplite (tier 1) never forms the wall.
        if (state.tier < 2) {
            return false;
        }
        LivingEntity target = hoplite.getTarget();
        if (target == null || !target.isAlive() || hoplite.busy()
                || hoplite.titanAction() == TitanEntity.TitanAction.MELEE
                || hoplite.titanAction() == TitanEntity.TitanAction.CHARGE) {
            return false;
        }
        Vec3 toward = target.position().subtract(hoplite.position()).multiply(1.0, 0.0, 1.0);
        double dist = toward.length();
        // Under 0.001 there is no usable direction to normalise.
        if (dist > 14.0 || dist < 0.001) {
            return false;
        }
        // The enemy must be out to the FRONT of this hoplite.
        Vec3 fwd = hoplite.forward();
        // Forming needs cos >= 0.5 (within about 60° of forward), which is tighter than
        // WALL_ARC_COS. The ally only needs to face the shared target within that wider arc.
        if (fwd.dot(toward.scale(1.0 / dist)) < 0.5) {
            return false;
        }
        // And an allied hoplite must be in the shield line (within its own bearing).
        for (CanonTitanEntity ally : near(hoplite)) {
            if (ally.distanceToSqr(hoplite) > WALL_RADIUS * WALL_RADIUS) {
                continue;
            }
            if (ally.getTarget() != target) {
                continue;
            }
            Vec3 allyToward = target.position().subtract(ally.position()).multiply(1.0, 0.0, 1.0);
            if (allyToward.lengthSqr() > 1.0e-4
                    && ally.forward().dot(allyToward.normalize()) >= WALL_ARC_COS) {
                return true;
            }
        }
        return false;
    }

    /** Apply/clear the wall: a shield sound on forming, and a 30% movement slow while
     *  the wall stands. */
    private static void setWall(CanonTitanEntity hoplite, boolean wall) {
        State state = hoplite.hopState();
        AttributeInstance speed = hoplite.getAttribute(Attributes.MOVEMENT_SPEED);
        // If the flag and the speed modifier already agree, nothing is done, so the sound plays
        // only on a real change. A modifier that has drifted still gets corrected.
        if (wall == state.wall && (speed == null || speed.hasModifier(WALL_SLOW) == wall)) {
            return;
        }
        if (wall && !state.wall) {
            hoplite.playSound(SoundEvents.SHIELD_BLOCK, 0.7f, 0.7f);
        }
        state.wall = wall;
        if (speed != null) {
            speed.removeModifier(WALL_SLOW);
            if (wall) {
                // ADD_MULTIPLIED_TOTAL with -0.30 scales the final speed by 0.7. The modifier is
                // transient, so it is never persisted.
                speed.addTransientModifier(new AttributeModifier(WALL_SLOW, -0.30,
                        AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            }
        }
    }

    /**
     * The wall's effect on a blow from the front: the damage is cut by
     * {@link #WALL_FRONT_CUT}, and a vanilla projectile is stopped outright.
     *
     * @return the (possibly reduced) amount, or a NEGATIVE number meaning the blow was
     *         caught by the wall and must be absorbed entirely.
     */
    public static float incoming(CanonTitanEntity hoplite, DamageSource source, float amount) {
        // The wall does nothing while the Hoplite is busy or in a melee swing, even if the flag is
        // still set.
        if (!hoplite.hopState().wall || hoplite.busy()
                || hoplite.titanAction() == TitanEntity.TitanAction.MELEE) {
            return amount;
        }
        // Shield-bypassing, armor-bypassing and explosive damage pass through.
        if (source.is(DamageTypeTags.BYPASSES_SHIELD) || source.is(DamageTypeTags.BYPASSES_ARMOR)
                || source.is(DamageTypeTags.IS_EXPLOSION)) {
            return amount;
        }
        Vec3 from = source.getSourcePosition();
        if (from == null) {
            return amount;        // no source position: nothing to block against
        }
        Vec3 toSource = from.subtract(hoplite.position()).multiply(1.0, 0.0, 1.0);
        if (toSource.lengthSqr() < 1.0e-4 || hoplite.forward().dot(toSource.normalize()) < WALL_ARC_COS) {
            return amount;        // the blow came around the flank or from behind
        }
        hoplite.playSound(SoundEvents.SHIELD_BLOCK, 1.0f, 0.9f + hoplite.getRandom().nextFloat() * 0.2f);
        // A vanilla projectile stops in the wall; the shooter still becomes the attacker.
        if (source.is(DamageTypeTags.IS_PROJECTILE) && source.getDirectEntity() instanceof Projectile projectile
                && "minecraft".equals(BuiltInRegistries.ENTITY_TYPE.getKey(projectile.getType()).getNamespace())) {
            if (source.getEntity() instanceof LivingEntity shooter && shooter != hoplite) {
                // The shooter is still recorded as the attacker, so blocking a shot doesn't hide
                // who fired it.
                hoplite.setLastHurtByMob(shooter);
            }
            // Callers must treat any negative return as fully absorbed, not as a damage amount.
            return -1.0f;
        }
        // Passes 85% of the blow; e.g. 10 becomes 8.5.
        return (float) (amount * (1.0 - WALL_FRONT_CUT));
    }

    // --- Move ticks --------------------------------------------------------------

    /**
     * Advances a Hoplite move by one tick.
     *
     * @return the move's length in ticks.
     */
    public static int tickMove(ServerLevel level, CanonTitanEntity hoplite,
            CanonTitanEntity.Move move, @Nullable LivingEntity target, int age) {
        State state = hoplite.hopState();
        switch (move) {
            case HOP_SLASH -> {
                // A landed slash has a 30% chance to arm the Follow Up against the same target.
                if (age == SLASH_HIT) {
                    int hits = hoplite.strikeArcPublic(target, REACH, 0.45, SLASH, 0.35, false);
                    hoplite.playSound(hits > 0 ? SoundEvents.PLAYER_ATTACK_SWEEP
                            : SoundEvents.PLAYER_ATTACK_NODAMAGE, 1.0f, 0.85f);
                    if (hits > 0) {
                        sweep(level, hoplite);
                    }
                    // nextInt(10) < 3 is a 3-in-10 roll, taken only when the slash hit and the
                    // target is still alive.
                    state.followUp = hits > 0 && target != null && target.isAlive()
                            && hoplite.getRandom().nextInt(10) < 3;
                    state.followUpOn = state.followUp ? target : null;
                }
                return SLASH_END;
            }
            case HOP_FOLLOW -> {
                if (age == FOLLOW_HIT) {
                    int hits = hoplite.strikeArcPublic(target, REACH, 0.45, FOLLOW, 0.25, true);
                    hoplite.playSound(hits > 0 ? SoundEvents.PLAYER_ATTACK_SWEEP
                            : SoundEvents.PLAYER_ATTACK_NODAMAGE, 1.0f, 1.0f);
                    if (hits > 0) {
                        sweep(level, hoplite);
                    }
                }
                return FOLLOW_END;
            }
            case HOP_BASH -> {
                if (age == BASH_HIT) {
                    // The shield strikes the target and area enemies in a short frontal cone.
                    List<LivingEntity> struck = new ArrayList<>();
                    for (LivingEntity living : level.getEntitiesOfClass(LivingEntity.class,
                            hoplite.getBoundingBox().inflate(STRIKE_START, 2.0, STRIKE_START))) {
                        // Besides the current target, only area enemies are considered, so allies
                        // inside the box are skipped.
                        if (living != target && !hoplite.isAreaEnemy(living)) {
                            continue;
                        }
                        // The hit needs both the cone (REACH - 0.2 at cos 0.55) and a strike that
                        // actually lands; misses get no stagger or slow.
                        if (hoplite.inArc(living, REACH - 0.2, 0.55)
                                && hoplite.strike(living, BASH, BASH_KNOCKBACK, 0, false)) {
                            struck.add(living);
                        }
                    }
                    for (LivingEntity foe : struck) {
                        // Titans get a BASH_STAGGER window instead; everything else gets 18 ticks
                        // of Slowness III (amplifier 2).
                        if (foe instanceof CanonTitanEntity titan) {
                            // Titans get the stagger window instead of a slow.
                            titan.staggerFor(BASH_STAGGER);
                        } else {
                            foe.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN,
                                    18, 2, false, false, true));
                        }
                    }
                    hoplite.playSound(struck.isEmpty() ? SoundEvents.PLAYER_ATTACK_NODAMAGE
                            : SoundEvents.SHIELD_BLOCK, 1.2f, 0.6f);
                }
                return BASH_END;
            }
            case HOP_RALLY -> {
                // The quiet straightening-up: a small gold pop and a metal click, nothing aimed.
                if (age == 20 || age == 26) {
                    Vec3 chest = hoplite.position().add(hoplite.forward().scale(0.6))
                            .add(0.0, hoplite.getBbHeight() * 0.95, 0.0);
                    level.sendParticles(new DustParticleOptions(GOLD, 1.0f), chest.x, chest.y, chest.z,
                            8, 0.15, 0.25, 0.15, 0.0);
                }
                if (age == 22) {
                    level.playSound(null, hoplite.blockPosition(),
                            SoundEvents.ARMOR_EQUIP_GOLD.value(), SoundSource.NEUTRAL, 1.0f, 1.1f);
                }
                return RALLY_END;
            }
            default -> {
                // Any move this class doesn't own reports a one-tick length.
                return 1;
            }
        }
    }

    private static void sweep(ServerLevel level, CanonTitanEntity hoplite) {
        Vec3 point = hoplite.position().add(hoplite.forward().scale(
                        hoplite.getBbWidth() * 0.5 + 1.2))
                .add(0.0, hoplite.getBbHeight() * 0.45, 0.0);
        level.sendParticles(ParticleTypes.SWEEP_ATTACK, point.x, point.y, point.z, 1, 0, 0, 0, 0);
    }

    /**
     * The Hoplites actually on {@code target}: {@code owner} itself plus every nearby
     * allied Hoplite whose current target is {@code target}. Sorted by entity id so
     * iteration order never steers an outcome.
     */
    public static List<CanonTitanEntity> engaging(ServerLevel level, CanonTitanEntity owner, LivingEntity target) {
        List<CanonTitanEntity> engaging = new ArrayList<>();
        engaging.add(owner);
        for (CanonTitanEntity ally : near(owner)) {
            if (ally.getTarget() == target) {
                engaging.add(ally);
            }
        }
        // Sorting by id makes the order the same on every call, whatever order near() returned.
        engaging.sort(Comparator.comparingInt(Entity::getId));
        return engaging;
    }

    /** Restore discipline: the wall comes down and the per-fight state resets. The
     *  teamwork TIER is deliberately kept; it is re-derived from the next pack. */
    public static void clear(CanonTitanEntity hoplite) {
        State state = hoplite.hopState();
        state.wall = false;
        state.leader = null;
        state.followUp = false;
        state.followUpOn = null;
        AttributeInstance speed = hoplite.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) {
            speed.removeModifier(WALL_SLOW);
        }
        // The wall bit is dropped here while the tier bits are kept as they were.
        hoplite.setHopBits(state.tier);
    }

    /**
     * Debug row: the owner, the teamwork of the owner's pack, and the live numbers.
     */
    public static String debug(CanonTitanEntity hoplite) {
        HoplitePowers.State state = hoplite.hopState();
        LivingEntity owner = hoplite.getCombatOwner();
        return "  owner: " + (owner == null ? "-" : owner.getName().getString())
                + "  allied Hoplites near: " + state.allies
                + "  Teamwork x" + state.tier
                + "  effective ATK " + hoplite.definition().attack() * state.tier
                + " DEF " + hoplite.definition().defense() * state.tier
                + "  max HP " + String.format("%.1f", hoplite.getMaxHealth())
                + "  leader: " + (state.leader == null ? "-"
                        : state.leader.getId() == hoplite.getId() ? "self"
                        : state.leader.getId())
                + "  shield wall: " + state.wall;
    }
}
