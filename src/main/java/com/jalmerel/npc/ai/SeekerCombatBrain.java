/*
 * Drives one Seeker NPC's combat on every server tick. It lazily resolves a combat profile,
 * rolling a role and spell list when none is stored, then ticks Energy and the Touchram burst,
 * reselects a target every twenty ticks with inertia and a hysteresis margin, and summons or
 * recalls Titans. A countdown timer gates the costly decision step: it builds a CombatContext,
 * drops spells through hard filters, scores the rest, picks one weighted by score squared from a
 * small top bucket and hands it to NpcSpellExecutor. Successful casts update cooldown, repetition
 * and combo state that later scoring reads, while damage events from the NPC feed timestamps and a
 * hit counter that filters and scores consult.
 */
package com.jalmerel.npc.ai;

import com.jalmerel.amazon.AmazonQueen;
import com.jalmerel.entity.BubbleEntity;
import com.jalmerel.entity.SpellProjectileEntity;
import com.jalmerel.entity.TitanEntity;
import com.jalmerel.item.WillbladeItem;
import com.jalmerel.npc.SeekerNpcEntity;
import com.jalmerel.registry.ModAttachments;
import com.jalmerel.seeker.SeekerData;
import com.jalmerel.seeker.SeekerManager;
import com.jalmerel.seeker.SeekerProgression;
import com.jalmerel.spell.HyperstrideManager;
import com.jalmerel.spell.PowerUpManager;
import com.jalmerel.spell.SpellCastAnimations;
import com.jalmerel.spell.SpellDefinition;
import com.jalmerel.spell.SpellTargeting;
import com.jalmerel.spell.catalog.BuffManager;
import com.jalmerel.spell.catalog.CopiedPowers;
import com.jalmerel.spell.catalog.FieldManager;
import com.jalmerel.spell.catalog.FistManager;
import com.jalmerel.spell.catalog.MindManager;
import com.jalmerel.spell.catalog.SpellRules;
import com.jalmerel.thor.ThorGuardians;
import com.jalmerel.titan.TitanControl;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.phys.Vec3;

/**
 * The tactical brain of one spawned Seeker.
 *
 * It is a utility-scoring AI rather than a weighted random spell picker: on a
 * jittered cadence it builds a {@link CombatContext}, scores every spell its
 * {@link SeekerCombatProfile} knows against the situation, picks from the top
 * few with the profile's looseness plus a weighted-randomness layer, and hands
 * the chosen spell to {@link NpcSpellExecutor}.
 *
 * Targeting (priority scoring, inertia, hysteresis, retargeting), Titan
 * orchestration, retreat behaviour and personality hooks live here too.
 * Explanations of each decision are kept in {@link #debug}.
 */
public final class SeekerCombatBrain {

    /**
     * Minimum gap in ticks between two successful casts, checked in tick against lastCastTick once
     * the decision timer has fired.
     */
    public static final int GLOBAL_COOLDOWN = 20;
    /**
     * Scores below this are left out of the candidate list in decide, so a spell that scores
     * weakly after all penalties never reaches the random pick, even when nothing else is left.
     */
    private static final double MIN_SCORE = 3.5;

    private final SeekerNpcEntity npc;
    /**
     * Resolved lazily by profile(). It stays null until first resolved, and load resets it to null
     * so the persisted role and spells apply on the next access.
     */
    private @Nullable SeekerCombatProfile profile;
    /**
     * Persisted under Role. An empty value, or one SeekerProfiles no longer resolves, makes
     * profile() roll a new role for Seekers that are not named.
     */
    private String roleId = "";
    /**
     * Spells rolled for the current role, saved by id and passed to SeekerProfiles.resolve.
     */
    private final EnumSet<SpellDefinition> rolled = EnumSet.noneOf(SpellDefinition.class);
    /**
     * Set once applyLevel has run, so the level raise happens only once per Seeker, including
     * after a reload.
     */
    private boolean levelApplied;
    /**
     * When true, tick still regenerates Energy and runs the Touchram burst but skips targeting,
     * Titans, personalities and decisions.
     */
    private boolean frozen;

    // ---- pacing ----
    private int decisionTimer;
    /**
     * Starts far in the past so the GLOBAL_COOLDOWN check never blocks the very first cast.
     */
    private long lastCastTick = -1000L;
    /**
     * Tick of each spell's last successful cast, read by the repetition penalty in score and by
     * lastUsedTick.
     */
    private final Map<SpellDefinition, Long> lastUsed = new EnumMap<>(SpellDefinition.class);

    // ---- combos & commitment ----
    private record ActiveCombo(SeekerCombatProfile.Combo combo, long until) {}
    /**
     * Pending combo bonuses. Each adds its bonus to the boost spell's score while present, and
     * tick prunes it once its until tick has passed.
     */
    private final List<ActiveCombo> combos = new ArrayList<>();
    /**
     * Only pushed later with Math.max, except in updateRetreat, which zeroes it.
     */
    private long meleeCommitUntil;
    /**
     * retreating() is true until this tick; updateRetreat sets it 60 ticks ahead.
     */
    private long retreatUntil;
    /**
     * Tick Everfight started, or -1 when its regeneration is not being guarded against hits.
     */
    private long everfightActiveSince = -1L;
    /**
     * Remaining ticks of the Touchram burst; together with touchramHit it makes each entity take
     * the contact hit at most once per burst.
     */
    private int touchramTicks;
    private final Set<UUID> touchramHit = new HashSet<>();

    // ---- threat memory ----
    private long lastProjectileHit = -1000L;
    /**
     * Hit timestamps start at -1000 so threat windows measured from them read as stale until a
     * real hit lands.
     */
    private long lastFireHit = -1000L;
    private long lastMentalHit = -1000L;
    private long lastMeleeHit = -1000L;
    private long lastSpellHit = -1000L;
    /**
     * Hits counted in the current window of up to 100 ticks that opens at recentHitsWindowStart;
     * onHurt maintains it and recentHitsNow reads it.
     */
    private int recentHits;
    private long recentHitsWindowStart;

    // ---- targeting ----
    private @Nullable LivingEntity lastTarget;
    /**
     * Tick the current target was adopted, which drives the inertia check in selectTarget.
     */
    private long targetAdopted;
    /**
     * Countdown so the target scan runs every 20 ticks rather than every tick.
     */
    private int targetTimer;

    // ---- titan orchestration ----
    private int titanTimer;
    /**
     * -1 while fighting; otherwise the tick the fight went quiet, used to recall Titans after 300
     * quiet ticks.
     */
    private long combatEndedTick = -1;

    // ---- optimization ----
    private CombatContext.Health lastHealthState = CombatContext.Health.HEALTHY;
    /**
     * Last health band and target shield state seen; a change in either forces a decision on the
     * same tick.
     */
    private boolean lastTargetShielded;
    /**
     * Spells the engine rejected, per target UUID; filter refuses them for that target afterwards.
     */
    private final Map<UUID, Set<SpellDefinition>> knownInvalid = new HashMap<>();

    // ---- debug ----
    public static final class Debug {
        /**
         * Snapshot of the last decision, overwritten by each call to decide.
         */
        public long tick;
        public String target = "-";
        public String state = "-";
        public List<Candidate> candidates = List.of();
        public String chosen = "-";
        public String reason = "-";
        public String lastSpell = "-";
        public int filtered;
    }
    /**
     * One scored spell plus the reason text its scoring path produced.
     */
    public record Candidate(SpellDefinition spell, double score, String note) {}
    public final Debug debug = new Debug();
    /**
     * Global switch for building the costlier debug strings; volatile so a change made on another
     * thread is seen by the server thread.
     */
    public static volatile boolean RECORD_DEBUG;

    public SeekerCombatBrain(SeekerNpcEntity npc) {
        this.npc = npc;
    }

    // ---- accessors used by NpcSpellExecutor / personalities ----

    public @Nullable SeekerCombatProfile profile() {
        // When no profile is cached and the role is missing or unknown, unnamed Seekers roll a
        // role and its spell set from the NPC's random source; named Seekers keep their role as it
        // is. SeekerProfiles.resolve then builds the profile and may still yield null, in which
        // case tick does nothing.
        if (profile == null) {
            // Roll a fresh role when none is persisted (or it no longer
            // exists), unless this is a named Seeker.
            if ((roleId.isEmpty() || SeekerProfiles.role(roleId) == null) && SeekerProfiles.named(npc) == null) {
                roleId = SeekerProfiles.rollRole(npc, npc.getRandom());
                // Cleared first so spells from a previous role never carry over into the new roll.
                rolled.clear();
                SeekerProfiles.Role def = SeekerProfiles.role(roleId);
                if (def != null) rolled.addAll(SeekerProfiles.rollSpells(def, npc.getRandom()));
            }
            profile = SeekerProfiles.resolve(npc, roleId, rolled);
        }
        return profile;
    }

    public String roleId() { return roleId; }
    public boolean frozen() { return frozen; }
    public void setFrozen(boolean frozen) { this.frozen = frozen; }

    public long lastProjectileHitTick() { return lastProjectileHit; }
    public long lastFireHitTick() { return lastFireHit; }
    public long lastMentalHitTick() { return lastMentalHit; }
    public long lastMeleeHitTick() { return lastMeleeHit; }
    /**
     * True while the commit window is open or while FistManager reports an armed fist, whichever
     * lasts longer.
     */
    public boolean meleeCommitted() {
        // An armed fist keeps the Seeker committed to melee.
        return npc.level().getGameTime() < meleeCommitUntil || FistManager.isArmed(npc);
    }
    public boolean retreating() { return npc.level().getGameTime() < retreatUntil; }

    // ---- persistence ----

    public void save(CompoundTag tag) {
        // Writes role, rolled spell ids and the level flag into a nested compound; the resolved
        // profile is not stored and is rebuilt from these values.
        CompoundTag b = new CompoundTag();
        b.putString("Role", roleId);
        ListTag list = new ListTag();
        for (SpellDefinition s : rolled) list.add(StringTag.valueOf(s.id()));
        b.put("Spells", list);
        b.putBoolean("LevelApplied", levelApplied);
        tag.put("HuntikSeekerAi", b);
    }

    public void load(CompoundTag tag) {
        // A tag without the nested compound leaves all current state untouched.
        if (!tag.contains("HuntikSeekerAi")) return;
        CompoundTag b = tag.getCompound("HuntikSeekerAi");
        roleId = b.getString("Role");
        rolled.clear();
        // Ids that SpellDefinition.byId no longer finds are dropped without error.
        for (Tag t : b.getList("Spells", Tag.TAG_STRING)) {
            SpellDefinition.byId(t.getAsString()).ifPresent(rolled::add);
        }
        levelApplied = b.getBoolean("LevelApplied");
        profile = null; // re-resolve with the persisted spell list
    }

    /** Bring an enhanced Seeker's SeekerData level up to its profile level once. */
    private void applyLevel() {
        // Runs at most once. The target level is clamped by SeekerProgression and only ever
        // raised, so a Seeker already at or above it keeps its XP; raising sets XP straight to
        // that level's threshold and refills Energy to the new maximum.
        if (levelApplied || profile == null) return;
        levelApplied = true;
        SeekerData data = npc.getData(ModAttachments.SEEKER_DATA);
        int level = SeekerProgression.clampLevel(profile.seekerLevel());
        if (data.level() < level) {
            data.setSeekerXpDirect(SeekerProgression.xpForLevel(level));
            SeekerManager.restoreEnergyDirect(npc, data.maxEnergy());
        }
    }

    // ---- combat events fed by the NPC ----

    /** Hook for incurred hits: records the damage kind for reactive spell choice
     *  and counts hits within a short window. */
    public void onHurt(DamageSource source, float amount) {
        // Each stamp is set independently, so one hit may update several, for example a burning
        // projectile updates both the projectile and fire stamps.
        long now = npc.level().getGameTime();
        if (source.getDirectEntity() instanceof Projectile) {
            lastProjectileHit = now;
        }
        if (source.getDirectEntity() instanceof SpellProjectileEntity) lastSpellHit = now;
        if (source.is(DamageTypeTags.IS_FIRE)) lastFireHit = now;
        // A melee hit is one whose direct source is a living entity that is also the attacker,
        // which leaves out projectiles and indirect damage.
        if (source.getDirectEntity() instanceof LivingEntity
                && source.getEntity() == source.getDirectEntity()) {
            lastMeleeHit = now;
        }
        // Fixed window: the first hit more than 100 ticks after the window start opens a new
        // window at zero, and this hit then makes the count one.
        if (now - recentHitsWindowStart > 100) {
            recentHitsWindowStart = now;
            recentHits = 0;
        }
        recentHits++;
        // A hit taken after Everfight started breaks its regeneration.
        if (everfightActiveSince >= 0 && now - everfightActiveSince > 2) {
            // Hits in the first two ticks after Everfight started do not cancel it; a later hit
            // strips regeneration and clears the guard.
            npc.removeEffect(MobEffects.REGENERATION);
            everfightActiveSince = -1;
        }
        // Pulls the next decision in to at most two ticks later, so the brain reacts to the blow.
        decisionTimer = Math.min(decisionTimer, 2);
    }

    public void onMentalSpell() { lastMentalHit = npc.level().getGameTime(); }

    public void everfightStarted() { everfightActiveSince = npc.level().getGameTime(); }

    /**
     * Arms an eight-tick burst that tickTouchram carries out; clearing the hit set lets earlier
     * victims be struck again by this new burst.
     */
    public void startTouchram() {
        touchramTicks = 8;
        touchramHit.clear();
    }

    /** The eight-tick Touchram burst: contact damage + launch as it charges. */
    private void tickTouchram(ServerLevel level) {
        // Each tick scans for harmable entities within 1.2 blocks of the NPC's box.
        // touchramHit.add returns false for repeats, so a foe in contact for all eight ticks still
        // takes one 6-damage hit and one push away from the NPC.
        if (touchramTicks <= 0) return;
        touchramTicks--;
        List<LivingEntity> near = level.getEntitiesOfClass(LivingEntity.class,
                npc.getBoundingBox().inflate(1.2),
                e -> e != npc && e.isAlive() && SpellTargeting.canHarm(npc, e));
        for (LivingEntity entity : near) {
            if (!touchramHit.add(entity.getUUID())) continue;
            SpellRules.hurt(npc, entity, SpellDefinition.TOUCHRAM, 6.0F, npc.position());
            SpellRules.push(entity, npc.position(), 1.2, 0.35);
        }
    }

    // ---- the tick ----

    public void tick(ServerLevel level) {
        // Profile, the one-off level raise, Energy and Touchram come before the frozen check, so
        // they run even while frozen.
        SeekerCombatProfile profile = profile();
        if (profile == null) return;
        applyLevel();
        // Every Seeker regenerates Energy in and out of combat.
        SeekerManager.tickEnergy(npc);
        tickTouchram(level);
        if (frozen) return;

        // Target acquisition + inertia first (personalities read it as well).
        LivingEntity target = selectTarget(level, profile);
        // Titans are handled before the null-target return so the quiet-time recall can still run
        // when there is no target.
        tickTitans(level, profile, target);

        // Personality micro-tactics that act outside the spell decision.
        if (KielTactics.is(profile)) KielTactics.tick(this, level, npc, target, level.getGameTime());
        // Personality ticks run before the null-target return and so also see a null target.
        if (GrierTactics.is(profile)) GrierTactics.tick(this, level, npc, target, level.getGameTime());
        // Without a target, pending combos are dropped and the remembered target cleared, so a
        // later target counts as newly adopted.
        if (target == null) {
            combos.clear();
            lastTarget = null;
            return;
        }
        // A new target resets the adoption tick for selectTarget's inertia; capping the timer at 3
        // means the decision fires within two more ticks.
        if (target != lastTarget) {
            lastTarget = target;
            targetAdopted = level.getGameTime();
            decisionTimer = Math.min(decisionTimer, 3); // fresh context, decide soonish
        }

        // Force a decision early when the fight's very shape changed.
        CombatContext.Health health = healthOf(npc);
        boolean shielded = CombatContext.isShielded(target);
        // Example: falling from 75% to 65% health moves HEALTHY to PRESSURED and sets the timer to
        // 1, which the decrement below turns to 0, so this same tick decides.
        if (health != lastHealthState || shielded != lastTargetShielded) {
            lastHealthState = health;
            lastTargetShielded = shielded;
            decisionTimer = Math.min(decisionTimer, 1);
        }

        // Pre-decrement: a timer of 1 reaches 0 and lets this tick through. After firing, it
        // resets to the tier interval plus 0 to 2 random ticks, so Seekers do not decide in
        // lockstep.
        if (--decisionTimer > 0) return; // cheap gate: most ticks stop here
        decisionTimer = profile.tier().interval + npc.getRandom().nextInt(3);

        long now = level.getGameTime();
        // Expired combos are removed before any scoring reads them.
        combos.removeIf(c -> c.until() < now);

        // Committed to an animation (its own or a cast it started): full stop.
        if (SpellCastAnimations.isCasting(npc)) return;

        // The context is built only on decision ticks; updateRetreat runs before the global
        // cooldown check, so retreat state stays current even when no cast can follow.
        CombatContext ctx = new CombatContext(level, npc, profile, this, target);
        updateRetreat(ctx);

        // Global pause between casts.
        if (now - lastCastTick < GLOBAL_COOLDOWN) return;

        decide(ctx);
    }

    /**
     * Maps health fraction to a band, with max health floored at 1 to avoid dividing by zero.
     * Bounds are exclusive: 14 of 20 (0.7) is PRESSURED, not HEALTHY, and 8 of 20 (0.4) is DANGER.
     */
    private static CombatContext.Health healthOf(LivingEntity e) {
        double f = e.getHealth() / Math.max(1.0f, e.getMaxHealth());
        return f > 0.7 ? CombatContext.Health.HEALTHY
                : f > 0.4 ? CombatContext.Health.PRESSURED
                : f > 0.2 ? CombatContext.Health.DANGER
                : CombatContext.Health.CRITICAL;
    }

    // ---- retreat logic ----

    private void updateRetreat(CombatContext ctx) {
        // Retreat needs at least MEDIUM threat, no NO_RETREAT rule, health under the profile
        // threshold and the target within 10 blocks. It lasts 60 ticks and cancels the melee
        // window, though an armed fist still counts as committed.
        SeekerCombatProfile profile = ctx.profile;
        if (profile.has(SeekerCombatProfile.Rule.NO_RETREAT)
                || ctx.threat.ordinal() < CombatContext.Threat.MEDIUM.ordinal()) return;
        if (ctx.healthFraction < profile.retreatThreshold() && ctx.distance < 10) {
            retreatUntil = ctx.now + 60;
            meleeCommitUntil = 0;
        }
    }

    // ---- targeting ----

    /** Re-evaluate the target with inertia/hysteresis; Rassimov uses
     *  {@code rassimovPreferredTarget} instead. */
    private @Nullable LivingEntity selectTarget(ServerLevel level, SeekerCombatProfile profile) {
        // The current target must still pass isValidCombatTarget. NPCs for which isRassimov is
        // true return their preferred target at once and skip the timer, inertia and scan below.
        LivingEntity current = npc.isRassimov() ? npc.rassimovPreferredTarget() : npc.getTarget();
        if (current != null && !npc.isValidCombatTarget(current)) current = null;
        if (npc.isRassimov()) return current;

        // Rescan every 20 ticks; between scans the current target is kept.
        if (--targetTimer > 0) return current;
        targetTimer = 20;
        long now = level.getGameTime();
        // Inertia: keep the current target while its lock is fresh.
        if (current != null && now - targetAdopted < profile.tier().targetStability) return current;

        // Hysteresis: the current target scores its priority plus 6, so a rival must beat it by
        // more than 6 to take over. With no current target the floor is -1e9, so any candidate
        // wins.
        LivingEntity best = current;
        double bestScore = current == null ? -1e9 : priority(current) + 6 /* hysteresis */;
        LivingEntity hurtBy = npc.getLastHurtByMob();
        // Candidates within 20 blocks must be the last attacker, or a mob whose target is this NPC
        // or one of its allies; bystanders are not picked up here.
        List<LivingEntity> near = level.getEntitiesOfClass(LivingEntity.class,
                npc.getBoundingBox().inflate(20),
                c -> c != npc && c.isAlive()
                        && (c == hurtBy || (c instanceof Mob m && m.getTarget() != null
                            && (m.getTarget() == npc || npc.isAlliedTo(m.getTarget()))))
                        && npc.isValidCombatTarget(c));
        for (LivingEntity candidate : near) {
            double score = priority(candidate);
            if (score > bestScore) {
                bestScore = score;
                best = candidate;
            }
        }
        // Only a real change calls setTarget and restarts inertia. best is null only when there
        // was no current target and no candidate.
        if (best != current && best != null) {
            npc.setTarget(best);
            targetAdopted = now;
        }
        return best;
    }

    /**
     * Additive priority: a base for the entity type, +12 for a mob targeting this NPC or for the
     * last attacker, minus 0.8 per block of distance, plus personality bonuses. Example: a player
     * 5 blocks away that hit this NPC scores 25 + 12 - 4 = 33; a 10-health mob 2 blocks away
     * targeting it scores 10 + 12 - 1.6 = 20.4.
     */
    private double priority(LivingEntity c) {
        double s;
        if (c instanceof TitanEntity titan) {
            // A controlled Titan aimed at someone else scores 6. Otherwise a Titan scores 30 if it
            // hunts this NPC or an ally, and 18 if not.
            if (TitanControl.controlled(titan) && titan.getTarget() != npc) {
                s = 6; // a controlled Titan busy with someone else
            } else {
                s = (titan.getTarget() == npc
                        || (titan.getTarget() != null && npc.isAlliedTo(titan.getTarget()))) ? 30 : 18;
            }
        } else if (c instanceof Player || c instanceof SeekerNpcEntity) {
            s = 25;
        } else if (c.getMaxHealth() >= 80.0F) {
            s = 20;
        } else {
            s = 10;
        }
        if ((c instanceof Mob m && m.getTarget() == npc) || c == npc.getLastHurtByMob()) s += 12;
        s -= Math.sqrt(npc.distanceToSqr(c)) * 0.8; // closer is better
        if (KielTactics.is(profile())) s += KielTactics.priorityBonus(c);
        if (GrierTactics.is(profile())) s += GrierTactics.priorityBonus(c);
        return s;
    }

    // ---- titan orchestration ----

    private void tickTitans(ServerLevel level, SeekerCombatProfile profile, @Nullable LivingEntity target) {
        // Scripted-titan roles handle their own Titans.
        if (profile.has(SeekerCombatProfile.Rule.SCRIPTED_TITANS)) return;
        // Runs every 20 ticks. While a target exists the quiet stamp is cleared, a Titan is
        // summoned if wantsTitan agrees, and the brain's Titans are pointed at the target.
        if (--titanTimer > 0) return;
        titanTimer = 20;
        long now = level.getGameTime();
        if (target != null) {
            combatEndedTick = -1;
            CombatContext ctx = new CombatContext(level, npc, profile, this, target);
            if (wantsTitan(ctx)) npc.ensureBrainTitans(level);
            npc.commandBrainTitans(level, target);
        } else if (combatEndedTick < 0) {
            combatEndedTick = now;
        } else if (now - combatEndedTick > 300) {
            // Combat really over (15s quiet): recall brain-spawned titans.
            npc.recallBrainTitans(level);
            // Moving the stamp far ahead keeps now minus the stamp negative, so the recall does
            // not repeat; a new target resets it to -1.
            combatEndedTick = now + 100_000;
        }
    }

    /** Situational Titan deployment: brutal threats always call a Titan,
     *  lesser ones depend on the profile's Titan bias and the Seeker's health. */
    private boolean wantsTitan(CombatContext ctx) {
        // Example: MEDIUM threat with a bias of 0.4 calls a Titan only below 60% health; LOW
        // threat needs a bias of at least 0.5 and health below 35%.
        double bias = ctx.profile.titanUsageBias();
        return switch (ctx.threat) {
            case EXTREME, HIGH -> true;
            case MEDIUM -> bias >= 0.6 || ctx.healthFraction < 0.6;
            case LOW -> bias >= 0.5 && ctx.healthFraction < 0.35;
            case NONE -> false;
        };
    }

    // ---- the decision ----

    private void decide(CombatContext ctx) {
        // Filters each known spell, scores the rest and keeps those at or above MIN_SCORE. note is
        // the field score writes its reason into just before returning, so it has to be read
        // straight after the score call for the same spell.
        SeekerCombatProfile profile = ctx.profile;
        List<Candidate> scored = new ArrayList<>();
        int filtered = 0;
        for (SpellDefinition spell : profile.known()) {
            SpellAiMeta.Meta meta = SpellAiMeta.of(spell);
            String filteredWhy = filter(ctx, spell, meta);
            if (filteredWhy != null) {
                filtered++;
                continue;
            }
            double score = score(ctx, spell, meta);
            if (score >= MIN_SCORE) scored.add(new Candidate(spell, score, note));
        }
        // Sorted best first; pick relies on index 0 holding the top score.
        scored.sort(Comparator.comparingDouble(Candidate::score).reversed());

        // The target and state strings are only built when debug recording is on.
        debug.tick = ctx.now;
        // tick, candidates and the filtered count are written whether or not recording is on.
        if (RECORD_DEBUG) {
            debug.target = ctx.target == null ? "-"
                    : ctx.target.getName().getString() + String.format(" (%.1fm, %s)",
                        ctx.distance, ctx.threat);
            debug.state = ctx.health + String.format(" hp=%.0f%% energy=%.0f/%.0f reserve=%.0f",
                        ctx.healthFraction * 100, ctx.energy, ctx.maxEnergy, ctx.reserve)
                    + (retreating() ? " RETREAT" : "") + (meleeCommitted() ? " MELEE" : "");
        }
        // Keeps at most the top eight, as a sublist view of the sorted list.
        debug.candidates = scored.size() > 8 ? scored.subList(0, 8) : scored;
        debug.filtered = filtered;
        // No usable spell ends the decision without a cast. The timer was already reset in tick,
        // so the next attempt waits a full interval.
        if (scored.isEmpty()) {
            debug.chosen = "-";
            debug.reason = "no useful spell (" + filtered + " filtered)";
            return;
        }

        // Loose set near the best + a weighted-randomness layer.
        Candidate pick = pick(scored, profile);
        // The aim may differ from the combat target, such as an ally or an own Titan, and the
        // executor receives both.
        LivingEntity aim = aimFor(ctx, pick.spell());
        // Bookkeeping runs only on a successful cast, so lastCastTick, lastUsed and combos ignore
        // rejected attempts.
        if (NpcSpellExecutor.cast(ctx.level, npc, pick.spell(), aim, ctx.target)) {
            onCast(ctx, pick.spell());
            debug.chosen = pick.spell().displayName()
                    + (aim != null && aim != ctx.target ? " -> " + aim.getName().getString() : "");
            debug.reason = pick.note();
            debug.lastSpell = pick.spell().displayName();
        } else {
            // The engine rejected it despite our checks: remember, back off fast.
            debug.chosen = pick.spell().displayName() + " (failed)";
            debug.reason = "cast rejected by the spell engine";
            // The rejected spell is remembered against this target so filter skips it for that
            // target. The timer drops to 4, so another spell is tried four ticks later.
            if (ctx.target != null) {
                knownInvalid.computeIfAbsent(ctx.target.getUUID(),
                        u -> EnumSet.noneOf(SpellDefinition.class)).add(pick.spell());
            }
            decisionTimer = 4;
        }
    }

    /**
     * Builds a bucket of up to three candidates scoring at least top × (1 - looseness), then rolls
     * weighted by score squared. Example: scores 20, 17, 15 and 12 with looseness 0.25 give a cut
     * of 15, a bucket of 20, 17 and 15, and weights 400, 289 and 225 out of 914, so the best wins
     * about 44% of the time.
     */
    private Candidate pick(List<Candidate> scored, SeekerCombatProfile profile) {
        double top = scored.getFirst().score();
        double loose = top * (1.0 - profile.tier().looseness);
        List<Candidate> bucket = new ArrayList<>();
        for (Candidate c : scored) {
            if (c.score() >= loose && bucket.size() < 3) bucket.add(c);
        }
        // Gentle unpredictability: restless personalities occasionally reach
        // one step further down the list.
        if (profile.has(SeekerCombatProfile.Rule.RESTLESS) && scored.size() > bucket.size()
                && npc.getRandom().nextFloat() < 0.15f) {
            // The bucket is a prefix of the sorted list, so bucket.size() indexes the next
            // candidate, which may score below the cut.
            bucket.add(scored.get(bucket.size()));
        }
        // Weighted by score² within the bucket (favours the best, never robotic).
        double total = 0;
        // Subtracting weights walks the cumulative distribution; getFirst covers a roll left above
        // zero by floating-point rounding.
        for (Candidate c : bucket) total += c.score() * c.score();
        double roll = npc.getRandom().nextDouble() * total;
        for (Candidate c : bucket) {
            roll -= c.score() * c.score();
            if (roll <= 0) return c;
        }
        return bucket.getFirst();
    }

    // ---- post-cast bookkeeping: combos, commitments ----

    private void onCast(CombatContext ctx, SpellDefinition spell) {
        // Stamps the global cooldown and the repetition clock, then opens combo windows and melee
        // commitments that score reads.
        lastCastTick = ctx.now;
        lastUsed.put(spell, ctx.now);
        SpellAiMeta.Meta meta = SpellAiMeta.of(spell);

        // Declared combos + combo sense.
        for (SeekerCombatProfile.Combo combo : ctx.profile.combos()) {
            // Each declared combo starting from this spell opens with probability comboSense; a
            // melee follow-up also commits to melee for the same window.
            if (combo.after() == spell && npc.getRandom().nextDouble()
                    < ctx.profile.tier().comboSense) {
                combos.add(new ActiveCombo(combo, ctx.now + combo.windowTicks()));
                if (combo.meleeFollowUp()) {
                    meleeCommitUntil = Math.max(meleeCommitUntil, ctx.now + combo.windowTicks());
                }
            }
        }
        // Melee preps commit the brawl.
        if (meta.meleeBuff()) meleeCommitUntil = Math.max(meleeCommitUntil, ctx.now + 100);
        // Dashes promise the strike that follows.
        if (spell == SpellDefinition.OVERSLAM || spell == SpellDefinition.TOUCHRAM) {
            // Commit windows only extend, so a 100-tick melee-buff commitment is not shortened by
            // a later 40-tick dash.
            meleeCommitUntil = Math.max(meleeCommitUntil, ctx.now + 40);
        }
        // Targetfind/doublespell open two-spell windows for compatible spells.
        if (spell == SpellDefinition.TARGETFIND || spell == SpellDefinition.DOUBLESPELL) {
            // Opens one 80-tick combo for each compatible known spell, built with 9.0 after
            // Doublespell and 7.0 after Targetfind, so every light bolt the Seeker knows is
            // boosted.
            for (SpellDefinition next : ctx.profile.known()) {
                if (doubleCompatible(next)) {
                    combos.add(new ActiveCombo(new SeekerCombatProfile.Combo(
                            spell, next, spell == SpellDefinition.DOUBLESPELL ? 9.0 : 7.0, 80), ctx.now + 80));
                }
            }
        }
        // Restraint -> burst follow-up for everyone.
        if (meta.is(SpellAiMeta.Cat.RESTRAINT) && ctx.target != null) {
            // After any restraint with a target, known single or stream spells with damage of at
            // least 4 get a combo built with 2.5 for 60 ticks.
            for (SpellDefinition next : ctx.profile.known()) {
                SpellAiMeta.Meta nm = SpellAiMeta.of(next);
                if (nm.damage() >= 4 && (nm.is(SpellAiMeta.Cat.OFFENSIVE_SINGLE)
                        || nm.is(SpellAiMeta.Cat.OFFENSIVE_STREAM))) {
                    combos.add(new ActiveCombo(new SeekerCombatProfile.Combo(spell, next, 2.5, 60),
                            ctx.now + 60));
                }
            }
        }
    }

    /** Spells that fit a Targetfind/Doublespell follow-up: light single-target
     *  projectiles and streams. */
    static boolean doubleCompatible(SpellDefinition spell) {
        // Heavy spells are ruled out first. Among light spells, only single-target or stream
        // primaries qualify, minus three named exceptions.
        SpellAiMeta.Meta m = SpellAiMeta.of(spell);
        if (m.heavy()) return false;
        return (m.primary() == SpellAiMeta.Cat.OFFENSIVE_SINGLE
                || m.primary() == SpellAiMeta.Cat.OFFENSIVE_STREAM)
                && spell != SpellDefinition.TOUCHRAM
                && spell != SpellDefinition.THUNDERCUT
                && spell != SpellDefinition.STONEBLADE;
    }

    // ---- hard filters (rules, not scores) ----

    private @Nullable String filter(CombatContext ctx, SpellDefinition spell, SpellAiMeta.Meta meta) {
        // Returns a short reason when the spell must not be considered, or null when it is
        // allowed. Checks run broadest first: category, executor support, silence, special rites,
        // cooldown and Energy; then target, range and situational needs; then heavy-spell rules,
        // friendly fire, personality vetoes and redundancy. decide counts rejections but keeps no
        // reason.
        if (!meta.combat()) return "utility";
        if (!NpcSpellExecutor.supports(spell)) return "unsupported";
        if (BuffManager.hasFlag(npc, BuffManager.Flag.SILENCED)) return "silenced";
        if (npc.isHippolyta() && AmazonQueen.holdsBack(npc, false)) return "rite: spear only";
        if (npc.isThorPeople() && !ThorGuardians.mayCast(npc, spell)) return "volley: another Guardian just cast";
        if (SeekerManager.remainingSpellCooldownGeneric(npc, spell) > 0) return "cooldown";
        // The flag passed to energyFor is true only for emergency spells, and only when health is
        // DANGER or worse or the fight is serious.
        if (!ctx.energyFor(spell.energyCost(),
                meta.emergency() && (ctx.health.ordinal() >= CombatContext.Health.DANGER.ordinal()
                    || ctx.serious()))) return "energy";
        LivingEntity target = ctx.target;
        if (target != null && knownInvalid.getOrDefault(target.getUUID(), Set.of()).contains(spell)) return "known invalid";

        // Range, line of sight and legality apply only to enemy-aimed spells, and a null target
        // rules them out at once.
        boolean enemyAim = meta.aim() == SpellAiMeta.Aim.ENEMY;
        if (enemyAim) {
            if (target == null) return "no target";
            if (ctx.distance < meta.minRange() || ctx.distance > meta.maxRange()) return "range";
            if (meta.needs(SpellAiMeta.Req.LOS) && !ctx.los()) return "no LOS";
            if (target instanceof Player p && !npc.isValidCombatTarget(p)) return "not a legal target";
        }
        if (meta.needs(SpellAiMeta.Req.GROUNDED_TARGET) && (target == null || !target.onGround() || ctx.targetAirborne))
            return "target not grounded";
        if (meta.needs(SpellAiMeta.Req.AIRBORNE_TARGET) && !ctx.targetAirborne) return "target grounded";
        if (meta.needs(SpellAiMeta.Req.WATER) && !ctx.inWater) return "not in water";
        if (meta.needs(SpellAiMeta.Req.SHIELDED_TARGET) && !ctx.targetShielded) return "target unshielded";
        if (meta.needs(SpellAiMeta.Req.NOT_TITAN_TARGET) && ctx.targetIsTitan) return "titan resists";
        if (meta.needs(SpellAiMeta.Req.SEEKER_TARGET) && !ctx.targetIsSeeker) return "not a Seeker";
        if (meta.needs(SpellAiMeta.Req.FALLING) && !ctx.falling) return "not falling";
        if (meta.needs(SpellAiMeta.Req.FIRE_THREAT) && !ctx.fireThreat()) return "no fire threat";
        if (meta.needs(SpellAiMeta.Req.MENTAL_THREAT) && !ctx.mentalThreat()) return "no mental threat";
        if (meta.needs(SpellAiMeta.Req.PROJECTILE_THREAT) && !ctx.projectileThreat()) return "no projectile threat";
        // ARMORBURN is exempt from the melee-threat need when KielTactics is active and wants it.
        if (meta.needs(SpellAiMeta.Req.MELEE_THREAT) && !ctx.meleeThreat()
                && !(spell == SpellDefinition.ARMORBURN && KielTactics.is(ctx) && KielTactics.armorburnWanted(ctx)))
            return "no melee threat";
        if (meta.needs(SpellAiMeta.Req.MELEE_WEAPON)
                && !(npc.getMainHandItem().getItem() instanceof SwordItem)
                && !(npc.getMainHandItem().getItem() instanceof AxeItem)
                && !(npc.getMainHandItem().getItem() instanceof WillbladeItem))
            return "no melee weapon";
        // The injured ally must be within the spell's max range, compared as squared distances: a
        // maxRange of 8 allows up to 64.
        if (meta.needs(SpellAiMeta.Req.INJURED_ALLY) && (ctx.injuredAlly() == null
                || ctx.injuredAlly().distanceToSqr(npc) > meta.maxRange() * meta.maxRange()))
            return "no injured ally";
        if (meta.needs(SpellAiMeta.Req.DEFEATED_TITAN) && !npc.hasRecoveringTitan()) return "no defeated titan";
        if (meta.needs(SpellAiMeta.Req.OWN_TITAN) && ctx.ownTitans().isEmpty()) return "no own titan";
        if (meta.needs(SpellAiMeta.Req.TWO_OWN_TITANS) && ctx.ownTitans().size() < 2) return "fewer than two titans";
        // Passes only for a Titan target with an owner whose definition is not legendary.
        if (meta.needs(SpellAiMeta.Req.ENEMY_TITAN_OWNED) && !(target instanceof TitanEntity t
                && t.getOwnerUUID() != null && !t.definition().isLegendary())) return "no bonded enemy titan";
        if (meta.needs(SpellAiMeta.Req.BUFFED_TARGET) && !ctx.targetShielded
                && (target == null || !hasBeneficialMagic(target))) return "target has no magic";
        if (meta.needs(SpellAiMeta.Req.DEBUFFED_SELF_OR_ALLY) && !ctx.debuffed(npc)
                && !(ctx.injuredAlly() != null && ctx.debuffed(ctx.injuredAlly()))) return "nothing to cleanse";
        // Low-energy spells pass at 25% of max Energy or less, or while restrained: 20 of 100
        // passes, and 30 of 100 fails unless restrained.
        if (meta.needs(SpellAiMeta.Req.LOW_ENERGY) && ctx.energy > ctx.maxEnergy * 0.25
                && !ctx.selfRestrained) return "energy fine";
        if (meta.needs(SpellAiMeta.Req.PROJECTILE_FOLLOWUP) && !hasReadyFollowUp(ctx)) return "no projectile follow-up";
        // An obstacle is a stuck navigator, or a target under 8 blocks away without line of sight.
        if (meta.needs(SpellAiMeta.Req.OBSTACLE) && !npc.getNavigation().isStuck()
                && (target == null || ctx.los() || !(ctx.distance < 8))) return "no obstacle";

        // Disciplined tiers (discipline over 0.5) hold heavy spells below HIGH threat, Newlife
        // excepted. Enemy-aimed heavy spells also skip a non-Titan target below 15% health.
        if (meta.heavy()) {
            // Disciplined tiers only spend heavy spells when something's serious.
            if (ctx.threat.ordinal() < CombatContext.Threat.HIGH.ordinal()
                    && ctx.profile.tier().discipline > 0.5
                    && spell != SpellDefinition.NEWLIFE) return "not worth a heavy spell";
            if (target != null && !(target instanceof TitanEntity)
                    && target.getHealth() < target.getMaxHealth() * 0.15f && enemyAim) return "target already dying";
            // Darkvoid needs one of: EXTREME threat, three or more enemies near, own health below
            // 35%, or a Titan target above 80 health.
            if (spell == SpellDefinition.DARKVOID
                    && ctx.threat != CombatContext.Threat.EXTREME
                    && ctx.enemiesNear().size() < 3 && !(ctx.healthFraction < 0.35)
                    // A Titan with more than 80 health still earns the void.
                    && !(target instanceof TitanEntity t && t.getHealth() > 80.0F))
                return "darkvoid kept for a major fight";
        }
        // Spells with friendly fire of 0.5 or more are refused when any nearby ally stands within
        // 2.5 blocks of the target (6.25 is 2.5 squared).
        if (meta.friendlyFire() >= 0.5 && enemyAim && target != null) {
            for (LivingEntity ally : ctx.alliesNear()) {
                if (ally.distanceToSqr(target) < 6.25) return "ally next to target";
            }
        }
        // Personality hooks.
        if (KielTactics.is(ctx)) {
            // Personality vetoes run after the general rules, so they can only narrow the set
            // further.
            String kiel = KielTactics.veto(this, ctx, spell);
            if (kiel != null) return kiel;
        }
        if (GrierTactics.is(ctx)) {
            String grier = GrierTactics.veto(this, ctx, spell);
            if (grier != null) return grier;
        }
        // Redundancy comes last; a null result from it means the spell passed every filter.
        return redundant(ctx, spell, meta);
    }

    private static boolean hasBeneficialMagic(LivingEntity target) {
        // Scans every spell definition for a non-harmful buff on the target, then falls back to
        // power-ups, Hyperstride, shields and an armed fist.
        for (SpellDefinition s : SpellDefinition.values()) {
            if (BuffManager.has(target, s) && !BuffManager.isHarmful(s)) return true;
        }
        return PowerUpManager.kind(target) != null || HyperstrideManager.isActive(target)
                || CombatContext.isShielded(target) || FistManager.isArmed(target);
    }

    /** "Do not recast active buffs / stack useless effects". */
    private @Nullable String redundant(CombatContext ctx, SpellDefinition spell, SpellAiMeta.Meta meta) {
        // Blocks casts whose effect is already in place, returning the reason or null.
        LivingEntity target = ctx.target;
        if (meta.meleeBuff() && FistManager.isArmed(npc)) return "fist already armed";
        if (meta.is(SpellAiMeta.Cat.RESTRAINT) && meta.aim() == SpellAiMeta.Aim.ENEMY && target != null
                && (ctx.targetRestrained || BubbleEntity.isBubbled(target))) return "target already restrained";
        if (meta.primary() == SpellAiMeta.Cat.MENTAL && target != null
                && (SpellRules.mindImmune(target) || MindManager.isAffected(target, spell))) return "mind immune / already affected";
        if (meta.primary() == SpellAiMeta.Cat.DEFENSIVE_PERSONAL && meta.aim() == SpellAiMeta.Aim.SELF) {
            // A self-targeted shield is dead weight once one is up; Headcage
            // and Chillskin are only blocked by their own effect.
            boolean selfShielded = ctx.selfShielded
                    && spell != SpellDefinition.HEADCAGE
                    && spell != SpellDefinition.CHILLSKIN;
            // Headcage and Chillskin each check only their own effect. Other self shields are
            // blocked by any active shield, except at CRITICAL health, where a second layer is
            // allowed.
            if (spell == SpellDefinition.HEADCAGE && BuffManager.hasFlag(npc, BuffManager.Flag.MIND_GUARD))
                return "headcage up";
            if (spell == SpellDefinition.CHILLSKIN && BuffManager.has(npc, spell)) return "chillskin up";
            if ((spell == SpellDefinition.ARMORBURN || spell == SpellDefinition.LASTEDGE)
                    && BuffManager.has(npc, spell)) return "aura up";
            if (selfShielded && ctx.health != CombatContext.Health.CRITICAL) return "already shielded";
        }
        if (spell == SpellDefinition.OVERSHIELD && FieldManager.find(npc, spell) != null) return "overshield up";
        // Everfight is skipped while regenerating or above 65% health.
        if (spell == SpellDefinition.EVERFIGHT && (npc.hasEffect(MobEffects.REGENERATION) || ctx.healthFraction > 0.65)) return "no healing needed";
        // Self-cast chase spells are skipped while any listed speed effect, or the spell itself,
        // is active.
        if (meta.is(SpellAiMeta.Cat.MOBILITY_CHASE) && meta.aim() == SpellAiMeta.Aim.SELF
                && (HyperstrideManager.isActive(npc) || BuffManager.has(npc, SpellDefinition.SHADOWSPEED)
                    || BuffManager.has(npc, SpellDefinition.CUTRACE) || BuffManager.has(npc, SpellDefinition.NIMBLEFIRE)
                    || BuffManager.has(npc, SpellDefinition.SLITHERFOOT) || BuffManager.has(npc, spell))) return "already fast";
        if ((meta.primary() == SpellAiMeta.Cat.POWER_UP_SELF || meta.primary() == SpellAiMeta.Cat.POWER_UP_ALLY
                || meta.primary() == SpellAiMeta.Cat.ILLUSION) && meta.aim() == SpellAiMeta.Aim.SELF
                && BuffManager.has(npc, spell)) return "already active";
        if (spell == SpellDefinition.DOUBLESPELL && BuffManager.hasFlag(npc, BuffManager.Flag.DOUBLESPELL))
            return "doublespell primed";
        if (spell == SpellDefinition.FOG_MONSTER && ctx.fogMonsterActive()) return "fog monster already out";
        if ((spell == SpellDefinition.DARKFOG || spell == SpellDefinition.SANDSTORM
                || spell == SpellDefinition.FIRESTORM) && FieldManager.find(npc, spell) != null) return "field already active";
        if (spell == SpellDefinition.COPYKIND && BuffManager.has(npc, spell)) return "ability already copied";
        if (spell == SpellDefinition.MINDSIGHT && BuffManager.hasFlag(npc, BuffManager.Flag.FORESIGHT)) return "foresight up";
        if ((spell == SpellDefinition.CAMOFORGE && BuffManager.has(npc, spell))
                || (spell == SpellDefinition.HIDESIGHT && npc.isInvisible())) return "hidden";
        return null;
    }

    /**
     * True when a light follow-up other than Targetfind or Doublespell is nearly ready: cooldown
     * within 20 ticks, distance inside its range, and Energy of at least 1.6 times its cost plus
     * 10. Example: a 10-cost bolt needs 26 Energy.
     */
    private boolean hasReadyFollowUp(CombatContext ctx) {
        for (SpellDefinition s : ctx.profile.known()) {
            if (s == SpellDefinition.TARGETFIND || s == SpellDefinition.DOUBLESPELL || !doubleCompatible(s)) continue;
            SpellAiMeta.Meta m = SpellAiMeta.of(s);
            if (SeekerManager.remainingSpellCooldownGeneric(npc, s) <= 20
                    && ctx.distance >= m.minRange() && ctx.distance <= m.maxRange()
                    && ctx.energy >= s.energyCost() * 1.6 + 10) return true;
        }
        return false;
    }

    // ---- scoring ----

    private String note = "";

    /**
     * Scores a spell that passed the filters, in stages: a category base that returns 0 when the
     * situation does not fit, then profile multipliers and per-spell weight, a range comfort
     * bonus, retreat and combo changes, Energy discipline, a repetition penalty and personality
     * adjustments. The reason text goes to note, not to the return value.
     */
    private double score(CombatContext ctx, SpellDefinition spell, SpellAiMeta.Meta meta) {
        SeekerCombatProfile profile = ctx.profile;
        LivingEntity target = ctx.target;
        SpellAiMeta.Cat cat = meta.primary();
        double score = 0;
        String why = "";
        switch (cat) {
            case OFFENSIVE_SINGLE, OFFENSIVE_STREAM -> {
                // Base 7 plus 1.1 per damage point. Example: damage 5 gives 12.5, or 15.5 on a
                // restrained target; a shielded target costs 4 unless the spell breaks shields or
                // is Darkwave.
                score = 7 + meta.damage() * 1.1;
                why = "pressure";
                if (ctx.targetRestrained) { score += 3; why = "target held: burst"; }
                if (ctx.serious()) score += 1.5;
                if (meta.is(SpellAiMeta.Cat.ANTI_SHIELD) && ctx.targetShielded) { score += 6; why = "punch through shield"; }
                if (ctx.targetShielded && !meta.is(SpellAiMeta.Cat.ANTI_SHIELD)
                        && spell != SpellDefinition.DARKWAVE) score -= 4;
                if (spell == SpellDefinition.DARKWAVE && ctx.targetShielded) { score += 4; why = "darkwave ignores honorguard"; }
                if (spell == SpellDefinition.THUNDERCUT && ctx.distance <= 3.5) { score += 4; why = "electrified strike"; }
                if (spell == SpellDefinition.STONEBLADE && ctx.targetFast) score -= 2; // slow strike
                if ((spell == SpellDefinition.HYDROLASH || spell == SpellDefinition.RIPTIDE)
                        && (npc.isOnFire() || (target != null && target.isOnFire()))) score += 3;
                if ((spell == SpellDefinition.ACIDHEART || spell == SpellDefinition.POISONFANG
                        || spell == SpellDefinition.POISONHEAT) && ctx.targetIsTitan) score -= 2; // titans resist
                // Offensive spells that also dash grow with aggression and melee preference but
                // lose 6 under 3 blocks.
                if (meta.is(SpellAiMeta.Cat.MOBILITY_CHASE)) {
                    score += profile.aggression() * 3 + profile.meleePreference() * 3;
                    if (ctx.distance < 3) score -= 6; // too close to dart
                    why = "charge in";
                }
                if (ownTitanEngaging(ctx)) { score += 1.5; why = "ranged support for my Titan"; }
            }
            case OFFENSIVE_AOE -> {
                int cluster = ctx.cluster();
                // Each extra enemy in the cluster adds 4. Example: damage 4 with a cluster of 3
                // gives 4 + 4 + 8 = 16, minus 8 times friendly fire for each ally at the target.
                score = 4 + meta.damage() + (cluster - 1) * 4.0;
                why = cluster > 1 ? "cluster of " + cluster : "area pressure";
                // A lone target at MEDIUM threat or lower costs 4.
                if (cluster <= 1 && ctx.threat.ordinal() <= CombatContext.Threat.MEDIUM.ordinal()) score -= 4;
                score -= ctx.alliesAtTarget() * meta.friendlyFire() * 8;
                if (meta.is(SpellAiMeta.Cat.RESTRAINT) && ctx.targetFast) score += 2;
                if (spell == SpellDefinition.ABYSSALFALL && ctx.targetIsTitan) score += 3;
            }
            case OFFENSIVE_MELEE -> {
                // Melee spells need a grounded, visible target within 7 blocks, or within 3.5 when
                // the profile avoids melee; otherwise the score is 0.
                if (target == null || ctx.distance > 7 || !ctx.los() || ctx.targetAirborne) return 0;
                if (profile.has(SeekerCombatProfile.Rule.AVOIDS_MELEE) && ctx.distance > 3.5) return 0;
                score = 8 + meta.damage() + profile.meleePreference() * 7;
                why = "close enough to strike";
                if (ctx.distance <= 3) score += 3;
                if (ctx.targetRestrained) { score += 3; why = "free hit on held target"; }
                // At CRITICAL health melee loses 6 unless the profile never retreats.
                if (ctx.health == CombatContext.Health.CRITICAL && !profile.has(SeekerCombatProfile.Rule.NO_RETREAT)) score -= 6;
            }
            case RESTRAINT -> {
                // Control mixes controlBias with the spell's control value; a later reason in this
                // branch overwrites an earlier one.
                score = 4 + profile.controlBias() * 8 + meta.control();
                why = "control";
                if (ctx.targetFast || ctx.targetFleeing) { score += 5; why = "stop a fast/escaping target"; }
                if (ctx.meleeThreat() && profile.meleePreference() < 0.5) { score += 4; why = "keep the brawler off me"; }
                if (ownTitanEngaging(ctx)) { score += 3; why = "pin it for my Titan"; }
                if (ctx.serious()) score += 2;
                // Titans resist restraint: -3 above 150 max health, otherwise -1.
                if (ctx.targetIsTitan) score -= target != null && target.getMaxHealth() > 150 ? 3 : 1;
                if (spell == SpellDefinition.STOPGLUE && target != null
                        && target.hasEffect(MobEffects.MOVEMENT_SLOWDOWN)) { score += 3; why = "glue hardened by frost"; }
                if (spell == SpellDefinition.BUBBLELIFT && ctx.health.ordinal() >= CombatContext.Health.DANGER.ordinal()) { score += 4; why = "bubble the threat away"; }
                // Spidertouch discards the score built so far and restarts from 0.
                if (spell == SpellDefinition.SPIDERTOUCH) {
                    // Spidertouch is a grapple: only worth it against a target
                    // well above us or one running away.
                    score = 0;
                    why = "grapple";
                    if (target != null && target.getY() - npc.getY() > 3.0
                            || (target != null && ctx.targetFleeing)) {
                        score = 7 + profile.aggression() * 3;
                    }
                }
                // Slipsnare loses 4 unless the target is fleeing or closing in from more than 6
                // blocks.
                if (spell == SpellDefinition.SLIPSNARE && !ctx.targetFleeing
                        && !(ctx.distance > 6 && target != null && isApproaching(target, npc))) score -= 4;
            }
            case MENTAL -> {
                score = 4 + profile.controlBias() * 8 + meta.control();
                why = "mental warfare";
                if (ctx.targetIsSeeker) score += 3;
                if (ctx.meleeThreat() && (spell == SpellDefinition.DARKSLEEP || spell == SpellDefinition.UNDERFEAR)) {
                    score += 3; why = "disable the melee threat";
                }
                if (spell == SpellDefinition.OVERSIGHT) {
                    // Oversight replaces the mental base: 8 at PRESSURED or worse, otherwise 2.
                    score = ctx.health.ordinal() >= CombatContext.Health.PRESSURED.ordinal() ? 8 : 2;
                    why = "vanish from its sight";
                }
                if (meta.is(SpellAiMeta.Cat.OFFENSIVE_AOE)) {
                    score += (ctx.cluster() - 1) * 2.5 - ctx.alliesAtTarget() * meta.friendlyFire() * 6;
                }
                // Flashbulb loses 5 unless the target's view points roughly at the NPC.
                if (spell == SpellDefinition.FLASHBULB && target != null
                        && !looksAt(target, npc)) score -= 5; // must blind its gaze
            }
            case ANTI_SHIELD -> { score = 16; why = "break its shield"; }
            case ANTI_MAGIC -> {
                score = 0;
                why = "dispel";
                // Each anti-magic spell sets its own fixed score; unlisted ones stay at 0 and are
                // dropped.
                if (spell == SpellDefinition.BANEBOUND) {
                    score = 8 + profile.controlBias() * 4 + (ctx.targetIsSeeker ? 3 : 0);
                } else if (spell == SpellDefinition.HEXKILL) {
                    // Only worth burning on a shielded or buffed target.
                    if (target != null && (ctx.targetShielded || hasBeneficialMagic(target))) {
                        score = 10;
                        why = "destroy its magic";
                    }
                } else if (spell == SpellDefinition.BREAKSPELL) {
                    score = 9 + (ctx.selfRestrained ? 6 : 0);
                    why = "cleanse";
                } else if (spell == SpellDefinition.POWERDRAIN) {
                    score = 5 + (target instanceof Player ? 3 : 0);
                    why = "drain its Energy";
                } else if (spell == SpellDefinition.SORROWBOND) {
                    score = 11 + profile.controlBias() * 3;
                    why = "sever the Titan bond";
                } else if (spell == SpellDefinition.WEAKENSHADE) {
                    score = 6 + profile.controlBias() * 4;
                    why = "weaken its attacks";
                }
            }
            case DEFENSIVE_PERSONAL -> {
                // Personal defence needs a live threat: recent hits, a melee or projectile threat,
                // or a target under 6 blocks that is closing in. Spells tied to fire, mental or
                // projectile threats skip this gate because filter already required that threat.
                boolean underThreat = recentHitsNow(ctx) > 0 || ctx.meleeThreat() || ctx.projectileThreat()
                        || ctx.distance < 6 && target != null && isApproaching(target, npc);
                if (!underThreat && !meta.needs(SpellAiMeta.Req.FIRE_THREAT)
                        && !meta.needs(SpellAiMeta.Req.MENTAL_THREAT)
                        && !meta.needs(SpellAiMeta.Req.PROJECTILE_THREAT)) return 0;
                score = 5 + profile.defensiveBias() * 8 + meta.defense();
                why = "incoming danger";
                if (ctx.health == CombatContext.Health.DANGER) score += 5;
                if (ctx.health == CombatContext.Health.CRITICAL) { score += 9; why = "about to fall"; }
                if (spell == SpellDefinition.HONORGUARD && (ctx.now - lastSpellHit < 60
                        || target instanceof SeekerNpcEntity se && se.isCastingAnimation())) {
                    score += 4; why = "spell incoming";
                }
                if (spell == SpellDefinition.ARMORBRAND && recentHitsNow(ctx) >= 2) { score += 3; why = "sustained damage"; }
                if (spell == SpellDefinition.LIGHTCOAT) score -= 1;
                // Calm and healthy lowers defence by 4 so shields are not cast idly.
                if (!ctx.serious() && ctx.health == CombatContext.Health.HEALTHY) score -= 4;
            }
            case DEFENSIVE_GROUP -> {
                // Counts allies within 5 blocks that were hit or are under 60% health; fewer than
                // two returns 0 unless this Seeker is at CRITICAL.
                int hurtAllies = 0;
                for (LivingEntity ally : ctx.alliesNear()) {
                    if (ally.distanceToSqr(npc) < 25 && (ally.getLastHurtByMob() != null
                            || ally.getHealth() < ally.getMaxHealth() * 0.6f)) hurtAllies++;
                }
                if (hurtAllies < 2 && ctx.health != CombatContext.Health.CRITICAL) return 0;
                score = 9 + hurtAllies * 3 + profile.supportBias() * 4;
                why = hurtAllies + " allies under fire";
            }
            case HEALING -> {
                score = 0;
                why = "heal";
                if (spell == SpellDefinition.EVERFIGHT) {
                    // Less worth it while a meleer hangs on.
                    score = 6 + (1 - ctx.healthFraction) * 14 - (ctx.meleeThreat() ? 4 : 0);
                    why = "regenerate";
                } else if (spell == SpellDefinition.NEWLIFE) {
                    score = ctx.serious() || ctx.enemiesNear().size() >= 3
                            ? 13 + profile.supportBias() * 6 : 0;
                    why = "bring my Titan back";
                } else if (ctx.injuredAlly() != null) {
                    LivingEntity ally = ctx.injuredAlly();
                    // Ally heals scale with missing health: an ally at 25% scores 6 + 13.5 plus
                    // the support bias term.
                    score = 6 + (1 - ally.getHealth() / ally.getMaxHealth()) * 18 + profile.supportBias() * 5;
                    why = "heal " + ally.getName().getString();
                    if (spell == SpellDefinition.CHANNELMIGHT && ctx.meleeThreat()) score -= 6;
                }
            }
            case MOBILITY_CHASE -> {
                score = 0;
                why = "chase";
                // The chase branches are exclusive and checked in order, so the first match sets
                // the score.
                if (spell == SpellDefinition.NEWFURY) {
                    score = ctx.selfRestrained ? 12 : 7;
                    why = ctx.selfRestrained ? "break free" : "recover Energy";
                } else if (spell == SpellDefinition.OCEANKIND) {
                    score = 6; why = "go aquatic";
                } else if (retreating() && meta.is(SpellAiMeta.Cat.MOBILITY_ESCAPE)) {
                    score = 10 + profile.defensiveBias() * 4; why = "escape";
                } else if (ctx.meleeThreat() && profile.meleePreference() < 0.3
                        && meta.is(SpellAiMeta.Cat.MOBILITY_ESCAPE)) {
                    score = 8 + profile.defensiveBias() * 3; why = "make space";
                } else if (target != null && ctx.distance > profile.preferredRange() + 6 || ctx.targetFleeing) {
                    score = 5 + profile.aggression() * 4 + profile.meleePreference() * 3;
                    why = "close the gap";
                    if (ctx.distance < 5) score = 0; // already close enough
                } else if (profile.meleePreference() >= 0.6 && ctx.distance > 5 && ctx.distance < 14
                        && hasMeleeBuffReady(ctx)) {
                    score = 6 + profile.meleePreference() * 3;
                    why = "rush in for a fist strike";
                }
                // RESTLESS adds 2 only to a chase that already scored.
                if (profile.has(SeekerCombatProfile.Rule.RESTLESS) && score > 0) score += 2;
            }
            case MOBILITY_VERTICAL -> {
                score = 0;
                why = "vertical";
                // Featherdrop scores 20 outright, above any other vertical option.
                if (spell == SpellDefinition.FEATHERDROP) { score = 20; why = "falling"; }
                else if (target != null && target.getY() - npc.getY() > 3 && ctx.distance < 14) {
                    score = 8 + profile.aggression() * 2; why = "reach it above";
                } else if (retreating()) { score = 8; why = "leap away"; }
                else if (profile.has(SeekerCombatProfile.Rule.RESTLESS) && ctx.distance > 6 && ctx.distance < 14
                        && hasMeleeBuffReady(ctx)) { score = 6; why = "leap into melee"; }
            }
            case PORTAL -> {
                score = 0;
                why = "reposition";
                // Ghostwalk scores 7. Other portals need a retreat within 8 blocks, or a melee
                // threat against a profile that dislikes melee.
                if (spell == SpellDefinition.GHOSTWALK) { score = 7; why = "pass the obstacle"; }
                else if (retreating() && ctx.distance < 8) { score = 11; why = "escape through a portal"; }
                else if (ctx.meleeThreat() && profile.meleePreference() < 0.3) { score = 6; why = "slip out of melee"; }
            }
            case POWER_UP_SELF, POWER_UP_ALLY, POWER_UP_TITAN -> {
                // Power-ups score only in serious fights, Soulburn excepted, and several spells
                // below can still return 0.
                if (!ctx.serious() && spell != SpellDefinition.SOULBURN) return 0;
                score = 6 + profile.supportBias() * 4;
                why = "power up";
                if (spell == SpellDefinition.STRIKEMODE) {
                    // With TITAN_BUFFER, Strikemode goes to a fighting own Titan that has no
                    // power-up. Otherwise it is dropped if the Seeker already holds a power-up.
                    var t = fightingTitan(ctx);
                    if (profile.has(SeekerCombatProfile.Rule.TITAN_BUFFER) && t != null
                            && PowerUpManager.kind(t) == null) {
                        score += 10; why = "Strikemode my Titan";
                    } else if (PowerUpManager.kind(npc) != null) return 0;
                } else if (spell == SpellDefinition.OVERMODE) {
                    if (PowerUpManager.kind(npc) == PowerUpManager.Kind.OVER
                            || ctx.healthFraction < 0.4) return 0;
                    score += 3 + profile.aggression() * 3;
                    why = "experimental transformation";
                } else if (spell == SpellDefinition.POWERMARK) {
                    if (BuffManager.has(npc, spell)) return 0;
                } else if (spell == SpellDefinition.COPYKIND) {
                    // Copy from a fighting Titan, else from any own Titan.
                    var t = fightingTitan(ctx);
                    if (t == null) t = ctx.ownTitans().isEmpty() ? null : ctx.ownTitans().getFirst();
                    if (t == null || !CopiedPowers.copyable(t)) return 0;
                    score += 3; why = "borrow my Titan's power";
                } else if (spell == SpellDefinition.BLOODRANK) {
                    // Drastic, so extreme threats only.
                    score = ctx.threat == CombatContext.Threat.EXTREME ? 9 : 0;
                    why = "sacrifice for power";
                } else if (spell == SpellDefinition.POWERLOCK) {
                    // Desperation only.
                    score = ctx.healthFraction < 0.4
                            && ctx.threat == CombatContext.Threat.EXTREME ? 8 : 0;
                    why = "desperate power";
                } else if (spell == SpellDefinition.LIGHTEDGE) {
                    // Only within the blade's reach.
                    if (ctx.distance > 8) return 0;
                    score += profile.meleePreference() * 4;
                    why = "sharpen my blade";
                } else if (spell == SpellDefinition.MINDSIGHT) {
                    // Foresight is for close duels, not crowds.
                    score = ctx.enemiesNear().size() <= 2 && ctx.distance < 12
                            ? 6 + (ctx.targetFast ? 3 : 0) : 0;
                    why = "duel foresight";
                }
            }
            case UTILITY -> {
                score = 0;
                why = "setup";
                // Doublespell needs a ready follow-up and a serious fight, so its combo can pay
                // off at once.
                if (spell == SpellDefinition.DOUBLESPELL && hasReadyFollowUp(ctx) && ctx.serious()) {
                    score = 8; why = "double the next bolt";
                } else if (spell == SpellDefinition.TARGETFIND && (ctx.targetFast || ctx.targetAirborne
                        || ctx.distance > 16)) {
                    score = 7; why = "lock for homing shots";
                } else if (spell == SpellDefinition.SOULBURN && ctx.healthFraction > 0.5 && ctx.serious()) {
                    score = 9; why = "burn health for Energy";
                }
            }
            case ILLUSION -> {
                score = 0;
                why = "deception";
                // Darkfog scores while retreating, or as an ambush only when a declared combo
                // starts from it.
                if (spell == SpellDefinition.DARKFOG) {
                    // Retreat smoke or an ambush setup.
                    if (retreating()) { score = 10; why = "fog to escape"; }
                    else if (ctx.serious() && ctx.distance > 4 && comboStarts(ctx, spell)) {
                        score = 7; why = "fog ambush setup";
                    }
                } else if (spell == SpellDefinition.THOUGHTSPECTER) {
                    // Counts nearby enemies that are mobs targeting this NPC; two or more justify
                    // decoys.
                    long hunters = 0;
                    for (LivingEntity e : ctx.enemiesNear()) {
                        if (e instanceof Mob m && m.getTarget() == npc) hunters++;
                    }
                    if (hunters >= 2 || (ctx.serious() && ctx.healthFraction < 0.6)) {
                        score = 8; why = "decoys draw them off";
                    }
                } else if (spell == SpellDefinition.CAMOFORGE || spell == SpellDefinition.HIDESIGHT) {
                    if (retreating()) { score = 9; why = "vanish"; }
                    else if (profile.has(SeekerCombatProfile.Rule.RESTLESS) && ctx.serious() && ctx.distance > 6
                            && comboStarts(ctx, spell)) { score = 5; why = "stealth reposition"; }
                }
            }
            case CONJURING -> {
                score = 0;
                why = "conjure";
                // Fog Monster scores 9 with two or more enemies near, a target under 9 blocks, or
                // a serious fight, plus 3 for FIGHTS_FROM_BEHIND.
                if (spell == SpellDefinition.FOG_MONSTER && (ctx.enemiesNear().size() >= 2
                        || ctx.distance < 9 || ctx.serious())) {
                    score = 9 + (profile.has(SeekerCombatProfile.Rule.FIGHTS_FROM_BEHIND) ? 3 : 0);
                    why = "frontline construct";
                }
            }
            default -> { return 0; }
        }
        // A base of zero or below ends scoring here, before multipliers and bonuses could lift it.
        if (score <= 0) return 0;

        // Profile weighting: category tendencies + per-spell softening.
        if (meta.damage() > 0 && (cat == SpellAiMeta.Cat.OFFENSIVE_SINGLE || cat == SpellAiMeta.Cat.OFFENSIVE_STREAM
                || cat == SpellAiMeta.Cat.OFFENSIVE_AOE || cat == SpellAiMeta.Cat.OFFENSIVE_MELEE)) {
            // Category multipliers are 1.0 at a bias of 0.5: aggression 0.5 gives 0.8 + 0.2, and a
            // defensive bias of 1.0 gives 1.3.
            score *= 0.8 + profile.aggression() * 0.4;
        }
        if (cat == SpellAiMeta.Cat.DEFENSIVE_PERSONAL || cat == SpellAiMeta.Cat.DEFENSIVE_GROUP) {
            score *= 0.7 + profile.defensiveBias() * 0.6;
        }
        if (cat == SpellAiMeta.Cat.RESTRAINT || cat == SpellAiMeta.Cat.MENTAL
                || cat == SpellAiMeta.Cat.ANTI_MAGIC || cat == SpellAiMeta.Cat.ANTI_SHIELD) {
            score *= 0.7 + profile.controlBias() * 0.6;
        }
        if (cat == SpellAiMeta.Cat.HEALING || cat == SpellAiMeta.Cat.POWER_UP_ALLY
                || cat == SpellAiMeta.Cat.POWER_UP_TITAN) {
            score *= 0.7 + profile.supportBias() * 0.6;
        }
        // The profile's per-spell weight scales the whole result.
        score *= profile.weight(spell);

        // Comfort band: prefer its preferred distance when free to choose.
        if (meta.aim() == SpellAiMeta.Aim.ENEMY && meta.maxRange() > 0) {
            // Example: a range of 0 to 20 gives a midpoint of 10; with a preferred range of 6 the
            // centre is min(10, 8) = 8, so distances strictly between 4 and 12 earn 1.5.
            double mid = (meta.minRange() + meta.maxRange()) * 0.5;
            if (Math.abs(ctx.distance - Math.min(mid, profile.preferredRange() + 2)) < 4) score += 1.5;
        }

        // Commitments & combos.
        if (retreating() && (meta.is(SpellAiMeta.Cat.MOBILITY_ESCAPE) || cat == SpellAiMeta.Cat.HEALING
                || cat == SpellAiMeta.Cat.DEFENSIVE_PERSONAL)) score += 5;
        // While retreating, damage spells other than single-target ones lose appeal.
        if (retreating() && meta.damage() > 0
                && cat != SpellAiMeta.Cat.OFFENSIVE_SINGLE) score -= 4;
        // Every active combo that boosts this spell adds its bonus, so overlapping combos stack.
        for (ActiveCombo combo : combos) {
            if (combo.combo().boost() == spell) {
                score += combo.combo().bonus();
                why += " [combo after " + combo.combo().after().displayName() + "]";
            }
        }
        // A melee-committed Seeker without an armed fist favours the prep spells.
        if (meleeCommitted() && meta.meleeBuff() && !FistManager.isArmed(npc)) score += 2;

        // Energy discipline: stingy tiers avoid expensive spells when calm.
        double costRatio = spell.energyCost() / ctx.maxEnergy;
        // At LOW threat or below, cost is penalised. Example: 20 Energy of 100 with discipline 0.8
        // loses 0.2 × 30 × 0.8 = 4.8, plus 3.2 more because the cost exceeds 12.
        if (ctx.threat.ordinal() <= CombatContext.Threat.LOW.ordinal()) {
            score -= costRatio * 30 * profile.tier().discipline;
            if (spell.energyCost() > 12) score -= 4 * profile.tier().discipline;
        }
        // Below 40% Energy, non-emergency spells lose a further 15 per unit of cost ratio, times
        // discipline.
        if (ctx.energy < ctx.maxEnergy * 0.4 && !meta.emergency()) {
            score -= costRatio * 15 * profile.tier().discipline;
        }
        if (meta.heavy()) score -= 3 * profile.tier().discipline;

        // Repetition penalty (soft): don't spam one weak spell.
        Long last = lastUsed.get(spell);
        // Repeats within 120 ticks lose 1 for strong single-target spells (damage 4 or more) and 3
        // for all others.
        if (last != null && ctx.now - last < 120) {
            score -= (meta.damage() >= 4 && meta.primary() == SpellAiMeta.Cat.OFFENSIVE_SINGLE) ? 1 : 3;
        }

        // Personality tactics shape the result.
        if (KielTactics.is(profile)) score = KielTactics.adjust(this, ctx, spell, score);
        // Personality adjustments receive the fully adjusted score and may replace it.
        if (GrierTactics.is(profile)) score = GrierTactics.adjust(this, ctx, spell, score);

        // note is written only when scoring reaches the end; early returns leave the old value,
        // but they return 0, which is below MIN_SCORE and never used.
        note = why;
        return score;
    }

    /**
     * True when any declared combo starts from the spell, so a setup spell has a planned payoff.
     */
    private boolean comboStarts(CombatContext ctx, SpellDefinition spell) {
        for (SeekerCombatProfile.Combo combo : ctx.profile.combos()) {
            if (combo.after() == spell) return true;
        }
        return false;
    }

    /**
     * A melee buff counts as ready when it is off cooldown and affordable; an already armed fist
     * also counts.
     */
    private boolean hasMeleeBuffReady(CombatContext ctx) {
        for (SpellDefinition s : ctx.profile.known()) {
            if (SpellAiMeta.of(s).meleeBuff() && SeekerManager.remainingSpellCooldownGeneric(npc, s) <= 0
                    && ctx.energy >= s.energyCost()) return true;
        }
        return FistManager.isArmed(npc);
    }

    // ---- helpers ----

    /** Tick of the last cast of {@code spell}, for personality tactics. */
    @Nullable Long lastUsedTick(SpellDefinition spell) { return lastUsed.get(spell); }

    /** Commit to melee until {@code tick}. */
    void commitMelee(long tick) { meleeCommitUntil = Math.max(meleeCommitUntil, tick); }

    /**
     * Reports the whole hit-window count, not just melee hits, but only while a melee hit landed
     * within the last 60 ticks.
     */
    int recentMeleeHits(CombatContext ctx) {
        return ctx.now - lastMeleeHit <= 60 ? recentHitsNow(ctx) : 0;
    }

    /**
     * Reports the count only while its window is at most 100 ticks old, otherwise 0.
     */
    private int recentHitsNow(CombatContext ctx) {
        return ctx.now - recentHitsWindowStart <= 100 ? recentHits : 0;
    }

    /** Is one of my Titans actively fighting near its target? */
    private boolean ownTitanEngaging(CombatContext ctx) {
        return fightingTitan(ctx) != null;
    }

    /**
     * Returns the first own Titan whose living target is within 10 blocks of it (100 is 10
     * squared).
     */
    private @Nullable TitanEntity fightingTitan(CombatContext ctx) {
        for (TitanEntity t : ctx.ownTitans()) {
            if (t.getTarget() != null && t.getTarget().isAlive()
                    && t.distanceToSqr(t.getTarget()) < 100) return t;
        }
        return null;
    }

    /** Is `mover` generally heading toward `watched`? */
    private static boolean isApproaching(LivingEntity mover, LivingEntity watched) {
        // Near-coincident positions return false to avoid normalising a zero vector; otherwise
        // velocity along the direction must exceed 0.04 blocks per tick.
        Vec3 toward = watched.position().subtract(mover.position());
        if (toward.lengthSqr() <= 1.0e-5) return false;
        return mover.getDeltaMovement().dot(toward.normalize()) > 0.04;
    }

    /** Does `observer` look roughly at `subject`? */
    private static boolean looksAt(LivingEntity observer, LivingEntity subject) {
        // A dot product over 0.6 between the view vector and the eye-to-eye direction means within
        // about 53 degrees.
        Vec3 toward = subject.getEyePosition().subtract(observer.getEyePosition()).normalize();
        return observer.getViewVector(1.0f).dot(toward) > 0.6;
    }

    /**
     * Chooses the entity handed to the executor as the aim, by the spell's aim type; ALLY_ONLY
     * yields null when no injured ally exists.
     */
    private @Nullable LivingEntity aimFor(CombatContext ctx, SpellDefinition spell) {
        SpellAiMeta.Meta meta = SpellAiMeta.of(spell);
        return switch (meta.aim()) {
            case ENEMY -> ctx.target;
            case SELF -> spell == SpellDefinition.DARKFOG
                    ? ctx.target // the fog is centred on the target
                    : npc;
            case ALLY_ONLY -> ctx.injuredAlly();
            case ALLY_OR_SELF -> {
                if (spell == SpellDefinition.STRIKEMODE
                        && ctx.profile.has(SeekerCombatProfile.Rule.TITAN_BUFFER)) {
                    var t = fightingTitan(ctx);
                    if (t != null && PowerUpManager.kind(t) == null) {
                        yield t;
                    }
                }
                // Lightcoat or Breakspell go to the injured ally only when the Seeker itself is
                // not debuffed, and Breakspell also needs the ally to be debuffed.
                if ((spell == SpellDefinition.LIGHTCOAT || spell == SpellDefinition.BREAKSPELL)) {
                    LivingEntity ally = ctx.injuredAlly();
                    if (ally != null && (spell != SpellDefinition.BREAKSPELL || ctx.debuffed(ally))
                            && !ctx.debuffed(npc)) yield ally;
                }
                yield npc;
            }
            case OWN_TITAN -> {
                // Prefers a Titan already fighting, then the first own Titan, else null.
                var t = fightingTitan(ctx);
                yield t != null ? t
                        : (ctx.ownTitans().isEmpty() ? null : ctx.ownTitans().getFirst());
            }
        };
    }
}
