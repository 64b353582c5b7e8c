package com.jalmerel.klaus;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * Keeps mobs inside the room box stored in their persistent data, checked on
 * every entity tick.
 */
@EventBusSubscriber(modid = "huntik")
public final class KlausRoom {

    /** Persistent-data key of the room box, int[6]: min xyz, max xyz. */
    public static final String KEY = "huntik.klaus_room";

    private KlausRoom() {
    }

    /** Tags the mob with its room and restricts its wandering to it. */
    public static void confine(Mob mob, BlockPos lo, BlockPos hi) {
        mob.getPersistentData().putIntArray(KEY, new int[]{
                lo.getX(), lo.getY(), lo.getZ(), hi.getX(), hi.getY(), hi.getZ()});
        restrict(mob, lo, hi);
    }

    private static void restrict(Mob mob, BlockPos lo, BlockPos hi) {
        // Home area centred on the room floor, a little smaller than the room.
        BlockPos centre = new BlockPos((lo.getX() + hi.getX()) / 2, lo.getY(),
                (lo.getZ() + hi.getZ()) / 2);
        // Half the narrower room side, less one, with a minimum of 2. For example, a room spanning
        // x 0 to 10 and z 0 to 6 gives 6/2-1, which is 2.
        int radius = Math.max(2, Math.min(hi.getX() - lo.getX(), hi.getZ() - lo.getZ()) / 2 - 1);
        // The restriction is set again only when it is missing or its centre has moved, so an
        // unchanged room does not reset it each second.
        if (!mob.hasRestriction() || !mob.getRestrictCenter().equals(centre)) {
            mob.restrictTo(centre, radius);
        }
    }

    @SubscribeEvent
    public static void onTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof Mob mob) || mob.level().isClientSide) return;
        CompoundTag data = mob.getPersistentData();
        if (!data.contains(KEY)) return;
        int[] box = data.getIntArray(KEY);
        // A box of the wrong length is ignored rather than risking an index error.
        if (box.length != 6 || !mob.isAlive()) return;
        BlockPos lo = new BlockPos(box[0], box[1], box[2]);
        BlockPos hi = new BlockPos(box[3], box[4], box[5]);

        // Reapply the restriction once a second.
        if (mob.tickCount % 20 == 0) restrict(mob, lo, hi);

        // Clamp the position into the room box.
        double pad = Math.min(0.35, mob.getBbWidth() / 2.0 + 0.05);
        double x = Mth.clamp(mob.getX(), lo.getX() + pad, hi.getX() + 1 - pad);
        // The upper bound subtracts the mob's height so that its head stays below the top of the
        // room.
        double y = Mth.clamp(mob.getY(), lo.getY(), hi.getY() + 1 - mob.getBbHeight());
        double z = Mth.clamp(mob.getZ(), lo.getZ() + pad, hi.getZ() + 1 - pad);
        if (x == mob.getX() && y == mob.getY() && z == mob.getZ()) return;

        // The mob is dismounted first so the teleport moves the mob itself rather than being
        // undone by its mount.
        if (mob.isPassenger()) mob.stopRiding();
        mob.getNavigation().stop();
        Vec3 inside = Vec3.atBottomCenterOf(new BlockPos((lo.getX() + hi.getX()) / 2,
                lo.getY(), (lo.getZ() + hi.getZ()) / 2));
        // More than three blocks out and a home is set: send it home (or to the room
        // centre if the home is malformed); otherwise just clamp it back in.
        if (Math.max(Math.abs(x - mob.getX()), Math.max(Math.abs(y - mob.getY()),
                Math.abs(z - mob.getZ()))) > 3.0 && data.contains(KEY + ".home")) {
            int[] home = data.getIntArray(KEY + ".home");
            Vec3 spot = home.length != 3 ? inside
                    : Vec3.atBottomCenterOf(new BlockPos(home[0], home[1], home[2]));
            mob.teleportTo(spot.x, spot.y, spot.z);
        } else {
            mob.teleportTo(x, y, z);
        }
        mob.setDeltaMovement(Vec3.ZERO);
        mob.fallDistance = 0.0F;
    }

    /** Remembers the spot a mob found far outside its room is sent back to. */
    public static void home(Mob mob, BlockPos chair) {
        mob.getPersistentData().putIntArray(KEY + ".home",
                new int[]{chair.getX(), chair.getY(), chair.getZ()});
    }
}
