package com.jalmerel.titan.behemoth;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.control.MoveControl;

/** Turns like a mass, not a dog. Caps the turn rate in {@code rotlerp}, where it actually applies. */
public final class BehemothMoveControl extends MoveControl {
    public BehemothMoveControl(Mob mob) {
        super(mob);
    }

    @Override
    protected float rotlerp(float current, float desired, float maximumChange) {
        // The Behemoth's turn cap replaces the caller's limit only when it is smaller, so a
        // gentler request is kept.
        return super.rotlerp(current, desired, Math.min(maximumChange, BehemothTuning.MAX_BODY_TURN));
    }
}
