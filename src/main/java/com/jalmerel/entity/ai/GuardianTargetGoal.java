/*
 * Picks a target for a guardian titan by scanning the living entities around its guard home and
 * scoring each one. The score is a priority band plus a distance term, with adjustments for zones
 * and awareness. The titan switches only when a clearly better candidate appears. canUse runs the
 * scan on a jittered cooldown and stores the winner in selected, and start hands it to the titan
 * as its target. canContinueToUse keeps the goal running while that entity lives, is still the
 * titan's target and stays within the chase radius of home. classOf sorts each entity into a class
 * that score turns into a band, and friendly and hostileSeeker decide who is excluded.
 */
package com.jalmerel.entity.ai;

import com.jalmerel.entity.TitanEntity;
import com.jalmerel.faction.FactionRelationService;
import com.jalmerel.npc.SeekerFaction;
import com.jalmerel.npc.SeekerNpcEntity;
import com.jalmerel.titan.TitanControl;
import com.jalmerel.titan.guardian.GuardianBrain;
import com.jalmerel.titan.guardian.GuardianNetwork;
import com.jalmerel.titan.guardian.GuardianSettings;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Chooses guarded-seeker threats by priority, awareness, zones and safety rules. */
public final class GuardianTargetGoal extends Goal {
    /**
     * Minimum ticks between scans; canUse adds 0 to 4 random ticks on top so scans from several
     * guardians do not line up.
     */
    private static final int SCAN_INTERVAL = 20;
    private final TitanEntity titan;
    private @Nullable LivingEntity selected;
    /**
     * Counts down on each canUse call; it starts at 0, so the first call decrements it to -1 and
     * scans at once.
     */
    private int scanCooldown;

    public GuardianTargetGoal(TitanEntity titan) { this.titan = titan; this.setFlags(EnumSet.of(Flag.TARGET)); }

    @Override public boolean canUse() {
        if (!this.titan.isGuardian() || this.titan.level().isClientSide
                || TitanControl.controlled(this.titan) || this.titan.isRecalling()) return false;
        // Pre-decrement: the scan below only runs on calls where the counter reaches zero or less.
        if (--this.scanCooldown > 0) return false;
        this.scanCooldown = SCAN_INTERVAL + this.titan.getRandom().nextInt(5);
        GuardianSettings settings = this.titan.guardianSettings();
        Vec3 home = GuardianBrain.home(this.titan);
        double radius = settings.guardRadius();
        LivingEntity current = this.titan.getTarget();
        // The current target gets the same score as the candidates; with no live target, MAX_VALUE
        // lets any accepted candidate pass the switching margin below.
        double currentScore = current != null && current.isAlive() ? score(current, settings, home, radius) : Double.MAX_VALUE;

        LivingEntity best = null, second = null;
        double bestScore = Double.MAX_VALUE, secondScore = Double.MAX_VALUE;
        // The box spans the radius horizontally and half the radius plus 8 vertically, and the
        // filter then trims it to a horizontal circle; for example, radius 32 gives a box 64 wide
        // and 24 up and down from home.
        AABB area = new AABB(home, home).inflate(radius, radius * 0.5 + 8.0, radius);
        for (LivingEntity candidate : this.titan.level().getEntitiesOfClass(LivingEntity.class, area,
                entity -> entity != this.titan && entity.isAlive()
                        && GuardianBrain.horizontalDistSqr(entity.position(), home) <= radius * radius)) {
            double value = score(candidate, settings, home, radius);
            // 9900 is the sentinel score returns for entities that must never be targeted.
            if (value >= 9900.0) continue;
            // Attackers and guardians with awareness of 3 or more skip the line-of-sight check.
            boolean seen = settings.awareness() >= 3 || classOf(candidate) == 0
                    || this.titan.getSensing().hasLineOfSight(candidate);
            if (!seen) continue;
            // Keeps the two lowest scores, shifting the previous best down to second.
            if (value < bestScore) {
                second = best; secondScore = bestScore; best = candidate; bestScore = value;
            } else if (value < secondScore) { second = candidate; secondScore = value; }
        }
        // At awareness 5 or more, the runner-up is passed to the guardian network so another
        // guardian can take it.
        if (second != null && settings.awareness() >= 5) GuardianNetwork.share(this.titan, second, false);
        // A switch needs a lead of more than 50: against a current score of 120, a best of 75 is
        // ignored (75 ≥ 70) but 65 wins. Distance adds at most 20 inside the circle, so within one
        // band only zone or awareness adjustments can cause a switch.
        if (best == null || best == current || bestScore >= currentScore - 50.0) return false;
        this.selected = best;
        return true;
    }

    /** Lower score wins. Band values encode explicit priority independent of distance. */
    private double score(LivingEntity entity, GuardianSettings settings, Vec3 home, double radius) {
        // Worked example under BALANCED: a hostile titan 16 blocks out with radius 32 scores 100 +
        // 16/32·20 = 110, drops to −40 inside the zone, and gains 50 at awareness 4 or more if it
        // is neither close nor in the zone.
        int kind = classOf(entity);
        if (kind == 99) return 9900.0;
        // HOLD_POSITION ignores plain mobs entirely.
        if (settings.mode() == GuardianSettings.Mode.HOLD_POSITION && kind == 3) return 9900.0;
        int band = switch (settings.priority()) {
            case TITANS_FIRST -> kind == 1 ? 0 : kind == 0 ? 1 : kind == 2 ? 2 : 3;
            case SEEKERS_FIRST -> kind == 2 ? 0 : kind == 0 ? 1 : kind == 1 ? 2 : 3;
            case MOBS_FIRST -> kind == 3 ? 0 : kind == 0 ? 1 : kind == 1 ? 2 : 3;
            // Attackers of players get band 0 and other attackers band 1, and every other class
            // moves down one band, so mobs land in band 4.
            case PROTECT_PLAYERS -> kind == 0 ? (attacksPlayer(entity) ? 0 : 1) : kind + 1;
            case BALANCED -> kind;
        };
        double distance = Math.sqrt(GuardianBrain.horizontalDistSqr(entity.position(), home));
        double value = band * 100.0 + distance / Math.max(1.0, radius) * 20.0;
        BlockPos zone = settings.zone();
        // In zone means within 10 blocks (100 = 10²) of the zone block's centre, measured in 3D.
        boolean inZone = zone != null && entity.position().distanceToSqr(Vec3.atCenterOf(zone)) <= 100.0;
        if (inZone) value -= 150.0;
        if (settings.awareness() >= 4) {
            // Awareness penalises foes that are not attackers, zone entrants or close to home.
            boolean justified = kind == 0 || inZone || distance <= radius * 0.5;
            if (!justified) value += 50.0;
            // Hostile titans inside half the radius get an extra pull of 60.
            if (kind == 1 && distance <= radius * 0.5) value -= 60.0;
        }
        return value;
    }

    /** 0 attackers, 1 hostile titans, 2 hostile seekers/players, 3 mobs, 99 never. */
    private int classOf(LivingEntity entity) {
        // The exclusions come first, so an invisible, protected or friendly entity is never
        // treated as an attacker, even if it hit the titan.
        if (entity == this.titan || entity.isInvisible() || !TitanControl.validCombatTarget(this.titan, entity)) return 99;
        if (entity instanceof TitanEntity p && p.isLimitedInvisibilityActive()) return 99;
        if (entity instanceof Player player && (player.isCreative() || player.isSpectator())) return 99;
        if (this.friendly(entity)) return 99;
        boolean pvp = this.titan.level().getServer() != null && this.titan.level().getServer().isPvpAllowed();
        // With PvP off, players are only eligible for story guardians.
        if (entity instanceof Player && !pvp && !titan.isStoryGuardian()) return 99;
        LivingEntity attacks = entity instanceof Mob mob ? mob.getTarget() : null;
        // Grouped by operator precedence: a mob aiming at this titan or a friend, an entity that
        // hurt a friend within the last 100 ticks, or whoever hurt this titan within 200 ticks
        // each count as attackers.
        if (attacks != null && (attacks == this.titan || this.friendly(attacks))
                || entity.getLastHurtMob() != null
                        && entity.tickCount - entity.getLastHurtMobTimestamp() < 100
                        && this.friendly(entity.getLastHurtMob())
                || this.titan.getLastHurtByMob() == entity
                        && this.titan.tickCount - this.titan.getLastHurtByMobTimestamp() < 200) return 0;
        // Other titans are hostile when their faction is an enemy, when a hostile seeker owns
        // them, or, for story guardians, whenever they have any owner.
        if (entity instanceof TitanEntity other) return FactionRelationService.areEnemies(this.titan, other) ? 1 :
                other.getOwner() instanceof SeekerNpcEntity seeker && hostileSeeker(seeker) ? 1 :
                titan.isStoryGuardian() && other.getOwnerUUID() != null ? 1 : 99;
        if (entity instanceof SeekerNpcEntity seeker) return hostileSeeker(seeker) ? 2 : 99;
        if (entity instanceof Player) return titan.isStoryGuardian() ? 2
                : FactionRelationService.areEnemies(this.titan, entity) ? 2 : 99;
        // Anything else counts only if it implements Enemy.
        return entity instanceof Enemy ? 3 : 99;
    }
    private boolean attacksPlayer(LivingEntity entity) {
        // Uses a mob's current target, or for non-mobs the entity they last hurt.
        LivingEntity target = entity instanceof Mob mob ? mob.getTarget() : entity.getLastHurtMob();
        return target instanceof Player;
    }

    /**
     * True for the titan itself, its owner, either-direction team alliance, TitanControl alliance
     * or friendly factions.
     */
    private boolean friendly(LivingEntity entity) {
        if (entity == this.titan) return true;
        var owner = this.titan.getOwnerUUID();
        return owner != null && owner.equals(entity.getUUID())
                || this.titan.isAlliedTo(entity) || entity.isAlliedTo(this.titan)
                || TitanControl.allied(this.titan, entity)
                || FactionRelationService.areFriendly(this.titan, entity);
    }

    /**
     * Order matters: an enemy faction outranks the recruited, independent and untriggered Dante
     * exemptions below it.
     */
    private boolean hostileSeeker(SeekerNpcEntity seeker) {
        if (this.friendly(seeker)) return false;
        if (FactionRelationService.areEnemies(this.titan, seeker)) return true;
        if (seeker.companion() != null && seeker.companion().isRecruited()) return false;
        if (seeker.faction() == SeekerFaction.INDEPENDENT) return false;
        if (seeker.faction() == SeekerFaction.DANTE && !seeker.isDanteTriggered()) return false;
        return true;
    }

    @Override public boolean canContinueToUse() {
        if (this.selected == null || !this.selected.isAlive() || this.titan.getTarget() != this.selected
                || !this.titan.isGuardian()) return false;
        double leash = this.titan.guardianSettings().chaseRadius();
        // The leash is measured horizontally from home, not from the titan.
        return GuardianBrain.horizontalDistSqr(this.selected.position(), GuardianBrain.home(this.titan)) <= leash * leash;
    }

    @Override public void start() { this.titan.setTarget(this.selected); }
    /**
     * Only a dead selection is cleared from the titan; an alive one, for example one that left the
     * chase radius, stays its target after the goal stops.
     */
    @Override public void stop() {
        if (this.titan.getTarget() == this.selected && (this.selected == null || !this.selected.isAlive()))
            this.titan.setTarget(null);
        this.selected = null;
    }
}
