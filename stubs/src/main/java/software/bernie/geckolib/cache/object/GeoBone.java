// Stand-in for GeckoLib's GeoBone: a named bone holding pivot, rotation, position, scale and children.
package software.bernie.geckolib.cache.object;

import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;

public class GeoBone {
    private final String name;
    private final List<GeoBone> children = new ArrayList<>();
    private float pivotX;
    private float pivotY;
    private float pivotZ;
    private float rotX;
    private float rotY;
    private float rotZ;
    private float posX;
    private float posY;
    private float posZ;
    private float scaleX = 1;
    private float scaleY = 1;
    private float scaleZ = 1;

    /**
     * The parent is dropped here, unlike GeckoLib's bone, which keeps it.
     */
    public GeoBone(@Nullable GeoBone parent, String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<GeoBone> getChildBones() {
        return children;
    }

    public float getPivotX() {
        return pivotX;
    }

    public float getPivotY() {
        return pivotY;
    }

    public float getPivotZ() {
        return pivotZ;
    }

    public float getRotX() {
        return rotX;
    }

    public float getRotY() {
        return rotY;
    }

    public float getRotZ() {
        return rotZ;
    }

    public void setRotX(float value) {
        rotX = value;
    }

    public void setRotY(float value) {
        rotY = value;
    }

    public void setRotZ(float value) {
        rotZ = value;
    }

    public float getPosX() {
        return posX;
    }

    public float getPosY() {
        return posY;
    }

    public float getPosZ() {
        return posZ;
    }

    public float getScaleX() {
        return scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    public float getScaleZ() {
        return scaleZ;
    }

    /**
     * Nothing is stored here, and the children call below is empty; GeckoLib's bone records both
     * hidden flags.
     */
    public void setHidden(boolean hidden) {
        setChildrenHidden(hidden);
    }

    public void setChildrenHidden(boolean hideChildren) {
    }
}
