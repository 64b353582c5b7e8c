/*
 * Builds and sends server-side particle effects for spell casts, ongoing buffs, projectile trails
 * and impacts, with each effect followed by a matching call into SpellSoundscape where one is
 * made. The dust colour palette is built once at class load, and the public entry points pick a
 * shape by spell, using helpers that compute point positions and funnel every emission through
 * send, which calls ServerLevel.sendParticles. tickPlayer is meant to run every player tick and
 * only emits on every fourth one, while projectileTrail and projectileImpact run off the
 * projectile's own state. Catalog spells skip the per-spell switches and get a single
 * aura-coloured effect.
 */
package com.jalmerel.spell;

import com.jalmerel.entity.SpellProjectileEntity;
import com.jalmerel.seeker.SeekerManager;
import com.jalmerel.spell.catalog.CatalogSpells;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Only static members; the private constructor below keeps the class from being instantiated.
 */
public final class SpellVfx {
    /**
     * Each palette entry is built once by dust(); for example 0xFF7608 unpacks to red 255/255 =
     * 1.0, green 118/255 ≈ 0.463 and blue 8/255 ≈ 0.031, drawn at scale 0.82.
     */
    private static final DustParticleOptions BOLT_ORANGE = dust(0xFF7608, 0.82F);
    private static final DustParticleOptions BOLT_CORE = dust(0xFFF0A8, 0.62F);
    private static final DustParticleOptions DRAGON_RED = dust(0xDC1428, 0.88F);
    private static final DustParticleOptions DRAGON_ORANGE = dust(0xFF6A10, 0.7F);
    private static final DustParticleOptions HYPER_BLUE = dust(0x167DFF, 0.76F);
    private static final DustParticleOptions HYPER_CYAN = dust(0x43E8FF, 0.62F);
    private static final DustParticleOptions GUARD_ORANGE = dust(0xFF9D35, 0.82F);
    private static final DustParticleOptions GUARD_PINK = dust(0xFF70B7, 0.66F);
    private static final DustParticleOptions RAY_ORANGE = dust(0xFF9518, 0.78F);
    private static final DustParticleOptions RAY_CORE = dust(0xFFF7D6, 0.58F);
    private static final DustParticleOptions ICARUS_BLUE = dust(0x39AFFF, 0.82F);
    private static final DustParticleOptions ICARUS_CORE = dust(0xD7F5FF, 0.58F);
    private static final DustParticleOptions FROST_BLUE = dust(0x74D9FF, 0.78F);
    private static final DustParticleOptions FROST_WHITE = dust(0xF4FDFF, 0.62F);
    private static final DustParticleOptions NULL_RED = dust(0xE10F2A, 0.82F);
    private static final DustParticleOptions NULL_DARK = dust(0x260008, 0.58F);
    private static final DustParticleOptions DARKWAVE_BLACK = dust(0x030307, 1.05F);
    private static final DustParticleOptions DARKWAVE_EDGE = dust(0x252532, 0.72F);
    private static final DustParticleOptions FEATHER_GOLD = dust(0xFFE879, 0.72F);
    private static final DustParticleOptions FEATHER_RED = dust(0xFF6642, 0.58F);
    private static final DustParticleOptions FEATHER_CORE = dust(0xFFFBE0, 0.54F);
    private static final DustParticleOptions NEWLIFE_GREEN = dust(0x00FF00, 0.8F);
    private static final DustParticleOptions NEWLIFE_WHITE = dust(0xFFFFFF, 0.6F);
    private static final DustParticleOptions EVERFIGHT_RED = dust(0xFF0000, 0.8F);
    private static final DustParticleOptions EVERFIGHT_GOLD = dust(0xFFD700, 0.62F);
    private static final DustParticleOptions TELEKINESIS_PURPLE = dust(0xD8248E, 0.6F);
    private static final DustParticleOptions TELEKINESIS_PINK = dust(0xFF6642, 0.5F);
    private static final DustParticleOptions FARSLIP_TEAL = dust(0x90FF90, 0.45F);
    private static final DustParticleOptions FARSLIP_LIGHT = dust(0xF2F36B, 0.35F);

    private SpellVfx() {
    }

    /**
     * Spells with no case here get no particles but still reach the sound call after the switch.
     * FEATHERDROP's cast bubble uses rotation 0 and the denser cast layout.
     */
    public static void cast(ServerPlayer player, SpellDefinition spell) {
        ServerLevel level = player.serverLevel();
        switch (spell) {
            case BOLTFLARE -> boltflareHand(level, player);
            case DRAGONFIST -> dragonfistHand(level, player, true);
            case RAYPULSE -> raypulseHand(level, player);
            case AUGERFROST -> augerfrostHand(level, player);
            case NULLCURSE -> nullcurseHand(level, player);
            case DARKWAVE -> darkwaveHand(level, player);
            case FEATHERDROP -> featherBubble(level, player, 0.0, true);
            case TELEKINESIS -> telekinesisHand(level, player);
            case FARSLIP -> farslipHand(level, player);
            case NEWLIFE -> newlifeHand(level, player);
            case EVERFIGHT -> everfightHand(level, player);
            case FRIENDFACE -> friendfaceHand(level, player);
            case HIDESIGHT -> hidesightHand(level, player);
            case BREAKSPELL -> breakspellHand(level, player);
            case POWERSCAN -> powerscanHand(level, player);
            case TOUCHRAM -> touchramHand(level, player);
            case DARKVOID -> darkvoidHand(level, player);
            default -> {
            }
        }
        // Runs after the particles for every spell, including the default branch.
        SpellSoundscape.cast(level, player, spell);
    }

    /**
     * The tickCount % 4 test throttles both buff effects to every fourth tick. The feather
     * bubble's rotation is tickCount * 0.08, so each emission turns it 0.32 radians further; at
     * tick 100 the rotation is 8.0.
     */
    public static void tickPlayer(ServerPlayer player) {
        if (player.tickCount % 4 == 0 && SeekerManager.isDragonfistArmed(player)) {
            dragonfistHand(player.serverLevel(), player, false);
        }
        if (player.tickCount % 4 == 0 && SeekerManager.isFeatherdropActive(player)) {
            featherBubble(player.serverLevel(), player, player.tickCount * 0.08, false);
        }
    }

    /**
     * Emits no particles; the HONORGUARD sound plays only when strike is true.
     */
    public static void honorguard(ServerLevel level, LivingEntity entity, boolean strike) {
        if (strike) {
            SpellSoundscape.cast(level, entity, SpellDefinition.HONORGUARD);
        }
    }

    /**
     * Returns early outside a ServerLevel, because sendParticles is only reachable on the server
     * level.
     */
    public static void projectileTrail(SpellProjectileEntity projectile) {
        if (!(projectile.level() instanceof ServerLevel level)) {
            return;
        }
        Vec3 center = projectile.position();
        Vec3 velocity = projectile.getDeltaMovement();
        // Below a squared speed of 1.0E-5 the velocity is too short to normalise into a usable
        // direction, so a fixed x axis stands in as the sideways vector.
        Vec3 side = velocity.lengthSqr() > 1.0E-5 ? safeSide(velocity.normalize()) : new Vec3(1.0, 0.0, 0.0);
        // The phase advances 0.9 radians per tick of projectile age, driving the sine and cosine
        // offsets below.
        double wave = projectile.tickCount * 0.9;

        // Checked before the catalog and the switch, and it returns, so this bolt never also draws
        // its spell's trail.
        if (projectile.isIcarusBlindingBolt()) {
            send(level, ICARUS_BLUE, center, 3, 0.045, 0.045, 0.045, 0.0);
            send(level, ICARUS_CORE, center, 1, 0.015, 0.015, 0.015, 0.0);
            send(level, ParticleTypes.ELECTRIC_SPARK, center.add(side.scale(Math.sin(wave) * 0.18)), 1, 0.04, 0.04, 0.04, 0.01);
            return;
        }

        // Catalog spells draw a single particle in their aura colour.
        if (CatalogSpells.handles(projectile.spell())) {
            send(level, dust(projectile.spell().auraColor(), 0.6F),
                center, 1, 0.05, 0.05, 0.05, 0.0);
            return;
        }

        // Built-in spells without a case here leave no trail.
        switch (projectile.spell()) {
            case BOLTFLARE -> {
                send(level, BOLT_ORANGE, center, 2, 0.08, 0.08, 0.08, 0.0);
                send(level, BOLT_CORE, center, 1, 0.02, 0.02, 0.02, 0.0);
                send(level, ParticleTypes.SMALL_FLAME, center, 2, 0.1, 0.1, 0.1, 0.02);
            }
            case RAYPULSE -> {
                send(level, RAY_CORE, center, 2, 0.04, 0.04, 0.04, 0.0);
                // The two strands use opposite sine signs, so they mirror each other across the
                // flight line and cross at the centre every half cycle.
                send(level, RAY_ORANGE, center.add(side.scale(Math.sin(wave) * 0.22)), 1, 0.0, 0.0, 0.0, 0.0);
                send(level, RAY_ORANGE, center.add(side.scale(-Math.sin(wave) * 0.22)), 1, 0.0, 0.0, 0.0, 0.0);
                send(level, ParticleTypes.ELECTRIC_SPARK, center, 1, 0.12, 0.12, 0.12, 0.02);
            }
            case AUGERFROST -> {
                send(level, FROST_BLUE, center, 2, 0.10, 0.10, 0.10, 0.0);
                send(level, ParticleTypes.SNOWFLAKE, center, 3, 0.18, 0.18, 0.18, 0.015);
            }
            case NULLCURSE -> {
                send(level, NULL_RED, center, 2, 0.08, 0.08, 0.08, 0.0);
                // Sideways sine plus vertical cosine, both at 0.30, puts the dark particle on a
                // circle around the path; at wave 0 it sits 0.30 straight above the centre.
                Vec3 spin = side.scale(Math.sin(wave) * 0.30).add(0.0, Math.cos(wave) * 0.30, 0.0);
                send(level, NULL_DARK, center.add(spin), 1, 0.0, 0.0, 0.0, 0.0);
                send(level, ParticleTypes.SMOKE, center, 1, 0.08, 0.08, 0.08, 0.0);
            }
            case DARKWAVE -> {
                // Without motion the trail falls back to the z axis so the cross product below
                // still has a direction.
                Vec3 travel = velocity.lengthSqr() > 1.0E-5 ? velocity.normalize() : new Vec3(0.0, 0.0, 1.0);
                // side x travel is perpendicular to both, giving a third axis for the small
                // vertical wobble.
                Vec3 up = side.cross(travel).normalize();
                // Five samples step back 0.24 each, reaching 0.96 behind the head; each sample
                // lags the phase by 0.85 radians, so the sideways swing travels back along the
                // trail. The offset is applied with both signs for two black strands around an
                // edge particle on the axis.
                for (int i = 0; i < 5; i++) {
                    Vec3 base = center.subtract(travel.scale(i * 0.24));
                    Vec3 offset = side.scale(Math.sin(wave - i * 0.85) * 0.48).add(up.scale(Math.cos(wave - i * 0.85) * 0.12));
                    send(level, DARKWAVE_BLACK, base.add(offset), 1, 0.015, 0.015, 0.015, 0.0);
                    send(level, DARKWAVE_BLACK, base.subtract(offset), 1, 0.015, 0.015, 0.015, 0.0);
                    send(level, DARKWAVE_EDGE, base, 1, 0.025, 0.025, 0.025, 0.0);
                }
                send(level, ParticleTypes.LARGE_SMOKE, center, 2, 0.12, 0.12, 0.12, 0.01);
            }
            case DARKVOID -> {
                // This dust option is built on every call rather than taken from the palette.
                send(level, dust(0x7B1FA2, 0.7F), center, 2, 0.08, 0.08, 0.08, 0.0);
                send(level, ParticleTypes.PORTAL, center, 2, 0.10, 0.10, 0.10, 0.4);
                send(level, ParticleTypes.SMOKE, center, 1, 0.08, 0.08, 0.08, 0.0);
            }
            case BLADEWAVE -> {
                send(level, DARKWAVE_BLACK, center, 1, 0.12, 0.04, 0.12, 0.0);
                send(level, dust(0x5A3CFF, 0.55F), center, 1, 0.30, 0.06, 0.30, 0.0);
            }
            default -> {
            }
        }
    }

    /**
     * target is only inspected for NULLCURSE; an instanceof test is false for null, so a null
     * target just skips the ward.
     */
    public static void projectileImpact(SpellProjectileEntity projectile, Vec3 impact, Entity target) {
        if (!(projectile.level() instanceof ServerLevel level)) {
            return;
        }
        // Plays its own impact sound and returns, so the shared sound call at the end does not
        // fire twice.
        if (projectile.isIcarusBlindingBolt()) {
            radialBurst(level, impact, ICARUS_BLUE, 38, 1.15);
            ring(level, impact, ICARUS_CORE, 1.30, 28, 0.20);
            burst(level, impact, ParticleTypes.ELECTRIC_SPARK, 26, 0.55, 0.55, 0.16);
            SpellSoundscape.impact(level, impact, projectile.spell());
            return;
        }
        // Catalog spells get a small burst in their aura colour.
        if (CatalogSpells.handles(projectile.spell())) {
            radialBurst(level, impact, dust(projectile.spell().auraColor(), 0.75F), 16, 0.6);
            SpellSoundscape.impact(level, impact, projectile.spell());
            return;
        }
        switch (projectile.spell()) {
            case BOLTFLARE -> {
                radialBurst(level, impact, BOLT_ORANGE, 36, 1.0);
                burst(level, impact, ParticleTypes.FLAME, 26, 0.5, 0.5, 0.14);
            }
            case RAYPULSE -> {
                radialBurst(level, impact, RAY_ORANGE, 36, 1.1);
                ring(level, impact, RAY_CORE, 1.25, 28, 0.18);
                burst(level, impact, ParticleTypes.ELECTRIC_SPARK, 24, 0.55, 0.55, 0.15);
            }
            case AUGERFROST -> {
                snowflake(level, impact, FROST_BLUE, FROST_WHITE, 1.45);
                burst(level, impact, ParticleTypes.ITEM_SNOWBALL, 32, 0.7, 0.7, 0.12);
            }
            case NULLCURSE -> {
                // The broken-ward ring appears only when the hit entity is a player with
                // Honorguard active; its rotation comes from the projectile's age at 0.1 radians
                // per tick.
                if (target instanceof ServerPlayer player && SeekerManager.isHonorguardActive(player)) {
                    brokenWard(level, impact, 1.4, projectile.tickCount * 0.1);
                }
                radialBurst(level, impact, NULL_RED, 32, 1.1);
                burst(level, impact, ParticleTypes.SMOKE, 8, 0.35, 0.35, 0.02);
            }
            case DARKWAVE -> darkwaveImpact(level, impact);
            case DARKVOID -> darkvoidImpact(level, impact);
            case BLADEWAVE -> {
                radialBurst(level, impact, dust(0x4B2CFF, 0.75F), 18, 0.7);
                burst(level, impact, DARKWAVE_BLACK, 10, 0.30, 0.20, 0.02);
            }
            default -> {
            }
        }
        // Reached by every switch branch, including spells with no particle case.
        SpellSoundscape.impact(level, impact, projectile.spell());
    }

    /**
     * The burst is centred at 55% of the target's bounding-box height; for a 1.8-tall target that
     * is 0.99 above its feet.
     */
    public static void dragonfistImpact(ServerPlayer player, LivingEntity target) {
        ServerLevel level = player.serverLevel();
        Vec3 impact = target.position().add(0.0, target.getBbHeight() * 0.55, 0.0);
        radialBurst(level, impact, DRAGON_RED, 42, 1.35);
        ring(level, impact, DRAGON_ORANGE, 1.45, 28, 0.25);
        burst(level, impact, ParticleTypes.FLAME, 28, 0.55, 0.65, 0.18);
        SpellSoundscape.dragonfistImpact(level, impact);
    }

    /**
     * Centred 0.10 above the feet so the two concentric rings, 1.50 and 1.10 wide, sit just above
     * the ground.
     */
    public static void featherdropLanding(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        Vec3 landing = player.position().add(0.0, 0.10, 0.0);
        ring(level, landing, FEATHER_GOLD, 1.50, 32, 0.08);
        ring(level, landing, FEATHER_CORE, 1.10, 24, 0.05);
        burst(level, landing, ParticleTypes.CLOUD, 12, 0.65, 0.10, 0.05);
        SpellSoundscape.featherdropLanding(level, landing);
    }

    /**
     * Six spokes 60 degrees apart radiate in the plane facing the look direction, each with points
     * at 0.13, 0.26 and 0.39 from the palm; the innermost point of each spoke uses the core
     * colour.
     */
    private static void boltflareHand(ServerLevel level, ServerPlayer player) {
        Vec3 palm = rightHand(player);
        magicSphere(level, palm, BOLT_ORANGE, BOLT_CORE, 0.35, 32);
        Vec3 forward = player.getLookAngle().normalize();
        Vec3 side = safeSide(forward);
        // side is perpendicular to forward and so is up, so side and up span the plane facing the
        // player's gaze.
        Vec3 up = side.cross(forward).normalize();
        for (int spoke = 0; spoke < 6; spoke++) {
            double angle = spoke * Mth.TWO_PI / 6.0;
            for (int step = 1; step <= 3; step++) {
                Vec3 point = palm.add(side.scale(Math.cos(angle) * step * 0.13)).add(up.scale(Math.sin(angle) * step * 0.13));
                send(level, step == 1 ? BOLT_CORE : BOLT_ORANGE, point, 1, 0.0, 0.0, 0.0, 0.0);
            }
        }
        send(level, ParticleTypes.SMALL_FLAME, palm, 7, 0.14, 0.16, 0.14, 0.018);
    }

    /**
     * cast true gives the full burst on casting; false gives the lighter refresh used every fourth
     * tick while armed, with a smaller sphere (0.27, 10 points) and fewer loose particles.
     */
    private static void dragonfistHand(ServerLevel level, ServerPlayer player, boolean cast) {
        Vec3 fist = rightHand(player);
        magicSphere(level, fist, DRAGON_RED, DRAGON_ORANGE, cast ? 0.35 : 0.27, cast ? 30 : 10);
        send(level, DRAGON_ORANGE, fist, cast ? 8 : 3, 0.13, 0.13, 0.13, 0.0);
        send(level, ParticleTypes.SMALL_FLAME, fist, cast ? 5 : 2, 0.14, 0.15, 0.14, 0.012);
    }

    /**
     * Draws one column per leg, 0.20 to either side of the feet. Each column climbs 0.10 per
     * segment and leans back by (k % 3) * 0.04, and a second line of points trails behind the leg.
     */
    private static void hyperstrideLegs(ServerLevel level, ServerPlayer player, boolean cast) {
        Vec3 forward = horizontalForward(player);
        Vec3 side = safeSide(forward);
        int segments = cast ? 10 : 5;
        int line = cast ? 8 : 4;
        for (double sign : new double[] {-1.0, 1.0}) {
            Vec3 legTop = player.position().add(side.scale(sign * 0.20)).add(0.0, 0.08, 0.0);
            for (int k = 0; k < segments; k++) {
                Vec3 point = legTop.add(0.0, k * 0.10, 0.0).subtract(forward.scale((k % 3) * 0.04));
                send(level, (k % 3 == 0) ? HYPER_CYAN : HYPER_BLUE, point, 1, 0.025, 0.035, 0.025, 0.0);
            }
            for (int k = 1; k <= line; k++) {
                // Trailing spacing is 0.15 on cast and 0.20 otherwise; the last cast point (k = 8)
                // lands 1.2 behind the leg, bobbing up by (k % 3) * 0.07.
                Vec3 point = legTop.subtract(forward.scale(k * (cast ? 0.15 : 0.20))).add(0.0, (k % 3) * 0.07, 0.0);
                send(level, (k % 2 == 0) ? HYPER_CYAN : HYPER_BLUE, point, 1, 0.02, 0.025, 0.02, 0.0);
            }
        }
        send(level, ParticleTypes.ELECTRIC_SPARK, player.position().add(0.0, 0.25, 0.0), cast ? 7 : 2, 0.30, 0.35, 0.30, 0.01);
    }

    private static void raypulseHand(ServerLevel level, ServerPlayer player) {
        Vec3 palm = rightHand(player);
        Vec3 forward = player.getLookAngle().normalize();
        magicSphere(level, palm, RAY_ORANGE, RAY_CORE, 0.30, 28);
        // Two rings face along the gaze; the second sits 0.08 further forward, is smaller and is
        // rotated 45 degrees so its points fall between the first ring's.
        orientedRing(level, palm, forward, RAY_ORANGE, 0.40, 28, 0.0);
        orientedRing(level, palm.add(forward.scale(0.08)), forward, RAY_CORE, 0.26, 20, Mth.PI / 4.0F);
        send(level, ParticleTypes.ELECTRIC_SPARK, palm, 8, 0.18, 0.18, 0.18, 0.018);
    }

    private static void augerfrostHand(ServerLevel level, ServerPlayer player) {
        Vec3 palm = rightHand(player);
        Vec3 forward = player.getLookAngle().normalize();
        magicSphere(level, palm, FROST_BLUE, FROST_WHITE, 0.38, 34);
        // Six spokes of four steps each out to 0.36, drawn in the plane facing the look direction.
        orientedSpokes(level, palm, forward, FROST_BLUE, FROST_WHITE, 0.36, 6, 4);
        send(level, ParticleTypes.SNOWFLAKE, palm, 10, 0.20, 0.20, 0.20, 0.012);
    }

    private static void nullcurseHand(ServerLevel level, ServerPlayer player) {
        Vec3 palm = rightHand(player);
        magicSphere(level, palm, NULL_RED, NULL_DARK, 0.35, 30);
        send(level, NULL_RED, palm, 10, 0.17, 0.17, 0.17, 0.0);
        send(level, ParticleTypes.SMOKE, palm, 7, 0.18, 0.18, 0.18, 0.008);
    }

    private static void darkwaveHand(ServerLevel level, ServerPlayer player) {
        Vec3 palm = rightHand(player);
        Vec3 forward = player.getLookAngle().normalize();
        magicSphere(level, palm, DARKWAVE_BLACK, DARKWAVE_EDGE, 0.42, 38);
        orientedRing(level, palm, forward, DARKWAVE_BLACK, 0.48, 32, 0.0);
        // The inner ring's pi/6 phase offsets its points from the outer ring's.
        orientedRing(level, palm.add(forward.scale(0.12)), forward, DARKWAVE_EDGE, 0.34, 24, Math.PI / 6.0);
        send(level, ParticleTypes.LARGE_SMOKE, palm, 9, 0.20, 0.20, 0.20, 0.012);
    }

    /**
     * The arms lie in the world x-y plane (z is never offset), so the flake faces along z whatever
     * the impact direction. Points sit at radius * step / 6; for radius 1.45 they run from about
     * 0.24 to 1.45.
     */
    private static void snowflake(ServerLevel level, Vec3 center, ParticleOptions blue, ParticleOptions white, double radius) {
        for (int arm = 0; arm < 6; arm++) {
            double angle = arm * Mth.TWO_PI / 6.0;
            for (int step = 1; step <= 6; step++) {
                double distance = radius * step / 6.0;
                send(level, blue, center.add(Math.cos(angle) * distance, Math.sin(angle) * distance, 0.0), 1, 0.0, 0.0, 0.0, 0.0);
            }
        }
        send(level, white, center, 6, 0.12, 0.12, 0.12, 0.0);
    }

    /**
     * Draws a 32-slot circle in the world x-y plane and skips slots where i % 8 is 3 or 4, leaving
     * four two-slot gaps and 24 drawn points.
     */
    private static void brokenWard(ServerLevel level, Vec3 center, double radius, double rotation) {
        for (int i = 0; i < 32; i++) {
            if (i % 8 == 3 || i % 8 == 4) continue;
            double angle = rotation + i * Mth.TWO_PI / 32.0;
            Vec3 point = center.add(Math.cos(angle) * radius, Math.sin(angle) * radius, 0.0);
            // Every third slot index uses the dark colour, the rest red.
            send(level, i % 3 == 0 ? NULL_DARK : NULL_RED, point, 1, 0.0, 0.0, 0.0, 0.0);
        }
        for (int fracture = 0; fracture < 4; fracture++) {
            // Slot 3.5 is midway between the skipped slots 3 and 4, so each crack runs outward
            // through a gap. Its four points sit 0.18 apart beyond the radius; for radius 1.4 they
            // span 1.58 to 2.12.
            double angle = rotation + (fracture * 8 + 3.5) * Mth.TWO_PI / 32.0;
            for (int step = 1; step <= 4; step++) {
                double distance = radius + step * 0.18;
                send(level, NULL_RED, center.add(Math.cos(angle) * distance, Math.sin(angle) * distance, 0.0), 1, 0.0, 0.0, 0.0, 0.0);
            }
        }
    }

    /**
     * Builds a sphere of latitude rings 1.15 above the feet with radius 1.34. Cast uses 9 rings of
     * 16 points, and the tick refresh uses 5 rings of 10.
     */
    private static void featherBubble(ServerLevel level, ServerPlayer player, double rotation, boolean cast) {
        Vec3 center = player.position().add(0.0, 1.15, 0.0);
        int rings = cast ? 9 : 5;
        int feathers = cast ? 16 : 10;
        double yRadius = 1.34;
        for (int ring = 0; ring < rings; ring++) {
            // Maps ring indices evenly onto -1..1; with 9 rings y steps by 0.25. A single ring
            // would sit at the equator instead of dividing by zero.
            double y = rings == 1 ? 0.0 : -1.0 + (ring * 2.0) / (rings - 1.0);
            double ringY = y * yRadius;
            // The ring radius shrinks toward the poles; at y = 0.5 it is sqrt(0.75) * 1.34 ≈ 1.16
            // at height 0.67, and at y = ±1 every point of the ring collapses onto the pole.
            double ringRadius = Math.sqrt(Math.max(0.0, 1.0 - y * y)) * yRadius;
            for (int feather = 0; feather < feathers; feather++) {
                // Each ring is twisted 0.18 radians relative to the one below, on top of the
                // overall rotation.
                double angle = rotation + feather * Mth.TWO_PI / feathers + ring * 0.18;
                Vec3 point = center.add(Math.cos(angle) * ringRadius, ringY, Math.sin(angle) * ringRadius);
                // The colour index floorMod(feather + 3 * ring, 12) selects red at 0, core at 3, 6
                // and 9, and gold otherwise; for example feather 3 on ring 3 gives 12 mod 12 = 0,
                // so red.
                int color = Math.floorMod(feather + ring * 3, 12);
                send(level, color == 0 ? FEATHER_RED : (color % 3 == 0 ? FEATHER_CORE : FEATHER_GOLD), point, 1, 0.0, 0.0, 0.0, 0.0);
            }
        }
        if (cast) {
            send(level, FEATHER_CORE, center, 14, 0.80, 1.00, 0.80, 0.0);
            send(level, ParticleTypes.END_ROD, center, 8, 0.72, 0.95, 0.72, 0.004);
        }
    }

    /**
     * Points are spread over the sphere as a spiral: latitude falls evenly from 1 - 1/points to
     * -(1 - 1/points), and longitude advances by a fixed angle each point. With 30 points the
     * first sits at latitude ≈ 0.967. Every fifth point uses the secondary option.
     */
    private static void magicSphere(ServerLevel level, Vec3 center, ParticleOptions primary, ParticleOptions secondary, double radius, int points) {
        for (int i = 0; i < points; i++) {
            double longitude = i * 2.399963229728653;
            double latitude = 1.0 - (2.0 * (i + 0.5)) / points;
            // The clamp keeps rounding from producing a negative square-root argument at the
            // poles.
            double ring = Math.sqrt(Math.max(0.0, 1.0 - latitude * latitude));
            Vec3 point = center.add(
                Math.cos(longitude) * ring * radius,
                latitude * radius,
                Math.sin(longitude) * ring * radius
            );
            send(level, i % 5 == 0 ? secondary : primary, point, 1, 0.0, 0.0, 0.0, 0.0);
        }
        // The core fill uses points / 6 particles but never fewer than 3; with 10 points, 10 / 6 =
        // 1 is raised to 3. The spread is 16% of the radius.
        send(level, secondary, center, Math.max(3, points / 6), radius * 0.16, radius * 0.16, radius * 0.16, 0.0);
    }

    /**
     * The circle lies in the plane perpendicular to axis. side comes from safeSide and up from
     * side x axis, so both are unit length and perpendicular to the axis.
     */
    private static void orientedRing(ServerLevel level, Vec3 center, Vec3 axis, ParticleOptions particle, double radius, int points, double phase) {
        Vec3 side = safeSide(axis);
        Vec3 up = side.cross(axis).normalize();
        for (int i = 0; i < points; i++) {
            double angle = phase + i * Mth.TWO_PI / points;
            Vec3 point = center.add(side.scale(Math.cos(angle) * radius)).add(up.scale(Math.sin(angle) * radius));
            send(level, particle, point, 1, 0.0, 0.0, 0.0, 0.0);
        }
    }

    /**
     * Points sit at radius * step / steps; radius 0.36 with 4 steps gives 0.09, 0.18, 0.27 and
     * 0.36. The innermost point of each spoke uses the inner option.
     */
    private static void orientedSpokes(ServerLevel level, Vec3 center, Vec3 axis, ParticleOptions outer, ParticleOptions inner, double radius, int spokes, int steps) {
        Vec3 side = safeSide(axis);
        Vec3 up = side.cross(axis).normalize();
        for (int spoke = 0; spoke < spokes; spoke++) {
            double angle = spoke * Mth.TWO_PI / spokes;
            for (int step = 1; step <= steps; step++) {
                double distance = radius * step / steps;
                Vec3 point = center.add(side.scale(Math.cos(angle) * distance)).add(up.scale(Math.sin(angle) * distance));
                send(level, step == 1 ? inner : outer, point, 1, 0.0, 0.0, 0.0, 0.0);
            }
        }
    }

    /**
     * Computes six corners, then draws each edge at fractions 0, 1/3 and 2/3, so each corner is
     * drawn once by the edge that starts there: 18 particles in all.
     */
    private static void hexPanel(ServerLevel level, Vec3 center, Vec3 side, Vec3 up, ParticleOptions particle, double radius, double phase) {
        Vec3[] points = new Vec3[6];
        for (int i = 0; i < points.length; i++) {
            double angle = phase + i * Mth.TWO_PI / points.length;
            points[i] = center.add(side.scale(Math.cos(angle) * radius)).add(up.scale(Math.sin(angle) * radius));
        }
        for (int i = 0; i < points.length; i++) {
            Vec3 a = points[i];
            Vec3 b = points[(i + 1) % points.length];
            Vec3 delta = b.subtract(a);
            for (int step = 0; step < 3; step++) {
                send(level, particle, a.add(delta.scale(step / 3.0)), 1, 0.0, 0.0, 0.0, 0.0);
            }
        }
    }

    /**
     * The hand point is 0.64 along the look, 0.42 along look x world-up, and 0.52 below the eyes.
     * Looking straight up or down, safeSide's fixed x axis supplies the sideways offset.
     */
    private static Vec3 rightHand(ServerPlayer player) {
        Vec3 look = player.getLookAngle().normalize();
        Vec3 side = safeSide(look);
        return player.getEyePosition().add(look.scale(0.64)).add(side.scale(0.42)).add(0.0, -0.52, 0.0);
    }

    /**
     * Drops the vertical part of the look vector. When almost nothing is left (looking straight up
     * or down), it rebuilds the heading from yaw; yaw 0 gives (0, 0, 1).
     */
    private static Vec3 horizontalForward(LivingEntity entity) {
        Vec3 look = entity.getLookAngle();
        Vec3 horizontal = new Vec3(look.x, 0.0, look.z);
        if (horizontal.lengthSqr() > 1.0E-6) return horizontal.normalize();
        double yaw = entity.getYRot() * Mth.DEG_TO_RAD;
        return new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw));
    }

    /**
     * Uses the same spiral placement as magicSphere, but with one particle option and no centre
     * fill.
     */
    private static void radialBurst(ServerLevel level, Vec3 center, ParticleOptions particle, int points, double radius) {
        for (int i = 0; i < points; i++) {
            double longitude = i * 2.399963229728653;
            double latitude = 1.0 - (2.0 * (i + 0.5)) / points;
            double ring = Math.sqrt(Math.max(0.0, 1.0 - latitude * latitude));
            Vec3 point = center.add(
                Math.cos(longitude) * ring * radius,
                latitude * radius,
                Math.sin(longitude) * ring * radius
            );
            send(level, particle, point, 1, 0.0, 0.0, 0.0, 0.0);
        }
    }

    /**
     * The ring lies flat in the x-z plane; height is passed as the y spread, so each point
     * scatters only vertically.
     */
    private static void ring(ServerLevel level, Vec3 center, ParticleOptions particle, double radius, int points, double height) {
        for (int i = 0; i < points; i++) {
            double angle = i * Mth.TWO_PI / points;
            Vec3 point = center.add(Math.cos(angle) * radius, 0.0, Math.sin(angle) * radius);
            send(level, particle, point, 1, 0.0, height, 0.0, 0.0);
        }
    }

    // The horizontal spread is used for both x and z.
    private static void burst(ServerLevel level, Vec3 center, ParticleOptions particle, int count, double horizontal, double vertical, double speed) {
        send(level, particle, center, count, horizontal, vertical, horizontal, speed);
    }

    private static void send(ServerLevel level, ParticleOptions particle, Vec3 pos, int count, double dx, double dy, double dz, double speed) {
        level.sendParticles(particle, pos.x, pos.y, pos.z, count, dx, dy, dz, speed);
    }

    /**
     * A forward parallel to world up gives a near-zero cross product, and normalising it would be
     * meaningless, so a fixed x axis is returned instead.
     */
    private static Vec3 safeSide(Vec3 forward) {
        Vec3 side = forward.cross(new Vec3(0.0, 1.0, 0.0));
        return side.lengthSqr() < 1.0E-6 ? new Vec3(1.0, 0.0, 0.0) : side.normalize();
    }

    private static void telekinesisHand(ServerLevel level, ServerPlayer player) {
        Vec3 palm = rightHand(player);
        magicSphere(level, palm, TELEKINESIS_PURPLE, TELEKINESIS_PINK, 0.35, 20);
        send(level, ParticleTypes.ENCHANTED_HIT, palm, 8, 0.15, 0.15, 0.15, 0.02);
        send(level, ParticleTypes.WITCH, palm, 4, 0.10, 0.10, 0.10, 0.01);
    }

    private static void farslipHand(ServerLevel level, ServerPlayer player) {
        Vec3 palm = rightHand(player);
        magicSphere(level, palm, FARSLIP_TEAL, FARSLIP_LIGHT, 0.26, 14);
        send(level, ParticleTypes.ENCHANTED_HIT, palm, 6, 0.12, 0.12, 0.12, 0.02);
        send(level, ParticleTypes.PORTAL, palm, 5, 0.14, 0.14, 0.14, 0.4);
    }

    private static void newlifeHand(ServerLevel level, ServerPlayer player) {
        // The sphere is centred 1.2 above the feet around the body, with a ground ring 0.15 up.
        Vec3 center = player.position().add(0.0, 1.2, 0.0);
        magicSphere(level, center, NEWLIFE_GREEN, NEWLIFE_WHITE, 0.60, 36);
        ring(level, player.position().add(0.0, 0.15, 0.0), NEWLIFE_GREEN, 1.4, 28, 0.05);
        send(level, ParticleTypes.HAPPY_VILLAGER, center, 16, 0.50, 0.60, 0.50, 0.05);
    }

    private static void everfightHand(ServerLevel level, ServerPlayer player) {
        Vec3 center = player.position().add(0.0, 1.2, 0.0);
        magicSphere(level, center, EVERFIGHT_RED, EVERFIGHT_GOLD, 0.55, 32);
        ring(level, player.position().add(0.0, 0.15, 0.0), EVERFIGHT_GOLD, 1.3, 26, 0.05);
        send(level, ParticleTypes.FLAME, center, 10, 0.30, 0.40, 0.30, 0.02);
    }

    private static void friendfaceHand(ServerLevel level, ServerPlayer player) {
        Vec3 center = player.position().add(0.0, 1.2, 0.0);
        // These dust options are rebuilt on every cast rather than drawn from the palette.
        magicSphere(level, center, dust(0xE8B4F0, 0.55F), dust(0xFFFFFF, 0.40F), 0.50, 26);
        ring(level, player.position().add(0.0, 0.15, 0.0), dust(0xE8B4F0, 0.55F), 1.2, 24, 0.05);
        send(level, ParticleTypes.PORTAL, center, 10, 0.30, 0.50, 0.30, 0.3);
    }

    private static void hidesightHand(ServerLevel level, ServerPlayer player) {
        Vec3 center = player.position().add(0.0, 1.2, 0.0);
        magicSphere(level, center, dust(0xB0BEC5, 0.50F), dust(0xFFFFFF, 0.35F), 0.50, 24);
        send(level, ParticleTypes.SMOKE, center, 12, 0.30, 0.50, 0.30, 0.01);
        send(level, ParticleTypes.EFFECT, center, 8, 0.30, 0.40, 0.30, 0.05);
    }

    private static void breakspellHand(ServerLevel level, ServerPlayer player) {
        Vec3 palm = rightHand(player);
        magicSphere(level, palm, dust(0xFFFFFF, 0.60F), dust(0xFFF9C4, 0.45F), 0.35, 24);
        burst(level, palm, ParticleTypes.EFFECT, 10, 0.25, 0.25, 0.04);
    }

    private static void powerscanHand(ServerLevel level, ServerPlayer player) {
        Vec3 center = player.position().add(0.0, 1.2, 0.0);
        // Two flat rings, 1.8 and 1.2 wide, at 0.15 above the feet; the outer one scatters higher
        // (0.12 against 0.08).
        ring(level, player.position().add(0.0, 0.15, 0.0), dust(0xFFEB3B, 0.60F), 1.8, 32, 0.12);
        ring(level, player.position().add(0.0, 0.15, 0.0), dust(0xFFEB3B, 0.50F), 1.2, 24, 0.08);
        send(level, ParticleTypes.GLOW, center, 8, 0.40, 0.50, 0.40, 0.02);
    }

    private static void touchramHand(ServerLevel level, ServerPlayer player) {
        Vec3 center = player.position().add(0.0, 1.0, 0.0);
        Vec3 look = player.getLookAngle().normalize();
        // Five clusters step 0.5 along the look from 1.0 above the feet, reaching 2.5 ahead.
        for (int i = 1; i <= 5; i++) {
            Vec3 trail = center.add(look.scale(i * 0.5));
            send(level, dust(0xFF9800, 0.55F), trail, 2, 0.10, 0.10, 0.10, 0.0);
        }
        burst(level, center, ParticleTypes.CLOUD, 8, 0.30, 0.20, 0.03);
    }

    private static void darkvoidHand(ServerLevel level, ServerPlayer player) {
        Vec3 palm = rightHand(player);
        magicSphere(level, palm, dust(0x1A0033, 0.70F), dust(0x7B1FA2, 0.50F), 0.35, 28);
        send(level, ParticleTypes.PORTAL, palm, 10, 0.15, 0.15, 0.15, 0.5);
        send(level, ParticleTypes.SMOKE, palm, 6, 0.15, 0.15, 0.15, 0.01);
    }

    /**
     * Public so the same burst can be drawn outside projectileImpact, which also calls it for
     * DARKVOID.
     */
    public static void darkvoidImpact(ServerLevel level, Vec3 impact) {
        radialBurst(level, impact, dust(0x7B1FA2, 0.70F), 30, 1.20);
        burst(level, impact, ParticleTypes.PORTAL, 26, 0.60, 0.60, 0.40);
        burst(level, impact, ParticleTypes.SMOKE, 10, 0.40, 0.40, 0.02);
    }

    private static void darkwaveImpact(ServerLevel level, Vec3 impact) {
        radialBurst(level, impact, DARKWAVE_BLACK, 44, 1.50);
        ring(level, impact, DARKWAVE_EDGE, 1.35, 36, 0.22);
        burst(level, impact, ParticleTypes.SQUID_INK, 18, 0.65, 0.65, 0.12);
        burst(level, impact, ParticleTypes.LARGE_SMOKE, 16, 0.55, 0.55, 0.04);
    }

    /**
     * Unpacks bits 16-23, 8-15 and 0-7 into red, green and blue in 0..1; the 255 masks mean any
     * bits above 0xFFFFFF are ignored.
     */
    private static DustParticleOptions dust(int rgb, float size) {
        return new DustParticleOptions(new Vector3f(
            ((rgb >> 16) & 255) / 255.0F,
            ((rgb >> 8) & 255) / 255.0F,
            (rgb & 255) / 255.0F
        ), size);
    }
}
