package com.jalmerel.titan.ymir;

import com.jalmerel.entity.TitanEntity;
import com.jalmerel.registry.ModEntities;
import com.jalmerel.titan.TitanDefinition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The summoning chant for Ymir. A chant runs for {@link #DURATION} ticks at a site, with particles
 * and sounds, and tells nearby players how it goes; when it ends, Ymir is spawned at the nearest
 * open spot around the site.
 */
@EventBusSubscriber(modid = "huntik")
public final class YmirRitual {

    /** Ticks of chanting before Ymir forms. */
    public static final int DURATION = 100;

    private YmirRitual() {}

    /** One live chant. */
    private static final class Session {
        ServerLevel level;
        Vec3 site;
        @Nullable LivingEntity guardian;
        List<LivingEntity> chanters = new ArrayList<>();
        int ticks;
        String key;
        @Nullable Consumer<TitanEntity> formed;
    }

    /**
     * Touched only by begin and the server tick. The formed hook runs while this list is being
     * iterated, so the hook must not start a chant.
     */
    private static final List<Session> SESSIONS = new ArrayList<>();
    /** Site-chunk key → UUID of the Ymir summoned there. Kept in memory only. */
    private static final Map<String, UUID> SUMMONED = new HashMap<>();

    /**
     * The live Ymir summoned for {@code site}, if it is still standing in the world (by UUID
     * lookup); {@code null} when none was ever summoned here, it was recalled, or it died — and in
     * every such case the site may summon again.
     */
    @Nullable
    public static TitanEntity existing(ServerLevel level, Vec3 site) {
        // Entries are never removed; a stale UUID just fails the liveness check below.
        UUID id = SUMMONED.get(key(level, site));
        return id != null
                && level.getEntity(id) instanceof TitanEntity t
                && t.isAlive() && !t.isRecalling()
                ? t : null;
    }

    private static String key(ServerLevel level, Vec3 site) {
        // Two sites share a key when they fall in the same 16×16 chunk of the same dimension, so
        // there is at most one chant and one remembered Ymir per chunk. The shift rounds down, so
        // x = 35.7 gives chunk 2 and x = -0.5 (block -1) gives chunk -1.
        BlockPos p = net.minecraft.core.BlockPos.containing(site);
        return level.dimension().location() + "@" + (p.getX() >> 4) + "," + (p.getZ() >> 4);
    }

    /**
     * Start a chant at a site. @return false when one is already underway here, or the Ymir
     * summoned here is still standing.
     */
    public static boolean begin(ServerLevel level, Vec3 site, @Nullable LivingEntity guardian,
                                List<? extends LivingEntity> chanters) {
        return begin(level, site, guardian, chanters, null);
    }

    /**
     * Start a chant at a site.
     *
     * @param formed runs once the Ymir stands (never after a failed ritual). @return false when one
     *               is already underway here, or the Ymir summoned here is still standing.
     */
    public static boolean begin(ServerLevel level, Vec3 site, @Nullable LivingEntity guardian,
                                List<? extends LivingEntity> chanters,
                                @Nullable Consumer<TitanEntity> formed) {
        String key = key(level, site);
        // the site remembers who it summoned
        if (existing(level, site) != null) return false;   // this Ymir is still standing beside it
        // One session per chunk key. A second begin in the same chunk fails even if its exact site
        // differs.
        for (Session s : SESSIONS) if (s.key.equals(key)) return false;
        Session s = new Session();
        s.level = level;
        s.site = site;
        s.guardian = guardian;
        // The chanters are copied into the session, so the caller's later changes to the list do
        // not reach the chant.
        s.chanters.addAll(chanters);
        s.key = key;
        s.formed = formed;
        SESSIONS.add(s);
        tell(level, site, Component.translatable("message.huntik.ymir.ritual_chant")
                .withStyle(ChatFormatting.AQUA, ChatFormatting.ITALIC));
        return true;
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (SESSIONS.isEmpty()) return;
        for (Iterator<Session> it = SESSIONS.iterator(); it.hasNext(); ) {
            Session s = it.next();
            s.ticks++;
            ServerLevel lvl = s.level;
            Vec3 site = s.site;
            // Every 4 ticks. The light column climbs 0.08 blocks per tick, reaching 8.5 blocks
            // above the site at tick 100.
            if (s.ticks % 4 == 0) {
                // a thin column of light rising over the site, and a drift of snow across the
                // surrounding ground
                lvl.sendParticles(ParticleTypes.END_ROD,
                        site.x, site.y + 0.5 + s.ticks * 0.08, site.z,
                        3, 0.3, 0.3, 0.3, 0.01);
                lvl.sendParticles(ParticleTypes.SNOWFLAKE,
                        site.x, site.y + 1, site.z, 10, 2.5, 1.5, 2.5, 0.02);
                for (LivingEntity c : s.chanters) {
                    if (!c.isAlive()) continue;
                    lvl.sendParticles(ParticleTypes.ENCHANT,
                            c.getX(), c.getEyeY() + 0.3, c.getZ(), 6, 0.3, 0.3, 0.3, 0.6);
                }
            }
            // Every 20 ticks. The pitch is 0.5 + ticks/400: 0.55 at tick 20 and 0.75 at tick 100.
            if (s.ticks % 20 == 0) {
                // a heartbeat and a resonating hum whose pitch rises as the chant goes on
                lvl.playSound(null, site.x, site.y, site.z, SoundEvents.WARDEN_HEARTBEAT,
                        SoundSource.HOSTILE, 2f, 0.5f);
                lvl.playSound(null, site.x, site.y, site.z, SoundEvents.AMETHYST_BLOCK_RESONATE,
                        SoundSource.HOSTILE, 1.5f, 0.5f + s.ticks / 400f);
            }
            if (s.ticks >= DURATION) {
                // Removed before forming, so a failed ritual ends here and is never retried.
                it.remove();
                TitanEntity ymir = form(s);
                if (ymir != null) {
                    // the site remembers who it summoned (by UUID): while it stands, re-chants fail
                    SUMMONED.put(s.key, ymir.getUUID());
                    // the caller's hook runs once the Ymir stands
                    if (s.formed != null) s.formed.accept(ymir);
                    tell(lvl, site, Component.translatable("message.huntik.ymir.ritual_formed")
                            .withStyle(ChatFormatting.AQUA));
                } else {
                    tell(lvl, site, Component.translatable("message.huntik.ymir.ritual_no_room")
                            .withStyle(ChatFormatting.GRAY));
                }
            }
        }
    }

    /** Spawn Ymir at an open spot near the site; null when that fails. */
    @Nullable
    private static TitanEntity form(Session s) {
        // A dead guardian fails the ritual, and the players get the same no-room message. A null
        // guardian means a wild Ymir.
        if (s.guardian != null && !s.guardian.isAlive()) return null;   // a dead guardian calls no one
        TitanEntity ymir = ModEntities.titan(TitanDefinition.YMIR).create(s.level);
        if (ymir == null) return null;
        // The search moves the entity around, so it is placed again below with the guardian's yaw.
        Vec3 spot = openSpot(s.level, ymir, s.site);
        if (spot == null) return null;
        ymir.moveTo(spot.x, spot.y, spot.z, s.guardian != null ? s.guardian.getYRot() : 0f, 0f);
        ymir.finalizeSpawn(s.level, s.level.getCurrentDifficultyAt(net.minecraft.core.BlockPos.containing(spot)),
                MobSpawnType.EVENT, null);
        if (s.guardian != null) ymir.configureForNpc(s.guardian);
        else ymir.configureAsWild();

        // If the level refuses the entity, this is a failure with no roar and nothing is
        // remembered.
        if (!s.level.addFreshEntity(ymir)) return null;
        s.level.playSound(null, spot.x, spot.y, spot.z, SoundEvents.RAVAGER_ROAR,
                SoundSource.HOSTILE, 3f, 0.4f);
        return ymir;
    }

    /**
     * A patch of open air with ground below, nearest the site first. @param ymir the entity used as
     * the collision probe (it is moved while searching). @return the spot, or null.
     */
    @Nullable
    public static Vec3 openSpot(ServerLevel level, TitanEntity ymir, Vec3 near) {
        // Rings of radius 0, 3, 6 and 9 blocks are searched, nearest first. The centre is one
        // sample and each other ring has 10 samples 36° apart, with heights tried in the order 0,
        // +1, -1, +2, -2. That makes at most 155 probes.
        for (double ring : new double[]{0, 3, 6, 9}) {
            int steps = ring == 0 ? 1 : 10;
            for (int i = 0; i < steps; i++) {
                double a = i * (Math.PI * 2 / steps);
                for (double dy : new double[]{0, 1, -1, 2, -2}) {
                    double x = near.x + Math.cos(a) * ring;
                    double y = near.y + dy;
                    double z = near.z + Math.sin(a) * ring;
                    ymir.moveTo(x, y, z);
                    if (!level.noCollision(ymir)) continue;
                    if (!level.getWorldBorder().isWithinBounds(ymir.getBoundingBox())) continue;
                    // ground under the feet, not an airborne patch
                    if (level.noCollision(ymir, ymir.getBoundingBox().move(0, -0.6, 0))) continue;
                    return new Vec3(x, y, z);
                }
            }
        }
        return null;
    }

    /** Whether any chant is underway. */
    public static boolean running() {
        return !SESSIONS.isEmpty();
    }

    private static void tell(ServerLevel level, Vec3 site, Component msg) {
        for (ServerPlayer p : level.players()) {
            // 4096 = 64², so only players within 64 blocks of the site are told.
            if (p.distanceToSqr(site) < 4096) p.displayClientMessage(msg, false);
        }
    }
}
