// Stand-in for GeckoLib's AnimationController: holds the triggerable animations and playback speed.
package software.bernie.geckolib.animation;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import software.bernie.geckolib.animatable.GeoAnimatable;

public class AnimationController<T extends GeoAnimatable> {
    @FunctionalInterface
    public interface AnimationStateHandler<A extends GeoAnimatable> {
        PlayState handle(AnimationState<A> state);
    }

    protected final T animatable;
    protected final String name;
    protected final Map<String, RawAnimation> triggerableAnimations = new HashMap<>();
    protected double animationSpeed = 1.0;
    protected Function<T, Double> animationSpeedHandler;
    protected boolean shouldResetTick;
    protected double tickOffset;

    /**
     * The transition time and state handler are dropped here, so the handler never runs; in
     * GeckoLib it picks each frame's animation.
     */
    public AnimationController(T animatable, String name, int transitionTickTime, AnimationStateHandler<T> stateHandler) {
        this.animatable = animatable;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public AnimationController<T> triggerableAnim(String name, RawAnimation animation) {
        triggerableAnimations.put(name, animation);
        return this;
    }

    public boolean tryTriggerAnimation(String animName) {
        RawAnimation animation = triggerableAnimations.get(animName);
        if (animation == null) {
            return false;
        }
        // Only the tick reset is kept; GeckoLib also stores the triggered animation so it plays
        // next.
        shouldResetTick = true;
        return true;
    }

    public void setAnimation(RawAnimation animation) {
    }

    public void forceAnimationReset() {
        shouldResetTick = true;
    }

    public void setAnimationSpeed(double speed) {
        animationSpeed = speed;
    }

    public double getAnimationSpeed() {
        return animationSpeedHandler != null ? animationSpeedHandler.apply(animatable) : animationSpeed;
    }

    public AnimationController<T> setAnimationSpeedHandler(Function<T, Double> handler) {
        animationSpeedHandler = handler;
        return this;
    }

    protected double adjustTick(double tick) {
        if (shouldResetTick) {
            tickOffset = tick;
            shouldResetTick = false;
        }
        return getAnimationSpeed() * Math.max(tick - tickOffset, 0.0);
    }
}
