/*
 * Turns server events into companion progression. onDeath runs at low priority on every living
 * death: it first pays Seeker XP, once per victim UUID, to a Seeker companion traced through
 * companionOf when no player was credited. It then handles Titans, unbound Seeker NPCs and Enemy
 * mobs by scanning companions within 24 blocks to advance kill requests and add trust or
 * awakening, gated by distance and by game ticks since lastTrustTick. Public hooks let summoning
 * and structure code add awakening to nearby recruited non-Seeker companions of an owner. On
 * logout following companions are sent home, and on server stop the paid set and brain claims are
 * cleared.
 */
package com.jalmerel.companion;

import com.jalmerel.atlantis.AtlantisEvents;
import com.jalmerel.entity.TitanEntity;
import com.jalmerel.npc.SeekerNpcEntity;
import com.jalmerel.seeker.SeekerManager;
import com.jalmerel.seeker.SeekerXpService;
import com.jalmerel.titan.TitanControl;
import com.jalmerel.titan.gremlow.GremlowSwarm;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

/**
 * Kill-driven progression for companions: awards Seeker XP to Seeker companions for their kills,
 * advances kill requests, and grows trust and awakening for companions near a fight. On logout,
 * following companions are sent home and their Titans recalled.
 */
@EventBusSubscriber(modid = "huntik")
public final class CompanionEvents {
    /**
     * Victim UUIDs already paid, kept in insertion order; removeEldestEntry drops the oldest once
     * the set passes 1024 entries, so memory stays bounded and a UUID is only guarded while it
     * remains among the newest.
     */
    private static final Set<UUID> PAID = Collections.newSetFromMap(new LinkedHashMap<>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<UUID, Boolean> eldest) {
            return size() > 1024;
        }
    });

    private CompanionEvents() {
    }

    /** The Seeker companion an entity traces back to (itself, a projectile's owner, a Titan's owner) — or null. */
    @Nullable
    static SeekerNpcEntity companionOf(@Nullable Entity e) {
        // A Seeker NPC counts only when its companion data is flagged seeker. Projectiles and
        // Titans recurse into their owner, so an arrow fired by a Titan owned by a Seeker
        // companion resolves in two steps.
        if (e instanceof SeekerNpcEntity s) {
            return s.companion() != null && s.companion().seeker ? s : null;
        }
        if (e instanceof Projectile p) {
            return companionOf(p.getOwner());
        }
        if (e instanceof TitanEntity t) {
            // Returning null here cuts the chain, so kills by a player-steered Titan pay no
            // companion XP.
            if (TitanControl.controlled(t)) {
                return null; // player-controlled
            }
            return companionOf(t.getOwner());
        }
        return null;
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        // Client-side deaths and AtlantisEvents actors produce no progression at all.
        if (dead.level().isClientSide || AtlantisEvents.isActor(dead)) {
            return;
        }
        if (dead instanceof TitanEntity dt && GremlowSwarm.isCopy(dt)) {
            return; // swarm copies give no progression
        }
        // The client-side return above means this level is the server's, which the companion
        // queries below need.
        ServerLevel level = (ServerLevel) dead.level();

        // 1) A Seeker companion (or its Titan) made the kill and no player was credited → award XP once per victim.
        if (!PAID.contains(dead.getUUID()) && SeekerXpService.creditedSeeker(event.getSource(), dead) == null) {
            // The causing entity is tried first and the direct entity only as a fallback, so a
            // projectile with no traceable owner can still resolve through itself.
            SeekerNpcEntity comp = companionOf(event.getSource().getEntity());
            if (comp == null) {
                comp = companionOf(event.getSource().getDirectEntity());
            }
            // Excludes a companion credited for its own death.
            if (comp != null && comp != dead) {
                int xp = xpFor(dead, comp);
                if (xp > 0) {
                    // The victim is recorded only when XP is positive, so zero-XP deaths never
                    // take a slot in the set.
                    PAID.add(dead.getUUID());
                    float mult = comp.companion().potential.xpMultiplier;
                    // The companion's potential scales the XP and the result is kept at least 1:
                    // for example 10 × 1.25 rounds to 13, and 3 × 0.1 rounds to 0, which is raised
                    // to 1.
                    int levels = SeekerManager.awardSeekerXpGeneric(comp, Math.max(1, Math.round(xp * mult)));
                    if (levels > 0) {
                        // Level-up handling only runs when the award crossed at least one level.
                        CompanionService.onLevelUp(comp, levels);
                    }
                }
            }
        }

        // 2) A Titan, unbound Seeker or hostile died — resolve kill requests and grow companion trust/awareness.
        boolean livingPrey = dead instanceof TitanEntity || (dead instanceof SeekerNpcEntity sn && sn.companion() == null);
        boolean hostile = dead instanceof Enemy;
        // Deaths that are neither prey nor Enemy, such as passive animals, stop here.
        if (!livingPrey && !hostile) {
            return;
        }
        // Null when no player was credited; that disables request progress and unrecruited trust,
        // while recruited companions still use their owner below.
        ServerPlayer player = SeekerXpService.creditedSeeker(event.getSource(), dead);
        for (SeekerNpcEntity companion : level.getEntitiesOfClass(SeekerNpcEntity.class,
            dead.getBoundingBox().inflate(24.0), s -> s.companion() != null)) {
            CompanionData d = companion.companion();
            if (d == null || companion == dead) {
                continue;
            }
            // Needs a credited player, a hostile victim, an open KILL_HOSTILES request and the
            // companion within 20 blocks, compared squared as 400.
            if (player != null && hostile && d.request != null && d.request.kind == CompanionRequest.Kind.KILL_HOSTILES
                && companion.distanceToSqr(dead) < 20.0 * 20.0) {
                CompanionService.requestProgress(companion, CompanionRequest.Kind.KILL_HOSTILES, player, 1);
            }
            if (!d.isRecruited()) {
                // Unrecruited companions gain 2 trust only within 12 blocks and when more than
                // 1200 ticks, one minute at 20 ticks per second, have passed since lastTrustTick.
                if (player != null && hostile && companion.distanceToSqr(dead) < 12.0 * 12.0
                    && level.getGameTime() - d.lastTrustTick > 1200L) {
                    CompanionService.addTrust(companion, player.getUUID(), 2, "you protected them");
                }
                continue;
            }
            // Recruited: only counts while the owner is online, in this level and nearby.
            ServerPlayer owner = CompanionService.ownerPlayer(companion);
            // An offline owner, one in another level, or one more than 48 blocks from the victim
            // gives no credit to recruited companions.
            if (owner == null || owner.level() != level || owner.distanceToSqr(dead) > 48.0 * 48.0) {
                continue;
            }
            if (dead instanceof TitanEntity dt) {
                // Reference comparison with the Titan's owner: only a Titan owned by the player or
                // by this companion counts as a shared battle.
                boolean ours = dt.getOwner() == owner || dt.getOwner() == companion;
                if (ours) {
                    CompanionService.addAwakening(companion, 12, "Titan battle");
                    if (level.getGameTime() - d.lastTrustTick > 600L) {
                        CompanionService.addTrust(companion, owner.getUUID(), 2, "fought together");
                    }
                }
            } else if (dead instanceof SeekerNpcEntity corrupted && corrupted.faction().hostile()) {
                // A hostile-faction Seeker gives the largest awakening here, 18, and 3 trust at a
                // 600-tick gap.
                CompanionService.addAwakening(companion, 18, "hostile Seeker defeated");
                if (level.getGameTime() - d.lastTrustTick > 600L) {
                    CompanionService.addTrust(companion, owner.getUUID(), 3, "fought together");
                }
            } else if (hostile) {
                // Ordinary hostiles give the slowest gain: 1 trust, only after 2400 ticks and
                // within 10 blocks.
                if (level.getGameTime() - d.lastTrustTick > 2400L && companion.distanceToSqr(dead) < 10.0 * 10.0) {
                    CompanionService.addTrust(companion, owner.getUUID(), 1, "fought together");
                }
            }
        }
    }

    private static int xpFor(LivingEntity killed, SeekerNpcEntity comp) {
        // Players and Seeker NPCs never pay companion XP, Titans pay unless owned by the killing
        // companion, owned tameable mobs pay nothing, and other mobs pay only when they are Enemy.
        if (killed instanceof Player || killed instanceof SeekerNpcEntity) {
            return 0;
        }
        if (killed instanceof TitanEntity t) {
            return t.getOwner() == comp ? 0 : SeekerXpService.calculateTitanSeekerXp(t);
        }
        if (killed instanceof OwnableEntity o && o.getOwnerUUID() != null) {
            return 0;
        }
        return killed instanceof Enemy ? SeekerXpService.calculateMobSeekerXp(killed) : 0;
    }

    // --- Public hooks (not event subscribers) ---

    public static void onTitanSummonedBy(SeekerNpcEntity seeker, TitanEntity titan) {
        // A Seeker without companion data passes a null owner, which makes witnessSummon return at
        // once.
        witnessSummon(seeker.level(), titan, seeker.companion() == null ? null : seeker.companion().owner);
    }

    public static void onPlayerSummoned(ServerPlayer player, TitanEntity titan) {
        witnessSummon(player.level(), titan, player.getUUID());
    }

    private static void witnessSummon(Level level, TitanEntity titan, @Nullable UUID owner) {
        // Needs a server level and a known owner to find that owner's companions.
        if (!(level instanceof ServerLevel serverLevel) || owner == null) {
            return;
        }
        // Matches recruited, non-Seeker companions of that owner within 20 blocks of the summoned
        // Titan.
        for (SeekerNpcEntity companion : serverLevel.getEntitiesOfClass(SeekerNpcEntity.class,
            titan.getBoundingBox().inflate(20.0),
            c -> c.companion() != null && c.companion().isRecruited() && c.companion().isOwner(owner)
                && !c.companion().seeker)) {
            // Each match gets 10 awakening with the key first_summon as the last argument.
            CompanionService.addAwakening(companion, 10, "first Titan summon", "first_summon");
        }
    }

    /** Companions bound to the player gain awareness when they witness a structure/discovery. */
    public static void onStructureVisited(ServerPlayer player, String what) {
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }
        for (SeekerNpcEntity companion : level.getEntitiesOfClass(SeekerNpcEntity.class,
            player.getBoundingBox().inflate(32.0),
            c -> c.companion() != null && c.companion().isRecruited() && c.companion().isOwner(player.getUUID())
                && !c.companion().seeker)) {
            // The key is built from the discovery name, so each name gives its own key.
            CompanionService.addAwakening(companion, 8, what, "structure:" + what);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Following companions near the player go home and recall their Titans.
        for (ServerLevel level : player.getServer().getAllLevels()) {
            for (SeekerNpcEntity companion : level.getEntitiesOfClass(SeekerNpcEntity.class,
                player.getBoundingBox().inflate(128.0), c -> c.companion() != null && c.companion().isOwner(player.getUUID()))) {
                CompanionData d = companion.companion();
                if (d != null && d.order == CompanionData.Order.FOLLOW) {
                    d.order = CompanionData.Order.HOME;
                    NpcTitanService.recallAll(companion);
                }
            }
        }
    }

    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        // Clears per-server state when the server stops.
        PAID.clear();
        CompanionBrain.clearClaims();
    }
}
