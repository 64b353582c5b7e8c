// Stand-in for Minecraft's Uniform: a shader uniform; setting it does nothing.
package com.mojang.blaze3d.shaders;

public class Uniform {
    public void set(float value) {
    }
}
