// Stand-in for GeckoLib's PlayState: whether a controller keeps playing after its handler runs.
package software.bernie.geckolib.animation;

public enum PlayState {
    CONTINUE,
    STOP
}
