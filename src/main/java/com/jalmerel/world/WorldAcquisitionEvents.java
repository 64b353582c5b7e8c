/*
 * Ties world events to item and NPC acquisition. Villager trade lists get extra trades, and
 * Wardens spawned as TRIGGERED are tagged in persistent data, as is one structure-spawned Evoker
 * per Woodland Mansion; those tags later add a Warden or Antedeluvian amulet to the entities'
 * death drops. Village starts found in loaded chunks, or the village around a given villager, get
 * one protector NPC. Work that needs a loaded chunk goes through DeferredWorldTasks.whenLoaded,
 * and the one-per-site rule rests on StructureAcquisitionData.claim, called with a claim id and
 * the structure's start chunk.
 */
package com.jalmerel.world;

import com.jalmerel.npc.SeekerNpcEntity;
import com.jalmerel.npc.SeekerTrades;
import com.jalmerel.registry.ModItems;
import com.jalmerel.registry.ModNpcEntities;
import com.jalmerel.titan.TitanDefinition;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Evoker;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.village.VillagerTradesEvent;

public final class WorldAcquisitionEvents {
    private static final String MANSION_EVOKER_MARKER = "huntik:mansion_evoker";
    private static final String NATURAL_WARDEN_MARKER = "huntik:naturally_summoned_warden";
    /**
     * These claim ids are passed to StructureAcquisitionData.claim together with a start chunk,
     * one id for each kind of one-per-site reward.
     */
    private static final ResourceLocation MANSION_EVOKER_CLAIM = ResourceLocation.fromNamespaceAndPath("huntik",
            "mansion_antedeluvian_evoker");
    private static final ResourceLocation VILLAGE_PROTECTOR_CLAIM = ResourceLocation.fromNamespaceAndPath("huntik",
            "village_protector");

    private WorldAcquisitionEvents() {
    }

    public static void onVillagerTrades(VillagerTradesEvent event) {
        // Master clerics sell an amulet; librarians sell spell books at journeyman and master level.
        if (event.getType() == VillagerProfession.CLERIC) {
            event.getTrades().get(5).add(SeekerTrades.masterClericAmulet());
        } else if (event.getType() == VillagerProfession.LIBRARIAN) {
            event.getTrades().get(5).add(SeekerTrades.masterLibrarianSpellBook());
            event.getTrades().get(3).add(SeekerTrades.journeymanLibrarianSpellBook());
        }
    }

    public static void onFinalizeSpawn(FinalizeSpawnEvent event) {
        // Triggered Wardens are marked so that they drop the Warden amulet on death.
        if (event.getEntity() instanceof Warden warden
                && event.getSpawnType() == MobSpawnType.TRIGGERED) {
            // The marker sits in the entity's persistent data, so it stays with the Warden through
            // saving and reloading until onLivingDrops reads it.
            warden.getPersistentData().putBoolean(NATURAL_WARDEN_MARKER, true);
        }
        // Structure-spawned Evokers are checked once their chunk is loaded; one per mansion gets marked.
        if (event.getEntity() instanceof Evoker evoker
                && event.getSpawnType() == MobSpawnType.STRUCTURE
                && evoker.level() instanceof ServerLevel level) {
            BlockPos pos = evoker.blockPosition();
            // Shifting right by 4 turns block coordinates into chunk coordinates and rounds toward
            // negative infinity, so x = -17 falls in chunk -2.
            DeferredWorldTasks.whenLoaded(level, pos.getX() >> 4, pos.getZ() >> 4,
                    () -> markMansionEvokerIfNeeded(level, evoker));
        }
    }

    public static void onChunkLoad(ChunkEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        // Each village start gets a protector at its centre; the persistent claim in
        // spawnVillageProtector(...) keeps it to one per village.
        Registry<Structure> registry = level.registryAccess().registryOrThrow(Registries.STRUCTURE);
        for (Map.Entry<Structure, StructureStart> entry : event.getChunk().getAllStarts().entrySet()) {
            ResourceLocation id = registry.getKey(entry.getKey());
            StructureStart start = entry.getValue();
            // Skips starts that are not villages or are invalid, as well as structures the
            // registry has no key for.
            if (id == null || !isVillage(id) || !start.isValid()) {
                continue;
            }
            // The protector spot is the middle block of the start chunk, not of the whole village.
            // Its height is read only once that chunk is loaded, from the highest motion-blocking
            // non-leaf block.
            int x = start.getChunkPos().getMiddleBlockX();
            int z = start.getChunkPos().getMiddleBlockZ();
            DeferredWorldTasks.whenLoaded(level, x >> 4, z >> 4, () -> {
                int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                spawnVillageProtector(level, start, new BlockPos(x, y, z));
            });
        }
    }

    /**
     * Finds the first village structure with a piece at the villager's position and tries to place
     * the protector at the villager's spot. The loop stops after that start whether or not the
     * claim succeeds.
     */
    static void spawnVillageProtectorIfNeeded(ServerLevel level, Villager villager) {
        for (var entry : level.registryAccess().registryOrThrow(Registries.STRUCTURE).entrySet()) {
            if (!isVillage(entry.getKey().location())) continue;
            StructureStart start = level.structureManager()
                    .getStructureWithPieceAt(villager.blockPosition(), entry.getValue());
            if (start.isValid()) {
                spawnVillageProtector(level, start, villager.blockPosition());
                break;
            }
        }
    }

    private static boolean isVillage(ResourceLocation id) {
        // Because && binds tighter than ||, a path starting with village_ matches in any
        // namespace, such as minecraft:village_plains, while a bare village path matches only in
        // the huntik namespace.
        return id.getPath().startsWith("village_")
                || id.getNamespace().equals("huntik") && id.getPath().equals("village");
    }

    private static void spawnVillageProtector(ServerLevel level, StructureStart start, BlockPos pos) {
        SeekerNpcEntity protector = ModNpcEntities.VILLAGE_PROTECTOR.get().create(level);
        if (protector == null) {
            return;
        }
        // The claim is taken only once an entity exists, so a village gets at most one protector.
        if (!StructureAcquisitionData.claim(level, VILLAGE_PROTECTOR_CLAIM, start.getChunkPos().toLong())) {
            return;
        }
        protector.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0.0F, 0.0F);
        protector.finalizeSpawn(level, level.getCurrentDifficultyAt(pos), MobSpawnType.STRUCTURE, null);
        protector.setPersistenceRequired();
        // Limits the protector to roaming within 48 blocks of its spawn point.
        protector.restrictTo(pos, 48);
        // Tags the entity with its village's start chunk, the same long that serves as the claim
        // key.
        protector.getPersistentData().putLong("huntik:village_start", start.getChunkPos().toLong());
        level.addFreshEntity(protector);
    }

    static boolean markMansionEvokerIfNeeded(ServerLevel level, Evoker evoker) {
        if (evoker.getPersistentData().getBoolean(MANSION_EVOKER_MARKER)) {
            // An Evoker that is already marked returns true without touching the claim, so
            // repeated calls change nothing.
            return true;
        }
        Structure mansion = level.registryAccess().registryOrThrow(Registries.STRUCTURE)
                .get(ResourceLocation.withDefaultNamespace("mansion"));
        if (mansion == null) {
            return false;
        }
        StructureStart start = level.structureManager().getStructureWithPieceAt(evoker.blockPosition(), mansion);
        // Only the first Evoker claimed inside a given Woodland Mansion is marked.
        if (start.isValid() && StructureAcquisitionData.claim(level, MANSION_EVOKER_CLAIM, start.getChunkPos().toLong())) {
            markMansionEvoker(evoker);
        }
        // Returns whether the Evoker ended up marked. It is false when no mansion has a piece at
        // its position or when another Evoker already holds that mansion's claim.
        return evoker.getPersistentData().getBoolean(MANSION_EVOKER_MARKER);
    }

    static void markMansionEvoker(Evoker evoker) {
        evoker.getPersistentData().putBoolean(MANSION_EVOKER_MARKER, true);
    }

    public static void onLivingDrops(LivingDropsEvent event) {
        if (event.getEntity() instanceof Warden warden
                && warden.getPersistentData().getBoolean(NATURAL_WARDEN_MARKER)) {
            ItemEntity drop = new ItemEntity(warden.level(), warden.getX(), warden.getY(), warden.getZ(),
                    new ItemStack(ModItems.amulet(TitanDefinition.WARDEN)));
            drop.setDefaultPickUpDelay();
            event.getDrops().add(drop);
        }
        if (event.getEntity() instanceof Evoker evoker
                && evoker.getPersistentData().getBoolean(MANSION_EVOKER_MARKER)) {
            ItemEntity drop = new ItemEntity(evoker.level(), evoker.getX(), evoker.getY(), evoker.getZ(),
                    new ItemStack(ModItems.amulet(TitanDefinition.ANTEDELUVIAN)));
            drop.setDefaultPickUpDelay();
            event.getDrops().add(drop);
        }
    }

}
