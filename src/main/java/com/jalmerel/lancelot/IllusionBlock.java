/*
 * Makes a visible, walk-through trap block that a player springs on the server by using it,
 * attacking it or walking into it. All three handlers lead into the static dissolve, which first
 * finds an animated block near the touched spot, then replaces the structure with air and effects,
 * and only then spawns cavaliers and takes health. Clearing the animated block makes later calls
 * return early, so touching it again in the same or following ticks does not spring the trap a
 * second time. The block keeps only a horizontal facing in its state and leaves its look to a
 * block entity.
 */
package com.jalmerel.lancelot;

import com.jalmerel.nefertiti.TombFigureBlockEntity;
import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Vector3f;

/**
 * "Illusion Block" — an animated, non-colliding trap block. Touch it (attack,
 * use, or step into it) and the whole illusion structure dissolves into mist;
 * a non-creative player is then set upon by ghost cavaliers and loses health.
 *
 * <p>The structure also contains invisible {@link LancelotRegistry#ILLUSION_PART}
 * blocks, which spring the trap the same way.</p>
 */
public final class IllusionBlock extends BaseEntityBlock {
    /**
     * Codec that rebuilds the block from its Properties alone; the facing lives in block state,
     * not in the codec.
     */
    public static final MapCodec<IllusionBlock> CODEC = simpleCodec(IllusionBlock::new);
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    /**
     * RGB colour, each channel in 0..1, for the mist dust particles shown when blocks clear and
     * when cavaliers appear.
     */
    private static final Vector3f MIST = new Vector3f(0.45f, 0.6f, 1.0f);

    public IllusionBlock(BlockBehaviour.Properties props) {
        super(props);
        // NORTH is only the default; getStateForPlacement overrides it whenever a player places
        // the block.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Opposite of the placer's horizontal look, so the block faces whoever put it down; a
        // player looking east places it facing west.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // The animated entity-block shape draws no static model, so what is seen comes from the
        // renderer of the block entity made in newBlockEntity.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Empty collision lets players move into the block so entityInside fires; without it only
        // use and attack could spring the trap.
        return Shapes.empty();
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Only the server changes the world; sidedSuccess gives SUCCESS on the client, so the arm
        // swings, and CONSUME on the server.
        if (level instanceof ServerLevel sl) dissolve(sl, pos, player);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void attack(BlockState state, Level level, BlockPos pos, Player player) {
        // Fires on the start of a left-click; it runs the same server-only dissolve as use.
        if (level instanceof ServerLevel sl) dissolve(sl, pos, player);
    }

    @Override
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
        // Only non-spectator server players spring the trap; mobs and dropped items passing
        // through leave it intact.
        if (level instanceof ServerLevel sl && entity instanceof ServerPlayer sp && !sp.isSpectator()) {
            dissolve(sl, pos, sp);
        }
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // Client-side ambience that fires only when this state is the jewel table block, and then
        // about one tick in three; portal particles start 1.1 above the block's base and drift
        // sideways between -0.2 and 0.2.
        if (state.is(LancelotRegistry.JEWEL_TABLE.get()) && random.nextInt(3) == 0) {
            level.addParticle(ParticleTypes.PORTAL,
                    pos.getX() + 0.5, pos.getY() + 1.1, pos.getZ() + 0.5,
                    (random.nextDouble() - 0.5) * 0.4, 0.1, (random.nextDouble() - 0.5) * 0.4);
        }
    }

    /**
     * Shared by the use, attack and step-in handlers above: dissolve the whole
     * illusion structure and spring the trap.
     */
    public static void dissolve(ServerLevel level, BlockPos touched, @Nullable Player player) {
        // Find the animated block near the touched point so a player poking any
        // invisible part of the structure still springs the right one.
        BlockPos origin = null;
        // The search box runs from two below to one above the touched y and two either way on x
        // and z, which is 5×4×5 = 100 positions; the first animated block in iteration order
        // becomes the origin.
        for (BlockPos p : BlockPos.betweenClosed(touched.offset(-2, -2, -2), touched.offset(2, 1, 2))) {
            if (level.getBlockState(p).getBlock() instanceof IllusionBlock) {
                // betweenClosed reuses one mutable position, so the match must be copied before
                // the loop moves on.
                origin = p.immutable();
                break;
            }
        }
        if (origin == null) return; // already dissolved

        // Clear the whole structure.
        for (BlockPos p : BlockPos.betweenClosed(origin.offset(-2, 0, -2), origin.offset(2, 2, 2))) {
            // The clear box is 5×3×5 around the origin, from its own level up two; a part outside
            // this box is left standing, and so is a part touched with no animated block in reach.
            BlockState st = level.getBlockState(p);
            if (st.getBlock() instanceof IllusionBlock || st.is(LancelotRegistry.ILLUSION_PART.get())) {
                // Flag 3 updates neighbours and sends the change to clients.
                level.setBlock(p, Blocks.AIR.defaultBlockState(), 3);
                // Each cleared block puffs 8 cloud particles and 16 mist particles at its centre.
                level.sendParticles(ParticleTypes.CLOUD,
                        p.getX() + 0.5, p.getY() + 0.6, p.getZ() + 0.5,
                        8, 0.4, 0.3, 0.4, 0.01);
                level.sendParticles(new DustParticleOptions(MIST, 2.0f),
                        p.getX() + 0.5, p.getY() + 0.6, p.getZ() + 0.5,
                        16, 0.5, 0.4, 0.5, 0.0);
            }
        }
        level.sendParticles(ParticleTypes.WITCH,
                origin.getX() + 0.5, origin.getY() + 1.0, origin.getZ() + 0.5,
                20, 1.0, 0.5, 1.0, 0.05);
        // A null player argument plays the sound to every nearby player, including the one who
        // sprang the trap.
        level.playSound(null, origin, SoundEvents.ILLUSIONER_MIRROR_MOVE, SoundSource.BLOCKS, 1.0f, 0.8f);
        level.playSound(null, origin, SoundEvents.ILLUSIONER_CAST_SPELL, SoundSource.BLOCKS, 0.7f, 1.2f);

        if (player != null) {
            // Blindness lasts 30 ticks (1.5 seconds) at level 0 and is given to creative players
            // too.
            player.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 30, 0));
            if (!player.isCreative() && !player.isSpectator()) {
                // Counts live, non-vanishing cavaliers within 40 blocks horizontally and 20
                // vertically of the origin, so traps sprung again in one area add no more than the
                // cap.
                int existing = level.getEntitiesOfClass(GhostCavalierEntity.class,
                        new AABB(origin).inflate(40.0, 20.0, 40.0),
                        g -> g.isAlive() && !g.vanishing()).size();
                // One cavalier on each side of the structure, while fewer than four are around.
                for (int i = -1; i <= 1 && existing < 4; i += 2, existing++) {
                    // The loop runs for i = -1 and then 1, stopping once existing reaches 4, and
                    // it counts an attempt even when create returns null: with 0 to 2 already
                    // around, two spawn; with 3, only the i = -1 one spawns; with 4 or more, none
                    // do.
                    GhostCavalierEntity ghost = LancelotRegistry.GHOST_CAVALIER.get().create(level);
                    if (ghost != null) {
                        // Spawn x is 2.5 to either side of the origin's centre, on the origin's
                        // own y and z; an origin at x 10 gives 8.0 and 13.0.
                        double sx = origin.getX() + 0.5 + i * 2.5;
                        double sz = origin.getZ() + 0.5;
                        // Yaw is the player's yaw turned 180 degrees, so the ghosts face opposite
                        // to where the player is looking.
                        ghost.moveTo(sx, origin.getY(), sz, player.getYRot() + 180.0f, 0.0f);
                        // Persistence keeps the spawned ghosts from despawning like ordinary mobs;
                        // they get the origin as home and the player as target before they enter
                        // the world.
                        ghost.setPersistenceRequired();
                        ghost.setHome(origin);
                        ghost.setTarget(player);
                        level.addFreshEntity(ghost);
                        level.sendParticles(ParticleTypes.SOUL,
                                sx, origin.getY() + 1.5, sz, 30, 0.6, 1.4, 0.6, 0.04);
                        level.sendParticles(new DustParticleOptions(MIST, 2.0f),
                                sx, origin.getY() + 1.5, sz, 30, 0.7, 1.5, 0.7, 0.0);
                    }
                }
                level.playSound(null, origin, SoundEvents.WITHER_AMBIENT, SoundSource.HOSTILE, 0.6f, 1.6f);
                // overlay false puts this line in chat, unlike the action-bar message at the end.
                player.displayClientMessage(Component.translatable(
                        "message.huntik.lancelot.ghost_cavaliers")
                        .withStyle(ChatFormatting.GREEN, ChatFormatting.ITALIC), false);

                // Take a quarter of max health; if that is not left, the hit is lethal.
                float hit = player.getMaxHealth() * 0.25f;
                // With max health 20 the hit is 5, so a player at 12 drops to 7, but a player at
                // exactly 5 fails the strict comparison and takes the lethal branch.
                if (player.getHealth() > hit) {
                    // Setting health directly skips armour, absorption and the hurt pipeline, so
                    // the damage animation and the hurt sound are sent by hand below.
                    player.setHealth(player.getHealth() - hit);
                    level.broadcastDamageEvent(player, level.damageSources().magic());
                    level.playSound(null, player.blockPosition(), SoundEvents.PLAYER_HURT, SoundSource.PLAYERS, 1.0f, 1.0f);
                } else {
                    player.invulnerableTime = 0; // bypass hurt-immunity frames
                    // Magic damage of Float.MAX_VALUE is meant to exceed any remaining health
                    // while still going through hurt, so normal death handling runs.
                    player.hurt(level.damageSources().magic(), Float.MAX_VALUE);
                }
            }
            // Every touching player sees this, creative included, in the action bar because
            // overlay is true.
            player.displayClientMessage(Component.translatable(
                    "message.huntik.lancelot.illusion")
                    .withStyle(ChatFormatting.AQUA, ChatFormatting.ITALIC), true);
        }
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // The animated render shape relies on this block entity for anything to be drawn.
        return new TombFigureBlockEntity(pos, state);
    }
}
