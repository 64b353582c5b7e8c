package com.jalmerel.world;

import com.jalmerel.HuntikMod;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Runs world actions only once the chunk they target is loaded.
 *
 * Server tick only, and a capped number per tick.
 */
@EventBusSubscriber(modid = "huntik")
public final class DeferredWorldTasks {

    private static final int MAX_PER_TICK = 4;
    /** Retries before a task whose chunk never loads is dropped. */
    private static final int MAX_WAIT_TICKS = 1200;

    private record Task(ServerLevel level, int chunkX, int chunkZ, Runnable action, int waited) {}

    private static final Deque<Task> QUEUE = new ArrayDeque<>();

    private DeferredWorldTasks() {}

    /** Run {@code action} once {@code level} has the chunk at these chunk coordinates loaded. */
    public static void whenLoaded(ServerLevel level, int chunkX, int chunkZ, Runnable action) {
        synchronized (QUEUE) {
            QUEUE.add(new Task(level, chunkX, chunkZ, action, 0));
        }
    }

    @SubscribeEvent
    private static void onTick(ServerTickEvent.Post event) {
        int budget = MAX_PER_TICK;
        int n;
        synchronized (QUEUE) {
            // The size is taken before the loop, so a task requeued this tick is not checked again
            // until the next tick.
            n = QUEUE.size();
        }
        for (int i = 0; i < n && budget > 0; i++) {
            Task task;
            synchronized (QUEUE) {
                task = QUEUE.poll();
            }
            if (task == null) break;
            if (task.level.hasChunk(task.chunkX, task.chunkZ)) {
                // Only tasks that run use up the budget, and a task that throws still counts.
                // Tasks whose chunk is missing do not.
                budget--;
                try {
                    task.action.run();
                } catch (RuntimeException e) {
                    // a deferred world mutation must never take the tick down
                    HuntikMod.LOGGER.warn("Huntik deferred world task failed", e);
                }
            } else if (task.waited < MAX_WAIT_TICKS) {
                // Requeued at the tail, so waiting tasks keep their relative order.
                synchronized (QUEUE) {
                    QUEUE.add(new Task(task.level, task.chunkX, task.chunkZ, task.action, task.waited + 1));
                }
            }
            // else: the chunk never loaded; the task is dropped silently
        }
    }

    @SubscribeEvent
    private static void onStopping(ServerStoppingEvent event) {
        synchronized (QUEUE) {
            // The queue is static and outlives a server in the same process, so tasks holding old
            // levels are dropped here.
            QUEUE.clear();
        }
    }

    /** Are all chunks within {@code radius} blocks of this position loaded? */
    public static boolean areaLoaded(ServerLevel level, int blockX, int blockZ, int radius) {
        // + and - bind tighter than >>, so this is (blockX - radius) >> 4. With blockX = 100 and
        // radius = 20, chunks 5 through 7 are checked.
        for (int x = blockX - radius >> 4; x <= blockX + radius >> 4; x++) {
            for (int z = blockZ - radius >> 4; z <= blockZ + radius >> 4; z++) {
                if (!level.hasChunk(x, z)) return false;
            }
        }
        return true;
    }
}
