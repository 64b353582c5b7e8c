/*
 * Builds the holotome collision shape once, when the class loads, from the model JSON on the
 * classpath, and keeps one copy per horizontal facing. build turns each textured model element
 * into pixel-snapped boxes, cutting elements tilted about X into one-pixel rows. rotateY then
 * turns that north-facing shape by right angles for the other facings. forFacing serves callers
 * and falls back to the north shape. A missing or unsupported model makes class initialisation
 * throw, so the failure appears on first use of the class.
 */
package com.jalmerel.block;

import net.minecraft.world.phys.shapes.VoxelShape;

/** Collision shape built from the holotome model's textured elements; tilted
 *  elements are sliced into one-pixel rows. */
final class HolotomeShape {
    /** Collision shape per horizontal facing. */
    private static final java.util.Map<net.minecraft.core.Direction, VoxelShape> BY_FACING =
            new java.util.EnumMap<>(net.minecraft.core.Direction.class);

    static {
        VoxelShape base = build();
        // Direction.toYRot gives SOUTH 0, WEST 90, NORTH 180 and EAST 270, so the rotations passed
        // are 0 for NORTH, 180 for SOUTH, 90 for WEST and -90 for EAST.
        for (net.minecraft.core.Direction direction : net.minecraft.core.Direction.Plane.HORIZONTAL) {
            // Rotate by the yaw difference: NORTH is the model's base orientation.
            BY_FACING.put(direction, rotateY(base,
                    net.minecraft.core.Direction.NORTH.toYRot() - direction.toYRot()));
        }
    }

    /**
     * Declared after the static block, so the map is already filled when this runs. Placed above
     * that block, it would read an empty map and be null.
     */
    static final VoxelShape SHAPE = BY_FACING.get(net.minecraft.core.Direction.NORTH);

    static VoxelShape forFacing(net.minecraft.core.Direction facing) {
        // UP and DOWN have no entry and receive the north shape.
        return BY_FACING.getOrDefault(facing, SHAPE);
    }

    private HolotomeShape() {}

    /** Rotate a voxel shape about the block's vertical centre axis; yaw is
     *  quantised to right angles. */
    private static VoxelShape rotateY(VoxelShape shape, double degrees) {
        // Rounding cos and sin to -1, 0 or 1 is exact for multiples of 90 degrees, which is all
        // the static block passes. At 90 degrees cos is 0 and sin is 1, so rx = z and rz = -x. A
        // box x 0..0.25, z 0..1 centres to x -0.5..-0.25, z -0.5..0.5. It rotates to x -0.5..0.5,
        // z 0.25..0.5 and re-centres to x 0..1, z 0.75..1.
        double radians = Math.toRadians(degrees);
        double cos = Math.round(Math.cos(radians));
        double sin = Math.round(Math.sin(radians));
        VoxelShape result = net.minecraft.world.phys.shapes.Shapes.empty();
        for (net.minecraft.world.phys.AABB aabb : shape.toAabbs()) {
            // Rotate the box's centred footprint corners, bound them, re-centre.
            double minX = aabb.minX - 0.5, maxX = aabb.maxX - 0.5;
            double minZ = aabb.minZ - 0.5, maxZ = aabb.maxZ - 0.5;
            double x0 = Double.POSITIVE_INFINITY, x1 = Double.NEGATIVE_INFINITY;
            double z0 = Double.POSITIVE_INFINITY, z1 = Double.NEGATIVE_INFINITY;
            for (double x : new double[] { minX, maxX }) {
                for (double z : new double[] { minZ, maxZ }) {
                    double rx = x * cos + z * sin;
                    double rz = -x * sin + z * cos;
                    x0 = Math.min(x0, rx); x1 = Math.max(x1, rx);
                    z0 = Math.min(z0, rz); z1 = Math.max(z1, rz);
                }
            }
            result = net.minecraft.world.phys.shapes.Shapes.or(result,
                    net.minecraft.world.phys.shapes.Shapes.box(
                            x0 + 0.5, aabb.minY, z0 + 0.5, x1 + 0.5, aabb.maxY, z1 + 0.5));
        }
        // The loop unions one box per input box; optimize merges them into a simpler shape.
        return result.optimize();
    }

    private static VoxelShape build() {
        // The path is absolute on the classpath, and a null stream means the resource is absent.
        try (java.io.InputStream stream = HolotomeShape.class.getResourceAsStream(
                "/assets/huntik/models/custom/holotome_green.json")) {
            if (stream == null) throw new IllegalStateException("Missing Holotome geometry");
            com.google.gson.JsonObject model = com.google.gson.JsonParser.parseReader(
                    new java.io.InputStreamReader(stream, java.nio.charset.StandardCharsets.UTF_8))
                    .getAsJsonObject();
            VoxelShape result = net.minecraft.world.phys.shapes.Shapes.empty();
            for (com.google.gson.JsonElement item : model.getAsJsonArray("elements")) {
                com.google.gson.JsonObject element = item.getAsJsonObject();
                // An element collides only if at least one face names a texture starting with "#"
                // whose key, without the "#", exists in the model's textures object.
                boolean collidable = element.getAsJsonObject("faces").entrySet().stream().anyMatch(face -> {
                    String name = face.getValue().getAsJsonObject().get("texture").getAsString();
                    return name.startsWith("#")
                            && model.getAsJsonObject("textures").has(name.substring(1));
                });
                if (!collidable) continue;

                // Values stay in model pixel units here, with indices 0, 1 and 2 as X, Y and Z;
                // box() divides by 16 and snaps to whole pixels.
                double from0 = coordinate(element, "from", 0), from1 = coordinate(element, "from", 1),
                       from2 = coordinate(element, "from", 2);
                double to0 = coordinate(element, "to", 0), to1 = coordinate(element, "to", 1),
                       to2 = coordinate(element, "to", 2);
                // Without a rotation object the angle stays 0, and the element becomes one plain
                // box.
                double angle = 0, origin1 = 0, origin2 = 0;
                if (element.has("rotation")) {
                    com.google.gson.JsonObject rotation = element.getAsJsonObject("rotation");
                    // Both the y and z entries are read and must be zero; an x of 0 still leads to
                    // the plain-box path.
                    if (rotation.has("x")) {
                        // Per-axis rotation form; only an X-axis tilt is supported.
                        angle = rotation.get("x").getAsDouble();
                        if (rotation.get("y").getAsDouble() != 0
                                || rotation.get("z").getAsDouble() != 0) {
                            throw new IllegalStateException(
                                    "Holotome collision requires updating for multi-axis rotations");
                        }
                    } else if (rotation.get("angle").getAsDouble() != 0) {
                        if (!rotation.get("axis").getAsString().equals("x")) {
                            throw new IllegalStateException(
                                    "Unsupported Holotome collision rotation axis");
                        }
                        angle = rotation.get("angle").getAsDouble();
                    }
                    // The pivot's Y and Z are read in both forms. X is not needed, since a tilt
                    // about X leaves X unchanged.
                    origin1 = coordinate(rotation, "origin", 1);
                    origin2 = coordinate(rotation, "origin", 2);
                }

                if (angle == 0) {
                    result = net.minecraft.world.phys.shapes.Shapes.or(result,
                            box(from0, from1, from2, to0, to1, to2));
                    continue;
                }
                // Tilted element: bound its rotated Y/Z corners, then fill that
                // area row by row with the cells that fall inside the element.
                double radians = Math.toRadians(angle);
                // Corners turn about the pivot by a 2D rotation in the Y/Z plane. Worked case: y
                // 0..4, z 0..1, pivot (0, 0) and angle 90 give sin 1 and cos 0, so ry = -z and rz
                // = y, bounding y -1..0 and z 0..4.
                double sin = Math.sin(radians), cos = Math.cos(radians);
                double y0 = Double.POSITIVE_INFINITY, y1 = Double.NEGATIVE_INFINITY;
                double z0 = Double.POSITIVE_INFINITY, z1 = Double.NEGATIVE_INFINITY;
                for (double y : new double[] { from1, to1 }) {
                    for (double z : new double[] { from2, to2 }) {
                        double ry = origin1 + cos * (y - origin1) - sin * (z - origin2);
                        double rz = origin2 + sin * (y - origin1) + cos * (z - origin2);
                        y0 = Math.min(y0, ry); y1 = Math.max(y1, ry);
                        z0 = Math.min(z0, rz); z1 = Math.max(z1, rz);
                    }
                }
                // Rows and cells step one pixel from the fractional bounds, and the last row or
                // cell is clipped to y1 or z1. NaN marks a row that has no inside cell yet.
                for (double y = y0; y < y1; y += 1) {
                    double yEnd = Math.min(y + 1, y1);
                    double sliceStart = Double.NaN, sliceEnd = 0;
                    for (double z = z0; z < z1; z += 1) {
                        double zEnd = Math.min(z + 1, z1);
                        // Un-rotate the slice to test it inside the box's extent.
                        double oy = 0.5 * (y + yEnd) - origin1, oz = 0.5 * (z + zEnd) - origin2;
                        // These lines apply the inverse rotation. In the worked case the cell y
                        // -1..0, z 0..1 has centre offsets -0.5 and 0.5, which map back to y 0.5,
                        // z 0.5, inside the element.
                        double ly = origin1 + cos * oy + sin * oz;
                        double lz = origin2 - sin * oy + cos * oz;
                        if (!(ly >= from1 && ly <= to1 && lz >= from2 && lz <= to2)) continue;
                        // A row's span runs from its first inside cell to its last, so outside
                        // cells lying between them are covered too.
                        if (Double.isNaN(sliceStart)) sliceStart = z;
                        sliceEnd = zEnd;
                    }
                    if (!Double.isNaN(sliceStart)) {
                        // Each row adds one box across the element's full X extent; the worked
                        // case yields a single box y -1..0, z 0..4.
                        result = net.minecraft.world.phys.shapes.Shapes.or(result,
                                box(from0, y, sliceStart, to0, yEnd, sliceEnd));
                    }
                }
            }
            return result.optimize();
        } catch (Exception error) {
            // Any failure, including a missing JSON key or wrong value type, ends up in this
            // exception, which fails the static initialiser.
            throw new IllegalStateException("Cannot build Holotome collision from its model", error);
        }
    }

    private static double coordinate(com.google.gson.JsonObject object, String name, int axis) {
        // Reads one element of a JSON number array, such as from, to or origin, at the given axis
        // index.
        return object.getAsJsonArray(name).get(axis).getAsDouble();
    }

    private static VoxelShape box(
            double x0, double y0, double z0,
            double x1, double y1, double z1) {
        double epsilon = 1.0E-6;
        // Lower bounds are floored and upper bounds ceiled to whole pixels, so boxes only grow
        // outward. The epsilon stops a value just off an integer from gaining an extra pixel. The
        // max with floor + 1 gives a zero-thickness face one pixel of depth. For example, 0.3..1.3
        // becomes pixels 0..2, and 2..2 becomes 2..3, that is 0.125..0.1875.
        double minX = Math.floor(Math.min(x0, x1) + epsilon) / 16.0;
        double minY = Math.floor(Math.min(y0, y1) + epsilon) / 16.0;
        double minZ = Math.floor(Math.min(z0, z1) + epsilon) / 16.0;
        return net.minecraft.world.phys.shapes.Shapes.create(
                minX,
                minY,
                minZ,
                Math.max(Math.ceil(Math.max(x0, x1) - epsilon), Math.floor(Math.min(x0, x1)) + 1) / 16.0,
                Math.max(Math.ceil(Math.max(y0, y1) - epsilon), Math.floor(Math.min(y0, y1)) + 1) / 16.0,
                Math.max(Math.ceil(Math.max(z0, z1) - epsilon), Math.floor(Math.min(z0, z1)) + 1) / 16.0);
    }

}
