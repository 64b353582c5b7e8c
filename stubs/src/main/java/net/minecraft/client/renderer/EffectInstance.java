// Stand-in for Minecraft's EffectInstance: a post-effect shader program and its uniforms by name.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.shaders.Uniform;
import java.util.HashMap;
import java.util.Map;

public class EffectInstance {
    private final String name;
    private final Map<String, Uniform> uniforms = new HashMap<>();

    public EffectInstance(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Uniform getUniform(String name) {
        return uniforms.get(name);
    }

    public void addUniform(Uniform uniform) {
        uniforms.put(uniform.getName(), uniform);
    }
}
