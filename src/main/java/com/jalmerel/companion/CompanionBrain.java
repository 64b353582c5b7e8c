/*
 * Drives the server-side behaviour of one NPC companion, split into a cheap per-tick part and a
 * decision pass that runs once every DECISION_INTERVAL ticks. The per-tick part handles buff
 * timers, seeker energy and the downed or incapacitated states, and it can end the tick early. The
 * decision pass branches on recruitment. Both branches pick an enemy with chooseEnemy, then run
 * combatDecisions for spells and titans, or recall idle titans when calm. The static heal-claim
 * map is shared by every brain, so companions can see which allies another caster has just healed.
 */
package com.jalmerel.companion;

import com.jalmerel.entity.TitanEntity;
import com.jalmerel.npc.SeekerNpcEntity;
import com.jalmerel.seeker.SeekerData;
import com.jalmerel.seeker.SeekerManager;
import com.jalmerel.spell.HonorguardManager;
import com.jalmerel.spell.SpellCategory;
import com.jalmerel.spell.SpellDefinition;
import com.jalmerel.spell.SpellEffects;
import com.jalmerel.titan.TitanControl;
import com.jalmerel.titan.TitanDefinition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side helper attached to each NPC. Runs decision logic on a tick
 * interval (never every tick) to keep entity streams cheap. Stateless apart
 * from cooldown bookkeeping that isn't worth persisting.
 */
public final class CompanionBrain {
    /**
     * With passes six ticks apart, a window six ticks wide such as now % 40 < DECISION_INTERVAL
     * catches one pass per cycle, which is how the low-frequency checks below are timed.
     */
    public static final int DECISION_INTERVAL = 6;

    /** Global seeker spell lock: at most one cast per second. */
    private static final int GLOBAL_SPELL_COOLDOWN = 20;
    /** How long an NPC keeps defending against the same attacker. */
    private static final int ENGAGED_TICKS = 200;
    /** Short-lived claims so two NPCs in one band don't heal the same target. */
    private static final Map<UUID, Long> HEAL_CLAIMS = new HashMap<>();

    private final SeekerNpcEntity npc;
    /**
     * Starts at 0, so the first pre-decrement in tick gives -1 and a decision pass runs on the
     * very first tick.
     */
    private int decisionTicks;
    /**
     * These negative starting times make the cooldown checks pass at game time 0. For example, 0 -
     * (-100) = 100 is at least the 20-tick spell lock, and 0 - (-1000) keeps inCombat false.
     */
    private long lastCastTick = -100;
    private long lastCombatTick = -1000;
    private long lastTitanDecision = -1000;
    private long nextTitanRetry;
    /**
     * Maps an attacker UUID to the game time when this NPC stops treating it as engaged.
     */
    private final Map<UUID, Long> engaged = new HashMap<>();

    /**
     * Index of this NPC in the owner's sorted list of following companions. It is 0 when the NPC
     * is not in that list.
     */
    private int formationSlot;
    private int formationCount = 1;

    /**
     * stuckTicks and ownerAwayTicks grow by DECISION_INTERVAL per call rather than by one, while
     * threatTicks is decremented every tick in tick.
     */
    private int stuckTicks;
    private int ownerAwayTicks;
    private int threatTicks;
    @Nullable
    private LivingEntity lastEnemy;
    private boolean goalsInstalled;

    public CompanionBrain(SeekerNpcEntity npc) {
        this.npc = npc;
    }

    /**
     * True for 100 ticks after the last combat mark. With lastCombatTick at 1000, now 1099 is in
     * combat and now 1100 is not.
     */
    public boolean inCombat(long now) {
        return now - lastCombatTick < 100;
    }

    public boolean isEngaged(LivingEntity attacker) {
        Long until = engaged.get(attacker.getUUID());
        return until != null && npc.level().getGameTime() < until;
    }

    /**
     * Sets threatTicks to 60, while combatDecisions only lifts it to at least 40, so a fresh hit
     * gives the longest threat window.
     */
    public void engage(LivingEntity attacker) {
        engaged.put(attacker.getUUID(), npc.level().getGameTime() + ENGAGED_TICKS);
        lastCombatTick = npc.level().getGameTime();
        threatTicks = 60;
    }

    public int formationSlot() {
        return formationSlot;
    }

    public int formationCount() {
        return formationCount;
    }

    public boolean threatened() {
        return threatTicks > 0;
    }

    /**
     * The flag lives only in this instance, so goals are installed once per brain object.
     */
    public void ensureGoals() {
        if (goalsInstalled) return;
        goalsInstalled = true;
        CompanionGoals.install(npc);
    }

    public void tick(ServerLevel level) {
        CompanionData data = npc.companion();
        if (data == null) return;
        long now = level.getGameTime();
        ensureGoals();

        if (threatTicks > 0) threatTicks--;

        // Buff timers and seeker energy tick before the downed check, so they keep running while
        // the NPC is downed.
        npc.tickNpcBuffTimers();
        if (data.seeker) SeekerManager.tickEnergy(npc);

        // Downed / dead handling runs on every tick so incapacitation is
        // responsive; decisions run below on the interval.
        if (data.isDowned(now)) {
            // Clearing the target and stopping navigation keeps a downed NPC from acting. Zeroing
            // only X and Z keeps vertical motion, so it still falls.
            npc.setTarget(null);
            npc.getNavigation().stop();
            npc.setDeltaMovement(npc.getDeltaMovement().multiply(0, 1, 0));
            // Emits smoke once a second, on game times divisible by 20.
            if (now % 20 == 0) {
                level.sendParticles(ParticleTypes.SMOKE, npc.getX(), npc.getY(0.3), npc.getZ(),
                        2, 0.3, 0.1, 0.3, 0);
            }
            // A revive attempt is dropped if the reviver has not acted for more than 15 ticks, so
            // progress cannot be built up in separate bursts.
            if (data.reviver != null && now - data.lastReviveTick > 15) {
                data.reviveProgress = 0;
                data.reviver = null;
            }
            return;
        }
        // The synced downed flag is still set after the data says the NPC is no longer downed, so
        // the service resolves the expiry and the rest of this tick is skipped.
        if (npc.isDownedSynced()) {
            CompanionService.onDownedExpired(npc);
            return;
        }
        if (data.isIncapacitated(now)) {
            npc.setTarget(null);
            return;
        }

        // Everything below runs only on decision passes.
        if (--decisionTicks > 0) return;
        decisionTicks = DECISION_INTERVAL;

        ServerPlayer owner = CompanionService.ownerPlayer(npc);

        if (!data.isRecruited()) {
            tickUnrecruited(level, data, now);
        } else {
            tickRecruited(level, data, owner, now);
        }
    }

    // ---------------- Unrecruited NPC AI ----------------

    private void tickUnrecruited(ServerLevel level, CompanionData data, long now) {
        CompanionService.maybeCreateRequest(npc, now);
        // An expired request is cleared before the DEFEND check reads it.
        if (data.request != null && now > data.request.expiresAt) data.request = null;

        // Defend requests progress passively while a player stands nearby
        // with monsters around the NPC.
        if (data.request != null && data.request.kind == CompanionRequest.Kind.DEFEND && (now % 20) < DECISION_INTERVAL
                && level.getNearestPlayer(npc, 8.0) instanceof ServerPlayer near
                && !level.getEntitiesOfClass(Monster.class,
                npc.getBoundingBox().inflate(16)).isEmpty()) {
            CompanionService.requestProgress(npc, CompanionRequest.Kind.DEFEND, near, 20);
        }

        if (!data.seeker) {
            // Unrecruited normal NPCs are never herded into combat.
            LivingEntity existing = npc.getTarget();
            // Drops a target that is more than 3 blocks away, since 9 is 3 squared.
            if (existing != null && npc.distanceToSqr(existing) > 9) npc.setTarget(null);
            return;
        }

        // No owner exists here, so null is passed and targeting cannot use owner context.
        LivingEntity enemy = chooseEnemy(level, data, null);
        if (enemy != null) {
            npc.setTarget(enemy);
            lastCombatTick = now;
            combatDecisions(level, data, null, enemy, now);
        } else {
            recallIfCalm(now);
        }
    }

    // ---------------- Recruited NPC AI ----------------

    private void tickRecruited(ServerLevel level, CompanionData data, @Nullable ServerPlayer owner, long now) {
        // Counts away time while the owner is offline or in another level.
        if (owner == null || owner.level() != level) {
            ownerAwayTicks += DECISION_INTERVAL;
            // Owner left dimension: follow them there (server-side) rather than
            // doing it from inside the goal stack.
            if (owner != null && data.order == CompanionData.Order.FOLLOW
                    && ownerAwayTicks > 100 && !inCombat(now)) {
                followDimension(level, owner);
                return;
            }
            // An owner who stays offline for more than 600 ticks (the 101st pass, 606) switches
            // the order to HOME, and all titans are recalled.
            if (owner == null && data.order == CompanionData.Order.FOLLOW
                    && ownerAwayTicks > 600) {
                data.order = CompanionData.Order.HOME;
                NpcTitanService.recallAll(npc);
            }
        } else {
            ownerAwayTicks = 0;
            data.lastSeenOwnerTick = now;
            // Formation is refreshed only while the owner is present in this level.
            updateFormation(level, owner, now);
        }

        LivingEntity enemy = chooseEnemy(level, data, owner);
        if (enemy != null) {
            // The target is reassigned only when it actually changes.
            if (npc.getTarget() != enemy) npc.setTarget(enemy);
            lastCombatTick = now;
            lastEnemy = enemy;
            combatDecisions(level, data, owner, enemy, now);
        } else {
            // A leftover target that is no longer valid is cleared even though no enemy was
            // chosen.
            if (npc.getTarget() != null && !npc.isValidCombatTarget(npc.getTarget())) {
                npc.setTarget(null);
            }
            recallIfCalm(now);
            if (data.seeker) peacefulSpells(level, data, owner, now);
        }

        // Low-frequency upkeep piggybacking on the decision interval.
        if ((now % 40) < DECISION_INTERVAL) {
            tryEat(level, now);
            CompanionService.autoEquip(npc);
            NpcTitanService.validateActive(npc);
        }

        if (data.seeker && data.request != null && now > data.request.expiresAt) data.request = null;
    }

    @Nullable
    private LivingEntity chooseEnemy(ServerLevel level, CompanionData data, @Nullable ServerPlayer owner) {
        LivingEntity current = npc.getTarget();
        // A current target is kept only if it is still a valid combat target and still counts as
        // an enemy for this owner.
        if (current != null && (!npc.isValidCombatTarget(current)
                || !CompanionTargeting.isEnemy(npc, current, owner))) {
            current = null;
        }
        // Defensive stance: drop targets that aren't engaged and are too far away.
        if (current != null && data.stance == CompanionData.Stance.DEFENSIVE
                && !CompanionTargeting.isEngagedThreat(npc, current, owner)
                && npc.distanceToSqr(current) > 100) {
            current = null;
        }

        // Self-preservation: flee when badly hurt unless cornered.
        float hpRatio = npc.getHealth() / npc.getMaxHealth();
        // Sets the health fraction below which the NPC retreats. Recruited non-seekers add 0.1, so
        // a CAUTIOUS one retreats below 0.5: at 9 of 20 health (0.45) it flees.
        float retreatAt = switch (data.personality) {
            case BRAVE, HOTHEADED -> 0.2f;
            case CAUTIOUS -> 0.4f;
            case SUPPORTIVE -> 0.35f;
            default -> 0.3f;
        };
        if (!data.seeker && data.isRecruited()) retreatAt += 0.1f;
        // Retreat only applies while a current target exists. The NPC stands its ground only when
        // cornered, meaning the target is a Mob aiming at this NPC and is within 3 blocks.
        if (hpRatio < retreatAt && current != null) {
            if (!(current instanceof Mob mob)
                    || mob.getTarget() != npc
                    || !(npc.distanceToSqr(current) < 9)) {
                npc.setFleeing(true);
                return null;
            }
        }
        npc.setFleeing(false);

        LivingEntity newEnemy = CompanionTargeting.pickEnemy(level, npc, data, owner);
        // A fresh candidate is compared with the kept target only when both exist.
        if (newEnemy == null) return current;
        if (current == null) return newEnemy;

        // Keep current target unless the new one is meaningfully more urgent.
        double keep = CompanionTargeting.score(npc, owner, current) + 6.0;
        return CompanionTargeting.score(npc, owner, newEnemy) > keep ? newEnemy : current;
    }

    // ---------------- Combat decision layer (seekers) ----------------

    private void combatDecisions(ServerLevel level, CompanionData data, @Nullable ServerPlayer owner,
                                 LivingEntity enemy, long now) {
        // Raises the threat window to at least 40 ticks for every combatant, including
        // non-seekers, before the melee-only early return.
        threatTicks = Math.max(threatTicks, 40);
        if (!data.seeker) return; // normal NPCs fight melee only

        SeekerData sd = CompanionService.seekerData(npc);
        // Titan decisions run before the spell lock and the casting check, so those cannot block
        // them.
        titanDecisions(level, data, enemy, now);

        // One spell decision per second at most.
        if (now - lastCastTick < GLOBAL_SPELL_COOLDOWN) return;
        if (npc.isCastingAnimation()) return;

        LivingEntity ally = CompanionTargeting.injuredAlly(level, npc, owner);
        // True when the NPC is threatened and the enemy is within 8 blocks, or when health is
        // below 60%.
        boolean underPressure = threatened() && npc.distanceToSqr(enemy) < 64 || npc.getHealth() < npc.getMaxHealth() * 0.6f;
        // True for a Mob with no target that is more than 6 blocks away, or for any enemy moving
        // horizontally with squared speed above 0.08 in a direction away from this NPC.
        boolean enemyRetreating = enemy instanceof Mob m && (m.getTarget() == null && npc.distanceToSqr(enemy) > 36)
                || enemy.getDeltaMovement().horizontalDistanceSqr() > 0.08
                && enemy.position().subtract(npc.position())
                .dot(enemy.getDeltaMovement()) > 0;
        // The high-threat flag is true when threatOf ranks at or above HIGH in the enum order. The
        // heal flag reports whether another caster already claimed the injured ally.
        CompanionSpellAi.Context ctx = new CompanionSpellAi.Context(
                level, npc, data, sd, enemy, ally, owner,
                underPressure, Math.sqrt(npc.distanceToSqr(enemy)),
                SpellEffects.isGuarded(enemy)
                        || enemy instanceof TitanEntity te && te.isPowerGuarded(),
                CompanionTargeting.threatOf(enemy).ordinal()
                        >= CompanionTargeting.Threat.HIGH.ordinal(),
                enemyRetreating, npc.isInWater(),
                owner != null && HonorguardManager.isActive(owner),
                ally != null && healClaimed(ally, now, npc), npc.isFleeing());

        SpellDefinition chosen = CompanionSpellAi.choose(ctx);
        if (chosen == null) return;
        LivingEntity target = CompanionSpellAi.targetFor(ctx, chosen);
        // Offensive spells need a line of sight; no wasted casts through walls.
        if (chosen.offensive() && (target == null
                || !npc.getSensing().hasLineOfSight(target))) {
            return;
        }
        // Only a successful cast starts the 20-tick lock. A healing cast claims its target for 60
        // ticks.
        if (CompanionSpellAi.cast(level, npc, chosen, target)) {
            lastCastTick = now;
            if (chosen.category() == SpellCategory.HEALING && target != null) {
                HEAL_CLAIMS.put(target.getUUID(), now + 60);
            }
        }
    }

    /**
     * A claim counts only before its expiry time, and expired entries are simply ignored.
     */
    private static boolean healClaimed(LivingEntity target, long now, SeekerNpcEntity self) {
        Long until = HEAL_CLAIMS.get(target.getUUID());
        return until != null && now < until;
    }

    private void peacefulSpells(ServerLevel level, CompanionData data, @Nullable ServerPlayer owner, long now) {
        // Out-of-combat: heal hurt allies. Slow.
        if (now - lastCastTick < 100 || (now % 60) >= DECISION_INTERVAL) return;
        LivingEntity ally = CompanionTargeting.injuredAlly(level, npc, owner);
        // Skips allies above half health and allies that another caster has already claimed.
        if (ally == null || ally.getHealth() > ally.getMaxHealth() * 0.5f || healClaimed(ally, now, npc)) return;
        SeekerData sd = CompanionService.seekerData(npc);
        // No enemy is given and every combat flag is false, so the chooser sees a calm context.
        CompanionSpellAi.Context ctx = new CompanionSpellAi.Context(
                level, npc, data, sd, null, ally, owner,
                false, 0, false, false, false, npc.isInWater(), false, false, false);
        SpellDefinition chosen = CompanionSpellAi.choose(ctx);
        // Any non-healing choice is discarded here.
        if (chosen != null && chosen.category() == SpellCategory.HEALING
                && CompanionSpellAi.cast(level, npc, chosen, ally)) {
            lastCastTick = now;
            HEAL_CLAIMS.put(ally.getUUID(), now + 60);
        }
    }

    // ---------------- Titan AI ----------------

    private void titanDecisions(ServerLevel level, CompanionData data, LivingEntity enemy, long now) {
        if (!data.autoSummon || now < nextTitanRetry) return;

        // Keep live titans targeted and recall injured ones per settings.
        List<TitanEntity> active = NpcTitanService.activeTitans(npc);
        // Titans the player is driving are left untouched. Others below 20% health are recalled
        // when that setting is on, unless the NPC is HOTHEADED, and the rest are pointed at the
        // enemy.
        for (TitanEntity titan : active) {
            if (TitanControl.controlled(titan)) continue; // player drives it
            if (data.autoRecallLowHp && titan.getHealth() < titan.getMaxHealth() * 0.2f
                    && data.personality != CompanionData.Personality.HOTHEADED) {
                NpcTitanService.recall(npc, titan);
                continue;
            }
            if (titan.getTarget() != enemy && npc.isValidCombatTarget(enemy)) titan.setTarget(enemy);
        }

        CompanionTargeting.Threat threat = CompanionTargeting.threatOf(enemy);
        // Counts enemies within 10 blocks. Three or more lift a LOW threat to MEDIUM.
        int crowd = level.getEntitiesOfClass(LivingEntity.class, npc.getBoundingBox()
                .inflate(10.0), e -> CompanionTargeting.isEnemy(npc, e,
                CompanionService.ownerPlayer(npc))).size();
        if (crowd >= 3 && threat == CompanionTargeting.Threat.LOW) threat = CompanionTargeting.Threat.MEDIUM;

        boolean shouldSummon = switch (threat) {
            case NONE, LOW -> false;
            case MEDIUM -> data.personality == CompanionData.Personality.BRAVE
                    || data.personality == CompanionData.Personality.HOTHEADED
                    || npc.getHealth() < npc.getMaxHealth() * 0.5f
                    || crowd >= 3;
            case HIGH, EXTREME -> true;
        };
        if (!shouldSummon) return;

        SeekerData sd = CompanionService.seekerData(npc);
        // Only an EXTREME threat asks for two titans, capped by the seeker's limit. With
        // maxActiveTitans of 1, want stays 1.
        int want = threat == CompanionTargeting.Threat.EXTREME
                ? Math.min(2, sd.maxActiveTitans()) : 1;
        if (active.size() >= want) return;
        // Summon attempts are at least 60 ticks apart. The mark is set before the attempt, so
        // failures count too.
        if (now - lastTitanDecision < 60) return;
        lastTitanDecision = now;

        NpcTitanService.Bond bond = chooseTitan(data, enemy, threat);
        // With no suitable bond or a failed summon, the next try waits 100 ticks. After a success
        // it waits 40.
        if (bond == null) {
            nextTitanRetry = now + 100;
            return;
        }
        if (NpcTitanService.summon(npc, bond, enemy) == null) {
            // Couldn't summon; retry later.
            nextTitanRetry = now + 100;
        } else {
            nextTitanRetry = now + 40;
        }
    }

    @Nullable
    private NpcTitanService.Bond chooseTitan(CompanionData data, LivingEntity enemy, CompanionTargeting.Threat threat) {
        NpcTitanService.Bond best = null;
        // Starting at -1 means a bond scoring -1 or lower is never picked, and null is returned
        // when nothing can be summoned.
        double bestScore = -1;
        // Air is needed against a flying titan, or against an airborne enemy more than 3 blocks
        // above the NPC.
        boolean needsAir = enemy instanceof TitanEntity te && te.definition().isFlying()
                || !enemy.onGround() && enemy.getY() - npc.getY() > 3;
        for (NpcTitanService.Bond bond : NpcTitanService.roster(npc)) {
            if (!NpcTitanService.canSummon(npc, bond)) continue;
            TitanDefinition def = bond.titan();
            // As an example, attack 10 and defense 8 give 20 + 12 = 32. An EXTREME threat adds
            // another 20 for 52, and the random 0 to 2 at the end breaks near ties.
            double score = def.attack() * 2.0 + def.defense() * 1.5;
            if (threat == CompanionTargeting.Threat.EXTREME) score += def.attack() * 2.0;
            if (threat == CompanionTargeting.Threat.MEDIUM) score -= def.willpowerCost() * 0.4;
            if (needsAir && def.isFlying()) score += 6;
            if (bond.powerbonded()) score += 3;
            if (data.preferredTitan != null && data.preferredTitan.equals(def.id())) score += 8;
            if (data.personality == CompanionData.Personality.PROTECTOR
                    || data.personality == CompanionData.Personality.CAUTIOUS) score += def.defense() * 1.0;
            if (data.personality == CompanionData.Personality.HOTHEADED
                    || data.personality == CompanionData.Personality.BRAVE) score += def.attack() * 1.0;
            score += npc.getRandom().nextDouble() * 2.0;
            if (score > bestScore) {
                bestScore = score;
                best = bond;
            }
        }
        return best;
    }

    private void recallIfCalm(long now) {
        // Recall waits until 200 ticks have passed since combat. That covers the 100-tick inCombat
        // window as well.
        if (inCombat(now) || now - lastCombatTick < 200) return;
        List<TitanEntity> active = NpcTitanService.activeTitans(npc);
        if (active.isEmpty()) return;
        for (TitanEntity titan : active) {
            // Only titans with no target and not driven by a player are recalled.
            if (titan.getTarget() == null && !TitanControl.controlled(titan)) {
                NpcTitanService.recall(npc, titan);
            }
        }
    }

    // ---------------- Formation ----------------

    private void updateFormation(ServerLevel level, ServerPlayer owner, long now) {
        // Slots are recomputed once per 40-tick cycle.
        if ((now % 40) >= DECISION_INTERVAL) return;
        List<UUID> ids = new ArrayList<>();
        // Collects FOLLOW companions of this owner inside a box grown by 48 around the owner. This
        // NPC is included when it meets the same test.
        for (SeekerNpcEntity other : level.getEntitiesOfClass(SeekerNpcEntity.class,
                owner.getBoundingBox().inflate(48), e -> e.companion() != null
                        && e.companion().isOwner(owner.getUUID())
                        && e.companion().order == CompanionData.Order.FOLLOW)) {
            ids.add(other.getUUID());
        }
        // Sorting by UUID gives every companion the same ordering, so each one derives a distinct
        // slot from the same list.
        ids.sort(null);
        // indexOf returns -1 when this NPC is not in the list, and that is clamped to slot 0.
        formationSlot = Math.max(0, ids.indexOf(npc.getUUID()));
        formationCount = Math.max(1, ids.size());
    }

    /** Returns this NPC's world-space formation slot behind/beside the owner. */
    public Vec3 formationTarget(LivingEntity owner) {
        // backward is the horizontal direction opposite the owner's yaw, and right is
        // perpendicular to it. With 3 companions the spacing is min(2.5, 2.1) = 2.1, giving
        // offsets -2.1, 0 and 2.1 at 3 blocks behind. With 5 companions the spacing is 2.5, and
        // slot 4 sits 5.0 to the side and 3.5 behind (row 1).
        double rad = Math.toRadians(owner.getYRot());
        Vec3 backward = new Vec3(Math.sin(rad), 0, -Math.cos(rad));
        Vec3 right = new Vec3(-backward.z, 0, backward.x);
        int perRow = 3;
        int row = formationSlot / perRow;
        double behind = 3.0 + (formationCount > perRow ? row * 0.5 : 0.0);
        double side = formationCount == 1 ? 1.5
                : formationCount == 2 ? (formationSlot == 0 ? -1.8 : 1.8)
                : (formationSlot - (formationCount - 1) / 2.0)
                * Math.min(2.5, 1.2 + formationCount * 0.3);
        return owner.position().add(backward.scale(behind)).add(right.scale(side));
    }

    // ---------------- Movement assists ----------------

    public void tickCatchUp(ServerLevel level, ServerPlayer owner) {
        // The teleport distance comes from config with a default of 32 blocks. Being close, or
        // being in combat, resets the stuck counter.
        double tpDist = CompanionConfig.get(CompanionConfig.FOLLOW_TELEPORT_DISTANCE, 32);
        double d2 = npc.distanceToSqr(owner);
        if (d2 < tpDist * tpDist || inCombat(level.getGameTime())) {
            stuckTicks = 0;
            return;
        }
        // Each far call adds DECISION_INTERVAL, so the 14th consecutive far call reaches 84 and
        // teleports.
        stuckTicks += DECISION_INTERVAL;
        if (stuckTicks < 80) return;
        // The counter resets before the spot lookup, so a failed lookup waits a full period again.
        stuckTicks = 0;
        // Looks for a safe spot within 3 blocks of the owner. Without one, the NPC stays where it
        // is.
        BlockPos safe = CompanionService.safeSpot(level, owner.blockPosition(), 3);
        if (safe != null) {
            npc.getNavigation().stop();
            npc.teleportTo(safe.getX() + 0.5, safe.getY(), safe.getZ() + 0.5);
            level.sendParticles(ParticleTypes.PORTAL, npc.getX(), npc.getY(0.5), npc.getZ(),
                    16, 0.4, 0.6, 0.4, 0.1);
        }
    }

    private void followDimension(ServerLevel current, ServerPlayer owner) {
        if (!(owner.level() instanceof ServerLevel target) || target == current) return;
        // The away counter resets before the spot lookup, so a failed lookup delays the next
        // attempt by another 100 ticks.
        ownerAwayTicks = 0;
        BlockPos safe = CompanionService.safeSpot(target, owner.blockPosition(), 3);
        if (safe == null) return;
        // Titans are recalled before the NPC leaves this level.
        NpcTitanService.recallAll(npc);
        npc.changeDimension(new DimensionTransition(target,
                new Vec3(safe.getX() + 0.5, safe.getY(), safe.getZ() + 0.5),
                Vec3.ZERO, npc.getYRot(), npc.getXRot(), DimensionTransition.PLAY_PORTAL_SOUND));
    }

    private void tryEat(ServerLevel level, long now) {
        CompanionData data = npc.companion();
        // Eats only below 70% health, outside combat and when not casting.
        if (data == null || npc.getHealth() >= npc.getMaxHealth() * 0.7f
                || inCombat(now) || npc.isCastingAnimation()) return;
        for (int i = 0; i < data.inventory.size(); i++) {
            ItemStack stack = data.inventory.get(i);
            FoodProperties food = stack.get(DataComponents.FOOD);
            if (food == null || stack.isEmpty()) continue;
            // A copy is eaten and the inventory stack is shrunk by one separately.
            ItemStack leftover = npc.eat(level, stack.copy(), food);
            stack.shrink(1);
            if (stack.isEmpty()) {
                data.inventory.set(i, leftover.getItem() == stack.getItem() ? ItemStack.EMPTY : leftover);
            }
            // Heals one health point per nutrition point on top of the eat call, so nutrition 6
            // restores 6 health.
            npc.heal(food.nutrition() * 1.0f);
            npc.setItemInHand(InteractionHand.OFF_HAND, npc.getOffhandItem());
            // At most one item is eaten per call.
            return;
        }
    }

    /** Clears short-lived shared heal claims. */
    public static void clearClaims() {
        // Clears the map shared by every brain at once.
        HEAL_CLAIMS.clear();
    }
}
