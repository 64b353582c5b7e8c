/*
 * Loads one block-model style JSON from the huntik namespace, bakes its cuboid elements into flat
 * vertex arrays and draws them through the caller's pose. render asks model() for the parsed data,
 * which stays cached in static fields until the client's resource manager is a different instance.
 * parse resolves textures and elements, then bake and bakeQuad expand each cube face into four
 * vertices, with rotate turning positions about the element's origin. Coordinates and UVs are
 * divided by 16, so the JSON's 0–16 units span one block.
 */
package com.jalmerel.client.render;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/** Bakes the Holotome JSON model geometry at the normal block scale. */
final class HolotomeJsonModel {
    private static final ResourceLocation MODEL = huntik("models/custom/holotome_green.json");
    /**
     * Resource manager the cache was built from; when the client returns a different instance,
     * model() parses the file again.
     */
    private static ResourceManager loadedFrom;
    /**
     * Null until the first successful load; shared by every render call.
     */
    private static ParsedModel cached;
    /**
     * render reads with this stride and bakeQuad writes eight floats per vertex, so the layout
     * must change in both places together.
     */
    private static final int FLOATS_PER_VERTEX = 8; // position, UV, normal

    private HolotomeJsonModel() {}

    /**
     * Each texture that has baked vertices gets its own entityCutoutNoCull buffer; vertices get
     * full white colour and the caller's light and overlay, and positions and normals go through
     * the top pose.
     */
    static void render(PoseStack poseStack, MultiBufferSource buffers, int light, int overlay) {
        ParsedModel model = model();
        PoseStack.Pose pose = poseStack.last();
        for (Map.Entry<String, ResourceLocation> texture : model.textures.entrySet()) {
            float[] baked = model.baked.get(texture.getKey());
            // A texture that no face uses bakes to an empty array, and it is skipped so no buffer
            // is requested for it.
            if (baked == null || baked.length == 0) {
                continue;
            }
            VertexConsumer vertices = buffers.getBuffer(RenderType.entityCutoutNoCull(texture.getValue()));
            // Walks the array eight floats at a time; every four consecutive vertices came from
            // one face in bakeQuad.
            for (int i = 0; i < baked.length; i += FLOATS_PER_VERTEX) {
                vertices.addVertex(pose, baked[i], baked[i + 1], baked[i + 2])
                        .setColor(255, 255, 255, 255)
                        .setUv(baked[i + 3], baked[i + 4])
                        .setOverlay(overlay)
                        .setLight(light)
                        .setNormal(pose, baked[i + 5], baked[i + 6], baked[i + 7]);
            }
        }
    }

    /**
     * Double-checked load: the unlocked check serves the usual cached case, and the check repeated
     * inside the lock keeps two callers that both missed from parsing twice.
     */
    private static ParsedModel model() {
        ResourceManager resources = Minecraft.getInstance().getResourceManager();
        if (cached != null && loadedFrom == resources) {
            return cached;
        }
        synchronized (HolotomeJsonModel.class) {
            if (cached != null && loadedFrom == resources) {
                return cached;
            }
            try {
                // getResourceOrThrow reports a missing file as an IOException, so an absent model
                // ends in the IllegalStateException below; Gson parse errors are not IOExceptions
                // and propagate unchanged, leaving the cache as it was.
                Resource resource = resources.getResourceOrThrow(MODEL);
                try (Reader reader = resource.openAsReader()) {
                    // cached is written before loadedFrom, and the fast path needs both to match
                    // before it returns.
                    cached = parse(JsonParser.parseReader(reader).getAsJsonObject());
                    loadedFrom = resources;
                    return cached;
                }
            } catch (IOException exception) {
                throw new IllegalStateException("Unable to load Huntik Holotome model " + MODEL, exception);
            }
        }
    }

    private static ParsedModel parse(JsonObject root) {
        Map<String, ResourceLocation> textures = new LinkedHashMap<>();
        JsonObject textureDefinitions = root.getAsJsonObject("textures");
        for (Map.Entry<String, JsonElement> entry : textureDefinitions.entrySet()) {
            String value = entry.getValue().getAsString();
            // Values starting with '#' refer to other texture variables and are dropped. Keys gain
            // a '#' to match the form faces use, e.g. key "0" with value "holotome_green" becomes
            // "#0" -> huntik:textures/holotome_green.png.
            if (!value.startsWith("#")) {
                textures.put("#" + entry.getKey(), huntik("textures/" + value + ".png"));
            }
        }

        List<Cube> cubes = new ArrayList<>();
        JsonArray elements = root.getAsJsonArray("elements");
        for (JsonElement rawElement : elements) {
            JsonObject element = rawElement.getAsJsonObject();
            Vec from = vec(element.getAsJsonArray("from"));
            Vec to = vec(element.getAsJsonArray("to"));
            // An element without a rotation block keeps ZERO, which rotate() treats as no
            // transform.
            Vec rotation = Vec.ZERO;
            Vec rotationOrigin = Vec.ZERO;
            if (element.has("rotation")) {
                JsonObject rotationData = element.getAsJsonObject("rotation");
                rotationOrigin = vec(rotationData.getAsJsonArray("origin"));
                // Accepts either per-axis x/y/z angles, where missing ones read as 0, or a single
                // axis with an angle; any axis value other than "x" or "z" rotates about Y.
                if (rotationData.has("x")) {
                    rotation = new Vec(number(rotationData, "x"), number(rotationData, "y"), number(rotationData, "z"));
                } else {
                    float angle = number(rotationData, "angle");
                    rotation = switch (rotationData.get("axis").getAsString()) {
                        case "x" -> new Vec(angle, 0.0F, 0.0F);
                        case "z" -> new Vec(0.0F, 0.0F, angle);
                        default -> new Vec(0.0F, angle, 0.0F);
                    };
                }
            }

            Map<String, Face> faces = new HashMap<>();
            JsonObject faceMap = element.getAsJsonObject("faces");
            for (Map.Entry<String, JsonElement> entry : faceMap.entrySet()) {
                JsonObject face = entry.getValue().getAsJsonObject();
                String texture = face.get("texture").getAsString();
                // Faces whose texture did not resolve, or that lack an explicit uv, are dropped
                // rather than given default UVs.
                if (!textures.containsKey(texture) || !face.has("uv")) {
                    continue;
                }
                JsonArray uv = face.getAsJsonArray("uv");
                // UVs are divided by 16, e.g. uv [0, 4, 8, 12] gives u1 0, v1 0.25, u2 0.5, v2
                // 0.75.
                faces.put(entry.getKey(), new Face(texture,
                        uv.get(0).getAsFloat() / 16.0F, uv.get(1).getAsFloat() / 16.0F,
                        uv.get(2).getAsFloat() / 16.0F, uv.get(3).getAsFloat() / 16.0F));
            }
            // Elements with no drawable face are omitted; from, to and the pivot are scaled by
            // 1/16 into block units.
            if (!faces.isEmpty()) {
                cubes.add(new Cube(from.scale(0.0625F), to.scale(0.0625F), rotation,
                        rotationOrigin.scale(0.0625F), Map.copyOf(faces)));
            }
        }

        // Every texture gets an entry, possibly an empty array, which render then skips.
        Map<String, float[]> baked = new HashMap<>();
        for (String texture : textures.keySet()) {
            baked.put(texture, bake(cubes, texture));
        }
        return new ParsedModel(Map.copyOf(textures), Map.copyOf(baked));
    }

    /**
     * Collects, in cube order, the quads of every face using this texture; the List<Float> is only
     * scratch space and is unboxed at the end.
     */
    private static float[] bake(List<Cube> cubes, String texture) {
        List<Float> out = new ArrayList<>();
        for (Cube cube : cubes) {
            float x0 = cube.from.x, y0 = cube.from.y, z0 = cube.from.z;
            float x1 = cube.to.x, y1 = cube.to.y, z1 = cube.to.z;
            for (Map.Entry<String, Face> entry : cube.faces.entrySet()) {
                Face face = entry.getValue();
                if (!face.texture.equals(texture)) {
                    continue;
                }
                // Each case passes the face's outward unit normal and four corners whose order
                // pairs with the UV corners (u1,v2), (u2,v2), (u2,v1), (u1,v1) in bakeQuad; face
                // names outside these six add nothing.
                switch (entry.getKey()) {
                    case "north" -> bakeQuad(out, cube, face, 0, 0, -1,
                            x1, y0, z0, x0, y0, z0, x0, y1, z0, x1, y1, z0);
                    case "south" -> bakeQuad(out, cube, face, 0, 0, 1,
                            x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1);
                    case "west" -> bakeQuad(out, cube, face, -1, 0, 0,
                            x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0);
                    case "east" -> bakeQuad(out, cube, face, 1, 0, 0,
                            x1, y0, z1, x1, y0, z0, x1, y1, z0, x1, y1, z1);
                    case "up" -> bakeQuad(out, cube, face, 0, 1, 0,
                            x0, y1, z1, x1, y1, z1, x1, y1, z0, x0, y1, z0);
                    case "down" -> bakeQuad(out, cube, face, 0, -1, 0,
                            x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1);
                    default -> {
                    }
                }
            }
        }
        // Unboxed once here, so render indexes a primitive array each frame.
        float[] data = new float[out.size()];
        for (int i = 0; i < data.length; i++) {
            data[i] = out.get(i);
        }
        return data;
    }

    /**
     * Corner i of xyz gets UV corner i, so the first corner takes (u1, v2) and the third (u2, v1).
     * The normal is rotated once without the pivot shift, because a direction does not depend on
     * the origin, and the same normal goes on all four vertices.
     */
    private static void bakeQuad(List<Float> out, Cube cube, Face uv,
            float nx, float ny, float nz, float... xyz) {
        float[][] corners = {
                {uv.u1, uv.v2}, {uv.u2, uv.v2}, {uv.u2, uv.v1}, {uv.u1, uv.v1}
        };
        float[] normal = rotate(cube, nx, ny, nz, false);
        for (int i = 0; i < 4; i++) {
            float[] point = rotate(cube, xyz[i * 3], xyz[i * 3 + 1], xyz[i * 3 + 2], true);
            out.add(point[0]);
            out.add(point[1]);
            out.add(point[2]);
            out.add(corners[i][0]);
            out.add(corners[i][1]);
            out.add(normal[0]);
            out.add(normal[1]);
            out.add(normal[2]);
        }
    }

    /**
     * Rotates about X, then Y, then Z by the cube's degrees; positions are shifted to the pivot
     * and back, normals only rotate. Example: rotation (0, 90, 0) with origin (0.5, 0, 0.5) on
     * point (1, 0, 0.5): relative (0.5, 0, 0), Y turn gives x = 0, z = -0.5, shifted back (0.5, 0,
     * 0).
     */
    private static float[] rotate(Cube cube, float x, float y, float z, boolean position) {
        if (cube.rotation.equals(Vec.ZERO)) {
            return new float[] {x, y, z};
        }
        if (position) {
            x -= cube.rotationOrigin.x;
            y -= cube.rotationOrigin.y;
            z -= cube.rotationOrigin.z;
        }
        // With more than one non-zero angle, this fixed X, Y, Z order decides the result;
        // reordering the blocks changes the geometry.
        if (cube.rotation.x != 0.0F) {
            double angle = Math.toRadians(cube.rotation.x);
            double cos = Math.cos(angle);
            double sin = Math.sin(angle);
            float nextY = (float) (y * cos - z * sin);
            float nextZ = (float) (y * sin + z * cos);
            y = nextY;
            z = nextZ;
        }
        if (cube.rotation.y != 0.0F) {
            double angle = Math.toRadians(cube.rotation.y);
            double cos = Math.cos(angle);
            double sin = Math.sin(angle);
            float nextX = (float) (x * cos + z * sin);
            float nextZ = (float) (-x * sin + z * cos);
            x = nextX;
            z = nextZ;
        }
        if (cube.rotation.z != 0.0F) {
            double angle = Math.toRadians(cube.rotation.z);
            double cos = Math.cos(angle);
            double sin = Math.sin(angle);
            float nextX = (float) (x * cos - y * sin);
            float nextY = (float) (x * sin + y * cos);
            x = nextX;
            y = nextY;
        }
        if (position) {
            return new float[] {x + cube.rotationOrigin.x, y + cube.rotationOrigin.y, z + cube.rotationOrigin.z};
        }
        return new float[] {x, y, z};
    }

    /**
     * An absent key reads as 0, so a missing per-axis angle means no turn about that axis.
     */
    private static float number(JsonObject object, String key) {
        return object.has(key) ? object.get(key).getAsFloat() : 0.0F;
    }

    private static Vec vec(JsonArray array) {
        return new Vec(array.get(0).getAsFloat(), array.get(1).getAsFloat(), array.get(2).getAsFloat());
    }

    private static ResourceLocation huntik(String path) {
        return ResourceLocation.fromNamespaceAndPath("huntik", path);
    }

    /**
     * Both maps use the same '#'-prefixed texture keys.
     */
    private record ParsedModel(Map<String, ResourceLocation> textures, Map<String, float[]> baked) {}

    /**
     * from, to and rotationOrigin are already in block units; rotation stays in degrees.
     */
    private record Cube(Vec from, Vec to, Vec rotation, Vec rotationOrigin, Map<String, Face> faces) {}

    private record Face(String texture, float u1, float v1, float u2, float v2) {}

    private record Vec(float x, float y, float z) {
        private static final Vec ZERO = new Vec(0.0F, 0.0F, 0.0F);

        private Vec scale(float value) {
            return new Vec(x * value, y * value, z * value);
        }
    }
}
