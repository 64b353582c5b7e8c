/*
 * Sets up the city's church: inChurch tests template columns against the plot bounds, clearBeds
 * strips the template's beds from the placed plot, and trySetup hangs the Gremlow amulet in an
 * item frame and spawns a persistent wild Gremlow at its home. Both setup methods map template
 * coordinates to world ones through the city's CityLayout. They return false, changing nothing,
 * while a chunk they need is not yet in the city's filled set or not loaded.
 */
package com.jalmerel.world.city;

import net.minecraft.world.item.ItemStack;

/**
 * Fixed setup inside the city's church: the Gremlow amulet in an item frame and a wild Gremlow
 * marked with its home and trigger points.
 */
final class CityChurch {
    private CityChurch() {}

    // Template coordinates of the amulet's item frame and the Gremlow's home spot.
    private static final int FRAME_X = 508;
    private static final int FRAME_Y = 130;
    private static final int FRAME_Z = 408;
    private static final net.minecraft.core.Direction FRAME_FACING = net.minecraft.core.Direction.WEST;
    /**
     * Home column of the Gremlow, in template coordinates; trySetup spawns it at the bottom centre
     * of this block.
     */
    private static final int HOME_X = 503, HOME_Y = 124, HOME_Z = 408;
    // The trigger point handed to the Gremlow along with its home; template coords.
    private static final double TRIGGER_X = 477.5, TRIGGER_Y = 122, TRIGGER_Z = 408.5;

    // Template bounds of the church plot.
    private static final int CHURCH_X0 = 436, CHURCH_X1 = 516, CHURCH_Z0 = 378, CHURCH_Z1 = 440;

    /**
     * Bounds are inclusive and in unrotated template coordinates, so callers must pass template
     * X/Z, not world positions.
     */
    static boolean inChurch(int x, int z) {
        return x >= CHURCH_X0 && x <= CHURCH_X1 && z >= CHURCH_Z0 && z <= CHURCH_Z1;
    }

    /**
     * Removes the beds the template places inside the church plot. Returns false without
     * touching anything until every chunk of the plot is filled and loaded.
     */
    static boolean clearBeds(net.minecraft.server.level.ServerLevel level, CityTemplate template,
                             com.jalmerel.world.city.CityPlacer.Data.City city) {
        CityLayout layout = city.layout();
        // Rotation can reverse axes: under CLOCKWISE_90, worldX = originX - templateZ, so
        // CHURCH_Z0 gives the larger world X; the min/max below restores the order before >> 4
        // turns blocks into chunk coordinates.
        int minX = layout.worldX(CHURCH_X0, CHURCH_Z0), minZ = layout.worldZ(CHURCH_X0, CHURCH_Z0);
        int maxX = layout.worldX(CHURCH_X1, CHURCH_Z1), maxZ = layout.worldZ(CHURCH_X1, CHURCH_Z1);
        for (int cx = Math.min(minX, maxX) >> 4; cx <= Math.max(minX, maxX) >> 4; cx++)
            for (int cz = Math.min(minZ, maxZ) >> 4; cz <= Math.max(minZ, maxZ) >> 4; cz++)
                if (!city.filled().contains(net.minecraft.world.level.ChunkPos.asLong(cx, cz))
                        || level.getChunkSource().getChunkNow(cx, cz) == null)
                    return false;
        net.minecraft.core.BlockPos.MutableBlockPos mp = new net.minecraft.core.BlockPos.MutableBlockPos();
        for (int tx = CHURCH_X0; tx <= CHURCH_X1; tx++)
            for (int tz = CHURCH_Z0; tz <= CHURCH_Z1; tz++) {
                // Cells outside the template's footprint have no columns to scan.
                if (!template.inside(tx, tz)) continue;
                int wx = layout.worldX(tx, tz), wz = layout.worldZ(tx, tz);
                template.column(tx, tz, (wy, state) -> {
                    if (!state.is(net.minecraft.tags.BlockTags.BEDS)) return;
                    // The callback's Y is template height; adding yOffset lifts it to the city's
                    // placed height.
                    mp.set(wx, wy + layout.yOffset(), wz);
                    // Only a block that is still a bed is replaced. Flags 18 (UPDATE_CLIENTS |
                    // UPDATE_KNOWN_SHAPE) send the change to clients but skip neighbour shape
                    // updates, so a bed's other half stays until its own template cell is reached.
                    if (level.getBlockState(mp).is(net.minecraft.tags.BlockTags.BEDS))
                        level.setBlock(mp, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 18);
                });
            }
        return true;
    }

    static boolean trySetup(net.minecraft.server.level.ServerLevel level,
                            com.jalmerel.world.city.CityPlacer.Data.City city) {
        CityLayout layout = city.layout();
        // The frame and spawn positions must both be in filled, loaded chunks before anything is
        // placed.
        net.minecraft.core.BlockPos frame = new net.minecraft.core.BlockPos(layout.worldX(FRAME_X, FRAME_Z), FRAME_Y + layout.yOffset(), layout.worldZ(FRAME_X, FRAME_Z));
        net.minecraft.core.BlockPos spawn = new net.minecraft.core.BlockPos(layout.worldX(HOME_X, HOME_Z), HOME_Y + layout.yOffset(), layout.worldZ(HOME_X, HOME_Z));
        for (net.minecraft.core.BlockPos p : new net.minecraft.core.BlockPos[]{frame, spawn}) {
            long chunk = net.minecraft.world.level.ChunkPos.asLong(p.getX() >> 4, p.getZ() >> 4);
            if (!city.filled().contains(chunk)
                    || level.getChunkSource().getChunkNow(p.getX() >> 4, p.getZ() >> 4) == null) return false;
        }

        ItemStack amulet = new ItemStack(com.jalmerel.registry.ModItems.amulet(
                com.jalmerel.titan.TitanDefinition.GREMLOW));
        // reuse an item frame already at the spot instead of stacking a duplicate
        java.util.List<net.minecraft.world.entity.decoration.ItemFrame> frames =
                level.getEntitiesOfClass(net.minecraft.world.entity.decoration.ItemFrame.class,
                        new net.minecraft.world.phys.AABB(frame));
        // Only the first frame found at the block gets the amulet; a new frame faces WEST rotated
        // by the city's rotation.
        if (!frames.isEmpty()) frames.get(0).setItem(amulet, false);
        else {
            net.minecraft.world.entity.decoration.ItemFrame display =
                    new net.minecraft.world.entity.decoration.ItemFrame(
                            level, frame, layout.rotation().rotate(FRAME_FACING));
            display.setItem(amulet, false);
            level.addFreshEntity(display);
        }
        // If create yields no GremlowEntity, no Gremlow is spawned, yet the method still reports
        // success.
        if (com.jalmerel.registry.ModEntities.titan(com.jalmerel.titan.TitanDefinition.GREMLOW).create(level)
                instanceof com.jalmerel.entity.GremlowEntity gremlow) {
            gremlow.configureAsWild();
            net.minecraft.world.phys.Vec3 home = net.minecraft.world.phys.Vec3.atBottomCenterOf(spawn);
            // The trigger is floored to the cell (477, 408), mapped to world, then re-centred with
            // +0.5.
            net.minecraft.world.phys.Vec3 trigger = new net.minecraft.world.phys.Vec3(
                    layout.worldX(net.minecraft.util.Mth.floor(TRIGGER_X), net.minecraft.util.Mth.floor(TRIGGER_Z)) + 0.5, TRIGGER_Y + layout.yOffset(),
                    layout.worldZ(net.minecraft.util.Mth.floor(TRIGGER_X), net.minecraft.util.Mth.floor(TRIGGER_Z)) + 0.5);
            com.jalmerel.titan.gremlow.ChurchGremlow.mark(gremlow, home, trigger);
            // facing the trigger point
            float yaw = (float) (net.minecraft.util.Mth.atan2(trigger.z - home.z, trigger.x - home.x) * (180.0 / Math.PI)) - 90.0f;
            gremlow.moveTo(home.x, home.y, home.z, yaw, 0);
            // Persistence keeps this placed Gremlow from despawning.
            gremlow.setPersistenceRequired();
            level.addFreshEntity(gremlow);
        }
        return true;
    }
}
