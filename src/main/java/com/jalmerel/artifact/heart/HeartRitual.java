package com.jalmerel.artifact.heart;

import com.jalmerel.item.HeartOfVladItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The timed power ritual: one channeler at a {@link RitualSite} for
 * {@link #DURATION} ticks. A session owns one item split off the power source;
 * {@link RitualSite} decides what success means and gets the item back when the
 * ritual ends.
 *
 * Instability rises slowly over time and sharply from fire and heavy hits. The
 * ritual fails when instability reaches 100 or the channeler dies, leaves the
 * level or moves more than 10 blocks from the site: player channelers suffer a
 * backlash.
 */
@EventBusSubscriber(modid = "huntik")
public final class HeartRitual {
    /** The ritual's whole run in ticks. */
    public static final int DURATION = 1000;
    /** Instability every session starts with. */
    public static final int START_INSTABILITY = 20;
    /** Backlash a player channeler suffers once the ritual fails: 60s. */
    public static final int RITUAL_DRAIN_TICKS = 20 * 60;
    public static final String TANTRAS_STORY_RITUAL = "huntik.tantras_heart_ritual";
    public static final String TANTRAS_DRAINED = "huntik.tantras_drained";

    /** One channeling run. */
    public static final class Session {
        final RitualSite site;
        final LivingEntity channeler;
        final ItemStack heart;
        final long start;
        double instability = START_INSTABILITY;
        /**
         * Long.MIN_VALUE / 2 leaves "now - lastFire" far above any cooldown without overflowing,
         * so the first fire or heavy hit of a session always counts.
         */
        long lastFire = Long.MIN_VALUE / 2, lastHit = Long.MIN_VALUE / 2;

        Session(RitualSite site, LivingEntity channeler, ItemStack heart, long start) {
            this.site = site;
            this.channeler = channeler;
            this.heart = heart;
            this.start = start;
        }

        public LivingEntity channeler() { return channeler; }
        public double instability() { return instability; }
        public RitualSite site() { return site; }
    }

    private static final List<Session> SESSIONS = new ArrayList<>();

    private HeartRitual() {}

    /**
     * Begins a run: splits one item off {@code thePowerSource} and opens a
     * session to be ticked here. Null — and nothing spent — when the item is no
     * ritual power source or has less than 100 power, the channeler is dead or
     * already channeling, a Player channeler is drained, or {@code site} already
     * runs a ritual.
     */
    @Nullable
    public static Session begin(RitualSite site, LivingEntity channeler, ItemStack thePowerSource) {
        // Every check runs before split(1), so a refused start leaves the caller's stack
        // untouched.
        if (!(thePowerSource.getItem() instanceof RitualPowerSource source)
                || source.ritualPower(thePowerSource) < 100
                || !channeler.isAlive() || channeling(channeler)) return null;
        if (channeler instanceof Player p && PowerDrain.refuse(p)) return null;
        // Sites are matched by identity, so one host object runs at most one ritual at a time.
        for (Session s : SESSIONS) if (s.site == site) return null;
        // The session owns this one-item stack until succeed, fail or server stop hands it back
        // through returnPowerSource.
        ItemStack heart = thePowerSource.split(1);
        // Ticks are measured from the site level's game time, which is also the clock onTick and
        // onDamaged read.
        Session session = new Session(site, channeler, heart, site.ritualLevel().getGameTime());
        SESSIONS.add(session);
        BlockPos p = site.ritualPos();
        site.ritualLevel().playSound(null, p, SoundEvents.WARDEN_HEARTBEAT, SoundSource.BLOCKS, 1.5F, 0.5F);
        return session;
    }

    /** Whether {@code entity} is mid-ritual. */
    public static boolean channeling(LivingEntity entity) {
        for (Session s : SESSIONS) if (s.channeler == entity) return true;
        return false;
    }

    @SubscribeEvent
    public static void onTick(ServerTickEvent.Post event) {
        if (SESSIONS.isEmpty()) return;
        // Success and failure hand power sources back and post bus events, which
        // may touch SESSIONS; run them after iteration instead of mid-pass.
        List<Runnable> later = new ArrayList<>();
        Iterator<Session> it = SESSIONS.iterator();
        while (it.hasNext()) {
            Session s = it.next();
            ServerLevel level = s.site.ritualLevel();
            long now = level.getGameTime();
            BlockPos p = s.site.ritualPos();
            // 100.0 is 10 squared, so the channeler is lost beyond 10 blocks from the centre of
            // the ritual block.
            boolean lost = !s.channeler.isAlive() || s.channeler.isRemoved()
                    || s.channeler.level() != level
                    || s.channeler.distanceToSqr(p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5) > 100.0;
            if (lost) { it.remove(); later.add(() -> fail(s)); continue; }

            // Adds one instability every 40 ticks, so from 20 a calm run reaches 45 by tick 1000
            // and only damage can push it to 100.
            if ((now - s.start) % 40 == 0) s.instability++;
            // Failure is checked before the duration, so a session that reaches 100 on its last
            // tick fails instead of succeeding.
            if (s.instability >= 100.0) { it.remove(); later.add(() -> fail(s)); continue; }
            if (now - s.start >= DURATION) { it.remove(); later.add(() -> succeed(s)); continue; }

            // A trickle of magenta flows from the circle toward the channeler.
            if (now % 3 == 0) {
                Vec3 c = s.channeler.position().add(0, 1.1, 0);
                // The position along the path repeats every 30 ticks, so each particle wave moves
                // from the circle (t=0) toward the channeler (t near 1).
                double t = (now % 30) / 30.0;
                level.sendParticles(HeartPower.MAGENTA, p.getX() + 0.5 + (c.x - p.getX() - 0.5) * t,
                        p.getY() + 1.2 + (c.y - p.getY() - 1.2) * t,
                        p.getZ() + 0.5 + (c.z - p.getZ() - 0.5) * t, 2, 0.1, 0.1, 0.1, 0);
                if (s.instability >= 50.0) level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                        p.getX() + 0.5, p.getY() + 1.4, p.getZ() + 0.5, 3, 0.4, 0.4, 0.4, 0.2);
            }
            // A malformed heartbeat: the beat speeds up as instability climbs.
            int beat = s.instability < 50 ? 30 : s.instability < 75 ? 20 : s.instability < 90 ? 13 : 8;
            if ((now - s.start) % beat == 0) level.playSound(null, p,
                    SoundEvents.WARDEN_HEARTBEAT, SoundSource.BLOCKS, 0.8F, 0.6F);
        }
        // Sessions are already removed here, so handlers that begin a new ritual or call
        // channeling see the finished ones gone.
        later.forEach(Runnable::run);
    }

    private static void succeed(Session s) {
        // The host hears of success before the item comes back, as RitualSite documents.
        s.site.onRitualSucceeded(s);
        s.site.returnPowerSource(s.heart);
        NeoForge.EVENT_BUS.post(new HeartEvent.RitualCompleted(s.channeler));
    }

    private static void fail(Session s) {
        ServerLevel level = s.site.ritualLevel();
        BlockPos p = s.site.ritualPos();
        level.sendParticles(ParticleTypes.FLASH, p.getX() + 0.5, p.getY() + 1.2, p.getZ() + 0.5, 1, 0, 0, 0, 0);
        level.sendParticles(HeartPower.HOT_PINK, p.getX() + 0.5, p.getY() + 1.2, p.getZ() + 0.5, 80, 1.5, 1.0, 1.5, 0);
        // A dead player gets no backlash; non-player channelers only ever get the story tag.
        if (s.channeler instanceof ServerPlayer player && player.isAlive()) {
            HeartPower.backlash(player, RITUAL_DRAIN_TICKS);
            player.displayClientMessage(Component.translatable("message.huntik.heart.ritual_overload"), false);
        } else if (s.channeler.getTags().contains(TANTRAS_STORY_RITUAL)) {
            // Marks the story-ritual channeler as drained.
            s.channeler.addTag(TANTRAS_DRAINED);
        }
        // The host runs after the backlash and tag, and before the power source is returned.
        s.site.onRitualFailed(s);
        s.site.returnPowerSource(s.heart);
        NeoForge.EVENT_BUS.post(new HeartEvent.Overloaded(s.channeler, true));
    }

    /**
     * Fire is the curse: a fire-magic hit adds a large slice of instability, any
     * other fire or lava a smaller one, and heavy ordinary hits a little.
     * Per-kind cooldowns keep repeated damage from stacking up every tick.
     */
    @SubscribeEvent
    public static void onDamaged(LivingDamageEvent.Post event) {
        // Only damage that actually landed counts, so fully absorbed or cancelled hits add no
        // instability.
        if (SESSIONS.isEmpty() || event.getNewDamage() <= 0) return;
        for (Session s : SESSIONS) {
            if (s.channeler != event.getEntity()) continue;
            long now = s.site.ritualLevel().getGameTime();
            DamageSource source = event.getSource();
            // Fire magic and ordinary fire share lastFire, so either one starts the cooldown for
            // both: 10 ticks after fire magic, 20 after other fire.
            if (HuntikFire.isFireMagic(source) && now - s.lastFire >= 10) {
                s.lastFire = now;
                s.instability += 35;
            } else if ((HuntikFire.isFire(source) || source.is(DamageTypes.LAVA)) && now - s.lastFire >= 20) {
                s.lastFire = now;
                s.instability += 15;
            } else if (event.getNewDamage() >= 6.0F && now - s.lastHit >= 10) {
                s.lastHit = now;
                s.instability += 10;
            }
        }
    }

    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        // Every open session gives its item back before the list is cleared, so no power source is
        // lost on shutdown; no success or failure hooks run.
        for (Session s : SESSIONS) s.site.returnPowerSource(s.heart);
        SESSIONS.clear();
    }

    /**
     * Reveals every running ritual in the caster's level within {@code radius}
     * with particles and a message; true if any was found.
     */
    static boolean scan(ServerPlayer caster, double radius) {
        boolean any = false;
        for (Session s : SESSIONS) {
            BlockPos p = s.site.ritualPos();
            // Levels are compared by identity, so sites in other dimensions are skipped even when
            // their coordinates are close.
            if (s.site.ritualLevel() == caster.level()
                    && p.distSqr(caster.blockPosition()) <= radius * radius) {
                s.site.ritualLevel().sendParticles(HeartPower.HOT_PINK,
                        p.getX() + 0.5, p.getY() + 1.5, p.getZ() + 0.5, 80, 1.0, 1.5, 1.0, 0);
                caster.displayClientMessage(Component.translatable("message.huntik.heart.scan_ritual"), false);
                any = true;
            }
        }
        return any;
    }

    /** Whether {@code stack} is a heart of Vlad. */
    public static boolean isHeart(ItemStack stack) {
        return stack.getItem() instanceof HeartOfVladItem;
    }
}
