// Stand-in for GeckoLib's DefaultedGeoModel: a model whose files follow geo/, textures/ and animations/ under one path.
package software.bernie.geckolib.model;

import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.animatable.GeoAnimatable;

public abstract class DefaultedGeoModel<T extends GeoAnimatable> extends GeoModel<T> {
    private final ResourceLocation modelPath;
    private final ResourceLocation texturePath;
    private final ResourceLocation animationsPath;

    protected DefaultedGeoModel(ResourceLocation assetSubpath) {
        this.modelPath = build(assetSubpath, "geo/" + subtype() + "/", ".geo.json");
        this.texturePath = build(assetSubpath, "textures/" + subtype() + "/", ".png");
        this.animationsPath = build(assetSubpath, "animations/" + subtype() + "/", ".animation.json");
    }

    protected abstract String subtype();

    private static ResourceLocation build(ResourceLocation base, String prefix, String suffix) {
        return ResourceLocation.fromNamespaceAndPath(base.getNamespace(), prefix + base.getPath() + suffix);
    }

    @Override
    public ResourceLocation getModelResource(T animatable) {
        return modelPath;
    }

    @Override
    public ResourceLocation getTextureResource(T animatable) {
        return texturePath;
    }

    @Override
    public ResourceLocation getAnimationResource(T animatable) {
        return animationsPath;
    }
}
