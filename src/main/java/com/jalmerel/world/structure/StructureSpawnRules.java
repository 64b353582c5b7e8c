package com.jalmerel.world.structure;

import com.jalmerel.npc.SeekerNpcEntity;
import com.jalmerel.registry.ModNpcEntities;
import com.jalmerel.world.city.CityPlacer;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;

/**
 * Keeps vanilla hostile mobs from spawning inside Huntik structures and cities,
 * and keeps the Professor's NPCs out of the world unless the castle placed them.
 */
@EventBusSubscriber(modid = "huntik")
public final class StructureSpawnRules {

    private StructureSpawnRules() {}

    @SubscribeEvent
    public static void onFinalizeSpawn(FinalizeSpawnEvent event) {
        // Spawns are only vetoed on the server, where the structure manager can be queried;
        // client-side levels pass through untouched.
        if (!(event.getLevel() instanceof ServerLevel level)) return;

        // Only the spawn types that place mobs into the world.
        MobSpawnType type = event.getSpawnType();
        // Any other spawn type, such as spawners, eggs, commands or breeding, is left alone, so
        // players and map makers can still place mobs inside.
        if (type != MobSpawnType.NATURAL
                && type != MobSpawnType.CHUNK_GENERATION
                && type != MobSpawnType.PATROL
                && type != MobSpawnType.REINFORCEMENT
                && type != MobSpawnType.EVENT
                && type != MobSpawnType.JOCKEY) {
            return;
        }

        // Only vanilla hostile mobs: not other categories (villagers etc.)
        // and not our own characters (namespace != minecraft).
        if (event.getEntity().getType().getCategory() != MobCategory.MONSTER) return;
        // Filtering by the "minecraft" namespace keeps mod-added monsters, including our own
        // hostile characters, able to spawn inside structures.
        if (!"minecraft".equals(BuiltInRegistries.ENTITY_TYPE.getKey(event.getEntity().getType()).getNamespace())) {
            return;
        }

        // BlockPos.containing floors each coordinate, so a spawn at x = -0.5 maps to block -1, not
        // 0.
        BlockPos pos = BlockPos.containing(event.getX(), event.getY(), event.getZ());
        if (insideHuntikStructure(level, pos)) {
            event.setSpawnCancelled(true);
        }
    }

    /** The Professor and his castle guard only join the world when tagged
     *  as placed by the Professor's castle. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide()) return;
        if (!(event.getEntity() instanceof SeekerNpcEntity npc)) return;
        boolean professor = npc.getType() == ModNpcEntities.PROFESSOR.get()
                || npc.getType() == ModNpcEntities.PROFESSOR_CASTLE_GUARD.get();
        // The tag is the only way through, so any spawn path that does not add it (eggs, commands,
        // other structures) silently drops these two types.
        if (professor && !npc.getTags().contains("huntik.professors_castle")) {
            event.setCanceled(true);
        }
    }

    /** True if pos is inside any Huntik structure or a Huntik city. */
    public static boolean insideHuntikStructure(ServerLevel level, BlockPos pos) {
        // Only pieces whose structure key is in the "huntik" namespace count; a holder without a
        // key counts as outside.
        if (level.structureManager()
                .getStructureWithPieceAt(pos,
                        (Predicate<Holder<Structure>>) holder -> holder.unwrapKey()
                                .map(ResourceKey::location)
                                .map(id -> "huntik".equals(id.getNamespace()))
                                .orElse(false))
                .isValid()) {
            return true;
        }
        // Cities count as a whole, not only their buildings.
        return CityPlacer.insideCity(level, pos);
    }
}
