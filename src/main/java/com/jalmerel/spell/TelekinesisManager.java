/*
 * Gives players a server-side telekinesis spell. Using it grabs the nearest entity, or a breakable
 * block turned into a falling-block entity, along the player's gaze; each player tick pulls it
 * toward a point in front of their eyes, and a punch or timeout throws it. Thrown objects are
 * checked each level tick until they hit something and deal splash damage. While a player holds
 * something or self-flies, projectiles aimed at them freeze in mid-air until punched back or no
 * active caster is in leash range. Four static concurrent maps hold this state for all event
 * handlers, and energy is drawn through SeekerManager every 20 ticks.
 */
package com.jalmerel.spell;

import com.jalmerel.network.TelekinesisSyncPayload;
import com.jalmerel.seeker.SeekerManager;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "huntik")
public final class TelekinesisManager {
    public static final double MAX_GRAB_RANGE = 16.0;
    public static final float LAUNCH_SPEED = 2.4F;
    public static final float DIRECT_IMPACT_DAMAGE = 18.0F;
    public static final float SPLASH_IMPACT_DAMAGE = 8.0F;
    public static final double SPLASH_RADIUS = 3.0;
    public static final double STASIS_RADIUS = 4.0;
    /**
     * Distance from a frozen projectile within which some player must still be holding or
     * self-flying, or the level tick releases it.
     */
    public static final double CASTER_LEASH_RADIUS = 8.0;
    public static final float TELEKINESIS_FLIGHT_SPEED = 0.025F;
    /**
     * Ticks a hold may last before onPlayerTick throws the target on its own; at the usual 20
     * ticks per second this is ten seconds.
     */
    public static final int MAX_HOLD_TICKS = 200;
    public static final int MAX_FLIGHT_TICKS = 200;
    /**
     * Persistent-data flag set on a projectile while it is frozen and removed on every release
     * path: deflection or the leash check.
     */
    public static final String TAG_STASIS_FROZEN = "huntik_stasis_frozen";

    /**
     * Keyed by caster UUID. HoldData is a record, so onPlayerTick replaces the entry each tick to
     * advance ticksHeld.
     */
    private static final Map<UUID, HoldData> SERVER_HOLDS = new ConcurrentHashMap<>();
    /**
     * Keyed by the entity object rather than a UUID, so the level tick can use the entity directly
     * and compare its level. Entries leave on impact, on removal, or when ticksLeft runs out.
     */
    private static final Map<Entity, LaunchData> LAUNCHED_PROJECTILES = new ConcurrentHashMap<>();
    /**
     * Keyed by projectile UUID; the stored state pins the projectile's position and keeps its
     * earlier gravity flag for restoring later.
     */
    private static final Map<UUID, FrozenProjectileState> FROZEN_PROJECTILES = new ConcurrentHashMap<>();
    /**
     * Caster UUID to remaining flight ticks, counted down in onPlayerTick.
     */
    private static final Map<UUID, Integer> SELF_FLIGHT_PLAYERS = new ConcurrentHashMap<>();

    private TelekinesisManager() {
    }

    /**
     * A held id of -1 means no entity, and the distance is sent as 0 whenever the hold is
     * inactive. The direct send makes sure the caster's own client gets the same payload as the
     * players tracking them.
     */
    private static void syncHold(ServerPlayer player, Entity held, boolean active, float distance) {
        TelekinesisSyncPayload payload = new TelekinesisSyncPayload(
            player.getId(),
            held == null ? -1 : held.getId(),
            active,
            active ? distance : 0.0F
        );
        PacketDistributor.sendToPlayersTrackingEntity(player, payload);
        PacketDistributor.sendToPlayer(player, payload);
    }

    /**
     * holdDistance is the gaze distance at grab time, clamped to 3.0–6.5. ticksHeld counts up from
     * 0. blockState is set only when isConvertedBlock is true.
     */
    public record HoldData(
        int entityId,
        Entity entity,
        float holdDistance,
        int ticksHeld,
        boolean isConvertedBlock,
        BlockState blockState
    ) {
    }

    /**
     * velocity is refreshed each level tick with the entity's current motion. ticksLeft starts at
     * 60 and counts down while nothing is hit.
     */
    public record LaunchData(
        UUID ownerUUID,
        Vec3 velocity,
        int ticksLeft,
        boolean isConvertedBlock,
        BlockState blockState
    ) {
    }

    /**
     * position is the point the projectile is pinned to every tick. originalNoGravity is restored
     * when the leash check releases it.
     */
    public record FrozenProjectileState(
        Vec3 position,
        float yRot,
        float xRot,
        boolean originalNoGravity
    ) {
    }

    public static boolean hasGrabbedTarget(Player player) {
        return SERVER_HOLDS.containsKey(player.getUUID());
    }

    public static boolean isSelfFlying(Player player) {
        return SELF_FLIGHT_PLAYERS.containsKey(player.getUUID());
    }

    public static Entity getGrabbedEntity(Player player) {
        HoldData holdData = SERVER_HOLDS.get(player.getUUID());
        return holdData != null ? holdData.entity() : null;
    }

    /**
     * Toggles self-flight. Starting it first ends any hold without the drop nudge, so a player
     * never holds and self-flies at once. It then grants flight at the slow telekinesis speed for
     * MAX_FLIGHT_TICKS. The sync names the player as their own held entity with distance 0, which
     * marks self-flight for clients.
     */
    public static void toggleSelfFlight(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        UUID id = player.getUUID();
        if (SELF_FLIGHT_PLAYERS.containsKey(id)) {
            stopSelfFlight(player);
        } else {
            if (hasGrabbedTarget(player)) {
                releaseHeld(player, false);
            }
            SELF_FLIGHT_PLAYERS.put(id, MAX_FLIGHT_TICKS);
            player.getAbilities().mayfly = true;
            player.getAbilities().flying = true;
            player.getAbilities().setFlyingSpeed(TELEKINESIS_FLIGHT_SPEED);
            player.onUpdateAbilities();
            player.resetFallDistance();
            
            syncHold(player, player, true, 0);
            
            level.playSound(null, player.getX(), player.getY(), player.getZ(), 
                SoundEvents.ILLUSIONER_PREPARE_MIRROR, SoundSource.PLAYERS, 1.0F, 1.4F);
            level.playSound(null, player.getX(), player.getY(), player.getZ(), 
                SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.2F, 1.6F);
        }
    }

    /**
     * Creative and spectator players keep their flight abilities. Every player gets the flying
     * speed reset to 0.05, and fall distance is cleared so ending the flight in the air does not
     * count earlier height.
     */
    public static void stopSelfFlight(ServerPlayer player) {
        SELF_FLIGHT_PLAYERS.remove(player.getUUID());
        
        if (!player.isCreative() && !player.isSpectator()) {
            player.getAbilities().mayfly = false;
            player.getAbilities().flying = false;
        }
        
        player.getAbilities().setFlyingSpeed(0.05F);
        player.onUpdateAbilities();
        player.resetFallDistance();
        
        syncHold(player, player, false, 0.0F);

        ServerLevel level = player.serverLevel();
        level.playSound(null, player.getX(), player.getY(), player.getZ(), 
            SoundEvents.AMETHYST_BLOCK_BREAK, SoundSource.PLAYERS, 0.8F, 1.4F);
    }

    /**
     * A second call while holding throws the held target instead of grabbing. Otherwise it casts a
     * 16-block ray for both entities and blocks, and the nearer hit wins, with an entity winning a
     * tie. Example: an entity at 5.2 and a block at 7.0 grabs the entity with hold distance 5.2.
     * An entity at 1.8 with no block grabs it at the clamped 3.0.
     */
    public static boolean grabTarget(ServerPlayer player) {
        if (hasGrabbedTarget(player)) {
            return launchHeld(player);
        }
        ServerLevel level = player.serverLevel();
        Vec3 start = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        Vec3 end = start.add(look.scale(MAX_GRAB_RANGE));

        EntityHitResult entityHit = ProjectileUtil.getEntityHitResult(
            level,
            player,
            start,
            end,
            player.getBoundingBox().expandTowards(look.scale(MAX_GRAB_RANGE)).inflate(1.5),
            entity -> !entity.isSpectator() && entity.isAlive() && entity != player && !isEntityGrabbedByAnyone(entity));

        BlockHitResult blockHit = level.clip(new ClipContext(
            start,
            end,
            ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE,
            player));

        // A miss becomes Double.MAX_VALUE, so the comparison below always picks the kind that did
        // hit.
        double entityDistance = entityHit != null ? start.distanceTo(entityHit.getLocation()) : Double.MAX_VALUE;
        double blockDistance = blockHit.getType() != HitResult.Type.MISS ? start.distanceTo(blockHit.getLocation()) : Double.MAX_VALUE;

        if (entityHit != null && entityDistance <= blockDistance) {
            Entity target = entityHit.getEntity();
            float holdDistance = (float) Mth.clamp(entityDistance, 3.0, 6.5);
            SERVER_HOLDS.put(player.getUUID(), new HoldData(target.getId(), target, holdDistance, 0, false, null));
            // Gravity is switched off on grab; onPlayerTick keeps setting it off for as long as
            // the hold lasts.
            target.setNoGravity(true);
            target.resetFallDistance();
            
            syncHold(player, target, true, holdDistance);
            
            // A swell direction of -1 makes the creeper's fuse run down instead of up.
            // onPlayerTick repeats this every tick while the creeper is held.
            if (target instanceof Creeper creeper) {
                creeper.setSwellDir(-1);
            }
            level.playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.2F, 1.4F);
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.ILLUSIONER_PREPARE_MIRROR, SoundSource.PLAYERS, 0.8F, 1.6F);
            return true;
        }

        if (blockHit.getType() == HitResult.Type.BLOCK) {
            BlockPos pos = blockHit.getBlockPos();
            BlockState state = level.getBlockState(pos);
            // A negative destroy speed marks an unbreakable block. Such blocks, very hard blocks
            // over 50, the listed blocks and any block with a block entity cannot be grabbed.
            if (!state.isAir() && state.getDestroySpeed(level, pos) >= 0.0F) {
                if (state.getDestroySpeed(level, pos) > 50.0F
                    || state.is(Blocks.BEDROCK)
                    || state.is(Blocks.BARRIER)
                    || state.is(Blocks.OBSIDIAN)
                    || state.is(Blocks.CRYING_OBSIDIAN)
                    || state.is(Blocks.REINFORCED_DEEPSLATE)
                    || state.is(Blocks.SPAWNER)
                    || state.is(Blocks.TRIAL_SPAWNER)
                    || state.is(Blocks.VAULT)
                    || state.hasBlockEntity()) {
                    return false;
                }

                BlockState heldState = state;
                
                // The block is cleared with flag 3 (neighbour update plus client sync) before the
                // falling entity is made. If no entity comes back, the original state is put back
                // and the grab fails.
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
                
                FallingBlockEntity falling = FallingBlockEntity.fall(level, pos, heldState);
                if (falling == null) {
                    level.setBlock(pos, heldState, 3);
                    return false;
                }
                
                falling.time = 1;
                falling.dropItem = true;
                falling.setNoGravity(true);
                falling.resetFallDistance();
                
                float holdDistance = (float) Mth.clamp(blockDistance, 3.0, 6.5);
                // The hold keeps the original block state, which triggerImpact later uses for
                // break particles and to discard the entity.
                SERVER_HOLDS.put(player.getUUID(), new HoldData(falling.getId(), falling, holdDistance, 0, true, heldState));
                
                syncHold(player, falling, true, holdDistance);

                level.playSound(null, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                    SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 1.2F, 1.2F);
                level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.ILLUSIONER_PREPARE_MIRROR, SoundSource.PLAYERS, 0.8F, 1.6F);
                return true;
            }
        }
        return false;
    }

    /**
     * Both actions always run, because neither call is short-circuited, so one punch can throw the
     * held object and also send frozen projectiles back. The result is true if either did
     * something.
     */
    public static boolean punchAction(ServerPlayer player) {
        boolean launched = launchHeld(player);
        boolean deflected = deflectNearbyProjectiles(player);
        return launched || deflected;
    }

    /**
     * The hold is removed before any check, so a vanished target still ends the hold. Launch
     * velocity is the unit look vector times 2.4 plus 0.12 upward. Looking level along +X gives
     * (2.4, 0.12, 0).
     */
    public static boolean launchHeld(ServerPlayer player) {
        HoldData holdData = SERVER_HOLDS.remove(player.getUUID());
        if (holdData == null) {
            return false;
        }
        Entity target = holdData.entity();
        ServerLevel level = player.serverLevel();
        if (target == null || target.isRemoved()) {
            return false;
        }
        Vec3 launchVel = player.getLookAngle().normalize().scale(LAUNCH_SPEED).add(0.0, 0.12, 0.0);
        target.setNoGravity(false);
        target.setDeltaMovement(launchVel);
        target.hasImpulse = true;
        
        // A player's motion is driven by their own client, so a thrown player needs an explicit
        // motion packet to actually move.
        if (target instanceof ServerPlayer p) {
            p.connection.send(new ClientboundSetEntityMotionPacket(p));
        }

        LAUNCHED_PROJECTILES.put(target, new LaunchData(
            player.getUUID(), 
            launchVel, 
            60, 
            holdData.isConvertedBlock(), 
            holdData.blockState()
        ));

        syncHold(player, target, false, 0.0F);

        level.playSound(null, player.getX(), player.getY(), player.getZ(),
            SoundEvents.EVOKER_CAST_SPELL, SoundSource.PLAYERS, 1.2F, 1.5F);
        level.playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.WIND_CHARGE_BURST.value(), SoundSource.PLAYERS, 1.0F, 1.8F);
        return true;
    }

    /**
     * Only projectiles this class has frozen, within 4 blocks of the caster's box, are affected.
     * Each is unpinned and shot along the caster's look at speed 3.6 with inaccuracy 1.0, and the
     * return is false when none were found.
     */
    public static boolean deflectNearbyProjectiles(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        Vec3 playerPos = player.getEyePosition();
        Vec3 look = player.getLookAngle().normalize();
        
        AABB range = player.getBoundingBox().inflate(4.0);
        List<Projectile> projectiles = level.getEntitiesOfClass(Projectile.class, range,
                proj -> proj.isAlive() && FROZEN_PROJECTILES.containsKey(proj.getUUID()));

        if (projectiles.isEmpty()) {
            return false;
        }

        for (Projectile proj : projectiles) {
            FROZEN_PROJECTILES.remove(proj.getUUID());
            proj.getPersistentData().remove(TAG_STASIS_FROZEN);
            proj.setNoGravity(false);
            proj.shoot(look.x, look.y, look.z, 3.6000001F, 1.0F);

            level.sendParticles(ParticleTypes.CRIT,
                proj.getX(), proj.getY(), proj.getZ(),
                8, 0.15, 0.15, 0.15, 0.1);
        }

        level.playSound(null, playerPos.x, playerPos.y, playerPos.z,
            SoundEvents.WIND_CHARGE_BURST.value(), SoundSource.PLAYERS, 1.2F, 1.8F);

        return true;
    }

    /**
     * The sync goes out before the alive check, so clients clear the hold even for a dead target.
     * dropTarget replaces the motion with a small downward nudge; otherwise the target keeps its
     * current motion once gravity is back on.
     */
    public static void releaseHeld(ServerPlayer player, boolean dropTarget) {
        HoldData holdData = SERVER_HOLDS.remove(player.getUUID());
        if (holdData == null) {
            return;
        }
        Entity target = holdData.entity();
        
        syncHold(player, target, false, 0.0F);
        
        if (target == null || !target.isAlive()) {
            return;
        }
        
        target.setNoGravity(false);
        target.hasImpulse = true;
        if (dropTarget) {
            target.setDeltaMovement(0.0, -0.05, 0.0);
        }
    }

    /**
     * Searches every server level for the UUID, the current one included.
     */
    private static boolean isInAnyLevel(ServerLevel level, UUID id) {
        for (ServerLevel other : level.getServer().getAllLevels()) {
            if (other.getEntity(id) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Linear scan of all holds by UUID, not by object identity.
     */
    private static boolean isEntityGrabbedByAnyone(Entity target) {
        UUID targetId = target.getUUID();
        for (HoldData holdData : SERVER_HOLDS.values()) {
            Entity held = holdData.entity();
            if (held != null && held.getUUID().equals(targetId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs at HIGHEST priority. Cancelling a pre-tick event skips that entity's tick, which is how
     * frozen projectiles stay still. The first check skips all work while no hold, flight or
     * freeze exists.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onProjectileTickPre(final EntityTickEvent.Pre event) {
        if (FROZEN_PROJECTILES.isEmpty() && SERVER_HOLDS.isEmpty() && SELF_FLIGHT_PLAYERS.isEmpty()) {
            return;
        }
        if (!(event.getEntity() instanceof Projectile proj) || !proj.isAlive()) {
            return;
        }
        if (!(proj.level() instanceof ServerLevel level)) {
            return;
        }

        // Check frozen logic
        if (FROZEN_PROJECTILES.containsKey(proj.getUUID())) {
            // A frozen projectile is put back at its stored position with no motion every tick, so
            // nothing can drift it.
            FrozenProjectileState state = FROZEN_PROJECTILES.get(proj.getUUID());
            proj.setPos(state.position());
            proj.setDeltaMovement(Vec3.ZERO);
            proj.setNoGravity(true);
            event.setCanceled(true);
            return;
        }

        // Freeze assessment logic
        AABB range = proj.getBoundingBox().inflate(STASIS_RADIUS);
        // Only players who are holding something or self-flying, within 4 blocks of the
        // projectile's box, can freeze it.
        List<Player> nearbyPlayers = level.getEntitiesOfClass(Player.class, range, 
            p -> p.isAlive() && (hasGrabbedTarget(p) || isSelfFlying(p)));
        for (Player controller : nearbyPlayers) {
            Entity owner = proj.getOwner();
            // A caster never freezes their own projectiles.
            if (owner != null && owner.getUUID().equals(controller.getUUID())) {
                continue;
            }
            Vec3 dir = proj.getDeltaMovement();
            Vec3 toPlayer = controller.getBoundingBox().getCenter().subtract(proj.position());
            // Freezes only projectiles faster than 0.1 per tick (squared length over 0.01) that
            // head at the player's centre within a cosine of 0.15, about 81 degrees. A shot
            // straight at the player gives a dot of 1 and freezes; one passing sideways gives 0
            // and does not.
            if (dir.lengthSqr() > 0.01 && dir.normalize().dot(toPlayer.normalize()) >= 0.15) {
                FrozenProjectileState state = new FrozenProjectileState(
                    proj.position(), proj.getYRot(), proj.getXRot(), proj.isNoGravity());
                FROZEN_PROJECTILES.put(proj.getUUID(), state);
                proj.setDeltaMovement(Vec3.ZERO);
                proj.setNoGravity(true);
                proj.resetFallDistance();
                proj.hasImpulse = true;
                proj.getPersistentData().putBoolean(TAG_STASIS_FROZEN, true);
                level.playSound(null, proj.getX(), proj.getY(), proj.getZ(),
                    SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.0F, 1.8F);
                // The motion packet goes to every client tracking the projectile, so they see it
                // stop at once instead of waiting for the next sync.
                level.getChunkSource().broadcast(proj, new ClientboundSetEntityMotionPacket(proj));
                event.setCanceled(true);
                return;
            }
        }
    }

    /**
     * Runs after each player tick. It counts self-flight down, then moves the held target and
     * draws the beam. Self-flight and a hold are handled on their own paths, so both parts run
     * each tick.
     */
    @SubscribeEvent
    public static void onPlayerTick(final PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        ServerLevel level = player.serverLevel();

        // Check active Telekinesis Self-Flight
        if (SELF_FLIGHT_PLAYERS.containsKey(player.getUUID())) {
            int ticks = SELF_FLIGHT_PLAYERS.get(player.getUUID());
            // Flight ends when the count reaches 1 or the player dies. Until then abilities and
            // speed are set again each tick, so the flight holds even if something else resets
            // them.
            if (ticks <= 1 || !player.isAlive()) {
                stopSelfFlight(player);
            } else {
                SELF_FLIGHT_PLAYERS.put(player.getUUID(), ticks - 1);
                
                player.getAbilities().mayfly = true;
                player.getAbilities().setFlyingSpeed(TELEKINESIS_FLIGHT_SPEED);
                player.resetFallDistance();

                // Energy is charged on the player's own tick counter, not the flight countdown, so
                // the first charge can come anywhere from 1 to 20 ticks after flight starts.
                if (player.tickCount % 20 == 0) {
                    if (!SeekerManager.consumeEnergy(player, 1)) {
                        stopSelfFlight(player);
                    }
                }

                if (player.tickCount % 4 == 0) {
                    level.sendParticles(ParticleTypes.ENCHANTED_HIT,
                        player.getX(), player.getY() + 0.1, player.getZ(),
                        3, 0.2, 0.05, 0.2, 0.01);
                }
            }
        }

        HoldData holdData = SERVER_HOLDS.get(player.getUUID());
        if (holdData == null) {
            return;
        }
        Entity target = holdData.entity();
        if (target == null || target.isRemoved()) {
            SERVER_HOLDS.remove(player.getUUID());
            return;
        }
        // A falling-block target stays held even when it is not reported alive; any other dead
        // target ends the hold.
        if (!target.isAlive() && !(target instanceof FallingBlockEntity)) {
            SERVER_HOLDS.remove(player.getUUID());
            return;
        }

        int heldTicks = holdData.ticksHeld() + 1;
        // At the 201st tick the target is thrown on its own through launchHeld, which also ends
        // the hold.
        if (heldTicks > MAX_HOLD_TICKS) {
            launchHeld(player);
            return;
        }

        // Consume energy for Telekinesis every 20 ticks (1 second)
        if (heldTicks % 20 == 0) {
            if (!SeekerManager.consumeEnergy(player, 1)) {
                releaseHeld(player, true);
                return;
            }
        }

        SERVER_HOLDS.put(player.getUUID(), new HoldData(holdData.entityId(), target, holdData.holdDistance(), heldTicks, holdData.isConvertedBlock(), holdData.blockState()));

        if (target instanceof Creeper creeper) {
            creeper.setSwellDir(-1);
        }

        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        Vec3 desired = eye.add(look.scale(holdData.holdDistance()));
        // current is the vertical middle of the target's box, so the target is centred on the aim
        // point, not resting on it by its feet.
        Vec3 current = target.position().add(0.0, target.getBbHeight() * 0.5, 0.0);
        Vec3 toDesired = desired.subtract(current);
        double dist = toDesired.length();
        if (dist > 0.05) {
            // Velocity is the gap times a factor of dist*0.85 clamped to 0.6–1.8. A gap of 0.5
            // gives 0.6 and speed 0.3; a gap of 1.0 gives 0.85; a gap of 4.0 gives 1.8 and speed
            // 7.2. Far targets catch up fast and near ones settle.
            target.setDeltaMovement(toDesired.scale(Math.min(1.8, Math.max(0.6, dist * 0.85))));
            target.setNoGravity(true);
            target.resetFallDistance();
            target.hasImpulse = true;
            
            if (target instanceof ServerPlayer grabbedPlayer) {
                grabbedPlayer.connection.send(new ClientboundSetEntityMotionPacket(grabbedPlayer));
            }
        } else {
            // Within 0.05 of the aim point the target is stopped dead, which stops it jittering
            // around the point.
            target.setDeltaMovement(Vec3.ZERO);
            target.setNoGravity(true);
            target.resetFallDistance();
            target.hasImpulse = true;
        }

        if (player.tickCount % 2 == 0) {
            // Beam particles come every other tick and are spaced evenly from eye to target. The
            // point count is twice the hold distance, at least 3: a hold of 3.0 gives 6 points and
            // 6.5 gives 13.
            int segments = Math.max(3, (int) (holdData.holdDistance() * 2));
            for (int i = 1; i <= segments; i++) {
                Vec3 point = eye.add(current.subtract(eye).scale(i / (double) segments));
                level.sendParticles(ParticleTypes.ENCHANTED_HIT,
                    point.x, point.y, point.z,
                    1, 0.02, 0.02, 0.02, 0.0);
            }

            level.sendParticles(ParticleTypes.WITCH,
                target.getX(), target.getY() + target.getBbHeight() * 0.5, target.getZ(),
                2, 0.15, 0.15, 0.15, 0.02);
        }
    }

    /**
     * Runs once per server level per tick. Frozen projectiles are checked first against the caster
     * leash, then thrown objects against collisions.
     */
    @SubscribeEvent
    public static void onLevelTick(final LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;

        if (!FROZEN_PROJECTILES.isEmpty()) {
            Iterator<Map.Entry<UUID, FrozenProjectileState>> frozenIter = FROZEN_PROJECTILES.entrySet().iterator();
            while (frozenIter.hasNext()) {
                Map.Entry<UUID, FrozenProjectileState> entry = frozenIter.next();
                // A UUID that does not resolve in this level is skipped, and dropped only when no
                // level holds it.
                Entity proj = level.getEntity(entry.getKey());
                if (proj == null) {
                    if (!isInAnyLevel(level, entry.getKey())) {
                        frozenIter.remove();
                    }
                    continue;
                }
                if (!proj.isAlive()) {
                    frozenIter.remove();
                    continue;
                }

                // If no player in the 8-block box around a frozen projectile is holding or
                // self-flying, the projectile gets its gravity flag back and is unpinned where it
                // is.
                AABB range = proj.getBoundingBox().inflate(CASTER_LEASH_RADIUS);
                boolean hasNearbyActiveCaster = false;
                for (Player player : level.getEntitiesOfClass(Player.class, range)) {
                    if (hasGrabbedTarget(player) || isSelfFlying(player)) {
                        hasNearbyActiveCaster = true;
                        break;
                    }
                }
                if (!hasNearbyActiveCaster) {
                    FrozenProjectileState state = entry.getValue();
                    proj.setNoGravity(state.originalNoGravity());
                    proj.getPersistentData().remove(TAG_STASIS_FROZEN);
                    frozenIter.remove();
                }
            }
        }

        if (LAUNCHED_PROJECTILES.isEmpty()) {
            return;
        }

        Iterator<Map.Entry<Entity, LaunchData>> iter = LAUNCHED_PROJECTILES.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<Entity, LaunchData> entry = iter.next();
            Entity target = entry.getKey();
            LaunchData data = entry.getValue();

            if (target == null || target.isRemoved()) {
                iter.remove();
                continue;
            }
            // Entries for entities in another level are left alone here; that level's own tick
            // handles them.
            if (target.level() != level) {
                continue;
            }

            Vec3 motion = target.getDeltaMovement();
            // The search box is the target's box stretched by this tick's motion plus 0.4, so fast
            // objects do not pass through entities between ticks. The thrower, matched by UUID,
            // and the target itself are excluded.
            List<Entity> collisions = level.getEntities(target, 
                    target.getBoundingBox().expandTowards(motion).inflate(0.4),
                    e -> e.isAlive() && !e.getUUID().equals(data.ownerUUID()) && e != target);

            // Null when the thrower is offline; triggerImpact then deals plain magic damage and
            // skips allies and marking.
            ServerPlayer owner = level.getServer().getPlayerList().getPlayer(data.ownerUUID());

            if (!collisions.isEmpty()) {
                // Only the first entity in the list counts for the hit point; splash damage in
                // triggerImpact covers the rest.
                Entity hitEntity = collisions.get(0);
                triggerImpact(level, owner, target, hitEntity.position(), data);
                iter.remove();
            } else if (target.horizontalCollision || target.verticalCollision || target.onGround()) {
                triggerImpact(level, owner, target, target.position(), data);
                iter.remove();
            } else {
                // With no hit after its countdown, tracking ends without an impact and the entity
                // carries on under normal physics.
                if (data.ticksLeft() <= 1) {
                    iter.remove();
                } else {
                    entry.setValue(new LaunchData(data.ownerUUID(), motion, data.ticksLeft() - 1, data.isConvertedBlock(), data.blockState()));
                }
            }
        }
    }

    /**
     * The splash area is a cube reaching 3 blocks each way, not a sphere. Victims within 1.5 of
     * the hit point take 18, the rest 8: one at 1.2 takes 18, one at 2.5 takes 8, and a cube
     * corner about 5.2 away still takes 8. Only living entities are hurt.
     */
    private static void triggerImpact(ServerLevel level, ServerPlayer owner, Entity source, Vec3 hitPos, LaunchData data) {
        AABB explosionBox = new AABB(hitPos.x - SPLASH_RADIUS, hitPos.y - SPLASH_RADIUS, hitPos.z - SPLASH_RADIUS,
                hitPos.x + SPLASH_RADIUS, hitPos.y + SPLASH_RADIUS, hitPos.z + SPLASH_RADIUS);
        List<Entity> victims = level.getEntities(source, explosionBox, 
                e -> e.isAlive() && e != source && (owner == null || !e.getUUID().equals(owner.getUUID())));
        
        for (Entity victim : victims) {
            if (victim instanceof LivingEntity living) {
                if (owner != null) {
                    // Also skips allies of the thrower, checked both ways.
                    if (victim.getUUID().equals(owner.getUUID()) || victim.isAlliedTo(owner) || owner.isAlliedTo(victim)) {
                        continue;
                    }
                }
                float damage = victim.position().distanceTo(hitPos) <= 1.5 ? DIRECT_IMPACT_DAMAGE : SPLASH_IMPACT_DAMAGE;
                
                if (owner != null) {
                    SpellMark.mark(owner, living);
                    SpellDamage.deal(living, level.damageSources().indirectMagic(source, owner), damage);
                } else {
                    SpellDamage.deal(living, level.damageSources().magic(), damage);
                }
                // Knockback pushes each victim straight away from the hit point at length 0.85,
                // plus 0.25 upward.
                living.setDeltaMovement(victim.position().subtract(hitPos).normalize().scale(0.85).add(0.0, 0.25, 0.0));
                living.hasImpulse = true;
            }
        }
        level.playSound(null, hitPos.x, hitPos.y, hitPos.z,
                SoundEvents.WIND_CHARGE_BURST.value(), SoundSource.PLAYERS, 1.2F, 1.5F);
        level.playSound(null, hitPos.x, hitPos.y, hitPos.z,
                SoundEvents.AMETHYST_BLOCK_BREAK, SoundSource.PLAYERS, 1.8F, 1.1F);

        // Thirty random offsets within ±0.75 on each axis, each showing two particle kinds, with
        // the offset also setting the first kind's direction.
        for (int i = 0; i < 30; i++) {
            double dx = (level.random.nextDouble() - 0.5) * 1.5;
            double dy = (level.random.nextDouble() - 0.5) * 1.5;
            double dz = (level.random.nextDouble() - 0.5) * 1.5;
            level.sendParticles(ParticleTypes.DRAGON_BREATH,
                    hitPos.x + dx, hitPos.y + dy, hitPos.z + dz,
                    1, dx * 0.3, dy * 0.3, dz * 0.3, 0.15);
            level.sendParticles(ParticleTypes.WITCH,
                    hitPos.x + dx, hitPos.y + dy, hitPos.z + dz,
                    1, 0, 0, 0, 0.0);
        }

        if (data.isConvertedBlock() && data.blockState() != null) {
            // Level event 2001 plays the vanilla block-break particles and sound for the stored
            // state. The falling entity is then discarded, ending the thrown block there.
            level.levelEvent(2001, BlockPos.containing(hitPos), Block.getId(data.blockState()));
            source.discard();
        }
    }

    /**
     * While holding, an attack becomes a throw or deflect, and the attack itself is cancelled so
     * the struck entity takes no melee hit.
     */
    @SubscribeEvent
    public static void onAttackEntity(final AttackEntityEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && hasGrabbedTarget(player)) {
            punchAction(player);
            event.setCanceled(true);
        }
    }

    /**
     * Same for left-clicking a block, and cancelling also keeps the block from being mined during
     * the punch.
     */
    @SubscribeEvent
    public static void onLeftClickBlock(final PlayerInteractEvent.LeftClickBlock event) {
        if (event.getEntity() instanceof ServerPlayer player && hasGrabbedTarget(player)) {
            TelekinesisManager.punchAction(player);
            event.setCanceled(true);
        }
    }
}
