/*
 * Keeps a shared, ordered registry of gaze defenses and folds their answers into one result for a
 * target, source and ability. Defenses are asked in registration order, and the first that answers
 * BLOCK or REFLECT decides.
 */
package com.jalmerel.titan.gaze;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.world.entity.LivingEntity;

public interface GazeDefense {

    enum Result { NONE, BLOCK, REFLECT }

    /**
     * Copy-on-write, so a defense can be registered while resolve is iterating; the running loop
     * keeps its old snapshot.
     */
    List<GazeDefense> DEFENSES = new CopyOnWriteArrayList<>();

    Result defend(LivingEntity target, LivingEntity source, GazeAbility ability);

    static void register(GazeDefense defense) {
        DEFENSES.add(defense);
    }

    static Result resolve(LivingEntity target, LivingEntity source, GazeAbility ability) {
        for (GazeDefense defense : DEFENSES) {
            Result result = defense.defend(target, source, ability);
            // Returning here even when the result maps to NONE means a REFLECT answer always ends
            // the search; for STONEGAZE, which is not reflectable but is blockable, it becomes
            // BLOCK.
            if (result == Result.REFLECT) {
                if (ability.reflectable()) {
                    return Result.REFLECT;
                }
                // A gaze that cannot be reflected may still be stopped by the reflecting defense
                return ability.blockableByReflection() ? Result.BLOCK : Result.NONE;
            }
            if (result == Result.BLOCK) {
                return Result.BLOCK;
            }
        }
        return Result.NONE;
    }
}
