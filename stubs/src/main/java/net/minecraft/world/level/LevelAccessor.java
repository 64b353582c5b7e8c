// Stand-in for Minecraft's LevelAccessor: a level that can be written to (blocks, entities, ticks, sounds).
package net.minecraft.world.level;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.ticks.LevelTickAccess;

public interface LevelAccessor extends LevelReader, EntityGetter {
    boolean setBlock(BlockPos pos, BlockState state, int flags);

    boolean destroyBlock(BlockPos pos, boolean dropBlock, @Nullable Entity entity);

    boolean addFreshEntity(Entity entity);

    RandomSource getRandom();

    @Nullable
    MinecraftServer getServer();

    Difficulty getDifficulty();

    DifficultyInstance getCurrentDifficultyAt(BlockPos pos);

    LevelTickAccess<Block> getBlockTicks();

    void scheduleTick(BlockPos pos, Block block, int delay);

    void scheduleTick(BlockPos pos, net.minecraft.world.level.material.Fluid fluid, int delay);

    void playSound(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch);

    void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz);

    void levelEvent(@Nullable Player player, int type, BlockPos pos, int data);

    void gameEvent(@Nullable Entity entity, net.minecraft.core.Holder<GameEvent> event, BlockPos pos);

    default void levelEvent(int type, BlockPos pos, int data) { levelEvent(null, type, pos, data); }

    /**
     * Does nothing here, and Level does not override it, so neighbours are not notified;
     * Minecraft's Level notifies the neighbours of pos.
     */
    default void blockUpdated(BlockPos pos, Block block) {}
}
