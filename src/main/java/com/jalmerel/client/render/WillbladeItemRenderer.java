/*
 * Renders the Willblade item through WillbladeJsonModel and plays a keyframed enlarge animation
 * once a stack has both a slotted titan and a non-empty slotted amulet. The start time for each
 * stack is kept in a weak map keyed by the stack. The animation JSON is read lazily on first use
 * and then kept. sample interpolates one axis of one bone channel at a time; this gives the right
 * wing's Z rotation and the blade's Y scale, which are handed to the shared model.
 */
package com.jalmerel.client.render;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalmerel.item.WillbladeItem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.io.IOException;
import java.io.Reader;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public final class WillbladeItemRenderer extends BlockEntityWithoutLevelRenderer {
  /**
   * Weak keys let stacks that are no longer referenced elsewhere drop out without explicit
   * removal.
   */
  private final Map<ItemStack, Long> activationTimes = new WeakHashMap<>();
  /**
   * Null until animation() is first called; it is never cleared afterwards.
   */
  private JsonObject animation;

  public WillbladeItemRenderer() {
    super(Minecraft.getInstance().getBlockEntityRenderDispatcher(),
        Minecraft.getInstance().getEntityModels());
  }

  private JsonObject animation() {
    if (this.animation == null) {
      ResourceLocation id =
          ResourceLocation.fromNamespaceAndPath("huntik", "animations/item/willblade.animation.json");
      // A read failure becomes an IllegalStateException, so rendering throws instead of drawing
      // the blade without its animation.
      try (Reader reader = Minecraft.getInstance().getResourceManager().getResourceOrThrow(id).openAsReader()) {
        this.animation =
            JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("animations")
                .getAsJsonObject("animation.sword_enlarge");
      } catch (IOException exception) {
        throw new IllegalStateException("Unable to load Willblade animation", exception);
      }
    }
    return this.animation;
  }

  /**
   * Scans every keyframe once, tracking the earliest and latest keys and the nearest keys
   * at-or-before and at-or-after the requested time. Keys are time strings parsed as floats, so
   * their order in the JSON does not matter. Example: keys 0→1 and 0.5→3 at time 0.25 give before
   * 0, after 0.5, and 1 + 2·0.25/0.5 = 2.
   */
  private float sample(String bone, String channel, int axis, float time) {
    JsonObject keys =
        animation().getAsJsonObject("bones").getAsJsonObject(bone).getAsJsonObject(channel);
    float firstTime = Float.POSITIVE_INFINITY;
    float lastTime = Float.NEGATIVE_INFINITY;
    float first = 0.0f;
    float last = 0.0f;
    float before = Float.NEGATIVE_INFINITY;
    float after = Float.POSITIVE_INFINITY;
    float beforeValue = 0.0f;
    float afterValue = 0.0f;
    for (Map.Entry<String, JsonElement> entry : keys.entrySet()) {
      float keyTime = Float.parseFloat(entry.getKey());
      float value = entry.getValue().getAsJsonArray().get(axis).getAsFloat();
      if (keyTime < firstTime) {
        firstTime = keyTime;
        first = value;
      }
      if (keyTime > lastTime) {
        lastTime = keyTime;
        last = value;
      }
      if (keyTime <= time && keyTime > before) {
        before = keyTime;
        beforeValue = value;
      }
      if (keyTime >= time && keyTime < after) {
        after = keyTime;
        afterValue = value;
      }
    }
    // Times outside the keyed range clamp to the first or last value.
    if (time <= firstTime) {
      return first;
    }
    if (time >= lastTime) {
      return last;
    }
    // When the time lands exactly on a key, before and after are equal; returning here avoids
    // dividing by zero.
    if (before == after) {
      return beforeValue;
    }
    return beforeValue + (afterValue - beforeValue) * (time - before) / (after - before);
  }

  @Override
  public void renderByItem(ItemStack stack, ItemDisplayContext context, PoseStack poseStack,
      MultiBufferSource buffer, int packedLight, int packedOverlay) {
    ClientLevel level = Minecraft.getInstance().level;
    // With no client level loaded, the stack is always treated as not activated.
    boolean activated = level != null
        && WillbladeItem.getSlottedTitan(stack) != null
        && !WillbladeItem.getSlottedAmulet(stack, level.registryAccess())
            .isEmpty();
    float seconds = 0.0f;
    if (activated) {
      // The start time is recorded on the first activated frame for this stack.
      long started = this.activationTimes.computeIfAbsent(stack, key -> System.nanoTime());
      // Elapsed seconds are capped at animation_length, so the final pose holds once the animation
      // ends.
      seconds = Math.min(animation().get("animation_length").getAsFloat(),
          (System.nanoTime() - started) / 1_000_000_000.0f);
    } else {
      // Forgetting the start time on deactivation makes the animation replay from zero when the
      // stack is activated again.
      this.activationTimes.remove(stack);
    }
    // Axis index 2 selects the Z component of the rotation keys; below, index 1 selects the Y
    // component of the scale keys.
    float wingAngle = activated ? sample("rightWing", "rotation", 2, seconds) : 0.0f;
    float bladeScale = activated ? sample("blade", "scale", 1, seconds) : 1.0f;
    poseStack.pushPose();
    WillbladeJsonModel.render(poseStack, buffer, packedLight, packedOverlay, wingAngle, bladeScale);
    poseStack.popPose();
  }
}
