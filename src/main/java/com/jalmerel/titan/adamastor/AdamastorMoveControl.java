/*
 * Caps how far the mob's rotation can swing per step: rotlerp passes the smaller of the requested
 * limit and MAX_BODY_TURN, which is 6 degrees, to the vanilla interpolation.
 */
package com.jalmerel.titan.adamastor;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.control.MoveControl;

public final class AdamastorMoveControl extends MoveControl {

    public AdamastorMoveControl(Mob mob) {
        super(mob);
    }

    @Override
    protected float rotlerp(float current, float target, float max) {
        return super.rotlerp(current, target, Math.min(max, AdamastorTuning.MAX_BODY_TURN));
    }
}
