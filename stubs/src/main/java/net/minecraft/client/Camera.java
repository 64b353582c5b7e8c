// Stand-in for Minecraft's Camera: the view position and its up and left vectors.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;
import org.joml.Vector3f;

public class Camera {
    /**
     * Never updated, unlike the real camera.
     */
    private Vec3 position = Vec3.ZERO;
    private final Vector3f up = new Vector3f(0.0F, 1.0F, 0.0F);
    private final Vector3f left = new Vector3f(1.0F, 0.0F, 0.0F);

    public Vec3 getPosition() {
        return position;
    }

    public Vector3f getUpVector() {
        return up;
    }

    public Vector3f getLeftVector() {
        return left;
    }
}
