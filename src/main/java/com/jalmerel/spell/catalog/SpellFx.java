/*
 * Packs a visual effect into a SpellFxPayload (kind code, spell ordinal, effect id, source and
 * target entity ids, two points, size, ticks, variant) and sends it to clients. Most senders go
 * through near(), reaching players within 96 blocks of the start point, while only() targets one
 * player. One-shot effects use id 0, lasting() takes a fresh id from a shared counter, and end()
 * reuses that id with zeroed size and ticks.
 */
package com.jalmerel.spell.catalog;

import com.jalmerel.network.SpellFxPayload;
import com.jalmerel.spell.SpellDefinition;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Senders for the spell renderer vocabulary. Effect kinds and the spell
 * travel to the client, which draws them.
 */
public final class SpellFx {

    /**
     * Kinds travel as plain ints in the payload, so renumbering one changes which effect receivers
     * draw.
     */
    public static final int BEAM = 1;
    public static final int STREAM = 2;
    public static final int LASH = 3;
    public static final int RING = 4;
    public static final int CONE = 5;
    public static final int FLASH = 6;
    public static final int PORTAL = 7;
    public static final int FIELD = 8;
    public static final int TETHER = 9;
    public static final int ARC = 10;
    public static final int PILLAR = 11;
    public static final int MARKER = 12;
    public static final int HIDE = 13;
    public static final int PLATE = 14;
    public static final int MAW = 15;
    public static final int SHELL = 16;
    public static final int VIGNETTE = 17;
    public static final int RIDGE = 18;
    public static final int MASK = 19;
    public static final int BURST = 20;
    public static final int BANDS = 21;

    /**
     * Starts at 1, so generated ids never equal 0, the id of one-shot effects; getAndIncrement
     * keeps ids distinct across threads.
     */
    private static final AtomicInteger IDS = new AtomicInteger(1);
    /**
     * Broadcast radius in blocks.
     */
    private static final double RANGE = 96.0;

    private SpellFx() {}

    public static int nextId() {
        return IDS.getAndIncrement();
    }

    private static void near(ServerLevel level, Vec3 at, SpellFxPayload payload) {
        // Passing null as the excluded player means nobody in range is skipped.
        PacketDistributor.sendToPlayersNear(level, null, at.x, at.y, at.z, RANGE, payload);
    }

    public static void send(ServerLevel level, int kind, SpellDefinition element, int id,
                            Entity source, Entity target, Vec3 from, Vec3 to, float size, int ticks) {
        send(level, kind, element, id, source, target, from, to, size, ticks, 0);
    }

    public static void send(ServerLevel level, int kind, SpellDefinition element, int id,
                            Entity source, Entity target, Vec3 from, Vec3 to,
                            float size, int ticks, int variant) {
        // A null source or target is sent as -1; coordinates are narrowed to float, and the
        // broadcast centres on from, not on to.
        near(level, from, new SpellFxPayload(kind, element.ordinal(), id,
            source == null ? -1 : source.getId(), target == null ? -1 : target.getId(),
            (float) from.x, (float) from.y, (float) from.z, (float) to.x, (float) to.y, (float) to.z,
            size, ticks, variant));
    }

    /** One-shot beam from the source entity towards the target entity. */
    public static void beam(ServerLevel level, int kind, SpellDefinition element, Entity source, Entity target,
                            Vec3 fallback, float size, int ticks) {
        // The beam starts at the source's current position; fallback fills the end-point slot
        // while the target id is still sent.
        send(level, kind, element, 0, source, target, source.position(), fallback, size, ticks);
    }

    /** Starts an effect under a fresh id and returns that id, so it can be ended early with {@link #end}. */
    public static int lasting(ServerLevel level, int kind, SpellDefinition element, Entity source, Entity target,
                              Vec3 from, Vec3 to, float size, int ticks) {
        int id = nextId();
        send(level, kind, element, id, source, target, from, to, size, ticks);
        return id;
    }

    /**
     * The stop only reaches players within 96 blocks of near, so pass a point close to where the
     * effect started, with the same kind and spell.
     */
    public static void end(ServerLevel level, int kind, SpellDefinition element, int id, Vec3 near) {
        near(level, near, new SpellFxPayload(kind, element.ordinal(), id, -1, -1,
            (float) near.x, (float) near.y, (float) near.z, 0f, 0f, 0f, 0f, 0, 0));
    }

    /** A one-shot, non-entity effect (flash, ring, goal marker). */
    public static void at(ServerLevel level, int kind, SpellDefinition element, Vec3 origin, Vec3 direction,
                          float size, int ticks) {
        // Direction fills the end-point slot, and both entity ids go out as -1.
        send(level, kind, element, 0, null, null, origin, direction, size, ticks);
    }

    /** The same effect, visible to one player only. */
    public static void only(ServerPlayer player, int kind, SpellDefinition element, Entity source, Entity target,
                            Vec3 origin, float size, int ticks) {
        // Delivery ignores distance; the end point and variant are always zero.
        PacketDistributor.sendToPlayer(player, new SpellFxPayload(kind, element.ordinal(), 0,
            source == null ? -1 : source.getId(), target == null ? -1 : target.getId(),
            (float) origin.x, (float) origin.y, (float) origin.z, 0f, 0f, 0f, size, ticks, 0));
    }
}
