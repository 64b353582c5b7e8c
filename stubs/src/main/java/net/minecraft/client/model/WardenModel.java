// Stand-in for Minecraft's WardenModel: only its body layer, from which the game builds the warden layer; nothing draws, so the parts hold no cubes.
package net.minecraft.client.model;

import java.util.List;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

public class WardenModel {
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition bone = mesh.getRoot().addOrReplaceChild("bone", CubeListBuilder.create(), PartPose.ZERO);
        PartDefinition body = bone.addOrReplaceChild("body", CubeListBuilder.create(), PartPose.ZERO);
        PartDefinition head = body.addOrReplaceChild("head", CubeListBuilder.create(), PartPose.ZERO);
        head.addOrReplaceChild("right_tendril", CubeListBuilder.create(), PartPose.ZERO);
        head.addOrReplaceChild("left_tendril", CubeListBuilder.create(), PartPose.ZERO);
        for (String part : List.of("right_ribcage", "left_ribcage", "right_arm", "left_arm")) {
            body.addOrReplaceChild(part, CubeListBuilder.create(), PartPose.ZERO);
        }
        bone.addOrReplaceChild("right_leg", CubeListBuilder.create(), PartPose.ZERO);
        bone.addOrReplaceChild("left_leg", CubeListBuilder.create(), PartPose.ZERO);
        return LayerDefinition.create(mesh, 128, 128);
    }
}
