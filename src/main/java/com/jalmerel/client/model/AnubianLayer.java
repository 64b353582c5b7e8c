/*
 * Builds a ModelPart tree from a JSON model resource with elements, groups and an outliner
 * hierarchy. createModel loads and parses the resource and indexes elements and groups by uuid. It
 * then walks the outliner recursively, making one part per exported group and one part per
 * exported cube. Each pose is relative to its parent's origin with the Y axis flipped, and the
 * tree is wrapped under a "root" part offset by 24 on Y. Cubes are DirectUvCube instances that
 * emit their own quads with per-face UV rectangles instead of box UV. create only returns an empty
 * 128 by 128 layer definition with a "root" child.
 */
package com.jalmerel.client.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.core.Direction;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Builds the Anubian model from its JSON resource into model parts. */
public final class AnubianLayer {

    private static final String MODEL_RESOURCE = "/assets/huntik/models/entity/anubian.json";

    /**
     * Maps each JSON face name to its normal and four indices into the eight-vertex array built in
     * buildCubePart. Because that array flips Y, the JSON up face takes Direction.DOWN's normal
     * and down takes UP's.
     */
    private static final Map<String, FaceLayout> FACE_LAYOUTS = Map.of(
            "north", new FaceLayout(Direction.NORTH, 1, 4, 6, 3),
            "east", new FaceLayout(Direction.EAST, 0, 1, 3, 2),
            "south", new FaceLayout(Direction.SOUTH, 5, 0, 2, 7),
            "west", new FaceLayout(Direction.WEST, 4, 5, 7, 6),
            "up", new FaceLayout(Direction.DOWN, 4, 1, 0, 5),
            "down", new FaceLayout(Direction.UP, 7, 2, 3, 6)
    );

    private AnubianLayer() {}

    /**
     * Holds no geometry, only a single empty "root" child and a 128 by 128 texture size; the real
     * parts come from createModel.
     */
    public static LayerDefinition create() {
        MeshDefinition mesh = new MeshDefinition();
        mesh.getRoot().addOrReplaceChild("root", CubeListBuilder.create(), PartPose.ZERO);
        return LayerDefinition.create(mesh, 128, 128);
    }

    public static ModelPart createModel() {
        // The resource is read from the classpath. A missing resource throws
        // IllegalStateException, and I/O errors are wrapped in one.
        try (InputStream input = AnubianLayer.class.getResourceAsStream(MODEL_RESOURCE)) {
            if (input == null) {
                throw new IllegalStateException("Missing Anubian model resource: " + MODEL_RESOURCE);
            }
            JsonObject json = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
            // Texture dimensions from the file, used later to turn pixel UVs into 0 to 1
            // coordinates.
            int textureWidth = json.getAsJsonObject("resolution").get("width").getAsInt();
            int textureHeight = json.getAsJsonObject("resolution").get("height").getAsInt();

            Map<String, JsonObject> elements = indexByUuid(json.getAsJsonArray("elements"));
            Map<String, JsonObject> groups = indexByUuid(json.getAsJsonArray("groups"));
            // Top-level nodes use a zero parent origin, so their offsets are their absolute
            // origins with Y negated.
            Map<String, ModelPart> rootChildren = buildChildren(
                    json.getAsJsonArray("outliner"),
                    elements,
                    groups,
                    new float[]{0F, 0F, 0F},
                    textureWidth,
                    textureHeight
            );

            // The outer part's only child is named "root", matching the child name used by create.
            ModelPart visualRoot = buildPart(List.of(), rootChildren, PartPose.offset(0F, 24F, 0F));
            return buildPart(List.of(), Map.of("root", visualRoot), PartPose.ZERO);
        } catch (IOException exception) {
            throw new IllegalStateException("Could not load Anubian model", exception);
        }
    }

    private static Map<String, JsonObject> indexByUuid(JsonArray values) {
        // LinkedHashMap keeps file order; a repeated uuid keeps the later object.
        Map<String, JsonObject> indexed = new LinkedHashMap<>();
        for (JsonElement value : values) {
            JsonObject object = value.getAsJsonObject();
            indexed.put(object.get("uuid").getAsString(), object);
        }
        return indexed;
    }

    private static Map<String, ModelPart> buildChildren(
            JsonArray nodes,
            Map<String, JsonObject> elements,
            Map<String, JsonObject> groups,
            float[] parentOrigin,
            int textureWidth,
            int textureHeight
    ) {
        Map<String, ModelPart> children = new LinkedHashMap<>();
        for (JsonElement node : nodes) {
            // A string node is an element uuid; an object node is a group reference with its own
            // uuid and optional children.
            if (node.isJsonPrimitive()) {
                String uuid = node.getAsString();
                JsonObject element = elements.get(uuid);
                // Unknown uuids and elements with export set to false are skipped; an element
                // without an export flag is included.
                if (element == null || (element.has("export") && !element.get("export").getAsBoolean())) {
                    continue;
                }
                // Dashes become underscores in the part name, so uuid "ab-cd" is stored as
                // "cube_ab_cd".
                children.put("cube_" + uuid.replace('-', '_'), buildCubePart(element, parentOrigin, textureWidth, textureHeight));
            } else {
                JsonObject outlinerGroup = node.getAsJsonObject();
                JsonObject group = groups.get(outlinerGroup.get("uuid").getAsString());
                if (group == null || (group.has("export") && !group.get("export").getAsBoolean())) {
                    continue;
                }

                // This group's origin becomes the parent origin for its children, so nested poses
                // stay relative.
                float[] origin = vector(group, "origin", 0F, 0F, 0F);
                float[] rotation = vector(group, "rotation", 0F, 0F, 0F);
                JsonArray groupNodes = outlinerGroup.has("children") ? outlinerGroup.getAsJsonArray("children") : new JsonArray();
                ModelPart part = buildPart(
                        List.of(),
                        buildChildren(groupNodes, elements, groups, origin, textureWidth, textureHeight),
                        pose(origin, rotation, parentOrigin)
                );
                // Siblings are keyed by group name, so a later group with the same name replaces
                // the earlier one.
                children.put(group.get("name").getAsString(), part);
            }
        }
        return children;
    }

    private static ModelPart buildCubePart(JsonObject element, float[] parentOrigin, int textureWidth, int textureHeight) {
        float[] from = vector(element, "from", 0F, 0F, 0F);
        float[] to = vector(element, "to", 0F, 0F, 0F);
        // Without an explicit origin the cube pivots on its centre, for example from (0,0,0) and
        // to (4,2,6) give (2,1,3).
        float[] origin = element.has("origin")
                ? vector(element, "origin", 0F, 0F, 0F)
                : new float[]{(from[0] + to[0]) * .5F, (from[1] + to[1]) * .5F, (from[2] + to[2]) * .5F};
        float[] rotation = vector(element, "rotation", 0F, 0F, 0F);
        float inflate = element.has("inflate") ? element.get("inflate").getAsFloat() : 0F;

        // Box bounds are relative to the pivot with Y mirrored: origin Y 1 with from 0 and to 2
        // gives minY -1 and maxY 1, and inflate widens every side.
        float minX = from[0] - origin[0] - inflate;
        float minY = origin[1] - to[1] - inflate;
        float minZ = from[2] - origin[2] - inflate;
        float maxX = to[0] - origin[0] + inflate;
        float maxY = origin[1] - from[1] + inflate;
        float maxZ = to[2] - origin[2] + inflate;

        // Indices 0 to 3 lie on the maxX side and 4 to 7 on the minX side; FACE_LAYOUTS picks four
        // of them per face.
        DirectVertex[] vertices = {
                new DirectVertex(maxX, minY, maxZ), new DirectVertex(maxX, minY, minZ),
                new DirectVertex(maxX, maxY, maxZ), new DirectVertex(maxX, maxY, minZ),
                new DirectVertex(minX, minY, minZ), new DirectVertex(minX, minY, maxZ),
                new DirectVertex(minX, maxY, minZ), new DirectVertex(minX, maxY, maxZ)
        };
        List<DirectQuad> quads = new ArrayList<>(6);
        JsonObject faces = element.getAsJsonObject("faces");
        // Faces with no texture, a null texture or no uv are left out, so a cube may emit fewer
        // than six quads.
        for (String faceName : List.of("down", "up", "west", "north", "east", "south")) {
            if (!faces.has(faceName)) continue;
            JsonObject face = faces.getAsJsonObject(faceName);
            if (!face.has("texture") || face.get("texture").isJsonNull() || !face.has("uv")) continue;
            JsonArray uv = face.getAsJsonArray("uv");
            FaceLayout layout = FACE_LAYOUTS.get(faceName);
            // The uv array holds u0, v0, u1, v1 in texture pixels; DirectQuad divides them by the
            // texture size.
            quads.add(new DirectQuad(
                    layout.direction(),
                    new DirectVertex[]{
                            vertices[layout.first()], vertices[layout.second()],
                            vertices[layout.third()], vertices[layout.fourth()]
                    },
                    uv.get(0).getAsFloat(), uv.get(1).getAsFloat(),
                    uv.get(2).getAsFloat(), uv.get(3).getAsFloat(),
                    textureWidth, textureHeight
            ));
        }

        ModelPart.Cube cube = new DirectUvCube(
                minX, minY, minZ, maxX, maxY, maxZ,
                quads, textureWidth, textureHeight
        );
        // The cube's pivot becomes its part offset, matching the pivot-relative bounds above.
        return buildPart(List.of(cube), Map.of(), pose(origin, rotation, parentOrigin));
    }

    /**
     * The offset is origin minus parent origin with Y negated; X and Z rotations are negated and Y
     * is kept, then converted to radians. For example, origin Y 10 under a parent at 0 gives
     * offset Y -10.
     */
    private static PartPose pose(float[] origin, float[] rotation, float[] parentOrigin) {
        return PartPose.offsetAndRotation(
                origin[0] - parentOrigin[0],
                -(origin[1] - parentOrigin[1]),
                origin[2] - parentOrigin[2],
                (float) Math.toRadians(-rotation[0]),
                (float) Math.toRadians(rotation[1]),
                (float) Math.toRadians(-rotation[2])
        );
    }

    private static ModelPart buildPart(List<ModelPart.Cube> cubes, Map<String, ModelPart> children, PartPose initialPose) {
        ModelPart part = new ModelPart(cubes, children);
        // Sets both the stored initial pose and the current pose, so the part starts in this pose
        // and can be reset to it.
        part.setInitialPose(initialPose);
        part.loadPose(initialPose);
        return part;
    }

    /**
     * A missing member yields the fallback values; otherwise only the first three array entries
     * are read.
     */
    private static float[] vector(JsonObject object, String member, float fallbackX, float fallbackY, float fallbackZ) {
        if (!object.has(member)) {
            return new float[]{fallbackX, fallbackY, fallbackZ};
        }
        JsonArray values = object.getAsJsonArray(member);
        return new float[]{
                values.get(0).getAsFloat(),
                values.get(1).getAsFloat(),
                values.get(2).getAsFloat()
        };
    }

    /**
     * Passes the box dimensions to the superclass with zero texture offsets and an empty face set,
     * and draws its own quads in compile instead.
     */
    private static final class DirectUvCube extends ModelPart.Cube {
        private final List<DirectQuad> quads;

        DirectUvCube(
                float minX,
                float minY,
                float minZ,
                float maxX,
                float maxY,
                float maxZ,
                List<DirectQuad> quads,
                int textureWidth,
                int textureHeight
        ) {
            super(0, 0, minX, minY, minZ, maxX - minX, maxY - minY, maxZ - minZ,
                    0F, 0F, 0F, false, textureWidth, textureHeight, java.util.Set.of());
            this.quads = List.copyOf(quads);
        }

        @Override
        public void compile(PoseStack.Pose pose, VertexConsumer buffer, int packedLight, int packedOverlay, int color) {
            // Each quad's face normal is transformed by the pose. Vertex positions are divided by
            // 16 to go from model pixels to block units before the pose matrix is applied. Each
            // vertex gets its own UV from the quad's arrays.
            Matrix4f matrix = pose.pose();
            Vector3f position = new Vector3f();
            Vector3f normal = new Vector3f();
            for (DirectQuad quad : quads) {
                pose.transformNormal(quad.direction().step(), normal);
                for (int index = 0; index < 4; index++) {
                    DirectVertex vertex = quad.vertices()[index];
                    matrix.transformPosition(
                            vertex.x() / 16F,
                            vertex.y() / 16F,
                            vertex.z() / 16F,
                            position
                    );
                    buffer.addVertex(
                            position.x(),
                            position.y(),
                            position.z(),
                            color,
                            quad.u()[index],
                            quad.v()[index],
                            packedOverlay,
                            packedLight,
                            normal.x(),
                            normal.y(),
                            normal.z()
                    );
                }
            }
        }
    }

    private record FaceLayout(Direction direction, int first, int second, int third, int fourth) {}
    private record DirectVertex(float x, float y, float z) {}

    private record DirectQuad(Direction direction, DirectVertex[] vertices, float[] u, float[] v) {
        DirectQuad(Direction direction, DirectVertex[] vertices, float u0, float v0, float u1, float v1,
                   int textureWidth, int textureHeight) {
            // Vertex 0 gets (u0,v0), 1 gets (u1,v0), 2 gets (u1,v1) and 3 gets (u0,v1); for
            // example, u0 of 16 on a width of 128 becomes 0.125.
            this(direction, vertices,
                    new float[]{u0 / textureWidth, u1 / textureWidth, u1 / textureWidth, u0 / textureWidth},
                    new float[]{v0 / textureHeight, v0 / textureHeight, v1 / textureHeight, v1 / textureHeight});
        }
    }
}
