// Stand-in for Minecraft's Uniform: a named shader uniform holding its last value.
package com.mojang.blaze3d.shaders;

public class Uniform {
    private float value;

    public void set(float value) {
        this.value = value;
    }
}
