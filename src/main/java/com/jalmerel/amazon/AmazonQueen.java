/*
 * Server-side handlers and helpers for a duel between the Amazon queen and one player, the
 * village's defence when an Amazon is struck, and a raider assault on the village. All duel state
 * is kept in the queen's persistent data: duelist UUID, start time, escalation phase, grace target
 * and deadline, and home position. interact starts a duel; the damage and death hooks turn lethal
 * blows into yielding or sparing; a once-per-second tick handles forfeits, phase announcements,
 * confinement and healing. endChallenge is the shared exit that clears the duel keys and grants
 * grace. launchAssault spawns raiders tagged with a raid id, and each raider's death is reported
 * to AmazonTrial.
 */
package com.jalmerel.amazon;

import com.jalmerel.entity.TitanEntity;
import com.jalmerel.npc.SeekerNpcEntity;
import com.jalmerel.quest.QuestService;
import com.jalmerel.registry.ModNpcEntities;
import com.jalmerel.story.DiscoveryService;
import com.jalmerel.titan.TitanService;
import com.jalmerel.titan.behemoth.AmazonTrial;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * Hippolyta's duel with a challenger, the Amazons' defence of their village
 * and the assault launched against it.
 */
@EventBusSubscriber(modid = "huntik")
public final class AmazonQueen {

    public static final String QUEST = "huntik:ladies_choice";
    public static final String RITE_READ = "huntik:amazon/rite_read";
    /**
     * Each id is recorded per player through DiscoveryService.discover, which returns true only on
     * the first discovery; the quest tick runs only then.
     */
    public static final String CHALLENGED = "huntik:amazon/challenge_accepted";
    public static final String WON = "huntik:amazon/challenge_won";
    public static final String REPELLED = "huntik:amazon/assault_repelled";

    /**
     * Keys in the NPC's persistent data, so duel state is stored with the entity itself rather
     * than in a separate map.
     */
    private static final String DUELIST = "huntik.amazon_duelist";
    private static final String DUEL_START = "huntik.amazon_duel_start";
    private static final String HOME = "huntik.amazon_home";
    /**
     * Raid id string on each raider; getString gives an empty string when the key is absent, and
     * that marks a non-raider.
     */
    private static final String RAID = "huntik.amazon_raid";
    private static final String PHASE = "huntik.amazon_phase";
    /** Grace: a player she spared may not be struck down mid-step for a few seconds. */
    private static final String GRACE = "huntik.amazon_grace";
    /**
     * Game time up to which grace lasts; endChallenge sets it 100 ticks ahead, i.e. five seconds
     * at 20 ticks per second.
     */
    private static final String GRACE_UNTIL = "huntik.amazon_grace_until";
    /**
     * 300 seconds times 20 ticks gives 6000 ticks, the duel's time limit, measured from DUEL_START
     * in the tick handler.
     */
    private static final long DUEL_TICKS = 300 * 20L;
    /**
     * Radius in blocks used for encounter lookups and for searches around the queen.
     */
    private static final double VILLAGE_RANGE = 96.0;

    private AmazonQueen() {}

    /**
     * Sends the line only to the given player: a dark green speaker tag followed by a white
     * translated line whose key is appended to the queen's message prefix.
     */
    private static void say(SeekerNpcEntity hippolyta, ServerPlayer player, String key, Object... args) {
        player.sendSystemMessage(Component.literal("<Hippolyta> ").withStyle(ChatFormatting.DARK_GREEN)
                .append(Component.translatable("message.huntik.amazon.queen." + key, args)
                        .withStyle(ChatFormatting.WHITE)));
    }

    /**
     * Compares squared block distance with 96 * 96 = 9216, so only players within 96 blocks of pos
     * in this level see the message.
     */
    private static void tellNear(ServerLevel level, BlockPos pos, net.minecraft.network.chat.Component text) {
        for (ServerPlayer player : level.players()) {
            if (player.blockPosition().distSqr(pos) < 96 * 96) {
                player.displayClientMessage(text, false);
            }
        }
    }

    /**
     * A null result is the single "no duel running" signal used by every method below.
     */
    @Nullable
    private static UUID duelist(SeekerNpcEntity hippolyta) {
        return hippolyta.getPersistentData().hasUUID(DUELIST)
                ? hippolyta.getPersistentData().getUUID(DUELIST) : null;
    }

    /* ---- invitation ---------------------------------------------------- */

    /** Hippolyta's answer when a player talks to her; starts a duel when one can begin. */
    public static boolean interact(SeekerNpcEntity hippolyta, ServerPlayer player) {
        // The checks run in order and each early branch only speaks; only a player who passes all
        // of them starts a duel.
        ServerLevel level = player.serverLevel();
        // With no canonical encounter within 96 blocks there is no arena, so she only greets.
        AmazonTrial.Encounter encounter = AmazonTrial.canonNear(level, hippolyta.blockPosition(), VILLAGE_RANGE);
        if (encounter == null) {
            say(hippolyta, player, "greeting");
            return true;
        }
        // Once the encounter is completed no new duel starts; players holding the WON discovery
        // hear "honour" and everyone else hears "decided".
        if (encounter.completed()) {
            say(hippolyta, player,
                    DiscoveryService.has(player, WON) ? "honour" : "decided");
            return true;
        }
        // Only one duelist at a time: that player hears "fight_on" and any other player hears
        // "busy".
        UUID current = duelist(hippolyta);
        if (current != null) {
            say(hippolyta, player, current.equals(player.getUUID()) ? "fight_on" : "busy");
            return true;
        }
        // She is also busy while already targeting a player or another seeker NPC.
        if (hippolyta.getTarget() instanceof Player || hippolyta.getTarget() instanceof SeekerNpcEntity) {
            say(hippolyta, player, "busy");
            return true;
        }
        // Creative and spectator players are refused, since the duel relies on real damage and
        // death to the challenger.
        if (player.isCreative() || player.isSpectator()) {
            say(hippolyta, player, "creative");
            return true;
        }

        // The duel begins; the challenger's titans are recalled.
        hippolyta.getPersistentData().putUUID(DUELIST, player.getUUID());
        // DUEL_START is the reference point for the 6000-tick limit checked in onAmazonTick.
        hippolyta.getPersistentData().putLong(DUEL_START, level.getGameTime());

        // She is confined to 15 blocks around the arena position and placed 0.5 block east and 3.5
        // blocks north of the gate block's corner.
        BlockPos gate = encounter.arenaPos();
        hippolyta.restrictTo(gate, 15);
        hippolyta.teleportTo(gate.getX() + 0.5, gate.getY(), gate.getZ() - 3.5);
        level.sendParticles(ParticleTypes.CLOUD, gate.getX() + 0.5, gate.getY() + 1, gate.getZ() - 3, 20, 0.4, 0.8, 0.4, 0.02);
        // Full health and phase 0 make the tick handler announce the half and quarter thresholds
        // afresh for this duel.
        hippolyta.setHealth(hippolyta.getMaxHealth());
        hippolyta.getPersistentData().putInt(PHASE, 0);

        // The recall notice is shown only when at least one titan was actually recalled.
        int recalled = TitanService.autoRecallOwnedTitans(player);
        if (recalled > 0) {
            player.displayClientMessage(Component.translatable(
                    "message.huntik.amazon.rite_recall").withStyle(ChatFormatting.GOLD), false);
        }
        // Anger lasts the 6000-tick duel limit plus 200 ticks, so it cannot run out before the
        // time limit ends the duel.
        hippolyta.angerAt(player, DUEL_TICKS + 200);
        hippolyta.setTarget(player);

        say(hippolyta, player, "accept", player.getDisplayName());
        tellNear(level, gate, Component.translatable("message.huntik.amazon.challenge_begins",
                player.getDisplayName()).withStyle(ChatFormatting.GOLD));
        // Passing null as the player means every nearby listener hears the horn, the challenger
        // included.
        level.playSound(null, gate, SoundEvents.RAID_HORN.value(), SoundSource.HOSTILE, 1.5f, 1.2f);
        if (DiscoveryService.discover(player, CHALLENGED)) {
            QuestService.tick(player);
        }
        return true;
    }

    /* ---- the Rite hook -------------------------------------------------- */

    /**
     * True while Hippolyta's health is above the threshold at which she stops
     * holding back: a quarter for titans, a half for spells.
     */
    public static boolean holdsBack(SeekerNpcEntity hippolyta, boolean summonsOnly) {
        // summonsOnly picks the quarter threshold and spells the half. Example with 40 max health:
        // spells are refused while health is above 20, titans while it is above 10.
        final float healthPercent = summonsOnly ? 0.25f : 0.5f;
        return hippolyta.getHealth() > hippolyta.getMaxHealth() * healthPercent;
    }

    /** True if the player is currently fighting a held-back Hippolyta. */
    public static boolean challengerHeldBack(ServerPlayer player, boolean summonsOnly) {
        // Searches 96 blocks around the player for queens whose duelist is this player; the first
        // one still holding back posts the refusal on the action bar (overlay flag true) and ends
        // the search with true.
        for (SeekerNpcEntity queen : player.serverLevel().getEntitiesOfClass(SeekerNpcEntity.class,
                new AABB(player.blockPosition()).inflate(96.0),
                e -> e.isHippolyta() && player.getUUID().equals(duelist(e)))) {
            if (holdsBack(queen, summonsOnly)) {
                player.displayClientMessage(Component.translatable(summonsOnly
                        ? "message.huntik.amazon.rite_no_titans" : "message.huntik.amazon.rite_no_spells")
                        .withStyle(ChatFormatting.GOLD), true);
                return true;
            }
        }
        return false;
    }

    /* ---- defence / pride ----------------------------------------------- */

    @Nullable
    private static ServerPlayer playerBehind(DamageSource source) {
        // Resolves the responsible player in order: the causing entity itself, the owner of a
        // causing titan, then the owner of a traceable direct entity such as a projectile.
        if (source.getEntity() instanceof ServerPlayer player) {
            return player;
        }
        if (source.getEntity() instanceof TitanEntity titan && titan.getOwner() instanceof ServerPlayer owner) {
            return owner;
        }
        if (source.getDirectEntity() instanceof TraceableEntity traceable
                && traceable.getOwner() instanceof ServerPlayer owner) {
            return owner;
        }
        return null;
    }

    /**
     * A blow that would kill Hippolyta leaves her at a quarter of her health
     * instead. If it came from her duelist, the duel ends and she yields;
     * otherwise she only withdraws.
     *
     * @return false if she is not in a server level; {@code true} when the
     *         blow was absorbed
     */
    public static boolean onLethalBlow(SeekerNpcEntity hippolyta, DamageSource source) {
        // Outside a server level nothing is changed and false tells the caller the blow was not
        // absorbed.
        if (!(hippolyta.level() instanceof ServerLevel level)) {
            return false;
        }
        ServerPlayer striker = playerBehind(source);
        UUID duel = duelist(hippolyta);
        // The blow counts as sparring only when a duel is running and traces back to that same
        // duelist.
        boolean sparring = duel != null && striker != null && duel.equals(striker.getUUID());
        // Leaves her at a quarter of max health, never below 1: 40 max gives 10, while 2 max gives
        // 0.5, which is raised to 1.
        hippolyta.setHealth(Math.max(1.0f, hippolyta.getMaxHealth() * 0.25f));
        level.sendParticles(ParticleTypes.POOF, hippolyta.getX(), hippolyta.getY() + 1, hippolyta.getZ(), 12, 0.3, 0.6, 0.3, 0.02);

        // If no duel is running, endChallenge still runs to clear her target and send her home. If
        // someone else is dueling her, that duel goes on and she only speaks.
        if (!sparring) {
            // Not struck by her duelist: she withdraws.
            if (duel == null) {
                endChallenge(hippolyta, level);
            }
            if (striker != null) {
                say(hippolyta, striker, "withdraw");
            }
            return true;
        }
        endChallenge(hippolyta, level);
        // winChallenge deciding the win gives the key, which is dropped at the striker's feet when
        // Inventory.add returns false (no room). Otherwise she says "yield_again".
        AmazonTrial.Encounter encounter = AmazonTrial.canonNear(level, hippolyta.blockPosition(), VILLAGE_RANGE);
        if (encounter != null && AmazonTrial.winChallenge(level, encounter, striker)) {
            say(hippolyta, striker, "yield", striker.getDisplayName());
            ItemStack key = new ItemStack(AmazonRegistry.METZ_KEY.get());
            if (!striker.getInventory().add(key)) {
                striker.drop(key, false);
            }
            striker.displayClientMessage(Component.translatable(
                    "message.huntik.amazon.key_given").withStyle(ChatFormatting.GOLD), false);
        } else {
            // Won before, or no encounter nearby to mark won.
            say(hippolyta, striker, "yield_again");
        }
        // WON is recorded in both branches; the quest tick runs only on its first discovery.
        if (DiscoveryService.discover(striker, WON)) {
            QuestService.tick(striker);
        }
        return true;
    }

    /** Ends a duel: grants the duelist grace and sends her back home. */
    private static void endChallenge(SeekerNpcEntity hippolyta, ServerLevel level) {
        // The spared UUID is read before DUELIST is removed, because duelist() reads that key.
        UUID spared = duelist(hippolyta);
        if (spared != null) {
            hippolyta.getPersistentData().putUUID(GRACE, spared);
            hippolyta.getPersistentData().putLong(GRACE_UNTIL, level.getGameTime() + 100L);
        }
        hippolyta.getPersistentData().remove(DUELIST);
        hippolyta.getPersistentData().remove(DUEL_START);
        if (spared != null) {
            // The player list returns null for an offline player, so the anger reset is skipped
            // for one who has left.
            ServerPlayer sparedPlayer = level.getServer().getPlayerList().getPlayer(spared);
            if (sparedPlayer != null) {
                hippolyta.angerAt(sparedPlayer, 0);
            }
        }
        // Clearing both target and last attacker keeps her from resuming the fight on her own.
        hippolyta.setTarget(null);
        hippolyta.setLastHurtByMob(null);
        // Recall the titans she summoned during the duel.
        hippolyta.recallBrainTitans(level);
        // HOME is a BlockPos packed into a long. Without it, the 15-block arena restriction set by
        // interact stays in place.
        if (hippolyta.getPersistentData().contains(HOME)) {
            hippolyta.restrictTo(BlockPos.of(hippolyta.getPersistentData().getLong(HOME)), 24);
        }
    }

    /**
     * Defence: when an Amazon is hurt by a player, the Amazons nearby
     * (Hippolyta excepted) turn on the attacker.
     */
    public static void onAmazonHurt(SeekerNpcEntity ambassador, DamageSource source) {
        // Only player-driven damage from players in survival or adventure mode rouses the village.
        if (!(ambassador.level() instanceof ServerLevel level)) {
            return;
        }
        ServerPlayer striker = playerBehind(source);
        if (striker == null || striker.isCreative() || striker.isSpectator()) {
            return;
        }
        // Her own duelist may strike Hippolyta without rousing the village.
        if (ambassador.isHippolyta()) {
            UUID duel = duelist(ambassador);
            if (duel != null && duel.equals(striker.getUUID())) {
                return;
            }
        }
        // Every living Amazon within 32 blocks, the queen excluded, is angered for 600 ticks (30
        // seconds). Only idle ones switch target, so an ongoing fight is not interrupted.
        AABB gate = new AABB(ambassador.blockPosition()).inflate(32.0);
        for (SeekerNpcEntity kin : level.getEntitiesOfClass(SeekerNpcEntity.class, gate,
                e -> e.isAmazon() && !e.isHippolyta() && e.isAlive())) {
            kin.angerAt(striker, 600);
            if (kin.getTarget() == null) {
                kin.setTarget(striker);
            }
        }
    }

    /** The Hippolyta behind a damage source, directly or through her titan or projectile. */
    @Nullable
    private static SeekerNpcEntity queenBehind(DamageSource source) {
        // Checks the causing entity and then the direct entity, each as the queen herself, a titan
        // she owns, or a traceable entity she owns. Null entries fail every instanceof test.
        Entity cause = source.getEntity();
        Entity direct = source.getDirectEntity();
        for (Entity entity : new Entity[]{cause, direct}) {
            if (entity instanceof SeekerNpcEntity hippolyta && hippolyta.isHippolyta()) {
                return hippolyta;
            }
            if (entity instanceof TitanEntity titan
                    && titan.getOwner() instanceof SeekerNpcEntity hippolyta && hippolyta.isHippolyta()) {
                return hippolyta;
            }
            if (entity instanceof TraceableEntity trace
                    && trace.getOwner() instanceof SeekerNpcEntity hippolyta && hippolyta.isHippolyta()) {
                return hippolyta;
            }
        }
        return null;
    }

    /**
     * Hippolyta never kills her duelist, nor a player within the grace
     * window after a duel: a lethal hit leaves them at one point of health.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerDamage(LivingDamageEvent.Pre event) {
        // Runs at LOWEST priority so it sees damage already adjusted by other listeners, and acts
        // only when the hit is lethal. Example: health 6 and absorption 4 against damage 12 counts
        // as lethal, and the damage is cut to 9, leaving 1 point.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || event.getNewDamage() < player.getHealth() + player.getAbsorptionAmount()) {
            return;
        }
        SeekerNpcEntity hippolyta = queenBehind(event.getSource());
        if (hippolyta == null) {
            return;
        }
        UUID uuid = player.getUUID();
        UUID duel = duelist(hippolyta);
        // Grace applies only to the stored player, and only while the game time is at or before
        // the stored deadline.
        boolean graced = hippolyta.getPersistentData().hasUUID(GRACE)
                && uuid.equals(hippolyta.getPersistentData().getUUID(GRACE))
                && player.level().getGameTime() <= hippolyta.getPersistentData().getLong(GRACE_UNTIL);
        if (!uuid.equals(duel) && !graced) {
            return;
        }
        event.setNewDamage(Math.max(0.0f, player.getHealth() + player.getAbsorptionAmount() - 1.0f));
        // A graced player merely survives; only the duelist's near-death ends the duel.
        if (uuid.equals(duel)) {
            // The duelist is spared and the duel ends.
            endChallenge(hippolyta, player.serverLevel());
            say(hippolyta, player, "spared");
        }
    }

    /**
     * Hippolyta cannot be killed unless the damage bypasses invulnerability:
     * her death is cancelled and handled as a lethal blow.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onQueenDeath(LivingDeathEvent event) {
        // HIGHEST priority cancels the death before other listeners react. Damage tagged as
        // bypassing invulnerability lets her die normally.
        if (!(event.getEntity() instanceof SeekerNpcEntity hippolyta)
                || !hippolyta.isHippolyta() || hippolyta.level().isClientSide
                || event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return;
        }
        event.setCanceled(true);
        // Health 1 keeps her alive after the cancel; onLethalBlow then raises it to at least a
        // quarter of her max health.
        hippolyta.setHealth(1.0f);
        onLethalBlow(hippolyta, event.getSource());
    }

    /** A duelist's death ends the challenge. */
    @SubscribeEvent
    public static void onPlayerDeath(LivingDeathEvent event) {
        // Ends every duel held by this player with a queen within 96 blocks; grace is still
        // recorded even though the player died.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        ServerLevel level = player.serverLevel();
        for (SeekerNpcEntity hippolyta : level.getEntitiesOfClass(SeekerNpcEntity.class,
                new AABB(player.blockPosition()).inflate(96.0),
                e -> e.isHippolyta() && player.getUUID().equals(duelist(e)))) {
            endChallenge(hippolyta, level);
        }
    }

    /* ---- the duel's quiet rules ---------------------------------------- */

    /**
     * True if the entity, or the player owning it, is dueling a Hippolyta
     * within village range of the given one.
     */
    public static boolean isChallengeParty(SeekerNpcEntity anyHippolyta, Entity entity) {
        // The owner is resolved from a player, a titan's owner UUID, or a traceable entity's
        // owner; anything else, or a titan with no owner, returns false.
        if (!(anyHippolyta.level() instanceof ServerLevel level) || entity == null) {
            return false;
        }
        UUID owner;
        if (entity instanceof Player player) {
            owner = player.getUUID();
        } else if (entity instanceof TitanEntity titan) {
            owner = titan.getOwnerUUID();
        } else if (entity instanceof TraceableEntity trace && trace.getOwner() != null) {
            owner = trace.getOwner().getUUID();
        } else {
            return false;
        }
        if (owner == null) {
            return false;
        }
        // The search box is centred on the given queen, so a duel with any other queen within 96
        // blocks of her also counts.
        return !level.getEntitiesOfClass(SeekerNpcEntity.class,
                new AABB(anyHippolyta.blockPosition()).inflate(VILLAGE_RANGE),
                e -> e.isHippolyta() && owner.equals(duelist(e))).isEmpty();
    }

    @SubscribeEvent
    public static void onAmazonTick(EntityTickEvent.Post event) {
        // tickCount % 20 == 7 runs the body once per second, at the same offset within each
        // second.
        if (!(event.getEntity() instanceof SeekerNpcEntity npc)
                || !npc.isAmazon() || npc.tickCount % 20 != 7
                || !(npc.level() instanceof ServerLevel level)) {
            return;
        }
        // Any target that canAttack rejects is dropped, which applies the duel rules to every
        // Amazon.
        if (npc.getTarget() != null && !npc.canAttack(npc.getTarget())) {
            // Drop a target she may not attack.
            npc.setTarget(null);
        }

        UUID duel = npc.isHippolyta() ? duelist(npc) : null;

        // Confinement.
        if (!npc.hasRestriction()) {
            // Confinement is re-applied only when no restriction exists. A dueling queen near an
            // encounter returns to the 15-block arena; otherwise a stored home gives 24 blocks for
            // the queen and 20 for other Amazons.
            AmazonTrial.Encounter encounter = duel != null
                    ? AmazonTrial.canonNear(level, npc.blockPosition(), VILLAGE_RANGE) : null;
            if (encounter != null) {
                npc.restrictTo(encounter.arenaPos(), 15);
            } else if (npc.getPersistentData().contains(HOME)) {
                npc.restrictTo(BlockPos.of(npc.getPersistentData().getLong(HOME)),
                        npc.isHippolyta() ? 24 : 20);
            }
        }

        if (!npc.isHippolyta()) {
            return;
        }

        if (duel != null) {
            ServerPlayer duelist = level.getServer().getPlayerList().getPlayer(duel);
            long start = npc.getPersistentData().getLong(DUEL_START);
            // The duel lapses if the duelist is offline, dead, in another dimension, farther than
            // 48 blocks (2304 squared), or past the 6000-tick limit.
            boolean forfeit = duelist == null || !duelist.isAlive()
                    || duelist.level() != level || duelist.distanceToSqr(npc) > 48 * 48
                    || level.getGameTime() - start > DUEL_TICKS;
            if (forfeit) {
                endChallenge(npc, level);
                if (duelist != null) {
                    say(npc, duelist, "lapsed");
                }
            } else {
                // Escalation: she announces each new phase as her health
                // falls to a half, then to a quarter.
                int expected = npc.getHealth() > npc.getMaxHealth() * 0.5f ? 0
                        : npc.getHealth() > npc.getMaxHealth() * 0.25f ? 1 : 2;
                int phase = npc.getPersistentData().getInt(PHASE);
                if (expected > phase) {
                    npc.getPersistentData().putInt(PHASE, expected);
                    say(npc, duelist, expected == 1 ? "phase_spells" : "phase_titans");
                }
            }
            // Keep her locked on the duelist while the duel lasts.
            if (duel != null && duelist != null && duelist(npc) != null && npc.getTarget() != duelist) {
                npc.angerAt(duelist, DUEL_TICKS);
                npc.setTarget(duelist);
            }
        } else if (npc.getTarget() == null && npc.getHealth() < npc.getMaxHealth()) {
            npc.heal(2.0f);
        }
    }

    /* ---- the assault ---------------------------------------------------- */

    /** A raider's death counts toward repelling the assault. */
    @SubscribeEvent
    public static void onRaiderDeath(LivingDeathEvent event) {
        // Only entities carrying a non-empty raid id are counted; other deaths pass through this
        // listener untouched.
        if (!(event.getEntity() instanceof SeekerNpcEntity raider) || !(raider.level() instanceof ServerLevel level)) {
            return;
        }
        String raid = raider.getPersistentData().getString(RAID);
        if (raid.isEmpty()) {
            return;
        }
        // Players within 96 blocks get the repelled message only when raiderDown returns true for
        // this raid and raider.
        if (AmazonTrial.raiderDown(level.getServer(), raid, raider.getUUID())) {
            tellNear(level, raider.blockPosition(),
                    Component.translatable("message.huntik.amazon.assault_repelled").withStyle(ChatFormatting.GOLD));
        }
    }

    /** Spawns the assault at the village gate and returns the UUIDs of the raiders added. */
    public static List<UUID> launchAssault(ServerLevel level, BlockPos villageOrigin, String raid) {
        // Only UUIDs of raiders the level accepted are collected, so the list may be shorter than
        // the five outfits.
        List<UUID> ids = new ArrayList<>();
        // The gate is the layout's gate-minus-arena offset applied to villageOrigin, so
        // villageOrigin is treated as the arena point.
        BlockPos gate = villageOrigin.offset(
                AmazonLayout.GATE.getX() - AmazonLayout.ARENA.getX(), 0,
                AmazonLayout.GATE.getZ() - AmazonLayout.ARENA.getZ());
        EntityType<?>[] outfits = {
                ModNpcEntities.RASSIMOV.get(),
                ModNpcEntities.ORGANIZATION_SUIT.get(), ModNpcEntities.ORGANIZATION_SUIT.get(),
                ModNpcEntities.ENFORCER_SUIT.get(), ModNpcEntities.ORGANIZATION_SEEKER.get()};
        // delivered counts created raiders, so an outfit that fails to create does not leave a gap
        // in the formation.
        int delivered = 0;
        for (EntityType<?> outfit : outfits) {
            SeekerNpcEntity villain = (SeekerNpcEntity) outfit.create(level);
            if (villain == null) {
                continue;
            }
            // Grid slots 2 blocks apart: delivered 0 to 4 give dx -2, 0, 2, -2, 0 and dz 0, 0, 0,
            // 2, 2, a row of three with two behind it.
            int dx = (delivered % 3 - 1) * 2;
            int dz = (delivered / 3) * 2;
            // The heightmap ignores leaves, so raiders stand on the solid surface rather than on
            // tree canopies.
            int y = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    gate.getX() + dx, gate.getZ() + dz);
            villain.getPersistentData().putBoolean("huntik.amazon_assault", true);
            villain.getPersistentData().putString(RAID, raid);
            // Yaw 180 faces north (negative z); the half-block offsets centre each raider on its
            // block.
            villain.moveTo(gate.getX() + dx + 0.5, y, gate.getZ() + dz + 0.5, 180f, 0f);
            villain.finalizeSpawn(level, level.getCurrentDifficultyAt(gate), MobSpawnType.EVENT, null);
            // Persistence keeps raiders from despawning before the raid is counted down.
            villain.setPersistenceRequired();
            if (level.addFreshEntity(villain)) {
                ids.add(villain.getUUID());
            }
            delivered++;
        }
        level.playSound(null, gate, SoundEvents.RAID_HORN.value(), SoundSource.HOSTILE, 2.0f, 0.7f);
        tellNear(level, villageOrigin, Component.translatable("message.huntik.amazon.assault").withStyle(ChatFormatting.RED));
        return ids;
    }
}
