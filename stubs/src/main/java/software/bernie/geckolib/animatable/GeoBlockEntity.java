// Stand-in for GeckoLib's GeoBlockEntity: an animated block entity with a single animation manager.
package software.bernie.geckolib.animatable;

public interface GeoBlockEntity extends GeoAnimatable {
    default void triggerAnim(String controllerName, String animName) {
        getAnimatableInstanceCache().getManagerForId(0).tryTriggerAnimation(controllerName, animName);
    }
}
