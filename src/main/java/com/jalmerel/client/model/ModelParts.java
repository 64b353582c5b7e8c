/*
 * Keeps a static, weak-keyed cache of each root's flattened part list, built on the first call.
 * resetAll uses that list to return every part to its initial pose.
 */
package com.jalmerel.client.model;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.model.geom.ModelPart;

/** Memoizes descendant traversals of model parts. */
public final class ModelParts {
    private static final Map<ModelPart, List<ModelPart>> ALL = new WeakHashMap<>();
    private ModelParts() {}
    public static List<ModelPart> all(ModelPart root) { return ALL.computeIfAbsent(root, r -> r.getAllParts().toList()); }
    public static void resetAll(ModelPart root) { List<ModelPart> parts = all(root); for (int i = 0, n = parts.size(); i < n; i++) parts.get(i).resetPose(); }
}
