/*
 * Runs a two-person trial at each registered vault site and opens the vault once it is passed. A
 * server tick handler fires advancement criteria for dressed or carrying players every 20 ticks.
 * Every 10 ticks it walks each stored encounter that is loaded and has a player nearby. Unsolved
 * encounters go through tickTrial: runes light for the worn raiments, and the glyphs climb one per
 * check while a Solomon and a Sheba (a player or the NPC Sophie) hold their marks; the trial then
 * solves. Solved encounters go through tickOpening, which sinks the door and then drops the amulet
 * once. Encounter flags that must survive restarts live in this overworld SavedData; per-session
 * fields are rebuilt after a reload.
 */
package com.jalmerel.artifact.solomon;

import com.jalmerel.advancement.HuntikCriteria;
import com.jalmerel.npc.SeekerNpcEntity;
import com.jalmerel.registry.ModItems;
import com.jalmerel.registry.ModNpcEntities;
import com.jalmerel.titan.TitanDefinition;
import com.jalmerel.world.structure.TaoMinesPiece;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The Solomon and Sheba trial in front of the Tao Vault.
 *
 * <p>A player in the full Solomon raiment and one in the full Sheba raiment (or Sophie, called in
 * when a Solomon stands alone on his mark) take their marks; the runes light, the glyphs climb one
 * per check, and the vault opens. Once solved, the door sinks and the Tao amulet is left on its
 * pedestal.
 */
@EventBusSubscriber(modid = "huntik")
public final class TaoVault extends SavedData {

    /**
     * Key under which this data is stored in the overworld data storage.
     */
    private static final String NAME = "huntik_tao_vault";
    /**
     * Ticks between trial checks. Every timing below is compared only on these checks, so a delay
     * takes effect on the first multiple of 10 at or after it expires.
     */
    private static final int CHECK_INTERVAL = 10;
    /**
     * Players count for an encounter only within this many blocks of its base point, compared as
     * squared distance (48 * 48 = 2304).
     */
    private static final double ACTIVE_RANGE = 48.0D;
    /**
     * Horizontal radius around a mark's bottom centre that counts as standing on it.
     */
    private static final double MARK_RADIUS = 0.85D;
    /** Yaw tolerance in degrees. */
    public static final float FACING_TOLERANCE = 35.0F;
    /* ---- Sophie timings (ticks) ---- */
    /** How long a lone Solomon stands on his mark before Sophie is called. */
    private static final int SOPHIE_CALL_TICKS = 100;
    /** Delay before Sophie answers a spoken truth. */
    private static final int SOPHIE_ANSWER_TICKS = 40;
    /** How long Sophie may walk toward her mark before she is placed on it. */
    private static final int SOPHIE_WALK_TICKS = 200;
    /** How long the chamber may be without a Solomon before Sophie is released. */
    private static final int SOPHIE_RELEASE_TICKS = 600;
    /** Template offset of the queen's armour stand. */
    private static final BlockPos QUEEN_STAND = new BlockPos(6, -21, -40);
    /**
     * Chat command that the clickable prompt runs and that speakTruth handles.
     */
    public static final String COMMAND = "/huntik trial truth";

    /* ================================================================ */

    /** One trial site, addressed relative to its origin. */
    public static final class Encounter {
        /**
         * Key in the encounters map, built by create from the packed origin and the dimension
         * path.
         */
        final String id;
        /**
         * Full dimension location string, parsed back into a level key on every check.
         */
        final String dimension;
        /**
         * Packed BlockPos of the site origin; every template offset is added to it.
         */
        final long origin;

        /** True once the trial is solved. */
        boolean solved;
        /**
         * Persisted so the same Sophie entity can be found again by UUID across restarts.
         */
        @Nullable
        UUID sophie;
        /**
         * Set after the queen's armour stand has been examined once, whether or not it was
         * dressed.
         */
        boolean queenWardrobeChecked;
        /**
         * True once the door has fully sunk; from then on, tickOpening only tries to issue the
         * ring.
         */
        boolean doorOpened;
        /**
         * Guards issueRing so the amulet is dropped once per encounter.
         */
        boolean ringIssued;

        /** Sophie is up on her pedestal this session. */
        transient boolean sophieOnDais;
        /**
         * The transient fields are not written by save, so after a reload they fall back to false
         * and -1 and the session state starts fresh.
         */
        transient boolean sophieWalking;
        /**
         * Tick Sophie was sent walking, used to cap the walk at SOPHIE_WALK_TICKS.
         */
        transient long sophieWalkSince = -1L;
        /** Tick since which nobody in the chamber wears the full Solomon raiment; -1 while someone does. */
        transient long kingAbsentSince = -1L;
        /** Who holds each mark this session (null = empty). */
        transient UUID solomonParticipant;
        transient UUID shebaParticipant;

        /**
         * Cleared by resetAlignment whenever the pair on the marks breaks or changes.
         */
        transient boolean solomonTruthConfirmed, shebaTruthConfirmed;
        /**
         * Tick a lone Solomon was first seen on his mark; -1 when no one is waiting.
         */
        transient long soloSince = -1L;
        transient long sophieAnswerAt = -1L;
        /**
         * Tick on or after which the solve happens; -1 until every glyph is lit.
         */
        transient long openAt = -1L;
        /**
         * Number of glyphs lit so far, which is also the index of the next glyph to light.
         */
        transient int glyphsLit;
        /** Ticks until which Sophie holds a ceremony pose. */
        transient long  sophieGestureUntil = -1L,sophieBowUntil = -1L;

        /**
         * Only identity is set here; the persisted flags are filled in by load or start false.
         */
        Encounter(String id, String dimension, long origin) {
            this.id = id; this.dimension = dimension; this.origin = origin;
        }

        /**
         * Converts a template offset into world coordinates by adding it to the stored origin.
         */
        BlockPos at(BlockPos templatePos) { return BlockPos.of(origin).offset(templatePos); }

        /**
         * Both corners are inclusive block positions, so the max side gets +1 to cover the whole
         * far block.
         */
        AABB box(BlockPos a, BlockPos b) {
            BlockPos lo = at(a), hi = at(b);
            return new AABB(lo.getX(), lo.getY(), lo.getZ(), hi.getX() + 1, hi.getY() + 1, hi.getZ() + 1);
        }

        /**
         * Status line listing the site's Solomon mark position and its trial flags; "aligned"
         * means a Solomon participant is currently recorded.
         */
        public String describe() {
            BlockPos o = at(TaoMinesPiece.SOLOMON_POS);
            return id + " @ " + o.getX() + " " + o.getY() + " " + o.getZ()
                    + "  taoVaultPuzzleSolved: " + solved + "  sophie on dais: " + sophieOnDais
                    + "  aligned: " + (solomonParticipant != null)
                    + "  solomonTruthConfirmed: " + solomonTruthConfirmed
                    + "  shebaTruthConfirmed: " + shebaTruthConfirmed;
        }
    }

    /* ================================================================ */

    private final Map<String, Encounter> encounters = new LinkedHashMap<>();

    /**
     * One instance serves all dimensions, because it is always stored in the overworld.
     */
    public static TaoVault get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(TaoVault::new, TaoVault::load, null), NAME);
    }

    /**
     * Rebuilds only the persisted encounter fields; a solved entry saved without a DoorOpened key
     * is read as already opened, so its door is not sunk again.
     */
    private static TaoVault load(CompoundTag tag, HolderLookup.Provider lookup) {
        TaoVault v = new TaoVault();
        ListTag list = tag.getList("Encounters", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag ec = list.getCompound(i);
            Encounter e = new Encounter(ec.getString("Id"), ec.getString("Dim"), ec.getLong("Origin"));
            e.solved = ec.getBoolean("taoVaultPuzzleSolved");
            if (ec.hasUUID("Sophie")) e.sophie = ec.getUUID("Sophie");
            e.queenWardrobeChecked = ec.getBoolean("QueenWardrobeChecked");
            e.doorOpened = ec.getBoolean("DoorOpened") || (e.solved && !ec.contains("DoorOpened"));
            e.ringIssued = ec.getBoolean("RingIssued");
            v.encounters.put(e.id, e);
        }
        return v;
    }

    /**
     * Writes each encounter as a compound in an "Encounters" list, using the keys that load reads
     * back.
     */
    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
        ListTag list = new ListTag();
        for (Encounter e : encounters.values()) {
            CompoundTag ec = new CompoundTag();
            ec.putString("Id", e.id);
            ec.putString("Dim", e.dimension);
            ec.putLong("Origin", e.origin);
            ec.putBoolean("taoVaultPuzzleSolved", e.solved);
            if (e.sophie != null) ec.putUUID("Sophie", e.sophie);
            ec.putBoolean("QueenWardrobeChecked", e.queenWardrobeChecked);
            ec.putBoolean("DoorOpened", e.doorOpened);
            ec.putBoolean("RingIssued", e.ringIssued);
            list.add(ec);
        }
        tag.put("Encounters", list);
        return tag;
    }

    /** Snapshot of every encounter. */
    public List<Encounter> encounters() { return new ArrayList<>(encounters.values()); }

    /**
     * Returns the encounter whose origin is {@code markPos} in this level, registering it if it is new.
     */
    public static Encounter create(ServerLevel level, BlockPos markPos) {
        // Repeat calls for the same mark and dimension path build the same id and return the
        // stored encounter, so sites are registered only once.
        TaoVault v = get(level.getServer());
        String id = "solomon_" + Long.toHexString(markPos.asLong()) + "_" + level.dimension().location().getPath();
        Encounter e = v.encounters.get(id);
        if (e == null) {
            e = new Encounter(id, level.dimension().location().toString(), markPos.asLong());
            v.encounters.put(id, e);
            // Only a new entry marks the data dirty.
            v.setDirty();
        }
        return e;
    }

    /* ================================================================ */

    /** True if {@code entity} is standing on {@code mark} (in its encounter); {@code yaw} is not checked. */
    static boolean onMark(Entity entity, Encounter e, BlockPos mark, float yaw) {
        // Dead or spectating entities never count as standing on a mark.
        if (!entity.isAlive() || entity.isSpectator()) return false;
        Vec3 stand = Vec3.atBottomCenterOf(e.at(mark));
        double dx = entity.getX() - stand.x, dz = entity.getZ() - stand.z;
        // Squared horizontal distance against 0.85 squared (0.7225). For example, an offset of 0.6
        // on both axes gives 0.36 + 0.36 = 0.72, which is on the mark, while 0.61 on both gives
        // 0.7442, which is off it.
        if (dx * dx + dz * dz > MARK_RADIUS * MARK_RADIUS) return false;
        // The feet must also be within 0.6 blocks vertically of the mark's bottom.
        if (Math.abs(entity.getY() - stand.y) >= 0.6D) return false;
        return true;
    }

    /** Wearing the full Solomon raiment and standing on Solomon's mark. */
    private static boolean solomonReady(ServerPlayer p, Encounter e) {
        return SolomonRaiment.isWearingFullSolomonRaiment(p)
                && onMark(p, e, TaoMinesPiece.SOLOMON_POS, TaoMinesPiece.SOLOMON_YAW);
    }

    /**
     * Sheba's counterpart of solomonReady: full Sheba raiment on Sheba's mark.
     */
    private static boolean shebaReady(ServerPlayer p, Encounter e) {
        return SolomonRaiment.isWearingFullShebaRaiment(p)
                && onMark(p, e, TaoMinesPiece.SHEBA_POS, TaoMinesPiece.SHEBA_YAW);
    }

    /* ================================================================ */

    @Nullable
    private static SeekerNpcEntity sophie(ServerLevel level, Encounter e) {
        // Looks the stored UUID up in this level only; the result is null if the entity is
        // unloaded, dead, elsewhere or not Sophie.
        if (e.sophie == null) return null;
        Entity ent = level.getEntity(e.sophie);
        return ent instanceof SeekerNpcEntity s && s.isAlive() && s.isSophie() ? s : null;
    }

    /* ================================================================ */
    /* The solve, poll                                                   */
    /* ================================================================ */

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Uses the server tick counter, so both cadences below line up across all levels.
        MinecraftServer server = event.getServer();
        long now = server.getTickCount();

        // Every 20 ticks, each online player is checked for advancement criteria, whether or not
        // any encounter is nearby.
        if (now % 20L == 0L) {
            for (ServerPlayer sp : server.getPlayerList().getPlayers()) {
                if (SolomonRaiment.isWearingFullSolomonRaiment(sp)) HuntikCriteria.fire(sp, "solomon_dressed");
                if (SolomonRaiment.isWearingFullShebaRaiment(sp))   HuntikCriteria.fire(sp, "sheba_dressed");
                boolean foundSolomon = false, foundSheba = false;
                // Scans the inventory until both kinds of piece have been seen, so the loop can
                // stop early.
                for (int i = 0; i < sp.getInventory().getContainerSize() && !(foundSolomon && foundSheba); i++) {
                    ItemStack st = sp.getInventory().getItem(i);
                    foundSolomon |= SolomonRaiment.isSolomonPiece(st);
                    foundSheba   |= SolomonRaiment.isShebaPiece(st);
                }
                if (foundSolomon) HuntikCriteria.fire(sp, "solomon_raiment_found");
                if (foundSheba)   HuntikCriteria.fire(sp, "sheba_raiment_found");
            }
        }

        // Since 20 is a multiple of 10, every advancement tick is also a trial tick.
        if (now % CHECK_INTERVAL != 0L) return;

        TaoVault v = get(server);
        for (Encounter e : v.encounters.values()) {
            // An encounter whose dimension is not present on this server is skipped.
            ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION,
                    ResourceLocation.parse(e.dimension)));
            if (level == null) continue;

            // Reference point used both for the loaded check and for the player range.
            BlockPos basePt = e.at(new BlockPos(0, -21, -55));
            // Nothing is touched while that part of the site is unloaded, which keeps block reads
            // and writes out of unloaded chunks.
            if (!level.isLoaded(basePt)) continue;
            List<ServerPlayer> near = new ArrayList<>();
            for (ServerPlayer sp : level.players()) {
                if (!sp.isSpectator() && sp.blockPosition().distSqr(basePt) < ACTIVE_RANGE * ACTIVE_RANGE)
                    near.add(sp);
            }
            // An encounter with no non-spectator player in range is left untouched, so its timers
            // only advance through later checks.
            if (near.isEmpty()) continue;

            AABB falseVault = e.box(TaoMinesPiece.FALSE_VAULT_MIN, TaoMinesPiece.FALSE_VAULT_MAX);
            AABB vault      = e.box(TaoMinesPiece.VAULT_MIN,       TaoMinesPiece.VAULT_MAX);

            // Tried on every check until the stand's area is loaded and an armour stand is found
            // there.
            if (!e.queenWardrobeChecked) fillQueenWardrobe(level, v, e);

            for (ServerPlayer sp : near) {
                if (falseVault.contains(sp.position())) HuntikCriteria.fire(sp, "solomon_false_vault");
                // Entering the real vault fires these criteria only after the trial is solved.
                if (e.solved && vault.contains(sp.position())) {
                    HuntikCriteria.fire(sp, "solomon_sheba_trial");
                    HuntikCriteria.fire(sp, "tao_vault_entered");
                }
            }

            // Each encounter is either in the trial or in the opening phase, never both on one
            // check.
            if (!e.solved) tickTrial(level, v, e, near, now);
            else           tickOpening(level, v, e, now);
        }
    }

    /* ---------------- the trial ---------------- */

    private static void tickTrial(ServerLevel level, TaoVault v, Encounter e, List<ServerPlayer> near, long now) {
        // Only players inside the chamber box take part; those merely near the site are ignored
        // here.
        AABB chamber = e.box(TaoMinesPiece.CHAMBER_MIN, TaoMinesPiece.CHAMBER_MAX);

        List<ServerPlayer> inChamber = new ArrayList<>();
        for (ServerPlayer sp : near) if (chamber.contains(sp.position())) inChamber.add(sp);

        // "Worn" means the full raiment is worn anywhere in the chamber; "candidate" also needs
        // the wearer on the matching mark. The first ready player found for each mark is taken.
        boolean kingWorn = false, shebaWorn = false;
        ServerPlayer solomonCandidate = null, shebaCandidate = null;
        for (ServerPlayer sp : inChamber) {
            if (SolomonRaiment.isWearingFullSolomonRaiment(sp)) kingWorn = true;
            if (SolomonRaiment.isWearingFullShebaRaiment(sp))   shebaWorn = true;
            if (solomonCandidate == null && solomonReady(sp, e)) solomonCandidate = sp;
            if (shebaCandidate == null && shebaReady(sp, e))   shebaCandidate = sp;
        }

        // Sophie is reused from the stored UUID when possible; this may be null even after she has
        // been called.
        SeekerNpcEntity sophie = sophie(level, e);
        // A Sophie left frozen outside the ceremony gets her AI back.
        if (sophie != null && !e.sophieOnDais && !e.sophieWalking && sophie.isNoAi()) releaseSophie(e, sophie);

        // Track how long nobody in the chamber has worn the full Solomon raiment.
        if (kingWorn) e.kingAbsentSince = -1L;
        else if (e.kingAbsentSince < 0L) e.kingAbsentSince = now;

        // Sophie counts as part of the ceremony only while she is walking to or standing on the
        // dais.
        boolean sophieInChamber = sophie != null && (e.sophieOnDais || e.sophieWalking);
        // With no king worn, kingAbsentSince was set on this or an earlier check, so the gap grows
        // from 0; Sophie is let go once it reaches 600 ticks. A player in Sheba's raiment releases
        // her at once.
        if (shebaWorn || (sophieInChamber && !kingWorn && now - e.kingAbsentSince >= SOPHIE_RELEASE_TICKS)) {
            // A player wears Sheba's raiment, or Solomon has been gone too long: Sophie is not needed.
            if (sophieInChamber) releaseSophie(e, sophie);
            e.sophieWalking = false;
            e.sophieOnDais = false;
            e.soloSince = -1L;
        } else if (solomonCandidate != null && !sophieInChamber) {
            // A Solomon stands alone on his mark; after a while Sophie is called.
            if (e.soloSince < 0L) e.soloSince = now;
            else if (now - e.soloSince >= SOPHIE_CALL_TICKS) {
                // callSophie may return null if a new entity cannot be created; the wait restarts
                // either way.
                sophie = callSophie(level, e, solomonCandidate, now);
                e.soloSince = -1L;
                v.setDirty();
            }
        } else if (solomonCandidate == null) {
            // Leaving the mark resets the wait, so the 100 ticks must be spent without a break.
            e.soloSince = -1L;
        }

        if (e.sophieWalking && sophie != null) walkSophie(e, sophie, now, inChamber);
        boolean shebaBySophie = false;
        if (e.sophieOnDais && sophie != null) {
            holdOnDais(e, sophie);
            // Once any gesture window has passed, she is put back into the standing ceremony pose.
            if (now >= e.sophieGestureUntil) sophie.setCeremonyPose((byte) 1);
            // Sophie stands in for Sheba only while she is on the dais and fully dressed as Sheba.
            shebaBySophie = SolomonRaiment.isWearingFullShebaRaiment(sophie);
        }
        if (shebaBySophie) {
            for (ServerPlayer sp : inChamber) HuntikCriteria.fire(sp, "sheba_raiment_found");
        }
        if (kingWorn && shebaWorn) {
            for (ServerPlayer sp : inChamber) {
                HuntikCriteria.fire(sp, "solomon_raiment_found");
                HuntikCriteria.fire(sp, "sheba_raiment_found");
            }
        }

        // Runes follow who wears the raiment in the chamber, not who stands on the marks.
        setLit(level, e, TaoMinesPiece.SOLOMON_RUNE, kingWorn,  Blocks.OCHRE_FROGLIGHT.defaultBlockState());
        setLit(level, e, TaoMinesPiece.SHEBA_RUNE,   shebaWorn || shebaBySophie, Blocks.SEA_LANTERN.defaultBlockState());

        ServerPlayer drawnKing  = solomonCandidate;
        ServerPlayer drawnQueen = shebaCandidate;
        UUID kingId  = drawnKing  != null ? drawnKing.getUUID()  : null;
        // A player on Sheba's mark takes precedence; Sophie is used only when no player qualifies.
        UUID queenId = drawnQueen != null ? drawnQueen.getUUID()
                : shebaBySophie ? sophie.getUUID() : null;

        // Alignment needs both marks held; anything less drops into the unaligned branch.
        boolean aligned = kingId != null && queenId != null;
        if (!aligned) {
            // With no progress, the glyphs are kept dark on every check.
            if (e.glyphsLit == 0) setLit(level, e, TaoMinesPiece.GLYPHS, false, Blocks.SHROOMLIGHT.defaultBlockState());
            // A broken alignment clears the participants and truth flags and relights nothing:
            // every glyph goes dark and progress restarts from 0.
            if (e.solomonParticipant != null) {
                boolean truthSpoken = e.solomonTruthConfirmed || e.shebaTruthConfirmed;
                resetAlignment(e);
                setLit(level, e, TaoMinesPiece.GLYPHS, false, Blocks.SHROOMLIGHT.defaultBlockState());
                e.glyphsLit = 0;
                // The "broken" message is sent only if a truth flag was set for the pair.
                if (truthSpoken) tell(inChamber, Component.translatable("message.huntik.tao_vault.broken")
                        .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
            }
            return;
        }

        // A new pair, or a change of either participant, clears the session flags and records the
        // new pair. glyphsLit is not reset here, so lit glyphs stay lit and the climb goes on from
        // its current count.
        if (!kingId.equals(e.solomonParticipant) || !queenId.equals(e.shebaParticipant)) {
            resetAlignment(e);
            e.solomonParticipant = kingId;
            e.shebaParticipant = queenId;
            BlockPos centre = e.at(new BlockPos(0, -20, -61));
            level.playSound(null, centre, SoundEvents.GRINDSTONE_USE, SoundSource.BLOCKS, 0.8F, 0.45F);
            level.playSound(null, centre, SoundEvents.PISTON_CONTRACT, SoundSource.BLOCKS, 0.6F, 0.4F);
            List<ServerPlayer> drawn = new ArrayList<>();
            // drawnKing is non-null here because alignment needs a king. The queen may be Sophie,
            // in which case only the king gets the message.
            drawn.add(drawnKing);
            if (drawnQueen != null) drawn.add(drawnQueen);
            for (ServerPlayer sp : inChamber) HuntikCriteria.fire(sp, "solomon_sheba_ready");
            for (ServerPlayer sp : drawn) sp.sendSystemMessage(
                    Component.translatable("message.huntik.tao_vault.reacts")
                            .withStyle(ChatFormatting.GOLD, ChatFormatting.ITALIC));
        }

        // One glyph per check: with four glyphs, a pair aligning at tick T lights them at T, T+10,
        // T+20 and T+30, and the open is then scheduled for T+60.
        if (e.glyphsLit < TaoMinesPiece.GLYPHS.length) lightGlyph(level, e, e.glyphsLit++);
        if (e.glyphsLit >= TaoMinesPiece.GLYPHS.length) {
            // openAt is set on the same check that lights the last glyph, so the solve comes three
            // checks later if the pair holds.
            if (e.openAt < 0L) {
                e.openAt = now + 30L;
                BlockPos centre = e.at(new BlockPos(0, -20, -61));
                level.playSound(null, centre, SoundEvents.BEACON_POWER_SELECT, SoundSource.BLOCKS, 0.9F, 0.6F);
                level.playSound(null, centre, SoundEvents.GRINDSTONE_USE, SoundSource.BLOCKS, 1.0F, 0.35F);
            } else if (now >= e.openAt) {
                // Sophie is passed in only when she is the Sheba of this solve, so that she gets
                // the bow.
                solve(level, v, e, inChamber, shebaBySophie ? sophie : null, now);
            }
        }
    }

    /**
     * Clears the pair and their progress timers but not the lit glyph count or any Sophie state.
     */
    private static void resetAlignment(Encounter e) {
        e.solomonParticipant = null;
        e.shebaParticipant = null;
        e.solomonTruthConfirmed = false;
        e.shebaTruthConfirmed = false;
        e.sophieAnswerAt = -1L;
        e.openAt = -1L;
    }

    /** A clickable chat prompt that runs {@link #COMMAND}. */
    private static MutableComponent prompt() {
        // Builds "[text]" in bold yellow that runs COMMAND when clicked and shows hover text.
        return Component.literal("[")
                .append(Component.translatable("message.huntik.tao_vault.speak"))
                .append("]")
                .withStyle(style -> style.withColor(ChatFormatting.YELLOW).withBold(true)
                        .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, COMMAND))
                        .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                                Component.translatable("message.huntik.tao_vault.speak.hover"))));
    }

    /* ---------------- Sophie ---------------- */

    private static SeekerNpcEntity callSophie(ServerLevel level, Encounter e, ServerPlayer solomon, long now) {
        // Prefers the stored Sophie, then any living, unaccompanied Sophie within 32 blocks of the
        // chamber entry, and only then spawns a new one.
        SeekerNpcEntity sophie = sophie(level, e);
        if (sophie == null) {
            AABB gather = new AABB(e.at(TaoMinesPiece.CHAMBER_ENTRY)).inflate(32.0D);
            for (SeekerNpcEntity s : level.getEntitiesOfClass(
                    SeekerNpcEntity.class, gather, s -> s.isSophie() && s.isAlive() && s.companion() == null)) {
                sophie = s;
                break;
            }
        }
        if (sophie == null) {
            sophie = ModNpcEntities.SOPHIE_CASTERWILL.get().create(level);
            if (sophie == null) return null;
            BlockPos gate = e.at(TaoMinesPiece.CHAMBER_ENTRY);
            // A new Sophie appears at the chamber entry's block centre, facing yaw 180.
            sophie.moveTo(gate.getX() + 0.5D, gate.getY(), gate.getZ() + 0.5D, 180F, 0F);
            sophie.finalizeSpawn(level, level.getCurrentDifficultyAt(gate), MobSpawnType.EVENT, null);
            level.addFreshEntity(sophie);
        }
        // AI on so she can walk; made persistent and invulnerable for the ceremony, and dressed as
        // Sheba whether she was found or spawned.
        sophie.setNoAi(false);
        sophie.setTarget(null);
        sophie.setPersistenceRequired();
        sophie.setInvulnerable(true);
        SolomonRaiment.dressAsSheba(sophie);
        level.playSound(null, sophie.blockPosition(), SoundEvents.ARMOR_EQUIP_GOLD.value(),
                SoundSource.NEUTRAL, 0.8F, 1.1F);

        // Storing her UUID and dirtying the data lets later checks and restarts find the same
        // entity.
        e.sophie = sophie.getUUID();
        e.sophieWalking = true;
        e.sophieWalkSince = now;
        e.sophieOnDais = false;
        // Only the waiting Solomon is told that she is on her way.
        solomon.sendSystemMessage(Component.translatable("message.huntik.tao_vault.sophie_arrives", sophie.getDisplayName()));
        return sophie;
    }

    private static void walkSophie(Encounter e, SeekerNpcEntity sophie, long now, List<ServerPlayer> inChamber) {
        Vec3 mark = Vec3.atBottomCenterOf(e.at(TaoMinesPiece.SHEBA_POS));
        double dx = sophie.getX() - mark.x, dz = sophie.getZ() - mark.z;
        // Counts as arrived within 1 block horizontally (squared below 1.0) and 1.2 blocks
        // vertically of Sheba's mark.
        boolean arrived = dx * dx + dz * dz < 1.0D && Math.abs(sophie.getY() - mark.y) < 1.2D;
        // Until she arrives or 200 ticks pass, the path is re-issued every check with any target
        // cleared.
        if (!arrived && now - e.sophieWalkSince < SOPHIE_WALK_TICKS) {
            sophie.setTarget(null);

            sophie.getNavigation().moveTo(mark.x, mark.y, mark.z, 0.9D);
            return;
        }
        // On arrival or timeout, she is switched to the dais and holdOnDais snaps her onto the
        // mark, so a stuck walk still ends on it.
        e.sophieWalking = false;
        e.sophieOnDais = true;

        holdOnDais(e, sophie);
        sophie.setCeremonyPose((byte) 1);
        Component here = Component.translatable("message.huntik.tao_vault.sophie_place", sophie.getDisplayName());
        for (ServerPlayer sp : inChamber) sp.sendSystemMessage(here);
    }

    /** Pins Sophie on Sheba's mark at yaw 90 with her AI off. */
    private static void holdOnDais(Encounter e, SeekerNpcEntity sophie) {
        // Called each check while she is on the dais, so her AI stays off and she cannot drift.
        sophie.setNoAi(true);
        Vec3 mark = Vec3.atBottomCenterOf(e.at(TaoMinesPiece.SHEBA_POS));
        float yaw = 90F;
        // She is teleported only when more than 0.2 blocks from the mark (squared 0.04) or more
        // than 1 degree off yaw 90, so small errors do not cause a move every check.
        boolean off = sophie.position().distanceToSqr(mark) > 0.04D
                || Math.abs(Mth.wrapDegrees(sophie.getYRot() - yaw)) > 1.0F;
        if (off) sophie.moveTo(mark.x, mark.y, mark.z, yaw, 0F);
        sophie.setYHeadRot(yaw);
        sophie.setYBodyRot(yaw);
        sophie.setDeltaMovement(Vec3.ZERO);
    }

    /** Returns Sophie to normal: idle pose, AI on, no longer invulnerable. */
    private static void releaseSophie(Encounter e, SeekerNpcEntity sophie) {
        // Also clears both ceremony flags, so trial checks stop treating her as in the chamber.
        sophie.setCeremonyPose((byte) 0);
        sophie.setNoAi(false);
        sophie.setInvulnerable(false);
        e.sophieOnDais = false;
        e.sophieWalking = false;
    }

    /** Dresses the queen's armour stand in the Sheba raiment if it stands empty; checked once. */
    private static void fillQueenWardrobe(ServerLevel level, TaoVault v, Encounter e) {
        BlockPos stand = e.at(QUEEN_STAND);
        // Returns without setting the flag, so the check is retried while the stand's area is
        // unloaded or no stand is found.
        if (!level.isLoaded(stand)) return;
        List<ArmorStand> found = level.getEntitiesOfClass(ArmorStand.class, new AABB(stand).inflate(0.6D));
        if (found.isEmpty()) return;
        // Only the first armour stand within 0.6 blocks of the stand's block is considered.
        ArmorStand wardrobe = found.get(0);
        boolean empty = true;
        for (ItemStack worn : wardrobe.getArmorSlots()) empty &= worn.isEmpty();
        // Dressed only if every armour slot is empty; a stand holding any item is left as it is.
        if (empty) SolomonRaiment.dressAsSheba(wardrobe);
        e.queenWardrobeChecked = true;
        v.setDirty();
    }

    /**
     * Handles {@link #COMMAND}. The spoken truth is no longer needed, so the player is told so.
     *
     * @return true when the player was answered.
     */
    public static boolean speakTruth(ServerPlayer player) {
        // Any non-null player is answered with the no-truth-needed message and a true result.
        if (player != null) {
            player.sendSystemMessage(Component.translatable("message.huntik.tao_vault.no_truth_needed")
                    .withStyle(ChatFormatting.GRAY));
            return true;
        }
        if (!(player.level() instanceof ServerLevel level)) return false;

        TaoVault v = get(player.getServer());
        UUID id = player.getUUID();

        for (Encounter e : v.encounters.values()) {
            if (e.solved || !e.dimension.equals(level.dimension().location().toString())) continue;

            boolean solo = id.equals(e.solomonParticipant), sheba = id.equals(e.shebaParticipant);
            if (!solo && !sheba) continue;
            if (!(solo ? solomonReady(player, e) : shebaReady(player, e))) {
                player.sendSystemMessage(Component.translatable("message.huntik.tao_vault.not_ready")
                        .withStyle(ChatFormatting.GRAY));
                return false;
            }
            if (solo ? e.solomonTruthConfirmed : e.shebaTruthConfirmed) return true;

            if (solo) e.solomonTruthConfirmed =true;
            else e.shebaTruthConfirmed = true;

            player.sendSystemMessage(Component.translatable("message.huntik.tao_vault.spoken")
                    .withStyle(ChatFormatting.GOLD, ChatFormatting.ITALIC));
            UUID partner = solo ? e.shebaParticipant : e.solomonParticipant;
            boolean partnerSpoke = solo ? e.shebaTruthConfirmed : e.solomonTruthConfirmed;
            if (partner != null && partner.equals(e.sophie) && e.sophieOnDais) {
                // Sophie answers on her own after a short pause.
                e.sophieAnswerAt = level.getServer().getTickCount() + SOPHIE_ANSWER_TICKS;
            } else if (partner != null && !partnerSpoke
                    && level.getPlayerByUUID(partner) instanceof ServerPlayer other) {
                other.sendSystemMessage(Component.translatable("message.huntik.tao_vault.partner_spoke",
                                player.getDisplayName())
                        .withStyle(ChatFormatting.GOLD, ChatFormatting.ITALIC));
            }
            return true;
        }
        player.sendSystemMessage(Component.translatable("message.huntik.tao_vault.no_trial").withStyle(ChatFormatting.GRAY));
        return false;
    }

    /* ---------------- the opening ---------------- */

    private static void solve(ServerLevel level, TaoVault v, Encounter e, List<ServerPlayer> inChamber,
                              @Nullable SeekerNpcEntity sophie, long now) {
        // doorOpened is cleared so that tickOpening sinks the door on the following checks.
        e.solved = true;
        e.doorOpened = false;
        v.setDirty();
        setLit(level, e, TaoMinesPiece.SOLOMON_RUNE, true, Blocks.OCHRE_FROGLIGHT.defaultBlockState());
        setLit(level, e, TaoMinesPiece.SHEBA_RUNE, true, Blocks.SEA_LANTERN.defaultBlockState());
        // Lights every glyph in case some were not still sandstone-idle; lightGlyph skips blocks
        // already changed.
        for (int i = 0; i < TaoMinesPiece.GLYPHS.length; i++) lightGlyph(level, e, i);

        BlockPos centre = e.at(new BlockPos(0, -20, -62));
        level.playSound(null, centre, SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 1.0F, 0.55F);

        Component opened = Component.translatable("message.huntik.tao_vault.opened").withStyle(ChatFormatting.GOLD);
        for (ServerPlayer sp : inChamber) {
            sp.sendSystemMessage(opened);
            HuntikCriteria.fire(sp, "solomon_sheba_trial");
        }
        if (sophie != null) {
            // Pose 3 is held for 60 ticks; tickOpening then releases her.
            sophie.setCeremonyPose((byte) 3);
            e.sophieBowUntil = now + 60L;
            Component thanks = Component.translatable("message.huntik.tao_vault.sophie_after", sophie.getDisplayName());
            for (ServerPlayer sp : inChamber) sp.sendSystemMessage(thanks);
        }
        // Done last so that the solved encounter keeps no pair or timers.
        resetAlignment(e);
    }

    /* ---------------- marks, runes, glyphs ---------------- */

    /** Set every mark of a rune. chiselled sandstone = idle. Pearlescent froglight tolerated. */
    private static void setLit(ServerLevel level, Encounter e, BlockPos[] marks, boolean lit, BlockState litState) {
        // Only idle blocks (chiselled sandstone or pearlescent froglight) are lit, and only the
        // lit block or pearlescent froglight is put back to sandstone, so other blocks at a mark
        // are never overwritten.
        boolean wasLit = false;
        for (BlockPos m : marks) {
            BlockPos at = e.at(m);
            BlockState current = level.getBlockState(at);
            if (lit && !current.is(litState.getBlock())
                    && (current.is(Blocks.CHISELED_SANDSTONE) || current.is(Blocks.PEARLESCENT_FROGLIGHT))) {
                level.setBlock(at, litState, Block.UPDATE_ALL);
                wasLit = true;
            } else if (!lit && (current.is(litState.getBlock()) || current.is(Blocks.PEARLESCENT_FROGLIGHT))) {
                level.setBlock(at, Blocks.CHISELED_SANDSTONE.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
        // One chime per call, at the first mark, and only when at least one block was actually
        // lit.
        if (wasLit) level.playSound(null, e.at(marks[0]), SoundEvents.AMETHYST_BLOCK_CHIME,
                SoundSource.BLOCKS, 0.7F, 0.6F);
    }

    private static void lightGlyph(ServerLevel level, Encounter e, int segment) {
        BlockPos at = e.at(TaoMinesPiece.GLYPHS[segment]);
        // Only an idle sandstone glyph is lit, so repeated calls for the same segment do nothing.
        if (!level.getBlockState(at).is(Blocks.CHISELED_SANDSTONE)) return;
        level.setBlock(at, Blocks.SHROOMLIGHT.defaultBlockState(), Block.UPDATE_ALL);
        boolean last = segment == TaoMinesPiece.GLYPHS.length - 1;
        // Pitch rises by 0.1 per segment (0.5, 0.6, 0.7, ...); the last segment uses the beacon
        // sound at pitch 0.7.
        level.playSound(null, at, last ? SoundEvents.BEACON_AMBIENT : SoundEvents.AMETHYST_BLOCK_RESONATE,
                SoundSource.BLOCKS, last ? 0.8F : 0.8F, last ? 0.7F : 0.5F + 0.1F * segment);
        // Particles are placed just past the block's +Z face.
        level.sendParticles(ParticleTypes.WAX_OFF,
                at.getX() + 0.5D, at.getY() + 0.5D, at.getZ() + 1.05D,
                3, 0.25D, 0.25D, 0.02D, 0.0D);
    }

    /* ---------------- the solved vault: door ---------------- */

    private static void tickOpening(ServerLevel level, TaoVault v, Encounter e, long now) {
        // Once Sophie's bow is over, she is released.
        if (e.sophieBowUntil >= 0L && now >= e.sophieBowUntil) {
            e.sophieBowUntil = -1L;
            SeekerNpcEntity sophie = sophie(level, e);
            if (sophie != null) releaseSophie(e, sophie);
        }
        if (e.doorOpened) {
            issueRing(level, v, e);
            return;
        }
        BlockPos from = e.at(TaoMinesPiece.DOOR_MIN), to = e.at(TaoMinesPiece.DOOR_MAX);
        // Waits until both door corners are loaded before moving any block.
        if (!level.isLoaded(from) || !level.isLoaded(to)) return;

        // Each pass shifts the door column down by one block until nothing is left.
        boolean any = false;
        // Only the door's minimum Z layer is moved. Rows are visited bottom to top, so each row
        // copies the unchanged row above it and the top row becomes air.
        for (int x = from.getX(); x <= to.getX(); x++)
            for (int y = from.getY(); y <= to.getY(); y++) {
                BlockPos at = new BlockPos(x, y, from.getZ());
                BlockState above = y < to.getY() ? level.getBlockState(at.above()) : Blocks.AIR.defaultBlockState();
                BlockState in = level.getBlockState(at);
                // Dust shows where a bottom-row block is swallowed.
                if (!in.isAir() && y == from.getY()) {
                    level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, in),
                            x + 0.5D, y + 0.10D, from.getZ() + 0.5D, 6, 0.35D, 0.05D, 0.35D, 0.05D);
                }
                // For a door three blocks high, three passes leave it empty and the fourth pass
                // finds nothing, which marks it opened.
                if (!in.isAir() || !above.isAir()) any = true;
                level.setBlock(at, above, Block.UPDATE_ALL);
            }
        BlockPos studAt = e.at(new BlockPos(0, -21, -62));
        if (any) {
            level.playSound(null, studAt, SoundEvents.DEEPSLATE_BRICKS_BREAK, SoundSource.BLOCKS, 1.0F, 0.5F);
            level.playSound(null, studAt, SoundEvents.PISTON_CONTRACT, SoundSource.BLOCKS, 0.7F, 0.4F);
        } else {
            // Opening is complete on the first pass that finds the whole column already air.
            e.doorOpened = true;
            v.setDirty();
            level.playSound(null, studAt, SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 1.0F, 0.7F);
            level.sendParticles(ParticleTypes.END_ROD,
                    studAt.getX() + 0.5D, studAt.getY() + 1.5D, studAt.getZ() + 0.5D,
                    12, 0.8D, 1.0D, 0.2D, 0.01D);
        }
    }

    /* ---------------- ring ---------------- */

    public static final String RING_TAG = "huntik_tao_vault_ring";

    /**
     * Runs every check after the door opens, until the pedestal is loaded and the drop is made.
     */
    private static void issueRing(ServerLevel level, TaoVault v, Encounter e) {
        if (e.ringIssued) return;
        BlockPos stud = e.at(TaoMinesPiece.RING_PEDESTAL);
        if (!level.isLoaded(stud)) return;

        Vec3 above = Vec3.atBottomCenterOf(stud).add(0.0D, 0.40D, 0.0D);
        ItemStack ring = new ItemStack(ModItems.amulet(TitanDefinition.TAO));
        // Tags the amulet with the encounter id under RING_TAG.
        CustomData.update(DataComponents.CUSTOM_DATA, ring, tag -> tag.putString(RING_TAG, e.id));
        // Spawned 0.4 above the pedestal bottom, with no velocity, no gravity, no despawn timer
        // and no damage, so it stays floating in place.
        ItemEntity drop = new ItemEntity(level, above.x, above.y, above.z, ring, 0.0D, 0.0D, 0.0D);
        drop.setUnlimitedLifetime();
        drop.setInvulnerable(true);
        drop.setGlowingTag(true);
        drop.setNoGravity(true);
        drop.setDefaultPickUpDelay();
        level.addFreshEntity(drop);
        e.ringIssued = true;
        v.setDirty();

        level.sendParticles(ParticleTypes.END_ROD, above.x, above.y + 0.5D, above.z, 24, 0.3D, 0.5D, 0.3D, 0.02D);
        level.playSound(null, stud, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 1.2F, 0.6F);
    }

    /* ---------------- helpers ---------------- */

    private static void tell(List<ServerPlayer> players, Component c) {
        // Sends the same component to each listed player.
        for (ServerPlayer sp : players) sp.sendSystemMessage(c);
    }

    /** True if the first encounter in this dimension within 96 blocks of {@code pos} is solved. */
    public static boolean isSolved(Level level, BlockPos pos) {
        // Client-side levels always report unsolved.
        if (!(level instanceof ServerLevel sl)) return false;
        for (Encounter e : get(sl.getServer()).encounters.values()) {
            // Returns the solved flag of the first encounter in map order that is in the same
            // dimension and whose origin is under 96 blocks away (squared 9216); later matches are
            // not checked.
            if (e.dimension.equals(sl.dimension().location().toString())
                && BlockPos.of(e.origin).distSqr(pos) < 96 * 96) return e.solved;
        }
        return false;
    }
}
