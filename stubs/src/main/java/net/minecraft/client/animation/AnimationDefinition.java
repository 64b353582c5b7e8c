// Stand-in for Minecraft's AnimationDefinition: a keyframe clip's length and looping flag.
package net.minecraft.client.animation;

public record AnimationDefinition(float lengthInSeconds, boolean looping) {
}
