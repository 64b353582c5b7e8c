/*
 * Turns navigation's move-to requests into steering requests for the Titan's flight subsystem and
 * zeroes the walking inputs so ground movement adds nothing; flight then advances only while the
 * Titan is flight-controlled.
 */
package com.jalmerel.entity.ai;

import com.jalmerel.entity.TitanEntity;

import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.phys.Vec3;

/** A Titan makes steering requests; the Titan's flight subsystem owns physics. */
public final class TitanFlightMoveControl extends MoveControl {

    private final TitanEntity titan;

    public TitanFlightMoveControl(TitanEntity titan) {
        super(titan);
        this.titan = titan;
    }

    @Override
    public void tick() {
        if (this.operation == Operation.MOVE_TO) {
            // Setting WAIT means each destination is forwarded once per navigation request, not
            // again on every tick.
            this.operation = Operation.WAIT;
            this.titan.flight().requestFromNavigation(new Vec3(this.wantedX, this.wantedY, this.wantedZ), this.speedModifier);
        }
        this.mob.setSpeed(0.0F);
        this.mob.setZza(0.0F);
        this.mob.setYya(0.0F);
        this.mob.setXxa(0.0F);
        if (this.titan.flightControlled()) {
            this.titan.flight().tick();
        }
    }
}
