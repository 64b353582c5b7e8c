/*
 * Loads a block-model-style JSON (textures, elements with from/to, optional rotation, per-face uv,
 * and a bone name) into immutable records. It draws that model quad by quad into entity-cutout
 * buffers, one buffer per texture. The parsed model is cached statically with the ResourceManager
 * it came from, and parsed again when getResourceManager returns a different instance. render
 * visits every texture and, for each one, every cube, emitting only the faces that use that
 * texture. Cubes named "blade", "rightWing" or "leftWing" get the caller's scale or rotation about
 * the model centre.
 */
package com.jalmerel.client.render;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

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
import net.minecraft.server.packs.resources.ResourceManager;

final class WillbladeJsonModel {
  private static final ResourceLocation MODEL =
      ResourceLocation.fromNamespaceAndPath("huntik", "models/custom/willblade.json");
  /**
   * Compared by identity with the current resource manager to decide whether the cache is still
   * usable.
   */
  private static ResourceManager loadedFrom;
  private static ParsedModel cached;

  private WillbladeJsonModel() {
  }

  static void render(PoseStack poseStack, MultiBufferSource buffer, int light, int overlay,
      float wingAngle, float bladeScale) {
    ParsedModel model = model();
    // Each texture gets its own buffer, so every cube is visited once per texture, and only its
    // faces with that texture are emitted.
    for (Map.Entry<String, ResourceLocation> entry : model.textures.entrySet()) {
      VertexConsumer consumer = buffer.getBuffer(RenderType.entityCutoutNoCull(entry.getValue()));
      for (Cube cube : model.cubes) {
        renderCube(poseStack, consumer, cube, entry.getKey(), light, overlay, wingAngle, bladeScale);
      }
    }
  }

  private static ParsedModel model() {
    ResourceManager resources = Minecraft.getInstance().getResourceManager();
    // Fast path without the lock; the same check is repeated inside the lock so only one thread
    // parses when the cache is stale.
    if (cached != null && loadedFrom == resources) {
      return cached;
    }
    synchronized (WillbladeJsonModel.class) {
      if (cached != null && loadedFrom == resources) {
        return cached;
      }
      try (Reader reader = resources.getResourceOrThrow(MODEL).openAsReader()) {
        cached = parse(JsonParser.parseReader(reader).getAsJsonObject());
        loadedFrom = resources;
        return cached;
      } catch (IOException exception) {
        throw new IllegalStateException("Unable to load Huntik Willblade model " + MODEL, exception);
      }
    }
  }

  private static ParsedModel parse(JsonObject root) {
    Map<String, ResourceLocation> textures = new LinkedHashMap<>();
    // Texture values starting with "#" refer to other keys and are dropped. The remaining keys get
    // a "#" prefix so they match face texture strings; for example "0": "item/willblade" becomes
    // key "#0" mapped to huntik:textures/item/willblade.png.
    for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject("textures").entrySet()) {
      String path = entry.getValue().getAsString();
      if (!path.startsWith("#")) {
        textures.put("#" + entry.getKey(), huntik("textures/" + path + ".png"));
      }
    }
    List<Cube> cubes = new ArrayList<>();
    for (JsonElement element : root.getAsJsonArray("elements")) {
      JsonObject object = element.getAsJsonObject();
      Vec from = vec(object.getAsJsonArray("from"));
      Vec to = vec(object.getAsJsonArray("to"));
      Vec rotation = Vec.ZERO;
      Vec origin = Vec.ZERO;
      if (object.has("rotation")) {
        JsonObject json = object.getAsJsonObject("rotation");
        origin = vec(json.getAsJsonArray("origin"));
        // Accepts two rotation forms: explicit x/y/z (any missing axis reads as 0), or a single
        // angle with an axis, where any axis other than "x" or "z" becomes Y.
        if (json.has("x")) {
          rotation = new Vec(number(json, "x"), number(json, "y"), number(json, "z"));
        } else {
          float angle = number(json, "angle");
          rotation = switch (json.get("axis").getAsString()) {
            case "x" -> new Vec(angle, 0.0f, 0.0f);
            case "z" -> new Vec(0.0f, 0.0f, angle);
            default -> new Vec(0.0f, angle, 0.0f);
          };
        }
      }
      Map<String, Face> faces = new HashMap<>();
      for (Map.Entry<String, JsonElement> entry : object.getAsJsonObject("faces").entrySet()) {
        JsonObject json = entry.getValue().getAsJsonObject();
        String texture = json.get("texture").getAsString();
        // Faces whose texture is not a resolved key, or that lack uv, are skipped.
        if (textures.containsKey(texture) && json.has("uv")) {
          JsonArray uv = json.getAsJsonArray("uv");
          // UVs in pixel units are divided by 16 to give 0–1 texture coordinates; for example 8
          // becomes 0.5.
          faces.put(entry.getKey(), new Face(texture,
              uv.get(0).getAsFloat() / 16.0f,
              uv.get(1).getAsFloat() / 16.0f,
              uv.get(2).getAsFloat() / 16.0f,
              uv.get(3).getAsFloat() / 16.0f,
              (int) number(json, "rotation")));
        }
      }
      // An element left with no drawable faces adds no cube.
      if (!faces.isEmpty()) {
        // 0.0625 is 1/16 and converts pixels to block units (16 → 1.0); rotation angles stay in
        // degrees. Every element needs a "bone" string, since a missing one makes getAsString
        // fail.
        cubes.add(new Cube(from.scale(0.0625f), to.scale(0.0625f), rotation, origin.scale(0.0625f),
            Map.copyOf(faces), object.get("bone").getAsString()));
      }
    }
    // Map.copyOf does not keep the LinkedHashMap's order, so render's texture order need not
    // follow the JSON.
    return new ParsedModel(Map.copyOf(textures), List.copyOf(cubes));
  }

  private static void renderCube(PoseStack poseStack, VertexConsumer consumer, Cube cube,
      String texture, int light, int overlay, float wingAngle, float bladeScale) {
    poseStack.pushPose();
    // Bone transforms pivot on the model centre (0.5, 0.5, 0.5): translate in, scale or rotate,
    // then translate back out.
    poseStack.translate(0.5f, 0.5f, 0.5f);
    if (cube.bone.equals("blade")) {
      poseStack.scale(1.0f, bladeScale, 1.0f);
    }
    if (cube.bone.equals("rightWing")) {
      // The two wings get opposite signs so they open symmetrically about Z.
      poseStack.mulPose(Axis.ZP.rotationDegrees(-wingAngle));
    }
    if (cube.bone.equals("leftWing")) {
      poseStack.mulPose(Axis.ZP.rotationDegrees(wingAngle));
    }
    poseStack.translate(-0.5f, -0.5f, -0.5f);
    // The element rotation pivots on its origin. Because mulPose post-multiplies, vertices are
    // rotated about X first, then Y, then Z.
    if (!cube.rotation.equals(Vec.ZERO)) {
      poseStack.translate(cube.origin.x, cube.origin.y, cube.origin.z);
      if (cube.rotation.z != 0.0f) {
        poseStack.mulPose(Axis.ZP.rotationDegrees(cube.rotation.z));
      }
      if (cube.rotation.y != 0.0f) {
        poseStack.mulPose(Axis.YP.rotationDegrees(cube.rotation.y));
      }
      if (cube.rotation.x != 0.0f) {
        poseStack.mulPose(Axis.XP.rotationDegrees(cube.rotation.x));
      }
      poseStack.translate(-cube.origin.x, -cube.origin.y, -cube.origin.z);
    }
    float x1 = cube.from.x;
    float y1 = cube.from.y;
    float z1 = cube.from.z;
    float x2 = cube.to.x;
    float y2 = cube.to.y;
    float z2 = cube.to.z;
    for (Map.Entry<String, Face> entry : cube.faces.entrySet()) {
      Face face = entry.getValue();
      if (!face.texture.equals(texture)) {
        continue;
      }
      // Each case passes the face's fixed normal and its four corners. Face names other than the
      // six directions draw nothing.
      switch (entry.getKey()) {
        case "north" -> quad(poseStack, consumer, face, light, overlay, 0, 0, -1,
            x2, y1, z1, x1, y1, z1, x1, y2, z1, x2, y2, z1);
        case "south" -> quad(poseStack, consumer, face, light, overlay, 0, 0, 1,
            x1, y1, z2, x2, y1, z2, x2, y2, z2, x1, y2, z2);
        case "west" -> quad(poseStack, consumer, face, light, overlay, -1, 0, 0,
            x1, y1, z1, x1, y1, z2, x1, y2, z2, x1, y2, z1);
        case "east" -> quad(poseStack, consumer, face, light, overlay, 1, 0, 0,
            x2, y1, z2, x2, y1, z1, x2, y2, z1, x2, y2, z2);
        case "up" -> quad(poseStack, consumer, face, light, overlay, 0, 1, 0,
            x1, y2, z2, x2, y2, z2, x2, y2, z1, x1, y2, z1);
        case "down" -> quad(poseStack, consumer, face, light, overlay, 0, -1, 0,
            x1, y1, z1, x2, y1, z1, x2, y1, z2, x1, y1, z2);
        default -> {
        }
      }
    }
    poseStack.popPose();
  }

  private static void quad(PoseStack poseStack, VertexConsumer consumer, Face face, int light,
      int overlay, float normalX, float normalY, float normalZ, float... v) {
    // Base UV per corner: (u1,v2), (u2,v2), (u2,v1), (u1,v1).
    float[] u = {face.u1, face.u2, face.u2, face.u1};
    float[] t = {face.v2, face.v2, face.v1, face.v1};
    for (int index = 0; index < 4; index++) {
      // Face rotation shifts which corner receives which UV. For rotation 90, corner 0 takes
      // source 3, which is (u1,v1). floorMod keeps the index in 0–3, and integer division means,
      // for example, 45 acts as 0.
      int source = Math.floorMod(index - (face.rotation / 90), 4);
      vertex(poseStack, consumer, v, index * 3, u[source], t[source], normalX, normalY, normalZ, light, overlay);
    }
  }

  private static void vertex(PoseStack poseStack, VertexConsumer consumer, float[] v, int offset,
      float u, float t, float normalX, float normalY, float normalZ, int light, int overlay) {
    PoseStack.Pose pose = poseStack.last();
    // Vertices are opaque white, so only the texture colours them; the normal is transformed by
    // the same pose.
    consumer.addVertex(pose, v[offset], v[offset + 1], v[offset + 2])
        .setColor(255, 255, 255, 255)
        .setUv(u, t)
        .setOverlay(overlay)
        .setLight(light)
        .setNormal(pose, normalX, normalY, normalZ);
  }

  private static float number(JsonObject json, String key) {
    // A missing key reads as 0, which is the default for rotation angles and face rotation.
    return json.has(key) ? json.get(key).getAsFloat() : 0.0f;
  }

  private static Vec vec(JsonArray array) {
    return new Vec(array.get(0).getAsFloat(), array.get(1).getAsFloat(), array.get(2).getAsFloat());
  }

  private static ResourceLocation huntik(String path) {
    return ResourceLocation.fromNamespaceAndPath("huntik", path);
  }

  private record ParsedModel(Map<String, ResourceLocation> textures, List<Cube> cubes) {
  }

  private record Cube(Vec from, Vec to, Vec rotation, Vec origin, Map<String, Face> faces, String bone) {
  }

  private record Face(String texture, float u1, float v1, float u2, float v2, int rotation) {
  }

  private record Vec(float x, float y, float z) {
    private static final Vec ZERO = new Vec(0.0f, 0.0f, 0.0f);

    private Vec scale(float factor) {
      return new Vec(x * factor, y * factor, z * factor);
    }
  }
}
