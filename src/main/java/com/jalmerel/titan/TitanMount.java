/*
 * Lets an owner ride Shakrit and fly it: canMount gates boarding, seat places the rider on the
 * back, and steer moves the Titan toward the rider's input each call. The shared inputUp and
 * inputDown flags supply the climb and descend input that steer reads.
 */
package com.jalmerel.titan;

import com.jalmerel.entity.TitanEntity;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class TitanMount {
    /** Steering speeds and the velocity blend factor. */
    public static final double CRUISE = .85, SPRINT = 1.55, CLIMB = .55, ACCELERATION = .12;
    /**
     * Seat offsets are in model pixels and scaled by renderScale / 16.
     */
    private static final double SEAT_UP_PX = 100.0;
    private static final double SEAT_FORWARD_PX = 72.0;
    private static final double SEAT_RIGHT_PX = 3.5;
    /**
     * Static and volatile, so they are shared by every ridden Titan and written from another
     * thread.
     */
    public static volatile boolean inputUp, inputDown;
    private TitanMount() {}

    /** Only Shakrit can be ridden. */
    public static boolean mountable(TitanEntity titan) { return titan.definition() == TitanDefinition.SHAKRIT; }

    /**
     * Only the owner may mount, and only while the Titan carries no rider and is free of control.
     */
    public static boolean canMount(TitanEntity titan, Player player) {
        return mountable(titan) && titan.isAlive()
                && !titan.isRecalling() && !TitanControl.controlled(titan) && !titan.isGuardian()
                && player.getUUID().equals(titan.getOwnerUUID())
                && !titan.isVehicle() && !player.isPassenger() && !player.isSpectator();
    }

    /** Rider seat on the Titan's back, following its body yaw. */
    public static Vec3 seat(TitanEntity titan) {
        // With a renderScale of 16 the scale is 1, putting the seat 100 px up and 72 px forward.
        double scale = titan.definition().renderScale() / 16.0;
        float yaw = titan.yBodyRot * ((float) Math.PI / 180F);
        double forward = SEAT_FORWARD_PX * scale;
        double right = SEAT_RIGHT_PX * scale;
        double fx = -Mth.sin(yaw), fz = Mth.cos(yaw);
        // Right vector is the forward vector turned a quarter around the vertical axis.
        double rx = -fz, rz = fx;
        return titan.position().add(fx * forward + rx * right, SEAT_UP_PX * scale, fz * forward + rz * right);
    }

    /** Blends the Titan's velocity toward the rider's input. */
    public static void steer(TitanEntity titan, Player pilot) {
        titan.setYRot(pilot.getYRot()); titan.yRotO = titan.getYRot(); titan.setXRot(0);
        titan.yBodyRot = titan.getYRot(); titan.yHeadRot = titan.getYRot();
        float forward = pilot.zza, strafe = pilot.xxa;
        Vec3 look = pilot.getLookAngle(); Vec3 f = new Vec3(look.x, 0, look.z);
        f = f.lengthSqr() < 1.0E-6 ? Vec3.ZERO : f.normalize();
        Vec3 r = new Vec3(-f.z, 0, f.x);
        double speed = pilot.isSprinting() ? SPRINT : CRUISE;
        // Strafe input is inverted to suit this right vector and damped to 70%.
        Vec3 horizontal = f.scale(forward).add(r.scale(-strafe * .7));
        double vertical = (inputUp ? 1 : 0) - (inputDown ? 1 : 0);
        // Only lengths above 1 are normalized, so diagonal input is no faster while gentle input
        // stays gentle.
        Vec3 desired = (horizontal.lengthSqr() > 1 ? horizontal.normalize() : horizontal).scale(speed)
                .add(0, vertical * CLIMB, 0);
        Vec3 velocity = titan.getDeltaMovement();
        titan.setDeltaMovement(velocity.add(desired.subtract(velocity).scale(ACCELERATION)));
        pilot.resetFallDistance(); titan.resetFallDistance();
    }
}
