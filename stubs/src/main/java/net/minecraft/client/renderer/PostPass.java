// Stand-in for Minecraft's PostPass: one pass of a post-processing chain with its effect.
package net.minecraft.client.renderer;

public class PostPass implements AutoCloseable {
    private final EffectInstance effect;

    public PostPass(EffectInstance effect) {
        this.effect = effect;
    }

    public EffectInstance getEffect() {
        return effect;
    }

    public void process(float partialTicks) {
    }

    @Override
    public void close() {
    }
}
