// Stand-in for Minecraft's LevelTicks: the list of scheduled ticks (position, type, due game time).
package net.minecraft.world.ticks;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public class LevelTicks<T> implements LevelTickAccess<T> {
    public record Scheduled<T>(BlockPos pos, T type, long dueTime) {}

    private final List<Scheduled<T>> scheduled = new ArrayList<>();

    public void schedule(BlockPos pos, T type, long dueTime) {
        if (!hasScheduledTick(pos, type)) scheduled.add(new Scheduled<>(pos.immutable(), type, dueTime));
    }

    @Override
    public boolean hasScheduledTick(BlockPos pos, T type) {
        for (Scheduled<T> s : scheduled) if (s.pos().equals(pos) && s.type() == type) return true;
        return false;
    }

    public void clearArea(BoundingBox box) { scheduled.removeIf(s -> box.isInside(s.pos())); }

    /**
     * Insertion order here; Minecraft's sorts by time, then priority.
     */
    public List<Scheduled<T>> takeDue(long gameTime) {
        List<Scheduled<T>> due = new ArrayList<>();
        scheduled.removeIf(s -> {
            if (s.dueTime() > gameTime) return false;
            due.add(s);
            return true;
        });
        return due;
    }
}
