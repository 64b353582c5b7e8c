// Stand-in for GeckoLib's GeoArmorRenderer: a humanoid armor model over a GeckoLib model, holding the wearer and body bones; drawing does nothing.
package software.bernie.geckolib.renderer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class GeoArmorRenderer<T extends Item & GeoItem> extends HumanoidModel<LivingEntity> implements GeoRenderer<T> {
    protected final GeoModel<T> model;
    protected final List<GeoRenderLayer<T>> renderLayers = new ArrayList<>();
    protected T animatable;
    @Nullable
    protected Entity currentEntity;
    protected ItemStack currentStack;
    protected EquipmentSlot currentSlot;
    protected float limbSwing;
    protected float limbSwingAmount;
    protected float partialTick;
    @Nullable
    protected GeoBone head;
    @Nullable
    protected GeoBone body;
    @Nullable
    protected GeoBone rightArm;
    @Nullable
    protected GeoBone leftArm;
    @Nullable
    protected GeoBone rightLeg;
    @Nullable
    protected GeoBone leftLeg;
    @Nullable
    protected GeoBone rightBoot;
    @Nullable
    protected GeoBone leftBoot;

    public GeoArmorRenderer(GeoModel<T> model) {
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

    public void prepForRender(@Nullable Entity entity, ItemStack stack, @Nullable EquipmentSlot slot, HumanoidModel<?> baseModel) {
        this.currentEntity = entity;
        this.currentStack = stack;
        this.currentSlot = slot;
        this.head = model.getBone("armorHead").orElse(null);
        this.body = model.getBone("armorBody").orElse(null);
        this.rightArm = model.getBone("armorRightArm").orElse(null);
        this.leftArm = model.getBone("armorLeftArm").orElse(null);
        this.rightLeg = model.getBone("armorRightLeg").orElse(null);
        this.leftLeg = model.getBone("armorLeftLeg").orElse(null);
        this.rightBoot = model.getBone("armorRightBoot").orElse(null);
        this.leftBoot = model.getBone("armorLeftBoot").orElse(null);
    }

    @Override
    public GeoModel<T> getGeoModel() {
        return model;
    }

    @Override
    public T getAnimatable() {
        return animatable;
    }

    @Override
    public List<GeoRenderLayer<T>> getRenderLayers() {
        return renderLayers;
    }

    public GeoArmorRenderer<T> addRenderLayer(GeoRenderLayer<T> renderLayer) {
        renderLayers.add(renderLayer);
        return this;
    }
}
