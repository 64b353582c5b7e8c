package com.jalmerel.artifact.vladspear;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;

/**
 * Events about a Spear Lock, for other systems to listen for. They are not
 * cancellable.
 */
public abstract class VladSpearEvent extends Event {
    private final Level level;
    private final BlockPos pos;
    @Nullable
    private final Player player;

    /**
     * The player may be null when the change was not caused by a player.
     */
    protected VladSpearEvent(Level level, BlockPos pos, @Nullable Player player) {
        this.level = level;
        this.pos = pos;
        this.player = player;
    }

    public Level getLevel() { return level; }

    public BlockPos getPos() { return pos; }

    @Nullable
    public Player getPlayer() { return player; }

    /** A Spear was inserted into the lock. */
    public static final class Inserted extends VladSpearEvent {
        public Inserted(Level level, BlockPos pos, @Nullable Player player) {
            super(level, pos, player);
        }
    }

    /** The Spear was taken out of the lock. */
    public static final class Removed extends VladSpearEvent {
        public Removed(Level level, BlockPos pos, @Nullable Player player) {
            super(level, pos, player);
        }
    }

    /** The lock's gate opened. */
    public static final class GateOpened extends VladSpearEvent {
        public GateOpened(Level level, BlockPos pos, @Nullable Player player) {
            super(level, pos, player);
        }
    }

    /** A player obtained an artifact, given as {@link #getStack()}. */
    public static final class ArtifactObtained extends VladSpearEvent {
        private final ItemStack stack;

        /**
         * Here the player is not marked nullable, unlike the other events.
         */
        public ArtifactObtained(Level level, BlockPos pos, Player player, ItemStack stack) {
            super(level, pos, player);
            this.stack = stack;
        }

        public ItemStack getStack() { return stack; }
    }
}
