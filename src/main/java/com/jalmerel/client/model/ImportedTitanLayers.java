/*
 * Builds one block-model rig per titan definition. layer() gives each definition its own model
 * layer location under the "huntik" namespace, keyed by its id. create() assembles the matching
 * mesh on a 128x128 texture, and the two must be registered as a pair so the baked layer finds its
 * geometry. Parts form a tree: each offset is relative to the parent's pivot, so turning a part
 * carries all of its children with it.
 */
package com.jalmerel.client.model;

import com.jalmerel.titan.TitanDefinition;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;

/**
 * Body rigs of the imported (non-GeckoLib) titans, one layer per definition. The rig has the bones
 * the keyframe clips and layers name: root, body, head, both arms with elbows, both legs, and for
 * the Antedeluvian the sword chain held at the right elbow. The boxes are placeholders until the
 * imported geometry is available.
 */
public final class ImportedTitanLayers {
    private ImportedTitanLayers() {}

    public static ModelLayerLocation layer(TitanDefinition definition) {
        return new ModelLayerLocation(
                ResourceLocation.fromNamespaceAndPath("huntik", "titan/" + definition.id()), "main");
    }

    public static LayerDefinition create(TitanDefinition definition) {
        MeshDefinition mesh = new MeshDefinition();
        // Model y grows downward, so the root at 24 puts the rig's base at the feet. Traced down:
        // body pivot 24-12=12, with its box spanning 0..12; head pivot 12-12=0, box -8..0.
        PartDefinition root = mesh.getRoot().addOrReplaceChild("root", CubeListBuilder.create(),
                PartPose.offset(0.0F, 24.0F, 0.0F));
        PartDefinition body = root.addOrReplaceChild("body", box(0, 16, -4.0F, -12.0F, -2.0F, 8.0F, 12.0F, 4.0F),
                PartPose.offset(0.0F, -12.0F, 0.0F));
        body.addOrReplaceChild("head", box(0, 0, -4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F),
                PartPose.offset(0.0F, -12.0F, 0.0F));
        // Arms hang from the body, not the root, so a body bend carries them. The right arm's box
        // spans x -3..1 and the left's -1..3, mirror images about their pivots.
        PartDefinition rightArm = body.addOrReplaceChild("right_arm", box(40, 16, -3.0F, -2.0F, -2.0F, 4.0F, 6.0F, 4.0F),
                PartPose.offset(-5.0F, -10.0F, 0.0F));
        // The upper arm's box ends at y 4 (-2 plus 6), so the elbow pivot sits exactly at its
        // lower end.
        PartDefinition rightElbow = rightArm.addOrReplaceChild("right_elbow", box(40, 26, -3.0F, 0.0F, -2.0F, 4.0F, 6.0F, 4.0F),
                PartPose.offset(0.0F, 4.0F, 0.0F));
        PartDefinition leftArm = body.addOrReplaceChild("left_arm", box(32, 48, -1.0F, -2.0F, -2.0F, 4.0F, 6.0F, 4.0F),
                PartPose.offset(5.0F, -10.0F, 0.0F));
        leftArm.addOrReplaceChild("left_elbow", box(32, 58, -1.0F, 0.0F, -2.0F, 4.0F, 6.0F, 4.0F),
                PartPose.offset(0.0F, 4.0F, 0.0F));
        // Legs hang from the root, so body bends leave them planted; pivot 24-12=12 with a 12-tall
        // box reaching the ground at 24.
        root.addOrReplaceChild("right_leg", box(0, 32, -2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F),
                PartPose.offset(-2.0F, -12.0F, 0.0F));
        root.addOrReplaceChild("left_leg", box(16, 48, -2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F),
                PartPose.offset(2.0F, -12.0F, 0.0F));
        // Only this definition gets the sword chain; every other titan's mesh lacks these bones.
        if (definition == TitanDefinition.ANTEDELUVIAN) {
            // Each segment's offset equals its parent's box length (elbow 6, sword 4, sword_2 8),
            // so every piece starts where the one above ends and clips can bend the blade per
            // joint.
            PartDefinition sword = rightElbow.addOrReplaceChild("sword", box(64, 0, -0.5F, 0.0F, -1.0F, 1.0F, 4.0F, 2.0F),
                    PartPose.offset(-1.0F, 6.0F, 0.0F));
            PartDefinition blade = sword.addOrReplaceChild("sword_2", box(64, 8, -0.5F, 0.0F, -1.0F, 1.0F, 8.0F, 2.0F),
                    PartPose.offset(0.0F, 4.0F, 0.0F));
            blade.addOrReplaceChild("sword_3", box(64, 20, -0.5F, 0.0F, -1.0F, 1.0F, 8.0F, 2.0F),
                    PartPose.offset(0.0F, 8.0F, 0.0F));
        }
        // The texture size must cover every offset used, such as the left elbow's v 58 plus its
        // box.
        return LayerDefinition.create(mesh, 128, 128);
    }

    /**
     * u and v are the texture offset; x, y, z the box corner relative to the pivot; w, h, d its
     * size. Mirroring is off and there is no inflation.
     */
    private static CubeListBuilder box(int u, int v, float x, float y, float z, float w, float h, float d) {
        return CubeListBuilder.create().texOffs(u, v).mirror(false).addBox(x, y, z, w, h, d, new CubeDeformation(0.0F));
    }
}
