package com.jalmerel.thor;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Every part of Thor's temple as an offset from the structure's origin, and tests for which part a
 * structure-local position lies in.
 *
 * Local Y values are shifted up by {@link #DY} when turned into world positions.
 */
public final class ThorLayout {

    private ThorLayout() {
    }

    public static final int SIZE_X = 150;
    public static final int SIZE_Y = 82;
    public static final int SIZE_Z = 160;

    /** Vertical shift added to local Y when turning structure-local positions into world ones. */
    public static final int DY = 46;
    /** Local level the recognisers below measure some of their heights from. */
    public static final int LOW = -10;

    // ---------------------------------------------------------------------
    // Offsets within the structure, before the Y shift
    // ---------------------------------------------------------------------

    /** The sun altar. */
    public static final BlockPos SUN_ALTAR = new BlockPos(75, 3, 138);

    public static final int BRIDGE_X0 = 73;
    public static final int BRIDGE_X1 = 77;
    public static final int BRIDGE_Z0 = 114;
    public static final int BRIDGE_Z1 = 133;
    /** A spot on the approach, beyond the Bridge's far end. */
    public static final BlockPos APPROACH_YMIR = new BlockPos(75, 1, 150);

    /** Where the elder welcomes arrivals, in the forecourt. */
    public static final BlockPos ELDER_WELCOME = new BlockPos(75, 1, 98);

    public static final int GREAT_DOOR_X0 = 73;
    public static final int GREAT_DOOR_Z = 73;

    // ---------------------------------------------------------------------
    // The Hall
    // ---------------------------------------------------------------------

    /** Centre of the Hall floor. */
    public static final BlockPos HALL = new BlockPos(75, 1, 50);
    /** Floor radius. */
    public static final int HALL_RADIUS = 21;

    /** Fenris' trap in the Hall floor. */
    public static final int TRAP_X0 = 73;
    public static final int TRAP_X1 = 77;
    public static final int TRAP_Z0 = 44;
    public static final int TRAP_Z1 = 54;

    /** The door in the Hall's rear face. */
    public static final int FACE_DOOR_X0 = 74;
    public static final int FACE_DOOR_Z = 29;

    // ---------------------------------------------------------------------
    // Fenris' Holt and Gleipnir
    // ---------------------------------------------------------------------

    /** Fenris' Holt. */
    public static final int FENRIS_X0 = 59;
    public static final int FENRIS_X1 = 91;
    public static final int FENRIS_Z0 = 4;
    public static final int FENRIS_Z1 = 20;

    /** The infinity passage just west of the Holt. */
    public static final int INFINITY_X = 58;
    public static final int INFINITY_Z_MAX = 14;

    /** The Gleipnir chamber, east of the Holt. */
    public static final int GLEIPNIR_X0 = 97;
    public static final int GLEIPNIR_X1 = 118;
    public static final int GLEIPNIR_Z0 = 3;
    public static final int GLEIPNIR_Z1 = 21;
    public static final int GLEIPNIR_FLOOR = -14;

    /** The chest in the Gleipnir chamber. */
    public static final BlockPos GLEIPNIR_CHEST = new BlockPos(116, -12, 12);

    // ---------------------------------------------------------------------
    // Mjolnir's cavern
    // ---------------------------------------------------------------------

    public static final BlockPos CAVERN = new BlockPos(32, 1, 20);
    public static final int CAVERN_RADIUS = 19;
    /** The stand Mjolnir rests on. */
    public static final BlockPos MJOLNIR_STAND = new BlockPos(32, 1, 20);
    /** Where the Mjolnir relic sits, one block above the stand. */
    public static final BlockPos MJOLNIR_RELIC = new BlockPos(32, 2, 20);

    // ---------------------------------------------------------------------
    // The cave
    // ---------------------------------------------------------------------

    /** Centre of the cave; it is an ellipse with radii {@link #CAVE_RX} and {@link #CAVE_RZ}. */
    public static final BlockPos CAVE = new BlockPos(30, -24, 70);
    public static final int CAVE_RX = 18;
    public static final int CAVE_RZ = 22;
    public static final int RUBBLE_X0 = 9;
    public static final int RUBBLE_X1 = 14;
    public static final int RUBBLE_Y0 = -24;
    public static final int RUBBLE_Y1 = -19;
    public static final int RUBBLE_Z0 = 72;
    public static final int RUBBLE_Z1 = 74;

    // ---------------------------------------------------------------------
    // Translation
    // ---------------------------------------------------------------------

    public static BlockPos at(BlockPos origin, int dx, int dy, int dz) {
        // Every local-to-world conversion passes through here, so DY is applied only once. For
        // example, local Y 1 becomes origin Y + 47.
        return origin.offset(dx, dy + DY, dz);
    }

    public static BlockPos at(BlockPos origin, BlockPos local) {
        return at(origin, local.getX(), local.getY(), local.getZ());
    }

    public static Vec3 centre(BlockPos origin, BlockPos local) {
        return Vec3.atBottomCenterOf(at(origin, local));
    }

    /** Inverse of {@link #at}: a world position as a structure-local one. */
    public static BlockPos local(BlockPos origin, BlockPos world) {
        // Takes DY off again. For example, world Y origin+49 becomes local Y 3.
        return new BlockPos(world.getX() - origin.getX(), world.getY() - origin.getY() - DY,
                world.getZ() - origin.getZ());
    }

    /** A structure-local box, made world. */
    public static AABB box(BlockPos origin, int x0, int y0, int z0, int x1, int y1, int z1) {
        BlockPos lo = at(origin, x0, y0, z0);
        BlockPos hi = at(origin, x1, y1, z1);
        // The upper corner gets +1 on each axis so the last block is inside the box. For example,
        // local X 73..77 covers 5 blocks.
        return new AABB(lo.getX(), lo.getY(), lo.getZ(), hi.getX() + 1, hi.getY() + 1, hi.getZ() + 1);
    }

    /** The whole structure's bounds, from the origin without the Y shift. */
    public static AABB whole(BlockPos origin) {
        // No DY here: the box starts at origin Y itself, not at the shifted local Y 0.
        return new AABB(origin.getX(), origin.getY(), origin.getZ(),
                origin.getX() + SIZE_X, origin.getY() + SIZE_Y, origin.getZ() + SIZE_Z);
    }

    // ---------------------------------------------------------------------
    // Recognisers — structure-local positions
    // ---------------------------------------------------------------------

    /** Beyond the Bridge's far end. */
    public static boolean onApproach(BlockPos l) {
        // With LOW at -10, -LOW means +10. The band is local Y -3 to 30, which is different from
        // the bands built from LOW + n below.
        return l.getZ() > BRIDGE_Z1 && l.getY() >= -LOW - 13 && l.getY() <= -LOW + 20;
    }

    /** Open ground between the Hall and the Bridge. */
    public static boolean inForecourt(BlockPos l) {
        // With LOW -10, the height is 0 to 12. The Z range is 94 up to, but not including,
        // BRIDGE_Z0.
        return l.getZ() >= 94 && l.getZ() < BRIDGE_Z0
                && l.getX() >= HALL.getX() - 25 && l.getX() <= HALL.getX() + 25
                && l.getY() >= 0 && l.getY() <= LOW + 22;
    }

    /** Inside the Hall's round. */
    public static boolean inHall(BlockPos l) {
        double dx = l.getX() + 0.5 - (HALL.getX() + 0.5);
        double dz = l.getZ() + 0.5 - (HALL.getZ() + 0.5);
        // 361 is 19 squared, inside HALL_RADIUS (21). The height range is 0 to 26.
        return dx * dx + dz * dz < 361.0 && l.getY() >= 0 && l.getY() <= LOW + 36;
    }

    /** In or around the Hall, including the ground in front of it up to the Bridge. */
    public static boolean nearHall(BlockPos l) {
        double dx = l.getX() + 0.5 - (HALL.getX() + 0.5);
        double dz = l.getZ() + 0.5 - (HALL.getZ() + 0.5);
        // 900 is a 30-block circle. Any column within ±25 X of the Hall and south of the Bridge
        // also counts. The height range is -12 to 30.
        return (dx * dx + dz * dz < 900.0
                || l.getZ() < BRIDGE_Z0 && l.getX() >= HALL.getX() - 25 && l.getX() <= HALL.getX() + 25)
                && l.getY() >= -12 && l.getY() <= LOW + 40;
    }

    /** The Holt and the Gleipnir chamber. */
    public static boolean inLowerTemple(BlockPos l) {
        // The height range is -16 to -1, and X can reach up to 120.
        return l.getY() >= LOW - 6 && l.getY() <= LOW + 9 && l.getZ() <= 45
                && l.getX() >= 55 && l.getX() <= GLEIPNIR_X1 + 2;
    }

    /** Fenris' Holt. */
    public static boolean inFenrisHall(BlockPos l) {
        // The height range is -11 to -2.
        return l.getX() >= FENRIS_X0 && l.getX() <= FENRIS_X1 && l.getZ() >= FENRIS_Z0 && l.getZ() <= FENRIS_Z1
                && l.getY() >= -11 && l.getY() <= LOW + 8;
    }

    public static boolean inCavern(BlockPos l) {
        double dx = l.getX() + 0.5 - (CAVERN.getX() + 0.5);
        double dz = l.getZ() + 0.5 - (CAVERN.getZ() + 0.5);
        // 361 is a 19-block radius, matching CAVERN_RADIUS. The height range is -31 to 9.
        return dx * dx + dz * dz < 361.0 && l.getY() >= LOW - 21 && l.getY() <= LOW + 19;
    }

    /** The spire the relic lies on. */
    public static boolean onSpire(BlockPos l) {
        double dx = l.getX() + 0.5 - (CAVERN.getX() + 0.5);
        double dz = l.getZ() + 0.5 - (CAVERN.getZ() + 0.5);
        // This covers a 5-block radius around the cavern centre, at heights 1 to 3.
        return dx * dx + dz * dz < 25.0 && l.getY() >= LOW + 11 && l.getY() <= LOW + 13;
    }

    public static boolean inCave(BlockPos l) {
        // An ellipse around the cave centre.
        double dx = (l.getX() + 0.5 - (CAVE.getX() + 0.5)) / CAVE_RX;
        double dz = (l.getZ() + 0.5 - (CAVE.getZ() + 0.5)) / CAVE_RZ;
        return dx * dx + dz * dz < 1.0 && l.getY() >= CAVE.getY() - 1 && l.getY() <= LOW + 7;
    }
}
