/*
 * Runs the Temple of Thor encounters as a per-temple state machine kept in the level's ThorTemples
 * saved data. Each Temple record holds an active encounter, bit flags for what has already
 * happened, and the timestamps `since`, `seen` and `lastTick`. Every ten ticks onPlayerTick finds
 * the temples near a player and steps each one through tick(). That step grants discoveries, then
 * dispatches on `temple.active` to start, approach, welcome, ambush, gleipnirAmbush or finale, and
 * then runs ThorFenris. Each Ymir raised here is tagged through track with its temple id and part,
 * and the entity-tick and damage handlers read those tags. Temple blocks report progress through
 * register, greatDoorOpened, bridgeFormed, infinitySolved and gleipnirTaken.
 */
package com.jalmerel.thor;

import com.jalmerel.HuntikMod;
import com.jalmerel.artifact.mjolnir.MjolnirArtifact;
import com.jalmerel.artifact.mjolnir.TempleOfThor;
import com.jalmerel.entity.MjolnirEntity;
import com.jalmerel.entity.TitanEntity;
import com.jalmerel.npc.SeekerNpcEntity;
import com.jalmerel.registry.ModBlocks;
import com.jalmerel.story.DiscoveryService;
import com.jalmerel.titan.TitanDefinition;
import com.jalmerel.titan.ymir.YmirArmy;
import com.jalmerel.titan.ymir.YmirRitual;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Drives the Temple of Thor encounters: registration, the approach Ymir, the welcome, the hall and
 * Gleipnir ambushes and the finale. A temple only advances while a player is near it.
 */
@EventBusSubscriber(modid = "huntik")
public final class ThorEncounter {

    /**
     * Only static members and event handlers live here, so the class is never instantiated.
     */
    private ThorEncounter() {}

    /** Discovery ids granted by the temple. */
    public static final String D_BRIDGE = "huntik:thor/bridge_crossed";
    /**
     * Granted by endAmbush to the players near the hall, and by tick to anyone in the lower temple
     * once AMBUSH_DONE is set.
     */
    public static final String D_AMBUSH = "huntik:thor/ambush_survived";
    /**
     * Granted by infinitySolved to players within 24 blocks of the door, and by tick to anyone in
     * the cavern once INFINITY_OPEN is set.
     */
    public static final String D_INFINITY = "huntik:thor/infinity_door";
    /**
     * Granted in this class only by gleipnirTaken and by legacyCredit.
     */
    public static final String D_GLEIPNIR = "huntik:thor/gleipnir";
    /**
     * tick grants this on the spire and shows the trial message only when the discover call
     * returns true.
     */
    public static final String D_TRIAL = "huntik:thor/trial";
    /**
     * Granted at victory, and by tick in the cave of a legitimate temple once FINALE_DONE is set;
     * legacyCredit also treats it as the sign that a player needs no more credit.
     */
    public static final String D_YMIR = "huntik:thor/ymir_defeated";

    /** Persistent-data keys marking a Ymir raised by a temple and the part he plays. */
    public static final String YMIR_TEMPLE = "huntik.thor_ymir_temple";
    /**
     * track writes either "approach" or "finale" here; onYmirTick treats any non-empty value other
     * than "approach" as the finale part.
     */
    public static final String YMIR_PART = "huntik.thor_ymir_part";

    /** Longest the hall ambush lasts, in ticks. */
    private static final int AMBUSH_LIMIT = 20 * 300;
    /** Longest the Gleipnir ambush lasts, in ticks. */
    private static final int GLEIPNIR_LIMIT = 20 * 240;
    /** Ticks without a player present before an encounter is abandoned. */
    private static final int ABSENT_LIMIT = 20 * 30;
    /** Health fraction at which the approach Ymir is overcome. */
    private static final float APPROACH_FLOOR = 0.40f;

    // ------------------------------------------------------------------ registration

    /** Records a temple in the level's saved data. */
    public static void register(ServerLevel level, UUID id, BlockPos origin) {
        // The dimension is stored as its resource-location string, which templeAt and onPlayerTick
        // compare against. ensureRegistered checks byId before it calls this.
        ThorTemples.get(level).register(id, level.dimension().location().toString(), origin);
    }

    /** The registered temple whose bounds contain this position, if any. */
    public static @Nullable ThorTemples.Temple templeAt(ServerLevel level, BlockPos at) {
        // Scans every registered temple in order and returns the first one whose dimension string
        // matches and whose un-inflated ThorLayout.whole box contains the block's centre. It
        // returns null when no temple matches, so the callers below do nothing outside a temple.
        String dimension = level.dimension().location().toString();
        for (ThorTemples.Temple temple : ThorTemples.get(level).all()) {
            if (dimension.equals(temple.dimension) && ThorLayout.whole(temple.origin).contains(Vec3.atCenterOf(at))) {
                return temple;
            }
        }
        return null;
    }

    /** True while the temple around this block has its great door sealed. */
    public static boolean greatDoorSealed(ServerLevel level, BlockPos at) {
        ThorTemples.Temple temple = templeAt(level, at);
        // Outside any temple this is false, so a door block with no registered temple never counts
        // as sealed.
        return temple != null && temple.has(ThorTemples.SEALED);
    }

    /** Marks the great door of the temple around this block as open. */
    public static void greatDoorOpened(ServerLevel level, BlockPos at) {
        ThorTemples.Temple temple = templeAt(level, at);
        if (temple != null) {
            // Only the DOOR_OPEN flag is set here; removing the blocks and clearing SEALED are
            // done separately by openGreatDoor.
            ThorTemples.get(level).set(temple, ThorTemples.DOOR_OPEN);
        }
    }

    /** Marks the bridge of the temple around this block as formed. */
    public static void bridgeFormed(ServerLevel level, BlockPos at) {
        ThorTemples.Temple temple = templeAt(level, at);
        if (temple != null) {
            ThorTemples.get(level).set(temple, ThorTemples.BRIDGE_FORMED);
        }
    }

    /** The infinity door is solved: nearby players are credited and it is announced. */
    public static void infinitySolved(ServerLevel level, BlockPos at, Player player) {
        ThorTemples.Temple temple = templeAt(level, at);
        if (temple != null) {
            // The flag is set only inside a registered temple, but the discoveries and the message
            // below go out in either case.
            ThorTemples.get(level).set(temple, ThorTemples.INFINITY_OPEN);
        }
        Vec3 origin = Vec3.atCenterOf(at);
        // AABB(at) is the single block, and inflating it by 24 on every side gives a 49-block cube
        // around the door; spectators are filtered out.
        for (ServerPlayer nearby : level.getEntitiesOfClass(ServerPlayer.class, new AABB(at).inflate(24),
                p -> !p.isSpectator())) {
            DiscoveryService.discover(nearby, D_INFINITY);
        }
        ThorGuardians.say(level, origin,
                Component.translatable("message.huntik.thor.infinity_open").withStyle(ChatFormatting.GREEN));
    }

    /** The Gleipnir is taken: the suit and his guardians arrive, once per temple. */
    public static void gleipnirTaken(ServerLevel level, BlockPos at, ServerPlayer player) {
        // The discovery is granted before any checks, so the taker is credited even when no ambush
        // follows.
        DiscoveryService.discover(player, D_GLEIPNIR);
        ThorTemples temples = ThorTemples.get(level);
        ThorTemples.Temple temple = templeAt(level, at);
        // Returning before the GLEIPNIR_AMBUSH flag is set means that, if another encounter is
        // running, a later taking can still spring the ambush.
        if (temple == null || temple.has(ThorTemples.GLEIPNIR_AMBUSH) || temple.active != ThorTemples.Active.NONE) {
            return;
        }
        temples.set(temple, ThorTemples.GLEIPNIR_AMBUSH);
        // The party grows with the player count: the count minus one is clamped to 0..2, doubled,
        // and 2 is added. One player gives 2 guardians, two players give 4, and three or more give
        // 6, which matches the six stations.
        int party = 2 + 2 * Math.min(2, Math.max(0, playersIn(level, temple).size() - 1));
        // Clearing the list means people(), belongs and the ambush tick see only the NPCs of this
        // encounter.
        temple.npcs.clear();
        // The spawn may return null; in that case the ambush runs without a suit, and Jokoul is
        // not called.
        SeekerNpcEntity suit = ThorGuardians.spawn(level, ThorGuardians.Kind.SUIT,
                ThorLayout.centre(temple.origin, new BlockPos(85, -10, 12)),
                -90f, temple.id, "gleipnir", true, true);
        if (suit != null) {
            temple.npcs.add(suit.getUUID());
            temple.suit = suit.getUUID();
            callJokoul(level, suit);
        }
        // These are z offsets at local x 84 that alternate outward from z 12, so a small party
        // stands near the suit and larger parties widen the line.
        int[] stations = {10, 14, 8, 16, 6, 18};
        for (int i = 0; i < party && i < stations.length; i++) {
            SeekerNpcEntity guardian = ThorGuardians.spawn(level, ThorGuardians.Kind.GUARDIAN,
                    ThorLayout.centre(temple.origin, new BlockPos(84, -10, stations[i])),
                    -90f, temple.id, "gleipnir", true, true);
            if (guardian != null) {
                temple.npcs.add(guardian.getUUID());
            }
        }
        temple.active = ThorTemples.Active.GLEIPNIR_AMBUSH;
        // `since` drives the GLEIPNIR_LIMIT and the 40-tick rout grace, while `seen` drives
        // ABSENT_LIMIT; both start at the current game time.
        temple.since = temple.seen = level.getGameTime();
        // The NPC list and the encounter fields are changed directly on the record, so the saved
        // data has to be marked dirty for them to persist.
        temples.setDirty();
        ThorGuardians.say(level, player.position(),
                Component.translatable("message.huntik.thor.suit_returns").withStyle(ChatFormatting.DARK_PURPLE));
    }

    private static void callJokoul(ServerLevel level, SeekerNpcEntity suit) {
        // If no titan with the id "jokoul" is defined, the suit summons nothing and the ambush
        // goes on.
        TitanDefinition.byId("jokoul").ifPresent(titan -> suit.summonScripted(level, titan));
    }

    /** True while this NPC takes part in its temple's encounter. */
    public static boolean belongs(ServerLevel level, SeekerNpcEntity npc) {
        // An NPC without the "huntik.thor_temple" UUID tag, or whose tag names an unknown temple,
        // never belongs.
        if (!npc.getPersistentData().hasUUID("huntik.thor_temple")) {
            return false;
        }
        ThorTemples.Temple temple = ThorTemples.get(level).byId(npc.getPersistentData().getUUID("huntik.thor_temple"));
        if (temple == null) {
            return false;
        }
        UUID id = npc.getUUID();
        // A listed NPC belongs only while some encounter is active, so once an encounter ends and
        // sets `active` to NONE, its leftovers stop belonging even before the list is cleared.
        if (temple.npcs.contains(id)) {
            return temple.active != ThorTemples.Active.NONE;
        }
        // The elder belongs from the welcome until the hall ambush is over.
        return id.equals(temple.elder)
                && (temple.active == ThorTemples.Active.WELCOME || temple.has(ThorTemples.WELCOMED))
                && !temple.has(ThorTemples.AMBUSH_DONE);
    }

    // ------------------------------------------------------------------ Ymir

    /** Once a second, a temple's Ymir is checked against the encounter it belongs to. */
    @SubscribeEvent
    public static void onYmirTick(EntityTickEvent.Post event) {
        // This handler sees every entity on every tick, so cheap checks come first; the modulo
        // makes each titan do the work once a second, at tick 7 of each twenty.
        if (!(event.getEntity() instanceof TitanEntity titan)
                || titan.tickCount % 20 != 7
                || !(titan.level() instanceof ServerLevel level)) {
            return;
        }
        // getString returns an empty string for a missing key, so untagged titans leave here.
        String part = titan.getPersistentData().getString(YMIR_PART);
        if (part.isEmpty() || !titan.getPersistentData().hasUUID(YMIR_TEMPLE)) {
            return;
        }
        // A recalling titan is left alone; finale() also treats it as gone.
        if (titan.isRecalling()) {
            return;
        }
        ThorTemples temples = ThorTemples.get(level);
        ThorTemples.Temple temple = temples.byId(titan.getPersistentData().getUUID(YMIR_TEMPLE));
        // The part tag decides which encounter state the titan must be matched with.
        ThorTemples.Active wanted = "approach".equals(part) ? ThorTemples.Active.APPROACH : ThorTemples.Active.FINALE;
        // A Ymir is shattered when its temple is unknown, is in another state, or tracks a
        // different UUID. For example, once endApproach sets `active` to NONE, a leftover approach
        // Ymir shatters on its next once-a-second check.
        if (temple == null || temple.active != wanted || !titan.getUUID().equals(temple.ymir)) {
            // A Ymir whose encounter is gone shatters.
            shatter(level, titan);
            return;
        }
        if ("approach".equals(part)) {
            // The approach Ymir ends unovercome if he leaves the temple box inflated by 16 blocks,
            // or if no player has refreshed `seen` for more than ABSENT_LIMIT (600 ticks, 30
            // seconds).
            if (!ThorLayout.whole(temple.origin).inflate(16).contains(titan.position())
                    || level.getGameTime() - temple.seen > ABSENT_LIMIT) {
                endApproach(level, temples, temple, titan, false);
            }
        }
        // The finale Ymir is handled by the encounter tick.
    }

    /** True while the player stands in the cave of a temple whose finale is running. */
    public static boolean templeLendsStrength(@Nullable LivingEntity attacker) {
        // Only server-side players count. The check needs a temple around the player's block, an
        // active FINALE, and the player's local position inside the cave.
        if (!(attacker instanceof ServerPlayer player)) {
            return false;
        }
        ThorTemples.Temple temple = templeAt(player.serverLevel(), player.blockPosition());
        return temple != null && temple.active == ThorTemples.Active.FINALE
                && ThorLayout.inCave(ThorLayout.local(temple.origin, player.blockPosition()));
    }

    // ------------------------------------------------------------------ the clocks

    /** Every ten ticks per player; each temple is stepped at most once per game tick. */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // The cadence follows each player's own tickCount, so players have different phases. With
        // one player a temple is stepped every 10 ticks, and with several nearby players it can be
        // stepped more often, though at most once per game tick.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % 10 != 0 || player.isSpectator()) {
            return;
        }
        ServerLevel level = player.serverLevel();
        // Now and then, register the temple whose structure the player stands in.
        if (player.tickCount % 200 == 0) {
            ensureRegistered(level, player);
        }
        ThorTemples temples = ThorTemples.get(level);
        if (temples.all().isEmpty()) {
            // Without any registered temple, only the legacy credit applies.
            if (player.tickCount % 200 == 0) {
                legacyCredit(player);
            }
            return;
        }
        String dimension = level.dimension().location().toString();
        long now = level.getGameTime();
        for (ThorTemples.Temple temple : temples.all()) {
            // The lastTick guard stops a second player in the same game tick from stepping the
            // temple again.
            if (!dimension.equals(temple.dimension) || temple.lastTick == now) {
                continue;
            }
            // A temple is stepped only for a player inside its box inflated by 8 blocks, the same
            // area playersIn uses.
            if (!ThorLayout.whole(temple.origin).inflate(8).contains(player.position())) {
                continue;
            }
            // lastTick is set before the step, so a temple whose step throws is not retried in the
            // same game tick.
            temple.lastTick = now;
            try {
                // The step receives every living non-spectator near the temple, not just the
                // player who triggered it.
                tick(level, temples, temple, playersIn(level, temple));
            } catch (RuntimeException error) {
                // One temple's failure must not stop the others.
                HuntikMod.LOGGER.error("Temple of Thor encounter at {} failed: {}", temple.origin, error.toString());
            }
        }
        // The legacy credit also runs when temples exist; it returns at once for any temple that
        // is registered in this level.
        if (player.tickCount % 200 == 0) {
            legacyCredit(player);
        }
    }

    private static void ensureRegistered(ServerLevel level, ServerPlayer player) {
        // registryOrThrow throws only when the whole structure registry is absent; a missing
        // "huntik:temple_of_thor" entry gives null, which is handled below.
        Structure structure = level.registryAccess()
                .registryOrThrow(Registries.STRUCTURE)
                .get(ResourceLocation.fromNamespaceAndPath("huntik", "temple_of_thor"));
        if (structure == null) {
            return;
        }
        StructureStart start =
                level.structureManager().getStructureWithPieceAt(player.blockPosition(), structure);
        if (start == null || !start.isValid()) {
            return;
        }
        for (StructurePiece piece : start.getPieces()) {
            // Only ThorTemplatePiece pieces carry a temple origin; other pieces of the start are
            // ignored.
            if (piece instanceof ThorTemplatePiece part) {
                BlockPos origin = part.origin();
                UUID id = ThorTemplatePiece.templeId(level, origin);
                ThorTemples temples = ThorTemples.get(level);
                // The byId check stops an id that is already recorded from being registered again
                // every ten seconds.
                if (temples.byId(id) == null) {
                    register(level, id, origin);
                }
                // Register the relic with the Mjolnir temple records once its chunk is loaded.
                BlockPos relic = ThorLayout.at(origin, ThorLayout.MJOLNIR_RELIC);
                // The relic is recorded only if the Mjolnir records lack this id, its chunk is
                // already loaded (hasChunkAt does not force a load), and the block there is a
                // relic display. Otherwise the check repeats on a later pass.
                if (!TempleOfThor.known(level, id) && level.hasChunkAt(relic)
                        && level.getBlockState(relic).is(ModBlocks.RELIC_DISPLAY.get())) {
                    TempleOfThor.registerTemple(level, id, null, null, relic);
                }
            }
        }
    }

    private static List<ServerPlayer> playersIn(ServerLevel level, ThorTemples.Temple temple) {
        // The area is the temple box inflated by 8 blocks, and dead players and spectators are
        // left out.
        return level.getEntitiesOfClass(ServerPlayer.class, ThorLayout.whole(temple.origin).inflate(8),
                p -> p.isAlive() && !p.isSpectator());
    }

    private static BlockPos local(ThorTemples.Temple temple, Entity entity) {
        // Converts a world position into the temple-local coordinates that every ThorLayout region
        // test expects.
        return ThorLayout.local(temple.origin, entity.blockPosition());
    }

    private static void tick(ServerLevel level, ThorTemples temples, ThorTemples.Temple temple, List<ServerPlayer> inside) {
        long now = level.getGameTime();

        // Discoveries for the players inside.
        for (ServerPlayer player : inside) {
            // Each player's local position is tested against the layout regions below.
            BlockPos at = local(temple, player);
            // The bridge counts as crossed once a player is on either side of it, in the forecourt
            // or the hall.
            if (ThorLayout.inForecourt(at) || ThorLayout.inHall(at)) {
                DiscoveryService.discover(player, D_BRIDGE);
            }
            if (temple.has(ThorTemples.AMBUSH_DONE) && ThorLayout.inLowerTemple(at)) {
                DiscoveryService.discover(player, D_AMBUSH);
            }
            if (temple.has(ThorTemples.INFINITY_OPEN) && ThorLayout.inCavern(at)) {
                DiscoveryService.discover(player, D_INFINITY);
            }
            // At a temple that is not legitimate, FINALE_DONE is set without a fight, so the
            // legitimacy test keeps D_YMIR from being granted there.
            if (temple.has(ThorTemples.FINALE_DONE) && TempleOfThor.isLegitimate(level, temple.id) && ThorLayout.inCave(at)) {
                DiscoveryService.discover(player, D_YMIR);
            }
            // The && short-circuits, so discover is called only on the spire, and the message
            // appears only when the call returns true.
            if (ThorLayout.onSpire(at) && DiscoveryService.discover(player, D_TRIAL)) {
                player.displayClientMessage(
                        Component.translatable("message.huntik.thor.trial_reached").withStyle(ChatFormatting.GOLD), false);
            }
            // The first visit to the Fenris hall is announced once.
            if (ThorLayout.inFenrisHall(at) && !temple.has(ThorTemples.FENRIS_SEEN)) {
                // The flag is set before the message, so only the first player to enter, across
                // all players and steps, triggers the announcement.
                temples.set(temple, ThorTemples.FENRIS_SEEN);
                ThorGuardians.say(level, player.position(),
                        Component.translatable("message.huntik.thor.fenris_chains")
                                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
            }
            // Creative players never wake Fenris, and neither does anyone once Fenris is woken or
            // beaten.
            if (ThorLayout.inFenrisHall(at) && !player.isCreative()
                    && !temple.has(ThorTemples.FENRIS_WOKEN) && !temple.has(ThorTemples.FENRIS_BEATEN)) {
                ThorFenris.awaken(level, temples, temple);
            }
        }

        // Once the legitimate temple is claimed, the finale may run unless Ymir was already defeated.
        if (temple.has(ThorTemples.FINALE_DONE) && !temple.has(ThorTemples.YMIR_FELL)
                && temple.active == ThorTemples.Active.NONE && TempleOfThor.isLegitimate(level, temple.id)
                && TempleOfThor.claimed(level, temple.id)) {
            // FINALE_DONE without YMIR_FELL means the cave was opened while the temple was not
            // legitimate. If the temple has since become legitimate and claimed, clearing the flag
            // lets start() run beginFinale on a later step.
            temples.clear(temple, ThorTemples.FINALE_DONE);
        }

        // One encounter handler runs per step. A state that start() sets is handled by its own
        // method only on the next step.
        switch (temple.active) {
            case NONE -> start(level, temples, temple, inside);
            case APPROACH -> approach(level, temples, temple, inside, now);
            case WELCOME -> welcome(level, temples, temple, inside, now);
            case HALL_AMBUSH -> ambush(level, temples, temple, inside, now);
            case GLEIPNIR_AMBUSH -> gleipnirAmbush(level, temples, temple, inside, now);
            case FINALE -> finale(level, temples, temple, inside, now);
            default -> { }
        }
        // Fenris is stepped whatever encounter is running, and after that encounter's handler.
        ThorFenris.tick(level, temples, temple, inside);
    }

    // ------------------------------------------------------------------ starting events

    private static void start(ServerLevel level, ThorTemples temples, ThorTemples.Temple temple, List<ServerPlayer> inside) {
        long now = level.getGameTime();
        for (ServerPlayer player : inside) {
            // Creative players never start an encounter.
            if (player.isCreative()) {
                continue;
            }
            BlockPos at = local(temple, player);

            // The approach Ymir rises when a player nears the sun altar.
            if (!temple.has(ThorTemples.APPROACH_DONE) && ThorLayout.onApproach(at)
                    && at.distManhattan(ThorLayout.SUN_ALTAR) < 40) {
                // The Ymir spot comes from the temple layout and does not depend on where the
                // triggering player stands.
                Vec3 spot = ThorLayout.centre(temple.origin, ThorLayout.APPROACH_YMIR);
                // Clear whatever stands where Ymir appears.
                clearRoom(level, BlockPos.containing(spot));
                // A Ymir already standing at the spot counts as answered; otherwise the ritual is
                // begun, and its callback tags the new Ymir through track.
                boolean answered = YmirRitual.existing(level, spot) != null
                        || YmirRitual.begin(level, spot, null, List.of(),
                        ymir -> track(level, temple, ymir, "approach"));
                // The flag makes a failed raise final, so the approach is never tried again at
                // this temple.
                if (!answered) {
                    // No Ymir could be raised: the approach is spent.
                    temples.set(temple, ThorTemples.APPROACH_DONE);
                    return;
                }
                temple.active = ThorTemples.Active.APPROACH;
                temple.seen = now;
                temple.since = now;
                // approach() finds his Ymir through ymirOf, which looks for one standing at the
                // spot whenever no UUID is tracked.
                temple.ymir = null;
                temples.setDirty();
                ThorGuardians.say(level, player.position(),
                        Component.translatable("message.huntik.thor.approach_chant").withStyle(ChatFormatting.AQUA, ChatFormatting.ITALIC));
                // Only the first qualifying player acts in a step; returning keeps two encounters
                // from starting together.
                return;
            }

            // Entering the forecourt starts the welcome.
            if (!temple.has(ThorTemples.WELCOMED) && !temple.has(ThorTemples.AMBUSH_DONE) && ThorLayout.inForecourt(at)) {
                // The welcome happens only before both the welcome and the hall ambush are done.
                beginWelcome(level, temples, temple, player);
                return;
            }

            // Entering the hall springs the ambush.
            if (!temple.has(ThorTemples.AMBUSH_DONE) && ThorLayout.inHall(at)) {
                // Without AMBUSH_DONE this fires on every entry into the hall. After an abandoned
                // ambush, the next entry raises it again, and beginAmbush treats that as a repeat.
                beginAmbush(level, temples, temple, inside);
                return;
            }

            // The cave: the finale at the legitimate, claimed temple; elsewhere the rubble just opens.
            if (!temple.has(ThorTemples.FINALE_DONE) && ThorLayout.inCave(at)) {
                // A legitimate and claimed temple gets the finale, and one that is not legitimate
                // simply opens. A legitimate but unclaimed temple does neither, so its cave stays
                // blocked until it is claimed.
                if (TempleOfThor.isLegitimate(level, temple.id) && TempleOfThor.claimed(level, temple.id)) {
                    beginFinale(level, temples, temple, inside);
                } else if (!TempleOfThor.isLegitimate(level, temple.id)) {
                    temples.set(temple, ThorTemples.FINALE_DONE);
                    openRubble(level, temples, temple);
                }
                return;
            }
        }
    }

    /**
     * These persistent tags are what onYmirTick, onYmirDamage, onYmirDamaged and onFinaleYmirHurt
     * read to recognise a temple's Ymir and its part.
     */
    private static void track(ServerLevel level, ThorTemples.Temple temple, TitanEntity ymir, String part) {
        temple.ymir = ymir.getUUID();
        ymir.getPersistentData().putUUID(YMIR_TEMPLE, temple.id);
        ymir.getPersistentData().putString(YMIR_PART, part);
        ThorTemples.get(level).setDirty();
    }

    private static @Nullable TitanEntity ymirOf(ServerLevel level, ThorTemples.Temple temple, Vec3 near, String part) {
        // When a UUID is tracked, only a loaded, living TitanEntity is returned; a tracked Ymir
        // that cannot be found yields null.
        if (temple.ymir != null) {
            Entity entity = level.getEntity(temple.ymir);
            return entity instanceof TitanEntity titan && titan.isAlive() ? titan : null;
        }
        // Not tracked yet: look for a Ymir already standing at the spot.
        TitanEntity found = YmirRitual.existing(level, near);
        // An untracked Ymir found near the spot is adopted and tagged with the given part.
        if (found != null) {
            track(level, temple, found, part);
        }
        return found;
    }

    // ------------------------------------------------------------------ the approach

    private static void approach(ServerLevel level, ThorTemples temples, ThorTemples.Temple temple,
            List<ServerPlayer> inside, long now) {
        // The spot is used only as the search point for an untracked Ymir.
        Vec3 spot = ThorLayout.centre(temple.origin, ThorLayout.APPROACH_YMIR);
        // Only players on the approach itself refresh `seen`; players elsewhere in the temple do
        // not keep the encounter alive.
        boolean watched = inside.stream().anyMatch(p -> ThorLayout.onApproach(local(temple, p)));
        if (watched) {
            temple.seen = now;
        }

        // The tracked id is read before ymirOf, because ymirOf can set `temple.ymir` when it
        // adopts a Ymir; a null here means one never appeared.
        UUID trackedId = temple.ymir;
        TitanEntity ymir = ymirOf(level, temple, spot, "approach");
        if (ymir == null) {
            // End once a tracked Ymir is gone, or when none appeared in time.
            if (trackedId != null || now - temple.since > 300) {
                // A tracked Ymir that is now gone ends the encounter at once, and an untracked one
                // ends it after 300 ticks (15 seconds) without any Ymir.
                endApproach(level, temples, temple, null, false);
            }
            return;
        }
        // For example, with a maximum health of 500 the floor is 200, so at 200 or below he counts
        // as overcome.
        if (ymir.getHealth() <= ymir.getMaxHealth() * APPROACH_FLOOR) {
            endApproach(level, temples, temple, ymir, true);
        } else if (now - temple.seen > 300) {
            // After 300 ticks (15 seconds) with nobody on the approach, he fades unovercome. This
            // is sooner than the 600-tick absence check in onYmirTick.
            endApproach(level, temples, temple, ymir, false);
        } else if (ymir.getTarget() == null) {
            // Target the nearest player on the approach.
            inside.stream().filter(p -> !p.isCreative() && ThorLayout.onApproach(local(temple, p)))
                    .min((a, b) -> Double.compare(a.distanceToSqr(ymir), b.distanceToSqr(ymir)))
                    .ifPresent(ymir::setTarget);
        }
    }

    private static void endApproach(ServerLevel level, ThorTemples temples, ThorTemples.Temple temple,
            @Nullable TitanEntity ymir, boolean overcome) {
        // With no Ymir there is nothing to shatter and no message to send, but the state below
        // still resets.
        if (ymir != null) {
            shatter(level, ymir);
            ThorGuardians.say(level, ymir.position(), Component.translatable(overcome
                    ? "message.huntik.thor.approach_overcome" : "message.huntik.thor.approach_fades")
                    .withStyle(ChatFormatting.AQUA));
        }
        // The approach happens once per temple.
        temple.ymir = null;
        // Returning to NONE and setting APPROACH_DONE makes start() skip the approach at this
        // temple from then on.
        temple.active = ThorTemples.Active.NONE;
        temples.set(temple, ThorTemples.APPROACH_DONE);
    }

    private static void shatter(ServerLevel level, TitanEntity ymir) {
        // His army dissolves with him.
        YmirArmy.dissolveAll(ymir);
        Vec3 at = ymir.position();
        BlockParticleOption ice = new BlockParticleOption(ParticleTypes.BLOCK, Blocks.PACKED_ICE.defaultBlockState());
        for (int i = 0; i < 6; i++) {
            // Six layers two blocks apart, from his feet to 10 blocks up, each send 30 ice
            // fragments and 20 snowflakes: 180 and 120 in all.
            level.sendParticles(ice, at.x, at.y + i * 2.0, at.z, 30, 1.6, 0.8, 1.6, 0.1);
            level.sendParticles(ParticleTypes.SNOWFLAKE, at.x, at.y + i * 2.0, at.z, 20, 1.8, 0.8, 1.8, 0.05);
        }
        level.playSound(null, at.x, at.y, at.z, SoundEvents.GLASS_BREAK, SoundSource.HOSTILE, 3.0f, 0.5f);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.RAVAGER_STUNNED, SoundSource.HOSTILE, 2.5f, 0.5f);
        // discard removes him without a death, so no death handling or drops follow.
        ymir.discard();
    }

    /** Damage never takes the approach Ymir below his health floor. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onYmirDamage(LivingDamageEvent.Pre event) {
        // The LOWEST priority lets this run after other Pre listeners have set the damage, so the
        // clamp applies to the final amount.
        if (!(event.getEntity() instanceof TitanEntity titan)
                || !"approach".equals(titan.getPersistentData().getString(YMIR_PART))) {
            return;
        }
        // With a maximum health of 500, the floor is 200.
        float floor = titan.getMaxHealth() * APPROACH_FLOOR;
        if (titan.getHealth() - event.getNewDamage() < floor) {
            // For example, at 230 health a hit of 50 would leave 180, below 200, so the damage
            // becomes 30 and he stops at exactly 200. When he is already below the floor, the
            // max(0, …) makes the damage zero.
            event.setNewDamage(Math.max(0, titan.getHealth() - floor));
        }
    }

    /** At his health floor the approach Ymir is overcome. */
    @SubscribeEvent
    public static void onYmirDamaged(LivingDamageEvent.Post event) {
        if (!(event.getEntity() instanceof TitanEntity titan) || !(titan.level() instanceof ServerLevel level)
                || !"approach".equals(titan.getPersistentData().getString(YMIR_PART))
                || !titan.getPersistentData().hasUUID(YMIR_TEMPLE)) {
            return;
        }
        // The 0.5 margin absorbs float rounding, so a floor of 200 is also reached at 200.3. A
        // titan that is already removed is skipped, so he is not shattered twice.
        if (titan.getHealth() > titan.getMaxHealth() * APPROACH_FLOOR + 0.5f || titan.isRemoved()) {
            return;
        }
        ThorTemples temples = ThorTemples.get(level);
        ThorTemples.Temple temple = temples.byId(titan.getPersistentData().getUUID(YMIR_TEMPLE));
        // Only a temple still in APPROACH ends with the overcome message; in every other case the
        // titan just shatters.
        if (temple != null && temple.active == ThorTemples.Active.APPROACH) {
            endApproach(level, temples, temple, titan, true);
        } else {
            // Without his encounter he simply shatters.
            shatter(level, titan);
        }
    }

    // ------------------------------------------------------------------ the finale Ymir

    /** The finale Ymir takes half damage from anything but Mjolnir. */
    @SubscribeEvent
    public static void onFinaleYmirHurt(LivingIncomingDamageEvent event) {
        // The incoming-damage event comes before damage reductions are applied, and only titans
        // tagged "finale" are affected.
        if (!(event.getEntity() instanceof TitanEntity titan)
                || !"finale".equals(titan.getPersistentData().getString(YMIR_PART))) {
            return;
        }
        if (!fromMjolnir(event.getSource())) {
            // For example, a 20-point blow from anything but Mjolnir reaches the next stage as 10.
            event.setAmount(event.getAmount() * 0.5f);
        }
    }

    /** True for Mjolnir's lightning, a thrown Mjolnir, or a melee strike with Mjolnir in the main hand. */
    private static boolean fromMjolnir(DamageSource source) {
        // Mjolnir's lightning is recognised by its damage type, whoever the attacker is.
        if (source.is(MjolnirArtifact.ARTIFACT_ELECTRIC)) {
            return true;
        }
        // A thrown hammer is the direct entity of the damage.
        if (source.getDirectEntity() instanceof MjolnirEntity) {
            return true;
        }
        // A melee hit is one where the attacker is also the direct entity, so projectiles fired by
        // a player holding Mjolnir do not count; the main-hand item is read at the moment of
        // damage.
        return source.getEntity() instanceof LivingEntity attacker
                && source.getDirectEntity() == attacker
                && MjolnirArtifact.isMjolnir(attacker.getMainHandItem());
    }

    // ------------------------------------------------------------------ the welcome

    private static void beginWelcome(ServerLevel level, ThorTemples temples, ThorTemples.Temple temple, ServerPlayer first) {
        // An elder from an earlier visit is reused if he can still be found.
        SeekerNpcEntity elder = ThorGuardians.find(level, temple.elder);
        if (elder == null) {
            elder = ThorGuardians.spawn(level, ThorGuardians.Kind.ELDER,
                    ThorLayout.centre(temple.origin, ThorLayout.ELDER_WELCOME), 0f, temple.id, "welcome", false, false);
            // When no elder can be spawned, WELCOMED is set, so start() goes on to the hall ambush
            // instead of retrying.
            if (elder == null) {
                temples.set(temple, ThorTemples.WELCOMED);
                return; // no elder could be spawned: the welcome is skipped
            }
            temple.elder = elder.getUUID();
        }
        // The elder first looks at the player who entered the forecourt.
        elder.getLookControl().setLookAt(first, 30f, 30f);
        temple.active = ThorTemples.Active.WELCOME;
        temple.since = level.getGameTime();
        // Step 0 is the first speech, step 1 is the walk into the hall, and step 2 ends the
        // welcome; welcome() reads `since` and `step`.
        temple.step = 0;
        temples.setDirty();
        // This is the first of the elder's two welcome lines; welcome() sends the second after 70
        // ticks.
        elderSays(level, elder, "message.huntik.thor.elder_welcome_1");
    }

    private static void elderSays(ServerLevel level, @Nullable SeekerNpcEntity elder, String key) {
        // A missing elder is simply silent, which lets callers pass a possibly null elder.
        if (elder == null) {
            return;
        }
        // The key is wrapped in the elder_says message, so every line carries the same speaker
        // framing.
        ThorGuardians.say(level, elder.position(), Component.translatable("message.huntik.thor.elder_says",
                Component.translatable(key)).withStyle(ChatFormatting.GRAY));
    }

    private static void welcome(ServerLevel level, ThorTemples temples, ThorTemples.Temple temple,
            List<ServerPlayer> inside, long now) {
        SeekerNpcEntity elder = ThorGuardians.find(level, temple.elder);
        // `gone` counts game ticks since beginWelcome, whatever the step rate.
        long gone = now - temple.since;
        if (elder != null && !inside.isEmpty()) {
            // get() is safe here because `inside` was just checked to be non-empty.
            ServerPlayer first = inside.stream().min((a, b) -> Double.compare(a.distanceToSqr(elder), b.distanceToSqr(elder))).get();
            // He faces the nearest player until he starts walking.
            if (temple.step < 1) {
                elder.getLookControl().setLookAt(first, 30f, 30f);
            }
        }
        // 70 ticks is 3.5 seconds of game time after the welcome began.
        if (temple.step == 0 && gone >= 70) {
            // After his second words the great door opens and he walks into the hall.
            temple.step = 1;
            elderSays(level, elder, "message.huntik.thor.elder_welcome_2");
            openGreatDoor(level, temples, temple);
            if (elder != null) {
                // He walks to a table spot one block up, six blocks along z from the hall's
                // centre.
                BlockPos table = ThorLayout.at(temple.origin,
                        ThorLayout.HALL.getX(), 1, ThorLayout.HALL.getZ() + 6);
                // The restriction keeps him within 6 blocks of the table.
                elder.restrictTo(table, 6);
                // The walk uses speed 0.9 toward the centre of the table block.
                elder.getNavigation().moveTo(table.getX() + 0.5, table.getY(), table.getZ() + 0.5, 0.9);
            }
            temples.setDirty();
        } else if (temple.step == 1) {
            BlockPos table = ThorLayout.at(temple.origin,
                    ThorLayout.HALL.getX(), 1, ThorLayout.HALL.getZ() + 6);
            // Teleport him if the walk takes too long; restart the path when it stalls.
            if (elder != null && elder.blockPosition().distSqr(table) > 25 && gone > 370) {
                // After 370 ticks (18.5 seconds), an elder still more than 5 blocks from the table
                // (squared distance above 25) is teleported onto it.
                elder.teleportTo(table.getX() + 0.5, table.getY(), table.getZ() + 0.5);
            } else if (elder != null && elder.getNavigation().isDone() && elder.blockPosition().distSqr(table) > 9) {
                // An idle navigator with the elder more than 3 blocks away (squared distance above
                // 9) means the path ended early, so a new path is requested.
                elder.getNavigation().moveTo(table.getX() + 0.5, table.getY(), table.getZ() + 0.5, 0.9);
            }
            // The welcome ends when he arrives, is gone, or time runs out.
            if (gone > 370 || elder == null || elder.blockPosition().distSqr(table) <= 25) {
                // When time runs out, the teleport above has already run in the same step, so the
                // elder ends at the table unless he was gone.
                temple.step = 2;
                temple.active = ThorTemples.Active.NONE;
                temples.set(temple, ThorTemples.WELCOMED);
            }
        }
    }

    /** Removes the great door blocks. */
    private static void openGreatDoor(ServerLevel level, ThorTemples temples, ThorTemples.Temple temple) {
        // The door is a 5 by 5 grid at local z 73, with columns at x 73 to 77 and rows from y 5
        // down to y 1.
        List<BlockPos> doors = new ArrayList<>();
        for (int column = 0; column < 5; column++) {
            for (int row = 0; row < 5; row++) {
                BlockPos slot = ThorLayout.at(temple.origin, 73 + column, 5 - row, 73);
                // Only GreatDoor blocks are collected, so a door that is partly broken or already
                // open is handled as well.
                if (level.getBlockState(slot).getBlock() instanceof ThorPictureBlock.GreatDoor) {
                    doors.add(slot);
                }
            }
        }
        ThorPictureBlock.vanish(level, doors, false);
        // The flags are flipped whether or not any blocks were found.
        temples.set(temple, ThorTemples.DOOR_OPEN);
        temples.clear(temple, ThorTemples.SEALED);
    }

    /** Rebuilds the great door in every empty slot no living entity stands in. */
    private static void sealGreatDoor(ServerLevel level, ThorTemples temples, ThorTemples.Temple temple) {
        // Every slot starts from the default state and gets its PART value set below.
        BlockState door = ThorRegistry.GREAT_DOOR.get().defaultBlockState();
        boolean sealed = false;
        for (int column = 0; column < 5; column++) {
            for (int row = 0; row < 5; row++) {
                BlockPos slot = ThorLayout.at(temple.origin, 73 + column, 5 - row, 73);
                // A slot is refilled only if it is air and no living entity overlaps it, so a
                // player in the doorway is never enclosed, though that slot stays open.
                if (level.getBlockState(slot).isAir()
                        && level.getEntitiesOfClass(LivingEntity.class, new AABB(slot)).isEmpty()) {
                    // PART is row * 5 + column, with row 0 at the top (y 5). For example, column
                    // 2, row 3 sits at y 2 with PART 17, and the bottom-right slot has PART 24.
                    level.setBlock(slot, door.setValue(ThorPictureBlock.GreatDoor.PART, row * 5 + column), Block.UPDATE_ALL);
                    sealed = true;
                }
            }
        }
        // The sounds play only when at least one block was actually placed.
        if (sealed) {
            BlockPos at = ThorLayout.at(temple.origin, 75, 3, 73);
            level.playSound(null, at, SoundEvents.PISTON_EXTEND, SoundSource.BLOCKS, 1.4f, 0.4f);
            level.playSound(null, at, SoundEvents.IRON_DOOR_CLOSE, SoundSource.BLOCKS, 1.2f, 0.5f);
        }
        // SEALED is set even when some slots could not be filled.
        temples.set(temple, ThorTemples.SEALED);
        temples.clear(temple, ThorTemples.DOOR_OPEN);
    }

    // ------------------------------------------------------------------ the hall ambush

    private static void beginAmbush(ServerLevel level, ThorTemples temples, ThorTemples.Temple temple, List<ServerPlayer> inside) {
        // The door is sealed before anything spawns, so the ambush starts with the hall closed.
        sealGreatDoor(level, temples, temple);

        // A repeated ambush gives no reward.
        boolean repeat = temple.has(ThorTemples.AMBUSH_RAISED);
        // The repeat test reads AMBUSH_RAISED before it is set, so only the first ambush at a
        // temple gives a reward.
        temples.set(temple, ThorTemples.AMBUSH_RAISED);

        // The list is rebuilt from the elder, the suit and the guardians spawned below.
        temple.npcs.clear();
        SeekerNpcEntity elder = ThorGuardians.find(level, temple.elder);
        // A downed elder from the welcome is not reused; a new one spawns in his place.
        if (elder == null || ThorGuardians.isDown(elder)) {
            // A missing or downed elder is replaced.
            elder = ThorGuardians.spawn(level, ThorGuardians.Kind.ELDER,
                    ThorLayout.centre(temple.origin, new BlockPos(75, 1, 56)),
                    180f, temple.id, "ambush", true, true);
        }
        if (elder != null) {
            elder.setThorHostile(true);
            // The elder and the guardians are kept within 21 blocks of the hall's centre.
            elder.restrictTo(ThorLayout.at(temple.origin, ThorLayout.HALL), 21);
            elder.getPersistentData().putString("huntik.thor_part", "ambush");
            temple.elder = elder.getUUID();
            temple.npcs.add(elder.getUUID());
        }

        // The suit spawns at local (75, 1, 38) facing yaw 0, and may be null.
        SeekerNpcEntity suit = ThorGuardians.spawn(level, ThorGuardians.Kind.SUIT,
                ThorLayout.centre(temple.origin, new BlockPos(75, 1, 38)),
                0f, temple.id, "ambush", true, true);
        if (suit != null) {
            temple.suit = suit.getUUID();
            temple.npcs.add(suit.getUUID());
        }

        // More guardians for more players, three to seven.
        int count = 3 + 2 * Math.min(2, Math.max(0, inside.size() - 1));
        int[] stations = {1, 9, 5, 13, 3, 11, 7, 15};
        for (int i = 0; i < count && i < stations.length; i++) {
            // The stations are odd sectors of sixteen, each 22.5° wide, offset by half a sector.
            // Station 1 is at 33.75° and station 9 at 213.75°, directly opposite, so guardians are
            // placed in opposed pairs.
            double bearing = Math.toRadians(stations[i] * 22.5 + 11.25);
            double radius = 18; // a ring around the hall's centre
            // For station 1, cos 33.75° ≈ 0.83 and sin ≈ 0.56, so at radius 18 the guardian stands
            // about 15 blocks along x and 10 along z from the hall's centre.
            int x = (int) Math.round(ThorLayout.HALL.getX() + Math.cos(bearing) * radius);
            int z = (int) Math.round(ThorLayout.HALL.getZ() + Math.sin(bearing) * radius);
            // The yaw points from the guardian toward the centre. In Minecraft a yaw faces (−sin,
            // cos), so station 1's yaw is about 123.7°, which faces (−0.83, −0.55), back toward
            // the centre.
            float yaw = (float) Math.toDegrees(Math.atan2(-(ThorLayout.HALL.getX() - x), ThorLayout.HALL.getZ() - z));
            SeekerNpcEntity guardian = ThorGuardians.spawn(level, ThorGuardians.Kind.GUARDIAN,
                    ThorLayout.centre(temple.origin, new BlockPos(x, 1, z)), yaw, temple.id, "ambush", true, true);
            if (guardian != null) {
                // Guardians are kept within 21 blocks of the hall's centre, like the elder.
                guardian.restrictTo(ThorLayout.at(temple.origin, ThorLayout.HALL), 21);
                temple.npcs.add(guardian.getUUID());
            }
        }
        if (repeat) {
            // The no-reward tag goes on every NPC that can be found in the list, including the
            // elder and the suit.
            for (SeekerNpcEntity body : people(level, temple)) {
                body.getPersistentData().putBoolean("huntik.thor_no_reward", true);
            }
        }
        temple.active = ThorTemples.Active.HALL_AMBUSH;
        // `since` drives AMBUSH_LIMIT and the rout grace; `seen` drives the absence check.
        temple.since = temple.seen = level.getGameTime();
        temples.setDirty();

        Vec3 hall = ThorLayout.centre(temple.origin, ThorLayout.HALL);
        elderSays(level, elder, "message.huntik.thor.elder_betrayal");
        ThorGuardians.say(level, hall, Component.translatable("message.huntik.thor.suit_ambush").withStyle(ChatFormatting.DARK_PURPLE));
        // The summon sound plays at the hall's centre block.
        level.playSound(null, BlockPos.containing(hall), SoundEvents.EVOKER_PREPARE_SUMMON, SoundSource.HOSTILE, 2.0f, 0.6f);
    }

    /**
     * NPCs that cannot be found are skipped, so the result can be shorter than `temple.npcs`.
     */
    private static List<SeekerNpcEntity> people(ServerLevel level, ThorTemples.Temple temple) {
        List<SeekerNpcEntity> found = new ArrayList<>();
        for (UUID id : temple.npcs) {
            SeekerNpcEntity npc = ThorGuardians.find(level, id);
            if (npc != null) {
                found.add(npc);
            }
        }
        return found;
    }

    private static void ambush(ServerLevel level, ThorTemples temples, ThorTemples.Temple temple, List<ServerPlayer> inside, long now) {
        // Only players near the hall count as present, for refreshing `seen` and for coordination.
        List<ServerPlayer> present = inside.stream().filter(p -> ThorLayout.nearHall(local(temple, p))).toList();
        if (!present.isEmpty()) {
            temple.seen = now;
        }
        List<SeekerNpcEntity> team = people(level, temple);
        // The ambush counts as a rout only when none of the NPCs that can be found is still
        // standing.
        long standing = team.stream().filter(ThorGuardians::standing).count();

        // If SEALED was cleared while the ambush runs, the door is rebuilt on this step.
        if (!temple.has(ThorTemples.SEALED)) {
            sealGreatDoor(level, temples, temple);
        }

        // The 40-tick (2 second) grace stops an ambush from ending the moment it begins with no
        // standing NPCs.
        if (standing == 0 && now - temple.since > 40) {
            endAmbush(level, temples, temple, present, "message.huntik.thor.ambush_over");
        } else if (now - temple.since > AMBUSH_LIMIT) {
            // After 6000 ticks (5 minutes) the survivors leave, and the ambush still counts as
            // done.
            endAmbush(level, temples, temple, present, "message.huntik.thor.ambush_withdraw");
        } else if (now - temple.seen > ABSENT_LIMIT) {
            // Nobody near the hall: they withdraw and the door opens again.
            team.forEach(ThorGuardians::withdraw);
            // AMBUSH_DONE is not set, so the next entry into the hall raises the ambush again,
            // this time as a repeat with no reward.
            temple.npcs.clear();
            temple.elder = null;
            temple.active = ThorTemples.Active.NONE;
            openGreatDoor(level, temples, temple);
            temples.setDirty();
        } else if (now - temple.lastCoordinate >= 20) {
            // Coordination runs at most once per 20 game ticks, however often the temple is
            // stepped.
            temple.lastCoordinate = now;
            ThorGuardians.coordinate(level, team, present);
        }
    }

    private static void endAmbush(ServerLevel level, ThorTemples temples, ThorTemples.Temple temple,
            List<ServerPlayer> present, String key) {
        // Downed NPCs are left in place, the suit escapes, and every other standing NPC withdraws.
        for (SeekerNpcEntity npc : people(level, temple)) {
            if (!ThorGuardians.standing(npc)) {
                continue;
            }
            if (npc.isThorSuit()) {
                ThorGuardians.escape(npc);
            } else {
                ThorGuardians.withdraw(npc);
            }
        }
        temple.npcs.clear();
        temple.active = ThorTemples.Active.NONE;
        // AMBUSH_DONE ends the elder's part in belongs, stops the hall ambush from starting again,
        // and lets tick grant D_AMBUSH in the lower temple.
        temples.set(temple, ThorTemples.AMBUSH_DONE);
        openGreatDoor(level, temples, temple);
        // The trap floor falls only after the ambush is over, opening the way down.
        collapseTrap(level, temples, temple);
        // Only the players near the hall at the end get the discovery here; others get it later in
        // the lower temple.
        for (ServerPlayer player : present) {
            DiscoveryService.discover(player, D_AMBUSH);
        }
        ThorGuardians.say(level, ThorLayout.centre(temple.origin, ThorLayout.HALL),
                Component.translatable(key).withStyle(ChatFormatting.GOLD));
    }

    /** Removes the trap and emblem blocks from the hall floor. */
    private static void collapseTrap(ServerLevel level, ThorTemples temples, ThorTemples.Temple temple) {
        // Guardians still standing on the trap withdraw first.
        ThorGuardians.around(level, ThorLayout.box(temple.origin, 73, 0, 44, 77, 3, 54), temple.id)
                .forEach(ThorGuardians::withdraw);
        // The scan covers the 5 by 11 floor area at local x 73 to 77 and z 44 to 54, at y 0.
        List<BlockPos> trap = new ArrayList<>();
        for (int x = 73; x <= 77; x++) {
            for (int z = 44; z <= 54; z++) {
                BlockPos at = ThorLayout.at(temple.origin, x, 0, z);
                BlockState state = level.getBlockState(at);
                // Trap blocks and emblem blocks are both removed; everything else on the floor
                // stays.
                if (state.is(ThorRegistry.TRAP.get()) || state.getBlock() instanceof ThorPictureBlock.Emblem) {
                    trap.add(at);
                }
            }
        }
        // The positions are gathered first and then removed; each state is read again so its
        // particles match the block that falls.
        for (BlockPos at : trap) {
            BlockState state = level.getBlockState(at);
            level.setBlock(at, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state),
                    at.getX() + 0.5, at.getY() + 0.5, at.getZ() + 0.5, 10, 0.4, 0.3, 0.4, 0.1);
        }
        if (!trap.isEmpty()) {
            // The middle entry of the removal list is used as the place for the sounds.
            BlockPos mid = trap.get(trap.size() / 2);
            level.playSound(null, mid, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.BLOCKS, 1.2f, 0.6f);
            level.playSound(null, mid, SoundEvents.DEEPSLATE_BREAK, SoundSource.BLOCKS, 2.0f, 0.5f);
        }
        // TRAP_FALLEN is set even when no trap blocks were found.
        temples.set(temple, ThorTemples.TRAP_FALLEN);
    }

    // ------------------------------------------------------------------ the Gleipnir ambush

    private static void gleipnirAmbush(ServerLevel level, ThorTemples temples, ThorTemples.Temple temple, List<ServerPlayer> inside, long now) {
        // Only players in the lower temple keep this ambush alive and are coordinated against.
        List<ServerPlayer> present = inside.stream().filter(p -> ThorLayout.inLowerTemple(local(temple, p))).toList();
        if (!present.isEmpty()) {
            temple.seen = now;
        }
        List<SeekerNpcEntity> team = people(level, temple);
        // The standing count and the 40-tick grace work as in the hall ambush.
        long standing = team.stream().filter(ThorGuardians::standing).count();
        // Ends when all are down, after the time limit, or when no player is around.
        boolean rout = standing == 0 && now - temple.since > 40;
        // Any of the three endings clears the encounter. Unlike the hall ambush, there is no done
        // flag here: GLEIPNIR_AMBUSH was already set at the start, so it never repeats.
        if (rout || now - temple.since > GLEIPNIR_LIMIT || now - temple.seen > ABSENT_LIMIT) {
            for (SeekerNpcEntity npc : team) {
                if (ThorGuardians.standing(npc)) {
                    if (npc.isThorSuit()) {
                        ThorGuardians.escape(npc);
                    } else {
                        ThorGuardians.withdraw(npc);
                    }
                }
            }
            temple.npcs.clear();
            temple.active = ThorTemples.Active.NONE;
            temples.setDirty();
            // Only a rout is announced; a timeout or an abandoned ambush ends silently.
            if (rout) {
                ThorGuardians.say(level, ThorLayout.centre(temple.origin, new BlockPos(80, -10, 12)),
                        Component.translatable("message.huntik.thor.gleipnir_ambush_over").withStyle(ChatFormatting.GOLD));
            }
            return;
        }
        // Coordination runs at most once per 20 game ticks.
        if (now - temple.lastCoordinate >= 20) {
            temple.lastCoordinate = now;
            ThorGuardians.coordinate(level, team, present);
        }
    }

    // ------------------------------------------------------------------ the finale

    private static Vec3 finaleSite(ThorTemples.Temple temple) {
        // Ymir rises four blocks toward lower z from the cave's layout point.
        return ThorLayout.centre(temple.origin, new BlockPos(
                ThorLayout.CAVE.getX(), ThorLayout.CAVE.getY(), ThorLayout.CAVE.getZ() - 4));
    }

    private static void beginFinale(ServerLevel level, ThorTemples temples, ThorTemples.Temple temple, List<ServerPlayer> inside) {
        // The elder and four guardians chant while Ymir is raised.
        temple.npcs.clear();
        // Clearing the tracked UUID lets finale() tell a Ymir that has not risen yet (no UUID)
        // from one that rose and is gone.
        temple.ymir = null;
        List<SeekerNpcEntity> chanters = new ArrayList<>();
        // The elder spawns 12 blocks past the cave point along z, facing yaw 180, toward the
        // finale site.
        SeekerNpcEntity elder = ThorGuardians.spawn(level, ThorGuardians.Kind.ELDER,
                ThorLayout.centre(temple.origin, new BlockPos(ThorLayout.CAVE.getX(), ThorLayout.CAVE.getY(), ThorLayout.CAVE.getZ() + 12)),
                180f, temple.id, "finale", true, true);
        if (elder != null) {
            chant(elder);
            chanters.add(elder);
            temple.elder = elder.getUUID();
            temple.npcs.add(elder.getUUID());
        }
        // The four guardians stand in two mirrored pairs, at x offsets ±5 and ±8 and z offsets 9
        // and 6 from the cave point.
        int[][] gates = {{-5, 9}, {5, 9}, {-8, 6}, {8, 6}};
        for (int[] gate : gates) {
            SeekerNpcEntity guardian = ThorGuardians.spawn(level, ThorGuardians.Kind.GUARDIAN,
                    ThorLayout.centre(temple.origin, new BlockPos(ThorLayout.CAVE.getX() + gate[0], ThorLayout.CAVE.getY(), ThorLayout.CAVE.getZ() + gate[1])),
                    180f, temple.id, "finale", true, true);
            if (guardian != null) {
                chant(guardian);
                chanters.add(guardian);
                temple.npcs.add(guardian.getUUID());
            }
        }

        // Clear room for Ymir before the ritual.
        clearRoom(level, BlockPos.containing(finaleSite(temple)));
        // Without an elder the ritual is not begun at all, and finale() later gives up because the
        // elder is missing.
        boolean raised = elder != null && YmirRitual.begin(level, finaleSite(temple), elder, chanters,
                ymir -> track(level, temple, ymir, "finale"));
        temple.active = ThorTemples.Active.FINALE;
        temple.since = temple.seen = level.getGameTime();
        // `step` records whether the first ritual began (1) or not (0); finale() adds one per
        // later successful try and gives up at 6.
        temple.step = raised ? 1 : 0;
        temples.setDirty();

        // elderSays is silent when the elder failed to spawn.
        elderSays(level, elder, "message.huntik.thor.elder_incantation");
        // Players in the cave are told the temple lends them strength.
        for (ServerPlayer player : inside) {
            // Only players already in the cave hear about the temple's strength, which
            // templeLendsStrength provides while the finale runs.
            if (ThorLayout.inCave(local(temple, player))) {
                player.displayClientMessage(
                        Component.translatable("message.huntik.thor.temple_strength").withStyle(ChatFormatting.AQUA), false);
            }
        }
    }

    private static void chant(SeekerNpcEntity npc) {
        // The chanter tag, the disabled AI and ceremony pose 1 freeze each NPC in the ritual;
        // victory removes the tag and the pose.
        npc.getPersistentData().putBoolean("huntik.thor_chanter", true);
        npc.setNoAi(true);
        npc.setCeremonyPose((byte) 1);
    }

    private static void finale(ServerLevel level, ThorTemples temples, ThorTemples.Temple temple, List<ServerPlayer> inside, long now) {
        // Only players in the cave count as present.
        List<ServerPlayer> present = inside.stream().filter(p -> ThorLayout.inCave(local(temple, p))).toList();
        if (!present.isEmpty()) {
            temple.seen = now;
        }
        // The tracked id is read before ymirOf, because ymirOf may adopt a Ymir and set
        // `temple.ymir`.
        UUID trackedId = temple.ymir;
        TitanEntity ymir = ymirOf(level, temple, finaleSite(temple), "finale");
        // A recalling or dead Ymir counts as gone.
        if (ymir != null && (ymir.isRecalling() || !ymir.isAlive())) {
            // A recalling or dead Ymir is treated as absent for every check below.
            ymir = null;
        }

        // A Ymir that rose and is gone while players are in the cave: victory.
        if (trackedId != null && ymir == null && !present.isEmpty()) {
            // Victory needs a Ymir that was tracked, has since gone, and at least one player in
            // the cave to witness it.
            victory(level, temples, temple, present);
            return;
        }

        // Nobody in the cave for a minute: the finale is abandoned.
        if (now - temple.seen > 1200) {
            // 1200 ticks is one minute with no player in the cave; the Ymir shatters and the
            // chanters withdraw, but FINALE_DONE is not set, so the finale can start again.
            if (ymir != null) {
                shatter(level, ymir);
            }
            people(level, temple).forEach(ThorGuardians::withdraw);
            temple.npcs.clear();
            temple.ymir = null;
            temple.active = ThorTemples.Active.NONE;
            temples.setDirty();
            return;
        }

        // This branch covers the case where no Ymir has risen yet.
        if (ymir == null && trackedId == null) {
            // No Ymir yet: retry the ritual, and give up after six tries or without the elder.
            if (now - temple.since > 200) {
                // Retries happen only after 200 ticks (10 seconds) since the last start or the
                // last successful try.
                SeekerNpcEntity elder = ThorGuardians.find(level, temple.elder);
                List<SeekerNpcEntity> chanters = new ArrayList<>(people(level, temple));
                clearRoom(level, BlockPos.containing(finaleSite(temple)));
                // Each successful ritual adds one to `step` and resets `since`. A failed one with
                // the elder present changes nothing, so it is tried again on the next step.
                if (temple.step < 6 && elder != null
                        && YmirRitual.begin(level, finaleSite(temple), elder, chanters,
                        ymir2 -> track(level, temple, ymir2, "finale"))) {
                    temple.step++;
                    temple.since = now;
                } else if (temple.step >= 6 || elder == null) {
                    // After the sixth try, or without an elder, the finale is abandoned; the
                    // rubble still opens, but FINALE_DONE is not set.
                    people(level, temple).forEach(ThorGuardians::withdraw);
                    temple.npcs.clear();
                    temple.active = ThorTemples.Active.NONE;
                    temples.setDirty();
                    openRubble(level, temples, temple);
                    ThorGuardians.say(level, finaleSite(temple),
                            Component.translatable("message.huntik.thor.incantation_failed").withStyle(ChatFormatting.GRAY));
                }
            }
            return;
        }

        // Target the nearest player in the cave.
        if (ymir != null && ymir.getTarget() == null && !present.isEmpty()) {
            // A final copy is needed because `ymir` is reassigned above and cannot be captured by
            // the lambda.
            final TitanEntity pursuing = ymir;
            present.stream().filter(p -> !p.isCreative())
                    .min((a, b) -> Double.compare(a.distanceToSqr(pursuing), b.distanceToSqr(pursuing)))
                    .ifPresent(pursuing::setTarget);
        }
    }

    /** Clears carpets, snow, dripstone and replaceable blocks from a 9x15x9 space above the centre. */
    private static void clearRoom(ServerLevel level, BlockPos centre) {
        // The loops cover 9 by 9 columns from the centre's level up 14 blocks: 9 × 15 × 9 = 1215
        // positions.
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int dx = -4; dx <= 4; dx++) {
            for (int dz = -4; dz <= 4; dz++) {
                for (int dy = 0; dy <= 14; dy++) {
                    at.set(centre.getX() + dx, centre.getY() + dy, centre.getZ() + dz);
                    BlockState here = level.getBlockState(at);
                    if (here.isAir()) {
                        continue;
                    }
                    // Blocks that can be replaced, such as plants, are cleared along with carpets,
                    // snow layers and pointed dripstone; solid blocks stay.
                    if (here.is(Blocks.MOSS_CARPET) || here.is(BlockTags.WOOL_CARPETS)
                            || here.is(Blocks.SNOW) || here.is(Blocks.POINTED_DRIPSTONE) || here.canBeReplaced()) {
                        // UPDATE_CLIENTS sends the change to clients without neighbour updates.
                        level.setBlock(at, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                    }
                }
            }
        }
    }

    private static void victory(ServerLevel level, ThorTemples temples, ThorTemples.Temple temple, List<ServerPlayer> present) {
        // The chanters stop and are knocked out.
        for (SeekerNpcEntity npc : people(level, temple)) {
            // The chanter tag and the pose are removed before the knockout, so they do not stay in
            // ritual posture.
            npc.getPersistentData().remove("huntik.thor_chanter");
            npc.setCeremonyPose((byte) 0);
            ThorGuardians.knockOut(npc);
        }
        temple.npcs.clear();
        temple.ymir = null;
        temple.active = ThorTemples.Active.NONE;
        // Setting YMIR_FELL with FINALE_DONE means the check in tick never reopens the finale
        // after a win.
        temples.set(temple, ThorTemples.YMIR_FELL | ThorTemples.FINALE_DONE);
        for (ServerPlayer player : present) {
            DiscoveryService.discover(player, D_YMIR);
        }
        ThorGuardians.say(level, ThorLayout.centre(temple.origin, ThorLayout.CAVE),
                Component.translatable("message.huntik.thor.ymir_defeated").withStyle(ChatFormatting.GOLD));
        // The rubble opens last, after the announcement.
        openRubble(level, temples, temple);
    }

    /** Removes the rubble blocking the cave. */
    private static void openRubble(ServerLevel level, ThorTemples temples, ThorTemples.Temple temple) {
        // The scan covers local x 9 to 14, y −24 to −19 and z 72 to 74: 6 × 6 × 3 = 108 positions,
        // of which only rubble blocks are taken.
        List<BlockPos> rubble = new ArrayList<>();
        for (int x = 9; x <= 14; x++) {
            for (int y = -24; y <= -19; y++) {
                for (int z = 72; z <= 74; z++) {
                    BlockPos at = ThorLayout.at(temple.origin, x, y, z);
                    if (level.getBlockState(at).is(ThorRegistry.RUBBLE.get())) {
                        rubble.add(at);
                    }
                }
            }
        }
        // Particles for about a third of the removed blocks.
        for (BlockPos at : rubble) {
            BlockState state = level.getBlockState(at);
            level.setBlock(at, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            // nextInt(3) == 0 holds one time in three, which keeps the particle count down when
            // many blocks fall.
            if (level.random.nextInt(3) == 0) {
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state),
                        at.getX() + 0.5, at.getY() + 0.5, at.getZ() + 0.5, 8, 0.4, 0.4, 0.4, 0.1);
            }
        }
        if (!rubble.isEmpty()) {
            level.playSound(null, rubble.get(rubble.size() / 2), SoundEvents.DEEPSLATE_BREAK, SoundSource.BLOCKS, 2.0f, 0.4f);
            // The message comes from the first rubble block found, scanning in x, then y, then z
            // order.
            ThorGuardians.say(level, Vec3.atCenterOf(rubble.get(0)),
                    Component.translatable("message.huntik.thor.rubble_open").withStyle(ChatFormatting.GRAY));
        }
        // RUBBLE_OPEN is set even when no rubble was left to remove.
        temples.set(temple, ThorTemples.RUBBLE_OPEN);
    }

    // ------------------------------------------------------------------ the legacy credit

    /** A player holding Mjolnir, when the legitimate temple is claimed but was never registered,
     *  gets all of the temple's discoveries. */
    private static void legacyCredit(ServerPlayer player) {
        // A player who already has D_YMIR needs nothing more, so the rest is skipped.
        if (DiscoveryService.has(player, D_YMIR)) {
            return;
        }
        ServerLevel level = player.serverLevel();
        UUID temple = TempleOfThor.legitimateTemple(level);
        // Credit applies only when a legitimate temple exists, has no ThorTemples record in this
        // level, and is claimed.
        if (temple == null || ThorTemples.get(level).byId(temple) != null || !TempleOfThor.claimed(level, temple)) {
            return;
        }
        boolean held = false;
        // The main inventory list and the offhand are checked; armour slots are not.
        for (ItemStack stack : player.getInventory().items) {
            held |= MjolnirArtifact.isMjolnir(stack);
        }
        held |= MjolnirArtifact.isMjolnir(player.getOffhandItem());
        if (!held) {
            return;
        }
        // All six temple discoveries are granted at once.
        for (String discovery : new String[]{D_BRIDGE, D_AMBUSH, D_INFINITY, D_GLEIPNIR, D_TRIAL, D_YMIR}) {
            DiscoveryService.discover(player, discovery);
        }
    }
}
