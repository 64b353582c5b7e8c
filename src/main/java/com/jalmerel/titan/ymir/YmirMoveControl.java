package com.jalmerel.titan.ymir;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.control.MoveControl;

/** Move control that turns at most 7 degrees per step. */
public final class YmirMoveControl extends MoveControl {

    public YmirMoveControl(Mob mob) {
        super(mob);
    }

    /**
     * Caps the turn rate at 7 degrees per step but never raises a slower requested rate, so heavy
     * Titans turn gradually.
     */
    @Override
    protected float rotlerp(float now, float wanted, float turnSpeed) {
        return super.rotlerp(now, wanted, Math.min(turnSpeed, YmirTuning.MAX_BODY_TURN));
    }
}
