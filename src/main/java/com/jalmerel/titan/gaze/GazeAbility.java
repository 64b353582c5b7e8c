/*
 * Identifies a gaze ability and says how reflecting defenses treat it.
 */
package com.jalmerel.titan.gaze;

public record GazeAbility(String id, boolean reflectable, boolean blockableByReflection) {
    public static final GazeAbility STONEGAZE = new GazeAbility("stonegaze", false, true);
}
