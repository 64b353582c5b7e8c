package com.jalmerel.block.entity;

import com.jalmerel.artifact.solomon.SolomonRaiment;
import com.jalmerel.block.TaoDoorBlock;
import com.jalmerel.registry.ModBlockEntities;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Puzzle logic of the Tao vault door.
 *
 * <p>Open condition: while the door is closed, scan the area for a living participant standing in
 * the right-hand zone with the complete Solomon set, and one standing in the left-hand zone with
 * the complete Sheba set. If both are present (and not the same entity), the door plays its
 * ceremony and opens.
 */
public final class TaoDoorBlockEntity extends BlockEntity implements GeoBlockEntity {

    /** Door-local zone geometry. +X is the door's left-hand side. */
    public static final double ZONE_INNER = 0.3;
    public static final double ZONE_OUTER = 5.5;
    /** How far in front of the door the zones reach. */
    public static final double ZONE_DEPTH = 8.5;
    public static final double ZONE_BELOW = 3.5;
    public static final double ZONE_ABOVE = 2.0;

    /** Eye-light position relative to the door's centre (local +y = up). */
    public static final double EYE_SIDE = 1.8;
    public static final double EYE_HEIGHT = 3.89;
    /** How far the eye-lights sit in front of the leaf plane. */
    public static final double EYE_OUT = 0.35;

    /** Ceremony timing: windup, beams to both representatives, then the closing visual before opening. */
    public static final int WIND_UP = 10;
    public static final int BEAM_END = 32;
    public static final int OPEN_AT = 38;

    private static final int IDLE_CHECK = 5;
    private static final int RETRY_AFTER_CANCEL = 20;
    /** Delay before Sophie is called once the King stands alone in his zone (~5 s). */
    private static final int SOPHIE_CALL_TICKS = 100;
    /** Longest time Sophie walks toward her seat before she is placed there (~10 s). */
    private static final int SOPHIE_WALK_TICKS = 200;
    /** How long Sophie keeps waiting after the King has left his zone (~10 s). */
    private static final int SOPHIE_RELEASE_TICKS = 200;
    /** How far around the vault we look for an already-spawned Sophie. */
    private static final double SOPHIE_SEARCH = 32.0;
    /** Sideways and forward offsets of Sophie's seat from the door's centre. */
    private static final double SOPHIE_LATERAL = 2.5;
    private static final double SOPHIE_DEPTH = 3.0;

    private static final Vector3f GOLD = new Vector3f(1.0f, 0.78f, 0.25f);
    private static final Vector3f TURQUOISE = new Vector3f(0.25f, 0.9f, 0.82f);

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    private boolean solved;
    /** The Sophie NPC this door has called. */
    @Nullable private java.util.UUID sophieId;

    // transient ceremony state
    @Nullable private UUID scanSolomon;
    @Nullable private UUID scanSheba;
    private int scanTick = -1;
    private long retryAt;
    private long kingAloneSince = -1;
    private long kingAbsentSince = -1;
    private long sophieWalkSince = -1;
    private boolean sophieWalking;
    private boolean sophieInPlace;
    private final Set<UUID> hinted = new HashSet<>();

    public TaoDoorBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.TAO_DOOR.get(), pos, state);
    }

    // --- geo animation ---

    private static final RawAnimation OPEN = RawAnimation.begin().thenPlayAndHold("animation.tao_door.open");
    private static final RawAnimation OPENED = RawAnimation.begin().thenPlayAndHold("animation.tao_door.opened");
    private static final RawAnimation CLOSED = RawAnimation.begin().thenPlayAndHold("animation.tao_door.closed");

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "main", 0, state -> {
            boolean open = getBlockState().hasProperty(TaoDoorBlock.OPEN)
                && getBlockState().getValue(TaoDoorBlock.OPEN);
            return state.setAndContinue(open ? OPENED : CLOSED);
        }).triggerableAnim("open", OPEN));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    public boolean isSolved() {
        return solved;
    }

    // --- geometry (door-local -> world via facing) ---

    private Direction facing() {
        BlockState state = getBlockState();
        return state.hasProperty(TaoDoorBlock.FACING)
            ? state.getValue(TaoDoorBlock.FACING) : Direction.SOUTH;
    }

    /** The door's local +X ("huntikLeft") expressed as a world horizontal direction. */
    private Direction leftDir() {
        return facing().getClockWise();
    }

    private Vec3 centre() {
        return Vec3.atBottomCenterOf(worldPosition);
    }

    public Vec3 eye(boolean left) {
        Direction front = facing();
        Direction side = leftDir();
        double s = left ? EYE_SIDE : -EYE_SIDE;
        return centre().add(
            front.getStepX() * EYE_OUT + side.getStepX() * s,
            EYE_HEIGHT,
            front.getStepZ() * EYE_OUT + side.getStepZ() * s);
    }

    private Vec3 emblem() {
        Direction front = facing();
        return centre().add(front.getStepX() * EYE_OUT, 3.29, front.getStepZ() * EYE_OUT);
    }

    /** Whether the entity stands in the left-hand (Sheba) or right-hand (Solomon) zone in front of the door. */
    public boolean inZone(Entity entity, boolean left) {
        Vec3 c = centre();
        Direction front = facing();
        Direction side = leftDir();
        double dx = entity.getX() - c.x;
        double dz = entity.getZ() - c.z;
        // Both values are projections onto unit axes: local is the sideways offset, positive
        // toward the door's left, and out is the distance in front of the door, negative behind
        // it.
        double local = dx * side.getStepX() + dz * side.getStepZ(); // +left
        double out = dx * front.getStepX() + dz * front.getStepZ(); // +doorstep
        double dy = entity.getY() - c.y;
        if (out < 0 || out > ZONE_DEPTH || dy < -ZONE_BELOW || dy > ZONE_ABOVE) return false;
        // Each zone is a band from 0.3 to 5.5 blocks to one side, so a strip 0.6 blocks wide down
        // the door's centre line belongs to neither zone.
        return left ? local >= ZONE_INNER && local <= ZONE_OUTER
                    : local <= -ZONE_INNER && local >= -ZONE_OUTER;
    }

    private AABB area() {
        return new AABB(worldPosition).inflate(16, 6, 16);
    }

    /**
     * Only living, non-removed players who are not spectators and seeker NPCs can fill either
     * role.
     */
    private static boolean participant(Entity e) {
        if (!(e instanceof LivingEntity living) || !living.isAlive() || living.isRemoved()) {
            return false;
        }
        // Seeker NPCs count as well as non-spectating players.
        if (e instanceof Player player) {
            return !player.isSpectator();
        }
        return e instanceof com.jalmerel.npc.SeekerNpcEntity;
    }

    private boolean validSolomon(@Nullable Entity e) {
        return e != null && participant(e)
            && SolomonRaiment.isWearingFullSolomonRaiment((LivingEntity) e)
            && inZone(e, false);
    }

    private boolean validSheba(@Nullable Entity e) {
        return e != null && participant(e)
            && SolomonRaiment.isWearingFullShebaRaiment((LivingEntity) e)
            && inZone(e, true);
    }

    // --- server ticking ---

    public static void serverTick(Level level, BlockPos pos, BlockState state, TaoDoorBlockEntity be) {
        if (level instanceof ServerLevel serverLevel) {
            be.tick(serverLevel, state);
        }
    }

    private void tick(ServerLevel level, BlockState state) {
        long time = level.getGameTime();
        // Once the door is open no scanning happens; solved is forced true here too, so a door
        // placed or loaded already open still reports as solved.
        if (state.getValue(TaoDoorBlock.OPEN)) {
            if (!solved) {
                solved = true;
                setChanged();
            }
            // Periodically release a Sophie still walking or seated once the door is open.
            if ((time & 31) == 0) {
                com.jalmerel.npc.SeekerNpcEntity sophie = sophie(level);
                if (sophie != null && (sophieInPlace || sophieWalking)) {
                    releaseSophie(sophie);
                }
            }
            return;
        }

        // While a ceremony runs, the idle scan, hints and Sophie handling are skipped until the
        // scan finishes or is cancelled.
        if (scanTick >= 0) {
            scanStep(level, time);
            return;
        }

        // Idle scans run on one tick in five. Adding the position hash staggers doors placed near
        // each other so they do not all scan on the same tick; floorMod keeps the result
        // non-negative when the hash is negative.
        if (Math.floorMod(time + worldPosition.hashCode(), IDLE_CHECK) != 0) return;

        List<LivingEntity> found = level.getEntitiesOfClass(LivingEntity.class, area(), TaoDoorBlockEntity::participant);
        LivingEntity solomon = null;
        LivingEntity sheba = null;
        boolean shebaIsPlayer = false;
        for (LivingEntity entity : found) {
            // A real player takes precedence over an NPC for the Sheba role.
            if (solomon == null && validSolomon(entity)) solomon = entity;
            // A later player replaces an NPC already picked for Sheba, but once a player holds the
            // role another entity only replaces it if it is also a player, so the last valid
            // player in the list wins.
            if (validSheba(entity) && (sheba == null || entity instanceof Player)) {
                sheba = entity;
                shebaIsPlayer |= entity instanceof Player;
            }
            // Each player gets the zone hint at most once per loaded block entity. The set is not
            // saved, so players are hinted again after the block entity is reloaded.
            if (entity instanceof ServerPlayer sp && (inZone(sp, true) || inZone(sp, false))
                && hinted.add(sp.getUUID())) {
                sp.displayClientMessage(Component.translatable("message.huntik.tao_door.hint"), true);
            }
        }
        handleSophie(level, time, solomon, shebaIsPlayer);
        // A seated Sophie can take the Sheba role.
        if (sheba == null && sophieInPlace) {
            LivingEntity seated = sophie(level);
            if (validSheba(seated)) {
                sheba = seated;
            }
        }

        // Idle glow on the eye of each occupied zone.
        if (sheba != null) eyeGlow(level, true, 0.35f, 1);
        if (solomon != null) eyeGlow(level, false, 0.35f, 1);

        // Both roles must be held by different entities, since one entity wearing both sets would
        // otherwise fill both zones. retryAt holds off a new ceremony for RETRY_AFTER_CANCEL ticks
        // after a cancelled one.
        if (solomon != null && sheba != null && solomon != sheba && time >= retryAt) {
            scanSolomon = solomon.getUUID();
            scanSheba = sheba.getUUID();
            scanTick = 0;
            level.playSound(null, worldPosition.above(4), SoundEvents.AMETHYST_BLOCK_RESONATE,
                SoundSource.BLOCKS, 1.0f, 0.7f);
        }
    }

    private void scanStep(ServerLevel level, long time) {
        Entity solomon = level.getEntity(scanSolomon);
        Entity sheba = level.getEntity(scanSheba);
        // Both participants are checked again every tick, so leaving a zone, dying, unloading or
        // taking off a piece of the set at any point cancels the ceremony.
        if (!validSolomon(solomon) || !validSheba(sheba)) {
            cancelScan(level, time);
            return;
        }
        // A seated Sophie holds her post for the duration.
        if (sophieInPlace) {
            com.jalmerel.npc.SeekerNpcEntity sophie = sophie(level);
            if (sophie != null) holdSophie(sophie);
        }

        // The counter advances once per tick. Ticks 0-9 are windup, 10-31 beams, 32 the success
        // pulse, 33-37 emblem dust, and tick 38 opens the door; OPEN_AT must stay above BEAM_END
        // for the dust phase to exist.
        int t = scanTick++;
        if (t < WIND_UP) {
            // Windup: eyes brighten.
            float f = (float) t / WIND_UP;
            if (t % 2 == 0) {
                eyeGlow(level, true, 0.4f + 0.6f * f, 2);
                eyeGlow(level, false, 0.4f + 0.6f * f, 2);
            }
        } else if (t < BEAM_END) {
            if (t == WIND_UP) {
                level.playSound(null, worldPosition.above(4), SoundEvents.ENCHANTMENT_TABLE_USE,
                    SoundSource.BLOCKS, 0.8f, 1.3f);
            }
            if (t % 2 == 0) {
                int span = BEAM_END - WIND_UP;
                // The beam reaches full length three drawn steps after the windup: at t=10 extend
                // is 2/6, at t=12 it is 4/6, and from t=14 it is capped at 1.
                float extend = Math.min(1.0f, (t - WIND_UP + 2) / 6.0f);
                // face runs from 0 at t=10 toward 20/22 at t=30. It is passed as the ring height,
                // so the ring around each target climbs the body as the beam phase goes on.
                float face = (float) (t - WIND_UP) / span;
                eyeGlow(level, true, 1.0f, 1);
                eyeGlow(level, false, 1.0f, 1);
                beam(level, eye(true), (LivingEntity) sheba, extend, face, t);
                beam(level, eye(false), (LivingEntity) solomon, extend, face, t);
            }
        } else if (t == BEAM_END) {
            successPulse(level);
        } else if (t >= OPEN_AT) {
            scanTick = -1;
            openDoor(level);
        } else if (t % 2 == 0) {
            // Closing visual: gold dust at the emblem.
            Vec3 emblem = emblem();
            level.sendParticles(new DustParticleOptions(GOLD, 1.2f),
                emblem.x, emblem.y, emblem.z, 3, 0.25, 0.25, 0.25, 0.0);
        }
    }

    private void cancelScan(ServerLevel level, long time) {
        scanTick = -1;
        scanSheba = null;
        scanSolomon = null;
        retryAt = time + RETRY_AFTER_CANCEL;
        for (boolean left : new boolean[] {true, false}) {
            Vec3 eye = eye(left);
            level.sendParticles(ParticleTypes.SMOKE, eye.x, eye.y, eye.z, 4, 0.08, 0.08, 0.08, 0.005);
        }
        level.playSound(null, worldPosition.above(4), SoundEvents.BEACON_DEACTIVATE,
            SoundSource.BLOCKS, 0.4f, 1.4f);
    }

    private void openDoor(ServerLevel level) {
        BlockState state = getBlockState();
        solved = true;
        setChanged();
        // Flag 3 updates neighbours and sends the change to clients. The scheduled tick 19 ticks
        // later is handled by the block.
        level.setBlock(worldPosition, state.setValue(TaoDoorBlock.OPEN, true), 3);
        triggerAnim("main", "open");
        level.scheduleTick(worldPosition, state.getBlock(), 19);
        level.playSound(null, worldPosition, SoundEvents.IRON_DOOR_OPEN, SoundSource.BLOCKS, 1.2f, 0.5f);
        level.playSound(null, worldPosition, SoundEvents.GRINDSTONE_USE, SoundSource.BLOCKS, 0.9f, 0.45f);
        // The way is clear: a waiting Sophie is released.
        com.jalmerel.npc.SeekerNpcEntity sophie = sophie(level);
        if (sophie != null && (sophieInPlace || sophieWalking)) {
            releaseSophie(sophie);
        }
    }

    /** One eye-light pulse at the supplied brightness 0..1, with a turquoise edge when bright. */
    private void eyeGlow(ServerLevel level, boolean left, float f, int count) {
        Vec3 eye = eye(left);
        float size = 0.5f + 0.6f * f;
        level.sendParticles(new DustParticleOptions(GOLD, size),
            eye.x, eye.y, eye.z, count, 0.05, 0.05, 0.05, 0.0);
        if (f > 0.6f) {
            level.sendParticles(new DustParticleOptions(TURQUOISE, size * 0.8f),
                eye.x, eye.y, eye.z, 1, 0.08, 0.08, 0.08, 0.0);
        }
    }

    /** Dotted ray from an eye toward a target at the current extension progress. */
    private void beam(ServerLevel level, Vec3 eye, LivingEntity target, float extend, float height, int t) {
        Vec3 aim = target.position().add(0, target.getBbHeight() * 0.6, 0);
        Vec3 end = eye.add(aim.subtract(eye).scale(extend));
        Vec3 dir = end.subtract(eye);
        double len = dir.length();
        Vec3 step = dir.normalize();
        // Dots are spaced 0.30 blocks apart, so a 3-block ray draws 11 dots, i = 0 through 10.
        int visibleSteps = (int) (len / 0.30);
        for (int i = 0; i <= visibleSteps; i++) {
            Vec3 p = eye.add(step.scale(i * 0.30));
            // Every third dot is turquoise. Shifting by t/2 makes the pattern move one dot along
            // on each drawn step.
            Vector3f color = ((i + t / 2) % 3 == 0) ? TURQUOISE : GOLD;
            level.sendParticles(new DustParticleOptions(color, 0.45f),
                p.x, p.y, p.z, 1, 0.015, 0.015, 0.015, 0.0);
        }
        if (t % 4 == 0 && visibleSteps > 2) {
            // Enchant sparks at a random point along the ray.
            Vec3 sample = eye.add(step.scale(level.random.nextDouble() * len));
            level.sendParticles(ParticleTypes.ENCHANT, sample.x, sample.y, sample.z,
                2, 0.1, 0.1, 0.1, 0.2);
        }
        if (extend >= 1.0f) {
            // height is a fraction of the target's bounding-box height, so 0 puts the ring at the
            // feet and 1 at the head.
            double ringY = target.getY() + target.getBbHeight() * height;
            double r = target.getBbWidth() * 0.75;
            for (int i = 0; i < 8; i++) {
                double a = (double) i / 8 * Math.PI * 2 + t * 0.3;
                level.sendParticles(new DustParticleOptions(i % 2 == 0 ? GOLD : TURQUOISE, 0.5f),
                    target.getX() + Math.cos(a) * r, ringY, target.getZ() + Math.sin(a) * r,
                    1, 0.0, 0.0, 0.0, 0.0);
            }
        }
    }

    /** The accepting pulse: a gold and turquoise ring around the emblem plus chimes. */
    private void successPulse(ServerLevel level) {
        Vec3 emblem = emblem();
        Direction side = leftDir();
        // A ring in the door's plane: constant radius in the vertical plane
        // means varying world position along `side`.
        double radius = 0.8;
        for (int i = 0; i < 16; i++) {
            double a = (double) i / 16 * Math.PI * 2;
            double along = Math.cos(a) * radius;
            double rise = Math.sin(a) * radius;
            level.sendParticles(new DustParticleOptions(i % 2 == 0 ? GOLD : TURQUOISE, 1.0f),
                emblem.x + side.getStepX() * along, emblem.y + rise, emblem.z + side.getStepZ() * along,
                1, 0.0, 0.0, 0.0, 0.0);
        }
        level.sendParticles(ParticleTypes.END_ROD, emblem.x, emblem.y, emblem.z, 6, 0.3, 0.3, 0.3, 0.02);
        level.playSound(null, worldPosition.above(4), SoundEvents.BEACON_ACTIVATE,
            SoundSource.BLOCKS, 0.7f, 1.6f);
        level.playSound(null, worldPosition.above(4), SoundEvents.AMETHYST_BLOCK_CHIME,
            SoundSource.BLOCKS, 1.0f, 0.8f);
    }

    // --- Sophie waiting at the door ---

    /** The Sophie this door has called, if loaded and alive. */
    @Nullable
    private com.jalmerel.npc.SeekerNpcEntity sophie(ServerLevel level) {
        if (sophieId == null) return null;
        return level.getEntity(sophieId) instanceof com.jalmerel.npc.SeekerNpcEntity sophie
            && sophie.isAlive() && sophie.isSophie() ? sophie : null;
    }

    /** Sophie's seat: in front of the door, on its left-hand side, inside the Sheba zone. */
    private Vec3 queenSpot() {
        Direction out = facing();
        Direction side = leftDir();
        return centre().add(out.getStepX() * SOPHIE_DEPTH + side.getStepX() * SOPHIE_LATERAL,
            0, out.getStepZ() * SOPHIE_DEPTH + side.getStepZ() * SOPHIE_LATERAL);
    }

    private void handleSophie(ServerLevel level, long time,
                              @Nullable LivingEntity king, boolean shebaIsPlayer) {
        // Free a Sophie left frozen with no walk or hold in progress.
        com.jalmerel.npc.SeekerNpcEntity spawned = sophie(level);
        // A Sophie with AI off, no companion, and neither walking nor seated according to this
        // door is treated as left frozen, for example after a reload clears the flags that are not
        // saved, and she is freed.
        if (spawned != null && !sophieInPlace && !sophieWalking && spawned.isNoAi()
                && spawned.companion() == null) {
            releaseSophie(spawned);
        }

        com.jalmerel.npc.SeekerNpcEntity sophie = sophieInPlace || sophieWalking
            ? sophie(level) : null;
        if (king != null) kingAbsentSince = -1;
        else if (kingAbsentSince < 0) kingAbsentSince = time;

        // A player taking the Sheba role, or the King staying away too long, dismisses Sophie.
        boolean waiting = king != null || sophie == null
            || time - kingAbsentSince < SOPHIE_RELEASE_TICKS;
        if (shebaIsPlayer || !waiting) {
            if (sophie != null) releaseSophie(sophie);
            kingAloneSince = -1;
            return;
        }
        if (sophie == null) {
            // Only a player King can call Sophie, and only after standing alone in his zone for
            // SOPHIE_CALL_TICKS. Because idle scans run every 5 ticks, the real delay is rounded
            // up to a multiple of 5.
            if (king instanceof ServerPlayer player) {
                if (kingAloneSince < 0) kingAloneSince = time;
                else if (time - kingAloneSince >= SOPHIE_CALL_TICKS) {
                    kingAloneSince = -1;
                    callSophie(level, time, player);
                }
            } else {
                kingAloneSince = -1;
            }
            return;
        }
        if (sophieWalking) walkSophie(level, sophie, time);
        else if (sophieInPlace) holdSophie(sophie);
    }

    private void callSophie(ServerLevel level, long time, ServerPlayer king) {
        // A free Sophie nearby is recalled rather than duplicated.
        com.jalmerel.npc.SeekerNpcEntity sophie = sophie(level);
        if (sophie == null) {
            // Only a Sophie with no companion is recalled; one already following someone is left
            // alone.
            var nearby = level.getEntitiesOfClass(com.jalmerel.npc.SeekerNpcEntity.class,
                new AABB(worldPosition).inflate(SOPHIE_SEARCH),
                e -> e.isSophie() && e.isAlive() && e.companion() == null);
            if (!nearby.isEmpty()) sophie = nearby.get(0);
        }
        if (sophie == null) {
            sophie = com.jalmerel.registry.ModNpcEntities.SOPHIE_CASTERWILL.get().create(level);
            // If the entity cannot be created, nothing is called and no state changes, so the King
            // can try again on a later scan.
            if (sophie == null) return;
            // Spawn five blocks in front of the door; she walks to her seat from there.
            Direction out = facing();
            Vec3 spawnAt = centre();
            var spawnPos = net.minecraft.core.BlockPos.containing(
                spawnAt.x + out.getStepX() * 5, spawnAt.y, spawnAt.z + out.getStepZ() * 5);
            // She is placed at the centre of the block five blocks in front of the door, turned to
            // face the door.
            sophie.moveTo(spawnPos.getX() + 0.5, spawnPos.getY(), spawnPos.getZ() + 0.5,
                out.getOpposite().toYRot(), 0);
            sophie.finalizeSpawn(level, level.getCurrentDifficultyAt(spawnPos),
                MobSpawnType.EVENT, null);
            level.addFreshEntity(sophie);
            level.sendParticles(ParticleTypes.END_ROD, sophie.getX(), sophie.getY() + 1, sophie.getZ(),
                8, 0.3, 0.6, 0.3, 0.02);
        }

        sophie.setNoAi(false);
        sophie.setTarget(null);
        sophie.setPersistenceRequired();
        sophie.setInvulnerable(true);
        com.jalmerel.artifact.solomon.SolomonRaiment.dressAsSheba(sophie);
        level.playSound(null, sophie.blockPosition(),
            net.minecraft.sounds.SoundEvents.ARMOR_EQUIP_GOLD.value(),
            net.minecraft.sounds.SoundSource.NEUTRAL, 0.8f, 1.1f);

        // Remember her so later ticks can find her.
        sophieId = sophie.getUUID();
        sophieWalking = true;
        sophieInPlace = false;
        sophieWalkSince = time;
        setChanged();
        king.sendSystemMessage(Component.translatable("message.huntik.tao_vault.sophie_arrives", sophie.getDisplayName()));
    }

    private void walkSophie(ServerLevel level, com.jalmerel.npc.SeekerNpcEntity sophie, long time) {
        Vec3 seat = queenSpot();
        double dx = sophie.getX() - seat.x;
        double dz = sophie.getZ() - seat.z;
        boolean arrived = dx * dx + dz * dz < 1.0 && inZone(sophie, true);

        // If she has not reached within 1 block of her seat inside the Sheba zone within
        // SOPHIE_WALK_TICKS, she is placed on the seat anyway, so a blocked path cannot stall the
        // puzzle.
        if (arrived || time - sophieWalkSince >= SOPHIE_WALK_TICKS) {
            sophieWalking = false;
            sophieInPlace = true;
            holdSophie(sophie);
            Component msg = Component.translatable("message.huntik.tao_vault.sophie_place", sophie.getDisplayName());
            for (ServerPlayer sp : level.getEntitiesOfClass(ServerPlayer.class, area())) {
                sp.sendSystemMessage(msg);
            }
            return;
        }
        sophie.setTarget(null);
        sophie.getNavigation().moveTo(seat.x, seat.y, seat.z, 0.9);
    }

    private void holdSophie(com.jalmerel.npc.SeekerNpcEntity sophie) {
        sophie.setNoAi(true);
        Vec3 seat = queenSpot();
        // She faces back toward the door.
        float yaw = facing().getOpposite().toYRot();
        // She is only moved again when she is more than 0.2 blocks (0.04 squared) from her seat or
        // more than 1 degree off her facing, which avoids resetting her position every tick.
        if (sophie.position().distanceToSqr(seat) > 0.04
                || Math.abs(net.minecraft.util.Mth.wrapDegrees(sophie.getYRot() - yaw)) > 1.0f) {
            sophie.moveTo(seat.x, seat.y, seat.z, yaw, 0);
        }
        sophie.setYHeadRot(yaw);
        sophie.setYBodyRot(yaw);
        sophie.setDeltaMovement(Vec3.ZERO);
        // Ceremony pose while seated.
        sophie.setCeremonyPose((byte) 1);
    }

    private void releaseSophie(com.jalmerel.npc.SeekerNpcEntity sophie) {
        sophie.setCeremonyPose((byte) 0);
        sophie.setNoAi(false);
        sophie.setInvulnerable(false);
        sophieInPlace = false;
        sophieWalking = false;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Only solved and Sophie's id are saved. The ceremony and Sophie's walking or seated flags
        // start fresh after a reload.
        tag.putBoolean("taoVaultPuzzleSolved", solved);
        if (sophieId != null) tag.putUUID("Sophie", sophieId);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        solved = tag.getBoolean("taoVaultPuzzleSolved");
        sophieId = tag.hasUUID("Sophie") ? tag.getUUID("Sophie") : null;
    }
}
