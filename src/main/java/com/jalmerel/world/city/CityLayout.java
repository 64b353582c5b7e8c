package com.jalmerel.world.city;

import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * The city's template-to-world mapping: an origin, a rotation about it and the Y lift chosen by the finder.
 */
public record CityLayout(int originX, int originZ, Rotation rotation, int yOffset) {
    /**
     * How far box() grows the footprint on each horizontal side when asked to blend.
     */
    public static final int BLEND = 48;

    public int worldX(int templateX, int templateZ) {
        // Rotation turns about the origin. With CLOCKWISE_90, template (1, 0) maps to world
        // (originX, originZ + 1), and template (0, 1) maps to (originX - 1, originZ).
        return switch (rotation) {
            case NONE -> originX + templateX;
            case CLOCKWISE_90 -> originX - templateZ;
            case CLOCKWISE_180 -> originX - templateX;
            case COUNTERCLOCKWISE_90 -> originX + templateZ;
        };
    }

    public int worldZ(int templateX, int templateZ) {
        return switch (rotation) {
            case NONE -> originZ + templateZ;
            case CLOCKWISE_90 -> originZ + templateX;
            case CLOCKWISE_180 -> originZ - templateZ;
            case COUNTERCLOCKWISE_90 -> originZ - templateX;
        };
    }

    /**
     * Inverse of worldX/Z: which template cell sits at this world column.
     */
    public int templateX(int worldX, int worldZ) {
        // This undoes worldX/worldZ per rotation. For CLOCKWISE_90, worldX = originX - tz and
        // worldZ = originZ + tx, so tx = dz and tz = -dx.
        int dx = worldX - originX, dz = worldZ - originZ;
        return switch (rotation) {
            case NONE -> dx;
            case CLOCKWISE_90 -> dz;
            case CLOCKWISE_180 -> -dx;
            case COUNTERCLOCKWISE_90 -> -dz;
        };
    }

    public int templateZ(int worldX, int worldZ) {
        int dx = worldX - originX, dz = worldZ - originZ;
        return switch (rotation) {
            case NONE -> dz;
            case CLOCKWISE_90 -> -dx;
            case CLOCKWISE_180 -> -dz;
            case COUNTERCLOCKWISE_90 -> dx;
        };
    }

    /**
     * Rotation maps the template footprint to another world rectangle; this returns its exact bounding box.
     *
     * @param blend grow by BLEND on each horizontal side
     */
    public BoundingBox box(CityTemplate template, int minY, int maxY, boolean blend) {
        // Cells (0, 0) and (width-1, length-1) are opposite corners, and they stay opposite under
        // any rotation. Their min and max therefore span the whole rotated footprint.
        int ax = worldX(0, 0), az = worldZ(0, 0);
        int bx = worldX(template.width - 1, template.length - 1), bz = worldZ(template.width - 1, template.length - 1);
        int b = blend ? BLEND : 0;
        return new BoundingBox(Math.min(ax, bx) - b, minY, Math.min(az, bz) - b, Math.max(ax, bx) + b, maxY, Math.max(az, bz) + b);
    }

    public int centreX(CityTemplate template) {
        // Integer halves: a width of 81 gives template column 40. The centre is mapped through the
        // rotation, so it stays on the same template cell.
        return worldX(template.width / 2, template.length / 2);
    }

    public int centreZ(CityTemplate template) {
        return worldZ(template.width / 2, template.length / 2);
    }
}
