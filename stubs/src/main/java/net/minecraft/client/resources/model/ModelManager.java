// Stand-in for Minecraft's ModelManager: the baked-model store (no models are loaded here).
package net.minecraft.client.resources.model;

public class ModelManager {
}
