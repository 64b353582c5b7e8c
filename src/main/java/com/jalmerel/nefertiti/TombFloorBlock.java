package com.jalmerel.nefertiti;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A floor block of the golden hall that reacts to being stepped on: a trap flagstone opens the pit
 * and a glyph tile over air crumbles (see {@link NefertitiEvents#steppedOn}).
 */
public final class TombFloorBlock extends Block {
    public TombFloorBlock(Properties properties) {
        super(properties);
    }

    @Override
    public void stepOn(Level level, BlockPos pos, BlockState state, Entity entity) {
        // Only players set the floor off.
        if (level instanceof ServerLevel server && entity instanceof ServerPlayer player) {
            // The tomb reacts before the vanilla step handling below. Only the server does this.
            NefertitiEvents.steppedOn(server, pos, state, player);
        }
        // Vanilla stepOn still runs for every entity, including non-players and client-side calls.
        super.stepOn(level, pos, state, entity);
    }
}
