/*
 * Places the Temple of Thor template at a fixed orientation and then wires the placed temple into
 * the encounter and relic systems. Both constructors use the same settings, whether the piece is
 * new at an origin or rebuilt from a saved tag. postProcess runs per chunk with chunkBox limiting
 * the work: it places the template through TiledTemplate, derives a stable temple id from
 * dimension and origin, and acts only on sites that lie inside the current chunkBox. For those
 * sites it schedules ThorEncounter and TempleOfThor registration through
 * DeferredWorldTasks.whenLoaded, keyed by the site's chunk. Where the relic site falls in the
 * chunk, it also sets a relic display holding Mjolnir.
 */
package com.jalmerel.thor;

import com.jalmerel.artifact.mjolnir.MjolnirArtifact;
import com.jalmerel.artifact.mjolnir.TempleOfThor;
import com.jalmerel.block.RelicDisplayBlock;
import com.jalmerel.block.entity.RelicDisplayBlockEntity;
import com.jalmerel.registry.ModBlocks;
import com.jalmerel.registry.ModItems;
import com.jalmerel.world.DeferredWorldTasks;
import com.jalmerel.world.structure.TiledTemplate;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.TemplateStructurePiece;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * Structure piece for the Temple of Thor. Places the template through {@link TiledTemplate}, then
 * registers the temple's encounter and sets Mjolnir on its relic display.
 */
public final class ThorTemplatePiece extends TemplateStructurePiece implements TiledTemplate.Tiled {

    /** The temple's structure template. */
    public static final ResourceLocation TEMPLATE =
            ResourceLocation.fromNamespaceAndPath("huntik", "temple_of_thor");

    public ThorTemplatePiece(StructureTemplateManager manager, BlockPos origin) {
        // Generation depth 0. The template's location string doubles as the piece's template name.
        super(ThorRegistry.PIECE.get(), 0, manager, TEMPLATE, TEMPLATE.toString(), settings(), origin);
    }

    public ThorTemplatePiece(StructureTemplateManager manager, CompoundTag tag) {
        // Placement settings are supplied by the function rather than read from the tag, so loaded
        // pieces get the same settings as new ones.
        super(ThorRegistry.PIECE.get(), tag, manager, location -> settings());
    }

    private static StructurePlaceSettings settings() {
        // No mirror and no rotation, and template entities are skipped.
        return new StructurePlaceSettings()
                .setMirror(Mirror.NONE)
                .setRotation(Rotation.NONE)
                .setIgnoreEntities(true);
    }

    /**
     * The piece's origin Y for a given ground level: the template is set 46 blocks below it.
     */
    public static int originY(int groundY) {
        // For example, ground level 70 gives an origin Y of 24.
        return groundY - 46;
    }

    /**
     * The temple's identity, derived from its dimension and origin.
     */
    public static UUID templeId(ServerLevel level, BlockPos origin) {
        // A name-based UUID built from the dimension id and the packed origin. The same level and
        // origin always yield the same id, so separate per-chunk postProcess calls for one temple
        // agree on it.
        return UUID.nameUUIDFromBytes(
                ("thor_temple:" + level.dimension().location() + ":" + origin.asLong()).getBytes());
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager manager, ChunkGenerator generator,
            RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos, BlockPos pivot) {
        super.postProcess(level, manager, generator, random, chunkBox, chunkPos, pivot);
        // Receives the same name, template, position, settings and chunk box as the piece itself.
        TiledTemplate.place(level, templateName, template, templatePosition, placeSettings, chunkBox, random);

        ServerLevel server = level.getLevel();
        // An immutable copy, so the deferred lambdas capture a position that cannot change.
        BlockPos origin = templatePosition.immutable();
        UUID id = templeId(server, origin);

        // Register the encounter once the chunk holding the sun altar or the hall is loaded.
        for (BlockPos site : new BlockPos[] {
                ThorLayout.at(origin, ThorLayout.SUN_ALTAR),
                ThorLayout.at(origin, ThorLayout.HALL)}) {
            // postProcess is called once for each chunk the piece overlaps. This test makes only
            // the call whose chunk holds the site schedule the task, although the altar and the
            // hall can each schedule one.
            if (chunkBox.isInside(site)) {
                // >> 4 turns block coordinates into chunk coordinates, e.g. x -17 gives chunk -2.
                DeferredWorldTasks.whenLoaded(server, site.getX() >> 4, site.getZ() >> 4,
                        () -> ThorEncounter.register(server, id, origin));
            }
        }

        // Mjolnir on its relic display, facing east; the temple is registered once the chunk is loaded.
        BlockPos relic = ThorLayout.at(origin, ThorLayout.MJOLNIR_RELIC);
        if (chunkBox.isInside(relic)) {
            // Flag 2 sends the change to clients without neighbour updates.
            level.setBlock(relic, ModBlocks.RELIC_DISPLAY.get()
                    .defaultBlockState()
                    .setValue(RelicDisplayBlock.FACING,
                            Direction.EAST), 2);
            // The display is filled only if the new block already has its block entity of the
            // expected type.
            if (level.getBlockEntity(relic) instanceof
                    RelicDisplayBlockEntity display) {
                ItemStack mjolnir = new ItemStack(ModItems.MJOLNIR.get());
                // The stack gets its Mjolnir id before the display stores it.
                MjolnirArtifact.ensureId(mjolnir);
                display.setRelic(mjolnir);
                // Tags the display with the same temple id that templeId produced above.
                display.getPersistentData().putUUID("huntik.thor_temple", id);
            }
            DeferredWorldTasks.whenLoaded(server, relic.getX() >> 4, relic.getZ() >> 4, () -> {
                ThorEncounter.register(server, id, origin);
                // The two null arguments are passed through as they stand, together with the relic
                // position.
                TempleOfThor.registerTemple(
                        server, id, null, null, relic);
            });
        }
    }

    @Override
    protected void handleDataMarker(String marker, BlockPos pos, ServerLevelAccessor level,
            RandomSource random, BoundingBox box) {
        // Data markers are ignored.
    }

    /** The template position this piece was placed at. */
    public BlockPos origin() {
        // The same position that templeId is derived from.
        return templatePosition;
    }

    @Override
    public String tiledTemplateName() {
        // For new pieces this is the TEMPLATE location string; for loaded pieces it is whatever
        // name the tag held.
        return templateName;
    }
}
