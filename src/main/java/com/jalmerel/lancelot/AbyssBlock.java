package com.jalmerel.lancelot;

import com.jalmerel.npc.SeekerNpcEntity;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * An invisible, non-solid hazard block. Living entities that enter it are dealt with on the
 * server: spectators and creative players are ignored, players, seeker NPCs and owned pets
 * are killed, and any other living entity is simply removed.
 */
public final class AbyssBlock extends Block {

    /**
     * Codec built from properties alone; this block has no extra constructor state to encode.
     */
    public static final MapCodec<AbyssBlock> CODEC = simpleCodec(AbyssBlock::new);

    public AbyssBlock(BlockBehaviour.Properties props) { super(props); }

    @Override
    protected MapCodec<? extends Block> codec() { return CODEC; }

    /** The hazard is conveyed by particles, not a visible block. */
    @Override
    protected RenderShape getRenderShape(BlockState state) { return RenderShape.INVISIBLE; }

    /** No physical presence — entities pass straight into it. */
    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // Empty outline as well as empty collision, so the block cannot be targeted or outlined
        // either.
        return Shapes.empty();
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // Without an empty collision shape entities would stand on top and never trigger
        // entityInside.
        return Shapes.empty();
    }

    /** Don't dim the chamber below. */
    @Override
    protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        return true;
    }

    /** Cannot be replaced by placing blocks into it. */
    @Override
    protected boolean canBeReplaced(BlockState state, Fluid fluid) {
        // Placing a block here is refused, so the hazard is not overwritten by accident.
        return false;
    }

    @Override
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
        // Damage and removal run only on the server, and only for living entities; items, arrows
        // and the like pass through untouched.
        if (!(level instanceof ServerLevel sl) || !(entity instanceof LivingEntity living)) return;
        if (living.isSpectator()) return;
        // Creative players are exempt, but creative is checked only for ServerPlayer.
        if (entity instanceof ServerPlayer sp && sp.isCreative()) return;

        // Players, seeker NPCs and any ownable entity that has an owner are killed rather than
        // discarded, so the normal death handling runs for them.
        boolean seeker = entity instanceof ServerPlayer
                || entity instanceof SeekerNpcEntity
                || (entity instanceof OwnableEntity own && own.getOwnerUUID() != null);
        if (!seeker) {
            // Any other living entity is removed outright.
            sl.sendParticles(ParticleTypes.SOUL, entity.getX(), entity.getY(), entity.getZ(),
                    6, 0.3, 0.4, 0.3, 0.02);
            // discard() removes the entity without a death, so it leaves no drops and no death
            // event.
            entity.discard();
            return;
        }
        sl.sendParticles(ParticleTypes.SOUL, entity.getX(), entity.getY(), entity.getZ(),
                12, 0.4, 0.6, 0.4, 0.05);
        // Clear invulnerability frames and deal lethal damage; fall back to a generic kill
        // if the entity somehow survives.
        living.invulnerableTime = 0;
        // invulnerableTime is cleared first; otherwise a recent hit would make this one be
        // ignored.
        living.hurt(sl.damageSources().stalagmite(), 1000.0F);
        // A second lethal hit of a different source covers entities that survive the first.
        if (living.isAlive()) living.hurt(sl.damageSources().genericKill(), 1000.0F);
    }
}
