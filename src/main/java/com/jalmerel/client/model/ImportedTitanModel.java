/*
 * Drives a keyframe-animated Titan model built from baked geometry, using the baked part's "root"
 * child as the root when one exists. On each frame, setupAnim resets every part, asks
 * TitanAnimationProfile for a clip name, works out how far into that clip the entity is, and
 * applies the clip's keyframes. Idle time follows the entity's age, while other actions are timed
 * from the client age at which the current synced action start was first seen. The model keeps one
 * clock per entity in a weak map. Descendant lookups and animation holders are cached by name for
 * the life of the model.
 */
package com.jalmerel.client.model;

import com.jalmerel.entity.TitanEntity;
import com.jalmerel.titan.TitanDefinition;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.client.animation.KeyframeAnimations;
import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.entity.animation.json.AnimationHolder;

import org.joml.Vector3f;

public final class ImportedTitanModel extends HierarchicalModel<TitanEntity> {
    private final ModelPart root;
    private final TitanDefinition definition;
    private final Vector3f animationVectorCache = new Vector3f();
    private final Map<TitanEntity, ActionClock> actionClocks = new WeakHashMap<>();
    public ImportedTitanModel(ModelPart baked, TitanDefinition definition) {
        ModelPart child;
        // If the baked part has no "root" child, the baked part itself is used, so geometry works
        // with or without a wrapping root.
        try { child = baked.getChild("root"); } catch (Exception ignored) { child = baked; }
        root = child;
        this.definition = definition;
    }
    public ModelPart root() { return root; }
    /**
     * Empty results are cached too, so a missing name is searched only once.
     */
    private final Map<String, Optional<ModelPart>> descendants = new HashMap<>();
    @Override
    public Optional<ModelPart> getAnyDescendantWithName(String name) {
        Optional<ModelPart> cached = descendants.get(name);
        // A null from the map means the name was never looked up, because misses are stored as an
        // empty Optional.
        if (cached == null) { cached = super.getAnyDescendantWithName(name); descendants.put(name, cached); }
        return cached;
    }
    private final Map<String, AnimationHolder> holders = new HashMap<>();
    @Override public void setupAnim(TitanEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // Keyframe animation adds offsets to the current pose, so parts go back to rest first;
        // otherwise offsets from earlier frames would pile up.
        ModelParts.resetAll(root);
        // Counts as moving when the limb swing is above 0.045 or the horizontal speed squared is
        // above 0.001, which is about 0.032 blocks per tick.
        boolean moving = limbSwingAmount > 0.045F || entity.getDeltaMovement().horizontalDistanceSqr() > 0.001D;
        TitanEntity.TitanAction action = entity.isRecalling() ? TitanEntity.TitanAction.IDLE : entity.titanAction();
        String clip = TitanAnimationProfile.clip(definition, action, moving, entity.isSprinting());
        // A null clip leaves every part at its rest pose.
        if (clip == null) return;
        float seconds;
        if (action == TitanEntity.TitanAction.IDLE) {
            // Dropping the clock means the next non-idle action starts its clip from zero.
            actionClocks.remove(entity);
            seconds = ageInTicks / 20.0F;
        } else {
            ActionClock clock = actionClocks.get(entity);
            // A new clock starts when there is none, when the action changed, or when the synced
            // start tick changed because the same action was triggered again.
            if (clock == null || clock.action != action || clock.syncedStartTick != entity.actionStartTick()) {
                clock = new ActionClock(action, entity.actionStartTick(), ageInTicks);
                actionClocks.put(entity, clock);
            }
            // For example, a clock created at age 100 and read at age 115 gives 0.75 seconds. The
            // max keeps the time at zero if the age reads lower than the start.
            seconds = Math.max(0.0F, ageInTicks - clock.clientStartAge) / 20.0F;
        }
        // Holders are keyed by clip alone, which works because each model has one definition; the
        // path is "<definition id>/<clip>" under the huntik namespace.
        AnimationHolder holder = holders.computeIfAbsent(clip, c -> getAnimation(ResourceLocation.fromNamespaceAndPath("huntik", definition.id() + "/" + c)));
        // Milliseconds are scaled by the speed factor: 0.75 s at 1.6 gives 1200 ms.
        KeyframeAnimations.animate(this, holder.get(), (long)(seconds * 1000.0F * animationSpeed(action, moving)), 1.0F, animationVectorCache);
    }
    /**
     * For Sabriel, the attack check runs before the moving check, so a thrust while walking still
     * plays at 1.6. Both golems use 1.5 for attacks and for walking alike.
     */
    private float animationSpeed(TitanEntity.TitanAction action, boolean moving) {
        if (definition == TitanDefinition.SABRIEL) {
            if (action == TitanEntity.TitanAction.MELEE || action == TitanEntity.TitanAction.SABRIEL_THRUST) return 1.6F;
            if (moving) return 1.35F;
        }
        if (definition == TitanDefinition.METAGOLEM || definition == TitanDefinition.UNDERGOLEM) {
            if (action == TitanEntity.TitanAction.MELEE || action == TitanEntity.TitanAction.SLAM) return 1.5F;
            if (moving) return 1.5F;
        }
        return 1.0F;
    }
    /**
     * Records the action, the synced start tick it was seen with, and the client age when it was
     * first seen.
     */
    private static final class ActionClock {
        private final TitanEntity.TitanAction action; private final int syncedStartTick; private final float clientStartAge;
        private ActionClock(TitanEntity.TitanAction action, int syncedStartTick, float clientStartAge) { this.action = action; this.syncedStartTick = syncedStartTick; this.clientStartAge = clientStartAge; }
    }
}
