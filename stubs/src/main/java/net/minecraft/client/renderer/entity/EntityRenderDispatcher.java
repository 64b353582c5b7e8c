// Stand-in for Minecraft's EntityRenderDispatcher: the camera and the renderers per entity type (none are registered here).
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Camera;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import org.joml.Quaternionf;

public class EntityRenderDispatcher {
    public Camera camera;
    private Quaternionf cameraOrientation = new Quaternionf();
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();

    public Quaternionf cameraOrientation() {
        return cameraOrientation;
    }

    public void setRenderShadow(boolean renderShadow) {
    }

    /**
     * Draws nothing here, while Minecraft's looks up the entity's renderer and draws it along with
     * its shadow and flames.
     */
    public <E extends Entity> void render(E entity, double x, double y, double z, float rotationYaw, float partialTick,
            com.mojang.blaze3d.vertex.PoseStack poseStack, net.minecraft.client.renderer.MultiBufferSource buffer,
            int packedLight) {
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) {
        return (EntityRenderer<? super T>) renderers.get(entity.getType());
    }
}
