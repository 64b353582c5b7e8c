package com.jalmerel.poseidon;

import com.jalmerel.advancement.HuntikCriteria;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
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
import net.minecraft.world.item.ItemStack;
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
 * The riddle relief in Baselaird's lair. Putting the staff into its hand solves the riddle, plays
 * the answer effects and sends out a spirit box that gives the solver the titan amulet.
 */
public final class RiddleReliefBlockEntity extends BlockEntity implements GeoBlockEntity {

    // The answer effects, in ticks from the moment the riddle was solved.
    //   0           the stone breaks and dust rolls along the face
    //   20          the glow starts
    //   20–100      blue dust rises across the relief
    //   60          the spirit box is sent out
    private static final int GLOW_AT = 20;
    private static final int BOX_AT = 60;
    private static final int GLOW_END = 100;
    private static final Vector3f BLUE = new Vector3f(0.35f, 0.7f, 1.0f);

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    private boolean solved;
    @Nullable private UUID puzzleSolverUUID;
    private String solverName = "";
    /**
     * Holds -1 until the riddle is solved; tick() reads it only once solved is true.
     */
    private long solvedAt = -1;
    private boolean boxSent;
    private boolean rewardClaimed;
    @Nullable private UUID boxUuid;

    public RiddleReliefBlockEntity(BlockPos pos, BlockState state) {
        super(PoseidonRegistry.RIDDLE_RELIEF_BE.get(), pos, state);
    }

    // "empty" is held until the riddle is solved, "insert" plays once when the staff goes in,
    // and "solved" is the held pose from then on.
    private static final RawAnimation EMPTY = RawAnimation.begin().thenPlayAndHold("animation.riddle_relief.empty");
    private static final RawAnimation INSERT = RawAnimation.begin().thenPlayAndHold("animation.riddle_relief.insert");
    private static final RawAnimation SOLVED = RawAnimation.begin().thenPlayAndHold("animation.riddle_relief.solved");

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
        registrar.add(new AnimationController<>(this, "main", 0, state -> state.setAndContinue(
                getBlockState().hasProperty(RiddleReliefBlock.SOLVED) && getBlockState().getValue(RiddleReliefBlock.SOLVED)
                        ? SOLVED : EMPTY))
                .triggerableAnim("insert", INSERT));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    public boolean isSolved() {
        return solved;
    }

    /** Who answered the riddle, once it is answered. */
    @Nullable
    public UUID solver() {
        return puzzleSolverUUID;
    }

    public boolean rewardClaimed() {
        return rewardClaimed;
    }

    private Direction facing() {
        BlockState state = getBlockState();
        return state.hasProperty(RiddleReliefBlock.FACING) ? state.getValue(RiddleReliefBlock.FACING) : Direction.SOUTH;
    }

    /**
     * The relief this hand belongs to: the hand stands three blocks to the side and two blocks
     * above the relief, so finding it is simply undoing that offset. A nearby scan covers
     * anything placed outside the offset.
     */
    @Nullable
    public static RiddleReliefBlockEntity forHand(Level level, BlockPos hand, Direction facing) {
        // Undoes the hand's placement: three blocks back along the relief's right side and two
        // blocks down.
        BlockPos basin = hand.relative(RiddleReliefBlock.right(facing), -3)
                .below(2);
        if (level.getBlockEntity(basin) instanceof RiddleReliefBlockEntity found) return found;
        // Falls back to a 9x9x9 cube around the hand and returns the first relief found, so two
        // reliefs in range make the result depend on scan order.
        for (BlockPos pos : BlockPos.betweenClosed(hand.offset(-4, -4, -4), hand.offset(4, 4, 4))) {
            if (level.getBlockEntity(pos) instanceof RiddleReliefBlockEntity found) return found;
        }
        return null;
    }

    /** Where a spirit box starts: a little in front of the block and above it. */
    public Vec3 boxOrigin() {
        Direction facing = facing();
        return Vec3.atBottomCenterOf(worldPosition)
                .add(facing.getStepX() * 0.7, 1.1, facing.getStepZ() * 0.7);
    }

    /** The staff goes in the hand: the riddle is answered. */
    public void insertStaff(ServerPlayer player, ItemStack staff) {
        // Only the server records the answer; on a client the call does nothing.
        if (!(level instanceof ServerLevel level)) return;
        // A second staff is refused with a message and is not consumed.
        if (solved) {
            player.displayClientMessage(Component.translatable("message.huntik.riddle_hand.holds")
                    .withStyle(ChatFormatting.GRAY), true);
            return;
        }
        solved = true;
        puzzleSolverUUID = player.getUUID();
        solverName = player.getGameProfile().getName();
        solvedAt = level.getGameTime();
        // Clears any box state so a fresh answer always leads to a new box.
        boxSent = false;
        rewardClaimed = false;
        // Creative players keep their staff.
        if (!player.getAbilities().instabuild) staff.shrink(1);
        // Flag 3 updates neighbours and sends the change to clients; the SOLVED property is what
        // switches the animation controller to the held solved pose.
        level.setBlock(worldPosition, getBlockState().setValue(RiddleReliefBlock.SOLVED, true), 3);
        // The SOLVED pose in the controller holds after this one-shot plays.
        triggerAnim("main", "insert");
        setChanged();

        Vec3 at = Vec3.atCenterOf(RiddleReliefBlock.handPos(worldPosition, facing()));
        level.playSound(null, at.x, at.y, at.z, SoundEvents.WOOD_PLACE, SoundSource.BLOCKS, 1f, 0.7f);
        level.playSound(null, worldPosition, SoundEvents.GRINDSTONE_USE, SoundSource.BLOCKS, 1f, 0.4f);
        player.sendSystemMessage(Component.translatable("message.huntik.riddle_relief.answer")
                .withStyle(ChatFormatting.GOLD));
        HuntikCriteria.fire(player, "baselairds_lair_complete");
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, RiddleReliefBlockEntity be) {
        if (level instanceof ServerLevel server) be.tick(server);
    }

    private void tick(ServerLevel level) {
        // Nothing to do before the riddle is solved or after the reward is claimed.
        if (!solved || rewardClaimed) return;
        // Age is counted from the saved solve time, so the schedule carries over a reload. For
        // example, solved at game time 1000, the glow starts at 1020 and the box goes out at 1060.
        // A negative age skips the effects.
        long age = level.getGameTime() - solvedAt;
        // The cast is exact because age is under GLOW_END here.
        if (age >= 0 && age < GLOW_END) answerEffects(level, (int) age);
        if (!boxSent && age >= BOX_AT) {
            sendBox(level);
            // Returns so the missing-box check does not run in the same tick the box is spawned.
            return;
        }
        // If the box has gone missing, send a new one once the solver is close again.
        if (boxSent && level.getGameTime() % 40 == 0) {
            SpiritBoxEntity box = boxUuid == null ? null
                    : level.getEntity(boxUuid) instanceof SpiritBoxEntity found ? found : null;
            if (box != null) return;
            // Also catches a box for this relief whose UUID no longer matches, so two boxes are
            // not left side by side.
            if (boxNearby(level)) return;
            ServerPlayer player = puzzleSolverUUID == null ? null
                    : level.getServer().getPlayerList().getPlayer(puzzleSolverUUID);
            if (player != null && player.level() == level
                    && player.distanceToSqr(Vec3.atCenterOf(worldPosition)) < 24 * 24) {
                sendBox(level);
            }
        }
    }

    private boolean boxNearby(ServerLevel level) {
        // Searches a cube 48 blocks out on every side of the relief for boxes tied to this
        // position.
        return !level.getEntitiesOfClass(SpiritBoxEntity.class, new AABB(worldPosition).inflate(48),
                box -> worldPosition.equals(box.reliefPos())).isEmpty();
    }

    /**
     * The riddle answers: the stone breaks with a cloud of dust, then blue light rises across
     * the relief. Particles and sounds are sent from the server.
     */
    private void answerEffects(ServerLevel level, int age) {
        Direction facing = facing();
        Direction right = RiddleReliefBlock.right(facing);
        // Centred just in front of the face and two blocks up; the dust and glow are placed
        // relative to this point.
        Vec3 center = Vec3.atBottomCenterOf(worldPosition)
                .add(facing.getStepX() * 0.55, 2.0, facing.getStepZ() * 0.55);

        if (age < GLOW_AT) {
            // Dust rolls along the face as the stone breaks.
            if (age % 4 == 0) {
                // The spread is 2.7 along the relief's width and 0.2 across it, since only one of
                // right's X and Z steps is non-zero.
                level.sendParticles(ParticleTypes.CLOUD, center.x, center.y - 1.8, center.z, 6,
                        2.5 * Math.abs(right.getStepX()) + 0.2, 0.1, 2.5 * Math.abs(right.getStepZ()) + 0.2, 0.01);
            }
            if (age == 0) level.playSound(null, worldPosition, SoundEvents.DEEPSLATE_BREAK, SoundSource.BLOCKS, 1.2f, 0.4f);
            return;
        }
        if (age == GLOW_AT) {
            // The glow begins.
            level.playSound(null, worldPosition, SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 1f, 1.4f);
            level.playSound(null, worldPosition, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.BLOCKS, 1f, 0.8f);
        }
        // Blue dust spread across the relief, with a glow below it.
        if (age % 2 == 0) {
            for (int i = 0; i < 10; i++) {
                // Spread from -3.3 to 3.3 blocks along the relief's width.
                double sway = (level.random.nextDouble() - 0.5) * 6.6;
                // Height offset from -2 to 2 blocks around the centre.
                double rise = level.random.nextDouble() * 4.0 - 2.0;
                level.sendParticles(new DustParticleOptions(BLUE, 1.4f), center.x + right.getStepX() * sway,
                        center.y + rise, center.z + right.getStepZ() * sway, 1, 0, 0, 0, 0);
            }
            level.sendParticles(ParticleTypes.GLOW, center.x, center.y - 0.6, center.z, 2, 0.8, 0.5, 0.8, 0.01);
        }
        // Age 54 is even and falls inside the glow window, so this plays once near the end of the
        // rise.
        if (age == 54) {
            level.playSound(null, worldPosition, SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.BLOCKS, 1f, 0.9f);
        }
    }

    /** Spawns the spirit box in front of the relief for the solver. */
    private void sendBox(ServerLevel level) {
        SpiritBoxEntity box = PoseidonRegistry.SPIRIT_BOX.get().create(level);
        if (box == null) return;
        Vec3 origin = boxOrigin();
        Direction facing = facing();
        box.setup(worldPosition, facing, puzzleSolverUUID, solverName);
        // The start sits 0.6 back from the origin, only 0.1 in front of the block, so the box
        // visibly rises out of the relief.
        box.moveTo(origin.x - facing.getStepX() * 0.6, origin.y, origin.z - facing.getStepZ() * 0.6,
                facing.toYRot(), 0);
        level.addFreshEntity(box);
        // Kept so tick() can tell whether this exact box still exists.
        boxUuid = box.getUUID();
        boxSent = true;
        setChanged();
    }

    /**
     * Called by the box once it is opened; stops all further ticking, including resending.
     */
    public void onClaimed() {
        rewardClaimed = true;
        boxUuid = null;
        setChanged();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putBoolean("Solved", solved);
        // The solver is written only when known; loading treats a missing key as no solver.
        if (puzzleSolverUUID != null) tag.putUUID("puzzleSolverUUID", puzzleSolverUUID);
        tag.putString("SolverName", solverName);
        tag.putLong("SolvedAt", solvedAt);
        tag.putBoolean("BoxSent", boxSent);
        tag.putBoolean("RewardClaimed", rewardClaimed);
        if (boxUuid != null) tag.putUUID("Box", boxUuid);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        solved = tag.getBoolean("Solved");
        puzzleSolverUUID = tag.hasUUID("puzzleSolverUUID") ? tag.getUUID("puzzleSolverUUID") : null;
        solverName = tag.getString("SolverName");
        solvedAt = tag.getLong("SolvedAt");
        boxSent = tag.getBoolean("BoxSent");
        rewardClaimed = tag.getBoolean("RewardClaimed");
        boxUuid = tag.hasUUID("Box") ? tag.getUUID("Box") : null;
    }
}
