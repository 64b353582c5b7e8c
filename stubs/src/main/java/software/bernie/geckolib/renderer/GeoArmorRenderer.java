// Stand-in for GeckoLib's GeoArmorRenderer: a humanoid armor model over a GeckoLib model, holding the wearer and body bones; drawing does nothing.
package software.bernie.geckolib.renderer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

public class GeoArmorRenderer<T extends Item & GeoItem> extends HumanoidModel<LivingEntity> implements GeoRenderer<T> {
    protected final GeoModel<T> model;
    @Nullable
    protected Entity currentEntity;
    protected float limbSwing;
    protected float limbSwingAmount;
    protected float partialTick;
    @Nullable
    protected GeoBone head;
    @Nullable
    protected GeoBone rightArm;
    @Nullable
    protected GeoBone leftArm;
    @Nullable
    protected GeoBone rightLeg;
    @Nullable
    protected GeoBone leftLeg;

    public GeoArmorRenderer(GeoModel<T> model) {
        // Every part here is empty and nothing overrides drawing, so this renders nothing;
        // GeckoLib bakes the vanilla inner armor layer and draws its own model.
        super(emptyHumanoidRoot());
        this.model = model;
    }

    private static ModelPart emptyHumanoidRoot() {
        Map<String, ModelPart> children = new HashMap<>();
        for (String name : new String[] {"head", "hat", "body", "right_arm", "left_arm", "right_leg", "left_leg"}) {
            children.put(name, new ModelPart(List.of(), Map.of()));
        }
        return new ModelPart(List.of(), children);
    }

    @Override
    public GeoModel<T> getGeoModel() {
        return model;
    }
}
