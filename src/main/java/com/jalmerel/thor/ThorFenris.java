package com.jalmerel.thor;

import com.jalmerel.entity.TitanEntity;
import com.jalmerel.registry.ModEntities;
import com.jalmerel.registry.ModItems;
import com.jalmerel.titan.TitanDefinition;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * The temple guardian Fenris: a wild Titan summoned in the hall, tethered to its
 * home, held at half health or more while empowered, and yielding its amulet once
 * per temple when captured, or when killed while not empowered.
 *
 * <p>Temple flags: 16384 marks the guardian as alive, 32768 marks it as beaten.
 */
@EventBusSubscriber(modid = "huntik")
public final class ThorFenris {

    public static final String ID = "fenris";
    /** Persistent-data key holding the id of the temple the guardian belongs to. */
    public static final String TEMPLE = "huntik.thor_fenris";
    /** Persistent-data flag: while set, the guardian regenerates and shrugs off most damage. */
    public static final String EMPOWERED = "huntik.thor_fenris_empowered";

    /**
     * Layout-relative position; ThorLayout.centre turns it into world coordinates for a given
     * temple origin.
     */
    static final BlockPos HOME = new BlockPos(75, -10, 12);
    /**
     * Radius in blocks within which an idle guardian inside the hall is left to wander.
     */
    private static final double HOME_LEASH = 6.0;
    /** Game ticks the guardian may stay missing before the temple's alive flag is cleared. */
    private static final long MISSING_TICKS = 200;

    private ThorFenris() {}

    public static boolean isTempleFenris(TitanEntity entity) {
        // The temple UUID in persistent data is the only marker of a temple guardian; titans
        // without it are ignored by all handlers here.
        return entity.getPersistentData().hasUUID(TEMPLE);
    }

    public static TitanDefinition definition() {
        return TitanDefinition.FENRIS;
    }

    /** The temple's own live guardian near the temple, if any. */
    static TitanEntity find(ServerLevel level, ThorTemples.Temple temple) {
        // The search box is the whole temple inflated by 24 blocks, so a guardian that strayed
        // somewhat still matches.
        List<TitanEntity> found = level.getEntitiesOfClass(TitanEntity.class,
                ThorLayout.whole(temple.origin).inflate(24), e ->
                        e.isAlive() && e.getPersistentData().hasUUID(TEMPLE)
                                && temple.id.equals(e.getPersistentData().getUUID(TEMPLE)));
        return found.isEmpty() ? null : found.get(0);
    }

    /** Adopts the temple's existing guardian, or summons a fresh empowered wild one at HOME. */
    static void awaken(ServerLevel level, ThorTemples temples, ThorTemples.Temple temple) {
        // A temple that has a recorded living guardian or has been beaten never summons another.
        if (temple.has(ThorTemples.FENRIS_WOKEN) || temple.has(ThorTemples.FENRIS_BEATEN)) {
            return;
        }
        TitanEntity adopted = find(level, temple);
        // An existing guardian, for example one kept across a reload without a recorded UUID, is
        // adopted so no second one is spawned.
        if (adopted != null) {
            temple.fenris = adopted.getUUID();
            temples.set(temple, ThorTemples.FENRIS_WOKEN);
            temples.touch();
            return;
        }
        TitanEntity entity = ModEntities.titan(definition()).create(level);
        if (entity == null) {
            return;
        }
        Vec3 spawn = ThorLayout.centre(temple.origin, HOME);
        entity.moveTo(spawn.x, spawn.y, spawn.z, 90, 0);
        entity.finalizeSpawn(level, level.getCurrentDifficultyAt(BlockPos.containing(spawn)),
                MobSpawnType.EVENT, null);
        entity.configureAsWild();
        entity.getPersistentData().putUUID(TEMPLE, temple.id);
        // Every summoned guardian starts empowered; only binding clears the flag.
        entity.getPersistentData().putBoolean(EMPOWERED, true);
        // The temple records the guardian only if the spawn succeeded; otherwise the next awaken
        // tries again.
        if (level.addFreshEntity(entity)) {
            temple.fenris = entity.getUUID();
            temple.fenrisMissingSince = -1;
            temples.set(temple, ThorTemples.FENRIS_WOKEN);
            temples.touch();
            ThorGuardians.say(level, spawn,
                    Component.translatable("message.huntik.thor.fenris_wakes")
                            .withStyle(ChatFormatting.RED));
            entity.playSound(SoundEvents.WOLF_HOWL, 4.0f, 0.45f);
        }
    }

    /**
     * While the guardian is recorded alive and a non-creative player is in the Fenris
     * hall, clears the alive flag once the guardian has been missing for
     * {@link #MISSING_TICKS} game ticks, so it can be summoned again.
     */
    static void tick(ServerLevel level, ThorTemples temples, ThorTemples.Temple temple,
                     List<ServerPlayer> players) {
        if (!temple.has(ThorTemples.FENRIS_WOKEN) || temple.has(ThorTemples.FENRIS_BEATEN)) {
            return;
        }
        boolean inHall = false;
        for (ServerPlayer player : players) {
            // Creative players do not count, so spectating builders never start the missing timer.
            if (!player.isCreative()
                    && ThorLayout.inFenrisHall(ThorLayout.local(temple.origin, player.blockPosition()))) {
                inHall = true;
            }
        }
        // With no one in the hall the timer resets, so a guardian in unloaded or distant chunks is
        // not given up while nobody is watching.
        if (!inHall) {
            temple.fenrisMissingSince = -1;
            return;
        }
        Entity recorded = null;
        if (temple.fenris != null) {
            Entity byUuid = level.getEntity(temple.fenris);
            recorded = byUuid instanceof TitanEntity alive && alive.isAlive() ? alive : null;
        }
        // Either the recorded UUID or a search by temple id is enough to keep the guardian alive
        // in the records.
        if (recorded != null || find(level, temple) != null) {
            temple.fenrisMissingSince = -1;
            return;
        }
        long now = level.getGameTime();
        // A value below zero means no timer is running; the first tick without a guardian starts
        // it at the current game time.
        if (temple.fenrisMissingSince < 0) {
            temple.fenrisMissingSince = now;
        } else if (now - temple.fenrisMissingSince >= MISSING_TICKS) {
            temple.fenrisMissingSince = -1;
            temple.fenris = null;
            temples.clear(temple, ThorTemples.FENRIS_WOKEN);
        }
    }

    /** Keeps the guardian unique, regenerates it while empowered, and tethers it to its hall. */
    @SubscribeEvent
    public static void onFenrisTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof TitanEntity entity) || !(entity.level() instanceof ServerLevel level)
                || !entity.isAlive()
                || !entity.getPersistentData().hasUUID(TEMPLE)) {
            return;
        }
        ThorTemples temples = ThorTemples.get(level);
        ThorTemples.Temple temple = temples.byId(entity.getPersistentData().getUUID(TEMPLE));
        if (temple == null) {
            return;
        }
        // Runs each tick for any guardian not recorded by its temple, such as one copied or
        // reloaded after a replacement was summoned.
        if (!entity.getUUID().equals(temple.fenris)) {
            // A duplicate of a still-living guardian, or any guardian of a beaten
            // temple, is removed; otherwise this one becomes the recorded guardian.
            Entity recorded = temple.fenris == null ? null : level.getEntity(temple.fenris);
            // Once the temple is beaten every guardian of it is removed, even without a recorded
            // one.
            boolean recordedAlive = temple.has(ThorTemples.FENRIS_BEATEN)
                    || (recorded != null && recorded.isAlive());
            if (recordedAlive) {
                entity.discard();
                return;
            }
            temple.fenris = entity.getUUID();
            temples.set(temple, ThorTemples.FENRIS_WOKEN);
            temples.touch();
        }
        // While empowered it regenerates and sparks.
        if (entity.getPersistentData().getBoolean(EMPOWERED)) {
            // One health point every 10 ticks, so two health points per second while below
            // maximum.
            if (entity.tickCount % 10 == 0) {
                if (entity.getHealth() < entity.getMaxHealth()) {
                    entity.heal(1.0f);
                }
                level.sendParticles(ParticleTypes.ELECTRIC_SPARK, entity.getX(),
                        entity.getY() + 1.0, entity.getZ(), 4, 0.8, 0.6, 0.8, 0.05);
            }
        }
        // A titan without AI is skipped for leash and targeting, but still regenerates above.
        if (entity.isNoAi()) {
            return; // alive but fully passive
        }
        AABB hall = ThorLayout.whole(temple.origin);
        LivingEntity target = entity.getTarget();
        // Targets leaving the temple box are dropped each tick, so the guardian never chases
        // beyond it.
        if (target != null && !hall.contains(target.position())) {
            entity.setTarget(null); // the hunt ends at the door
        }
        // Leash and homing checks run only once a second.
        if (entity.tickCount % 20 != 0) {
            return;
        }
        Vec3 spawn = ThorLayout.centre(temple.origin, HOME);
        // Two blocks of slack stop homing from triggering at the very edge of the temple box.
        if (!hall.inflate(2).contains(entity.position())) {
            // Outside the hall: drop the target and head home.
            entity.setTarget(null);
            // Teleport home when far away, or now and then when pathfinding has given up.
            if (level.isLoaded(BlockPos.containing(spawn))
                    && (entity.position().distanceToSqr(spawn) > 64 * 64
                    || (entity.getNavigation().isDone() && entity.tickCount % 200 == 0))) {
                entity.getNavigation().stop();
                entity.moveTo(spawn.x, spawn.y, spawn.z, entity.getYRot(), 0);
            } else {
                entity.getNavigation().moveTo(spawn.x, spawn.y, spawn.z, 1.25);
            }
        } else if (entity.getTarget() == null && entity.position().distanceToSqr(spawn) > HOME_LEASH * HOME_LEASH
                && entity.getNavigation().isDone()) {
            entity.getNavigation().moveTo(spawn.x, spawn.y, spawn.z, 1.0);
        }
    }

    /** True when the entity is a temple's Fenris and the candidate is outside that temple. */
    public static boolean outsideTemple(ServerLevel level, TitanEntity entity, LivingEntity candidate) {
        if (!entity.getPersistentData().hasUUID(TEMPLE)) {
            return false;
        }
        ThorTemples.Temple temple = ThorTemples.get(level).byId(entity.getPersistentData().getUUID(TEMPLE));
        // An unknown temple id yields false, so such a guardian may target anything.
        return temple != null && !ThorLayout.whole(temple.origin).contains(candidate.position());
    }

    /** Only an unowned temple guardian whose temple is not yet beaten can be captured. */
    public static boolean capturable(ServerLevel level, TitanEntity entity) {
        // An owned titan carries the tag yet is never capturable, which prevents capturing it
        // twice.
        if (!isTempleFenris(entity) || entity.getOwnerUUID() != null) {
            return false;
        }
        ThorTemples.Temple temple = ThorTemples.get(level).byId(entity.getPersistentData().getUUID(TEMPLE));
        return temple != null && !temple.has(ThorTemples.FENRIS_BEATEN);
    }

    /**
     * Marks the temple beaten, dissolves the guardian in particles and, the first
     * time only, hands its amulet to the catcher (or drops it in place).
     */
    public static void captured(ServerLevel level, TitanEntity entity, @Nullable ServerPlayer catcher) {
        ThorTemples temples = ThorTemples.get(level);
        boolean free = true;
        if (entity.getPersistentData().hasUUID(TEMPLE)) {
            ThorTemples.Temple temple = temples.byId(entity.getPersistentData().getUUID(TEMPLE));
            // No temple, or already beaten: no amulet.
            free = temple == null || temple.has(ThorTemples.FENRIS_BEATEN);
            if (temple != null) {
                temples.set(temple, ThorTemples.FENRIS_BEATEN);
                // The recorded UUID is cleared only when it names this entity, leaving any other
                // recorded guardian alone.
                if (entity.getUUID().equals(temple.fenris)) {
                    temple.fenris = null;
                }
                temples.touch();
                // Save at once so the beaten flag is kept even on a crash.
                level.getServer().overworld().getDataStorage().save();
            }
        }
        Vec3 pos = entity.position().add(0, entity.getBbHeight() * 0.4, 0);
        level.sendParticles(ParticleTypes.END_ROD, pos.x, pos.y, pos.z, 50,
                entity.getBbWidth() * 0.5, entity.getBbHeight() * 0.4, entity.getBbWidth() * 0.5, 0.06);
        level.sendParticles(ParticleTypes.FLASH, pos.x, pos.y, pos.z, 1, 0, 0, 0, 0);
        level.playSound(null, entity.blockPosition(), SoundEvents.BEACON_DEACTIVATE,
                SoundSource.HOSTILE, 1.4f, 0.8f);
        level.playSound(null, entity.blockPosition(), SoundEvents.AMETHYST_BLOCK_RESONATE,
                SoundSource.HOSTILE, 1.2f, 0.7f);
        // The guardian is removed even when no amulet is due.
        entity.discard();
        if (free) {
            return;
        }
        ItemStack amulet = new ItemStack(ModItems.amulet(definition()));
        // Into the catcher's inventory, or dropped at their feet for them alone.
        if (catcher != null && catcher.isAlive() && !catcher.isRemoved()) {
            // When the inventory is full the drop is assigned to the catcher, can be picked up at
            // once and never despawns.
            if (!catcher.getInventory().add(amulet)) {
                ItemEntity drop = new ItemEntity(level, catcher.getX(), catcher.getY() + 0.3,
                        catcher.getZ(), amulet);
                drop.setTarget(catcher.getUUID());
                drop.setNoPickUpDelay();
                drop.setUnlimitedLifetime();
                level.addFreshEntity(drop);
            }
            catcher.displayClientMessage(Component.translatable("message.huntik.thor.fenris_amulet_taken")
                    .withStyle(ChatFormatting.GOLD), false);
        } else {
            // Without a present catcher the amulet drops with the usual pickup delay, open to
            // anyone.
            ItemEntity drop = new ItemEntity(level, pos.x, entity.getY() + 0.5, pos.z, amulet);
            drop.setDefaultPickUpDelay();
            drop.setUnlimitedLifetime();
            level.addFreshEntity(drop);
        }
        ThorGuardians.say(level, pos, Component.translatable("message.huntik.thor.fenris_captured")
                .withStyle(ChatFormatting.GOLD));
    }

    /** A failed capture of a living temple guardian empowers it again. */
    public static void captureFailed(ServerLevel level, TitanEntity entity, @Nullable Entity attacker) {
        if (!isTempleFenris(entity) || !entity.isAlive()) {
            return;
        }
        TitanEntity fenris = entity;
        ThorTemples.Temple temple = ThorTemples.get(level).byId(
                fenris.getPersistentData().getUUID(TEMPLE));
        if (temple == null || temple.has(ThorTemples.FENRIS_BEATEN)) {
            return;
        }
        // Only a known, unbeaten temple's living guardian is empowered again; a guardian that is
        // already empowered simply roars again.
        fenris.getPersistentData().putBoolean(EMPOWERED, true);
        fenris.playSound(SoundEvents.RAVAGER_ROAR, 2.5f, 0.7f);
        ThorGuardians.say(level, fenris.position(),
                Component.translatable("message.huntik.thor.fenris_breaks_free")
                        .withStyle(ChatFormatting.RED));
    }

    /** Once bound, the guardian loses its empowerment. */
    public static void onBound(ServerLevel level, TitanEntity entity) {
        // Runs at most once per empowerment: an already unempowered guardian gives no second
        // message.
        if (!entity.getPersistentData().getBoolean(EMPOWERED)) {
            return;
        }
        entity.getPersistentData().putBoolean(EMPOWERED, false);
        ThorGuardians.say(level, entity.position(),
                Component.translatable("message.huntik.thor.fenris_bound")
                        .withStyle(ChatFormatting.GOLD));
    }

    /**
     * An empowered guardian takes only a quarter of incoming damage, unless the
     * damage bypasses invulnerability.
     */
    @SubscribeEvent
    public static void onHurt(LivingIncomingDamageEvent event) {
        if (event.getEntity() instanceof TitanEntity entity
                && entity.getPersistentData().getBoolean(EMPOWERED)
                && !event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            // Applied before the half-health floor in onDamage; for example 20 damage becomes 5.
            event.setAmount(event.getAmount() * 0.25f);
        }
    }

    /**
     * Damage cannot bring an empowered guardian below half health, unless it
     * bypasses invulnerability; the attacking player is told so.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamage(LivingDamageEvent.Pre event) {
        if (!(event.getEntity() instanceof TitanEntity entity)
                || !entity.getPersistentData().getBoolean(EMPOWERED)) {
            return;
        }
        if (event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return; // /kill and equivalents stay honest
        }
        float floor = entity.getMaxHealth() * 0.5f;
        if (entity.getHealth() - event.getNewDamage() < floor) {
            // With max health 200 and health 110, a 30 damage hit is cut to 10, leaving exactly
            // 100.
            event.setNewDamage(Math.max(0, entity.getHealth() - floor));
            if (event.getSource().getEntity() instanceof ServerPlayer attacker
                    && entity.tickCount % 40 < 20) { // only during every other second
                attacker.displayClientMessage(Component.translatable("message.huntik.thor.fenris_unbeatable")
                        .withStyle(ChatFormatting.RED), true);
            }
        }
    }

    /**
     * An empowered guardian's death only frees its slot so it can be summoned again;
     * the recorded guardian killed while not empowered beats the temple and drops its amulet.
     */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof TitanEntity entity)
                || !(entity.level() instanceof ServerLevel level) || !isTempleFenris(entity)) {
            return;
        }
        UUID id = entity.getPersistentData().getUUID(TEMPLE);
        ThorTemples temples = ThorTemples.get(level);
        ThorTemples.Temple temple = temples.byId(id);
        if (temple == null) {
            return;
        }
        // Bypassing damage can kill an empowered guardian; that only clears the alive flag so
        // awaken can summon again, with no amulet.
        if (entity.getPersistentData().getBoolean(EMPOWERED)) {
            if (entity.getUUID().equals(temple.fenris)) {
                temple.fenris = null;
            }
            temples.clear(temple, ThorTemples.FENRIS_WOKEN);
            return;
        }
        // A killed guardian that is not the recorded one is ignored while another is recorded;
        // with no recorded guardian any temple guardian may beat the temple.
        if (entity.getUUID().equals(temple.fenris) || temple.fenris == null) {
            // An already beaten temple gives no second amulet.
            if (temple.has(ThorTemples.FENRIS_BEATEN)) {
                return;
            }
            // The amulet drops where the guardian fell, once per temple.
            temples.set(temple, ThorTemples.FENRIS_BEATEN);
            ItemEntity drop = new ItemEntity(level, entity.getX(), entity.getY() + 0.5,
                    entity.getZ(), new ItemStack(ModItems.amulet(definition())));
            drop.setDefaultPickUpDelay();
            drop.setUnlimitedLifetime();
            level.addFreshEntity(drop);
            level.sendParticles(ParticleTypes.END_ROD, entity.getX(), entity.getY() + 1.0,
                    entity.getZ(), 40, 0.8, 1.0, 0.8, 0.05);
            ThorGuardians.say(level, entity.position(), Component.translatable("message.huntik.thor.fenris_beaten")
                    .withStyle(ChatFormatting.GOLD));
        }
    }
}
