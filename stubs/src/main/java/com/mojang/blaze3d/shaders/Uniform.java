// Stand-in for Minecraft's Uniform: a named shader uniform holding its last value.
package com.mojang.blaze3d.shaders;

public class Uniform {
    private final String name;
    private float value;

    public Uniform(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void set(float value) {
        this.value = value;
    }

    public float get() {
        return value;
    }
}
