/*
 * Decides whether a block position lies inside a structure that is still sealed, and uses that
 * answer to cancel survival mining, block breaking and explosion damage there. A structure is
 * sealed in one of two ways. A mission lock lifts for the whole world once its mission id is
 * recorded as completed. A deed lock lifts only at one site, once deedDone records that site's
 * start chunk. Both kinds of completion live in one string set saved in the overworld's data
 * storage. Every 40 ticks per player, the server also packs nearby sealed piece boxes into an int
 * array and sends it when it differs from the last one, so the client can refuse mining progress
 * by itself.
 */
package com.jalmerel.world;

import com.jalmerel.network.LockedAreasPayload;
import com.jalmerel.quest.QuestDefinition;
import com.jalmerel.quest.QuestRegistry;
import com.jalmerel.quest.QuestService;
import com.jalmerel.quest.QuestState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Keeps structures from being broken (by hand or by explosions) until the quest that opens them is
 * completed, or, for deed structures, until the deed at that site is done. Completions are saved
 * world-wide on the overworld.
 */
@EventBusSubscriber(modid = "huntik")
public final class StructureLocks extends SavedData {
    // structure -> the quest (mission) that must be COMPLETED to use it.
    private static final Map<ResourceKey<Structure>, String> LOCKS = new LinkedHashMap<>();

    // structure -> a deed that must be done at each site to use it.
    private static final Map<ResourceKey<Structure>, String> DEEDS = new LinkedHashMap<>();

    /**
     * Deed ids serve two purposes: each one is the prefix of the per-site keys stored in the
     * completed set, and the text after its last slash is the suffix of the translation key that
     * onBreak chooses.
     */
    public static final String LANCELOT_AMULET = "huntik:deed/lancelot_cavalier_amulet";
    public static final String BATALHA_CRYPT = "huntik:deed/batalha_heart_crypt";
    public static final String NEWGRANGE_AMULET = "huntik:deed/newgrange_gybolg_amulet";

    /**
     * Key under which the overworld's data storage saves and looks up the single shared instance.
     */
    private static final String NAME = "huntik_structure_locks";

    // Sealed zones as flat (minX, minY, minZ, maxX, maxY, maxZ) boxes. `clientBoxes` is the newest set
    // received on the client; SENT is the last set sent to each player.
    public static volatile int[] clientBoxes = new int[0];
    /**
     * Keyed by player UUID. onPlayerTick compares against it so that an unchanged zone set is not
     * resent, and logout clears it.
     */
    private static final Map<UUID, int[]> SENT = new HashMap<>();

    static {
        // Each mission id is stored with the huntik namespace added, so temple_of_thor waits for
        // huntik:the_hammer_of_thor, and missionCompleted must receive that full id.
        lock("temple_of_poseidon", "temple_of_poseidon");
        lock("temple_of_thor", "the_hammer_of_thor");
        lock("cape_of_storms", "cape_of_storms_voyage");
        lock("solomons_mines", "solomons_mines");
        lock("avalon", "find_avalon");
        lock("tomb_of_nefertiti", "tomb_of_nefertiti");
        // Deed structures go into DEEDS directly because their value is already a full deed id,
        // not a mission id that needs a prefix.
        DEEDS.put(ResourceKey.create(Registries.STRUCTURE,
                ResourceLocation.fromNamespaceAndPath("huntik", "sir_lancelot_tomb")), LANCELOT_AMULET);
        DEEDS.put(ResourceKey.create(Registries.STRUCTURE,
                ResourceLocation.fromNamespaceAndPath("huntik", "batalha_monastery")), BATALHA_CRYPT);
        DEEDS.put(ResourceKey.create(Registries.STRUCTURE,
                ResourceLocation.fromNamespaceAndPath("huntik", "newgrange_passage_tomb")), NEWGRANGE_AMULET);
    }

    // The finished missions and per-site deed keys.
    private final Set<String> completed = new LinkedHashSet<>();

    /**
     * Private; instances come only from the saved-data factory in get, either fresh or through
     * load.
     */
    private StructureLocks() {
    }

    /** Identity of a completed deed at ONE site: the deed id + the structure-start chunk. */
    private static String deedKey(String deedId, StructureStart start) {
        // Using the start chunk as the site identity maps every piece of one generated structure
        // to the same key, while another copy of the same structure starts in a different chunk
        // and stays sealed. ChunkPos.toLong packs x into the low 32 bits and z into the high 32
        // bits, so a start in chunk (1, 0) gives the suffix @1.
        return deedId + "@" + start.getChunkPos().toLong();
    }

    /** Record that the deed of the structure at {@code pos} has been done, so that site's lock lifts. */
    public static void deedDone(ServerLevel level, BlockPos pos, String structurePath) {
        Structure structure = level.registryAccess().registryOrThrow(Registries.STRUCTURE)
                .get(ResourceLocation.fromNamespaceAndPath("huntik", structurePath));
        String deed = DEEDS.get(ResourceKey.create(Registries.STRUCTURE,
                ResourceLocation.fromNamespaceAndPath("huntik", structurePath)));
        // Unknown structure paths and structures without a deed are ignored, so calling this for a
        // mission-locked structure records nothing.
        if (structure == null || deed == null) return;
        StructureStart start = level.structureManager().getStructureWithPieceAt(pos, structure);
        // A position outside every piece of that structure yields an invalid start, and nothing is
        // recorded.
        if (!start.isValid()) return;
        StructureLocks s = get(level.getServer());
        // setDirty is called only when the key is new, so repeating the deed does not force
        // another save.
        if (s.completed.add(deedKey(deed, start))) s.setDirty();
    }

    private static void lock(String structurePath, String missionId) {
        LOCKS.put(ResourceKey.create(Registries.STRUCTURE,
                ResourceLocation.fromNamespaceAndPath("huntik", structurePath)),
                "huntik:" + missionId);
    }

    /**
     * This always uses the overworld's storage, whatever level the caller is in, so completions
     * are shared across dimensions. When nothing is saved yet, the first call creates an empty
     * instance.
     */
    public static StructureLocks get(MinecraftServer server) {
        return server.overworld().getDataStorage()
                .computeIfAbsent(new SavedData.Factory<>(StructureLocks::new, StructureLocks::load, null), NAME);
    }

    private static StructureLocks load(CompoundTag tag, HolderLookup.Provider provider) {
        StructureLocks s = new StructureLocks();
        // Entries are read back in saved order into the insertion-ordered set; a missing Completed
        // list reads as empty.
        ListTag list = tag.getList("Completed", Tag.TAG_STRING);
        for (int i = 0; i < list.size(); i++) {
            s.completed.add(list.getString(i));
        }
        return s;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        ListTag list = new ListTag();
        // Mission ids and deed keys are written together as plain strings, and load does not tell
        // them apart.
        for (String id : completed) {
            list.add(StringTag.valueOf(id));
        }
        tag.put("Completed", list);
        return tag;
    }

    /** Quest module reports a mission done → records it if it unlocks a structure (idempotent). */
    public static void missionCompleted(@Nullable MinecraftServer server, String missionId) {
        // Missions that lock nothing are dropped here, so the saved set holds only ids that appear
        // in LOCKS, plus deed keys.
        if (server == null || !LOCKS.containsValue(missionId)) return;
        StructureLocks s = get(server);
        if (s.completed.add(missionId)) s.setDirty();
    }

    /** The mission or deed still locking the structure containing {@code pos}, or null if free. */
    @Nullable
    public static String lockingMission(ServerLevel level, BlockPos pos) {
        // Mission locks are checked before deed locks, so where both overlap, the mission id is
        // returned and onBreak shows the quest message.
        StructureLocks s = get(level.getServer());
        Registry<Structure> reg = level.registryAccess().registryOrThrow(Registries.STRUCTURE);
        // Mission locks — a structure is enterable once its quest is done…
        for (var e : LOCKS.entrySet()) {
            if (s.completed.contains(e.getValue())) continue;            // already completed → enterable
            // Only lock while the locking quest exists and is enabled.
            QuestDefinition def = QuestRegistry.get(e.getValue());
            // A mission that QuestRegistry does not know, or that is disabled, leaves its
            // structure open even while it is uncompleted.
            if (def == null || !def.enabled()) continue;
            Structure st = reg.get(e.getKey());
            // The method returns at the first matching lock, so the result names a single lock
            // even when several structures overlap pos.
            if (st != null && level.structureManager().getStructureWithPieceAt(pos, st).isValid()) return e.getValue();
        }
        // …and deed locks stay sealed per site until that site's deed is done.
        for (var e : DEEDS.entrySet()) {
            Structure st = reg.get(e.getKey());
            if (st == null) continue;
            StructureStart start = level.structureManager().getStructureWithPieceAt(pos, st);
            // Deed structures are sealed regardless of any quest; only the per-site key written by
            // deedDone opens them.
            if (start.isValid() && !s.completed.contains(deedKey(e.getValue(), start))) return e.getValue();
        }
        return null;
    }

    /** Stops survival players from mining locked blocks; on the client the synced boxes are used. */
    @SubscribeEvent
    public static void onBreakSpeed(PlayerEvent.BreakSpeed event) {
        // Creative players skip every check, and an event without a position has nothing to test.
        if (event.getEntity().isCreative() || event.getPosition().isEmpty()) return;
        BlockPos pos = event.getPosition().get();
        // Blocks that PlacedBlocks reports as player-placed stay minable even inside a sealed
        // structure.
        if (PlacedBlocks.isPlayerPlaced(event.getEntity().level(), pos)) return;
        if (event.getEntity().level() instanceof ServerLevel level) {
            if (lockingMission(level, pos) != null) event.setCanceled(true);
        } else {
            // The volatile field is read once so the loop walks a single array even if a new set
            // is stored meanwhile.
            int[] boxes = clientBoxes;
            // Each box takes six ints, and the i + 5 bound ignores a trailing partial group.
            // Bounds are inclusive at both ends, so a box running from 0 to 0 on every axis seals
            // exactly one block.
            for (int i = 0; i + 5 < boxes.length; i += 6) {
                if (pos.getX() >= boxes[i] && pos.getY() >= boxes[i + 1] && pos.getZ() >= boxes[i + 2]
                        && pos.getX() <= boxes[i + 3] && pos.getY() <= boxes[i + 4] && pos.getZ() <= boxes[i + 5]) {
                    event.setCanceled(true);
                    return;
                }
            }
        }
    }

    /** Every ~2s, recompute one player's sealed zones and send them to that client if they changed. */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Adding the entity id staggers players across the 40-tick cycle. For example, a player
        // with id 7 is processed when tickCount is 33, 73, 113 and so on, about every two seconds
        // at 20 ticks per second.
        if (!(event.getEntity() instanceof ServerPlayer player) || (player.tickCount + player.getId()) % 40 != 0) return;
        ServerLevel level = player.serverLevel();
        PlacedBlocks.syncIfChanged(player);
        StructureLocks s = get(level.getServer());
        Registry<Structure> reg = level.registryAccess().registryOrThrow(Registries.STRUCTURE);
        // Collects every structure type that can still seal something: those of uncompleted
        // enabled missions, plus all deed structures, since a deed's completion can only be judged
        // per site.
        Set<Structure> locked = new HashSet<>();
        for (var e : LOCKS.entrySet()) {
            if (s.completed.contains(e.getValue())) continue;
            QuestDefinition def = QuestRegistry.get(e.getValue());
            if (def == null || !def.enabled()) continue;
            Structure st = reg.get(e.getKey());
            if (st != null) locked.add(st);
        }
        Map<Structure, String> deedOf = new HashMap<>();
        for (var e : DEEDS.entrySet()) {
            Structure st = reg.get(e.getKey());
            if (st != null) {
                locked.add(st);
                deedOf.put(st, e.getValue());
            }
        }
        List<Integer> boxes = new ArrayList<>();
        if (!locked.isEmpty()) {
            // This is an identity set because a start whose pieces reach several chunks is
            // returned for each of those chunks and must be packed only once.
            Set<StructureStart> seen = Collections.newSetFromMap(new IdentityHashMap<>());
            int cx = player.chunkPosition().x;
            int cz = player.chunkPosition().z;
            // Scans a 13 by 13 chunk square centred on the player, so sites farther than about six
            // chunks away are not sent.
            for (int x = cx - 6; x <= cx + 6; x++) {
                for (int z = cz - 6; z <= cz + 6; z++) {
                    // Unloaded chunks are skipped rather than loaded.
                    if (!level.hasChunk(x, z)) continue;
                    for (StructureStart start : level.structureManager()
                            .startsForStructure(new ChunkPos(x, z), locked::contains)) {
                        if (!start.isValid() || !seen.add(start)) continue;
                        String deed = deedOf.get(start.getStructure());
                        // A deed site whose key is already in the completed set is left out, which
                        // matches the decision in lockingMission.
                        if (deed != null && s.completed.contains(deedKey(deed, start))) continue;
                        // Every piece contributes its own box, so the client seals piece volumes
                        // rather than one hull around the whole structure.
                        for (StructurePiece piece : start.getPieces()) {
                            BoundingBox box = piece.getBoundingBox();
                            boxes.add(box.minX());
                            boxes.add(box.minY());
                            boxes.add(box.minZ());
                            boxes.add(box.maxX());
                            boxes.add(box.maxY());
                            boxes.add(box.maxZ());
                        }
                    }
                }
            }
        }
        // Packing order follows the scan order, so the same sealed set seen from a different chunk
        // can produce a different array and be sent again.
        int[] packed = boxes.stream().mapToInt(Integer::intValue).toArray();
        int[] last = SENT.get(player.getUUID());
        // Nothing is sent when the array equals the last one. With no stored entry, as on the
        // first cycle after login, the array is sent even when it is empty.
        if (last != null && Arrays.equals(last, packed)) return;
        SENT.put(player.getUUID(), packed);
        PacketDistributor.sendToPlayer(player, new LockedAreasPayload(packed));
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Removing the entry means the player's next session starts with no last array, so its
        // first cycle always sends.
        SENT.remove(event.getEntity().getUUID());
    }

    /** Cancels survival block breaking inside a locked structure and tells the player why. */
    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent event) {
        // Only server levels are handled, and creative players may always break blocks.
        if (!(event.getLevel() instanceof ServerLevel level) || event.getPlayer().isCreative()) return;
        if (PlacedBlocks.isPlayerPlaced(level, event.getPos())) return;
        String lockId = lockingMission(level, event.getPos());
        if (lockId == null) return;
        event.setCanceled(true);
        // A deed id is told apart from a mission id by its membership in DEEDS. Its message key
        // ends with the text after the last slash, for example
        // message.huntik.structure_locked_deed.lancelot_cavalier_amulet.
        if (DEEDS.containsValue(lockId)) {
            event.getPlayer().displayClientMessage(Component.translatable("message.huntik.structure_locked_deed."
                    + lockId.substring(lockId.lastIndexOf('/') + 1)).withStyle(ChatFormatting.GOLD), true);
            return;
        }
        QuestDefinition def = QuestRegistry.get(lockId);
        // Falls back to showing the raw id as literal text when no quest definition is found.
        MutableComponent title = def != null ? Component.translatable(def.titleKey()) : Component.literal(lockId);
        // The true flag shows the message on the action bar rather than in chat.
        event.getPlayer().displayClientMessage(Component.translatable("message.huntik.structure_locked", title)
                .withStyle(ChatFormatting.GOLD), true);
    }

    /** Explosions leave locked structure blocks standing (player-placed blocks still break). */
    @SubscribeEvent
    public static void onExplosion(ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel level) || event.getAffectedBlocks().isEmpty()) return;
        // The per-block scan is skipped only when there are no deed locks and every mission lock
        // is already completed.
        if (DEEDS.isEmpty() && LOCKS.keySet().stream()
                .allMatch(key -> get(level.getServer()).completed.contains(LOCKS.get(key)))) return;
        // Removing a position from the affected list keeps the explosion from destroying that
        // block. Each affected position costs one lockingMission call.
        event.getAffectedBlocks()
                .removeIf(pos -> lockingMission(level, pos) != null && !PlacedBlocks.isPlayerPlaced(level, pos));
    }

    /** On login, records the missions the player has already completed. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Any state whose ordinal is at or after COMPLETED counts, so this depends on the
        // declaration order of QuestState. missionCompleted then discards ids that lock nothing,
        // so completions held in a player's quest data reach the shared set when the player joins.
        for (var e : QuestService.data(player).entries().entrySet())
            if (e.getValue().state.ordinal() >= QuestState.COMPLETED.ordinal())
                missionCompleted(player.getServer(), e.getKey());
    }

}
