package com.jalmerel.debug;

import com.jalmerel.HuntikMod;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Reports where a frozen server thread is stuck.
 *
 * <p>A daemon thread checks every two seconds when the server last started a tick. Once no tick
 * has started for ten seconds (and the server is not paused), it logs the server thread's stack
 * together with the render thread, busy worker threads and any thread carrying a frame of this
 * mod, and writes the same report to {@code huntik-hang-<time>.txt} in the server directory.
 * While the hang lasts, another report follows at most every thirty seconds.
 */
@EventBusSubscriber(modid = "huntik")
public final class HangWatchdog {
    // No tick for ten seconds counts as a hang.
    private static final long STUCK_NANOS = 10_000_000_000L;
    // At most one report every thirty seconds.
    private static final long REPEAT_NANOS = 30_000_000_000L;

    /**
     * Written by the server thread and read by the watcher, hence volatile; the watcher also
     * resets it while paused.
     */
    private static volatile long lastTick;

    private static volatile Thread serverThread;
    private static volatile MinecraftServer server;
    private static volatile Thread watcher;

    private HangWatchdog() {
    }

    @SubscribeEvent
    private static void onTick(ServerTickEvent.Pre event) {
        // Marks the start of a tick, so a hang inside a tick counts from when it began.
        lastTick = System.nanoTime();
        // The tick runs on the server thread.
        serverThread = Thread.currentThread();
    }

    @SubscribeEvent
    private static void onStarted(ServerStartedEvent event) {
        server = event.getServer();
        // Resetting here keeps a stale value from a previous server from reading as an immediate
        // hang.
        lastTick = System.nanoTime();
        Thread thread = new Thread(HangWatchdog::watch, "Huntik hang detector");
        thread.setDaemon(true);
        // Set before start so the loop condition holds on the watcher's first check.
        watcher = thread;
        thread.start();
    }

    @SubscribeEvent
    private static void onStopped(ServerStoppedEvent event) {
        // Stop watching so a stopped server is not reported as hung.
        server = null;
        // Clearing watcher before the interrupt makes the loop exit even if the interrupt lands
        // outside sleep.
        Thread thread = watcher;
        watcher = null;
        if (thread != null) {
            thread.interrupt();
        }
    }

    private static void watch() {
        long lastReport = 0;
        // A watcher replaced by a newer server start stops on its next pass.
        while (watcher == Thread.currentThread()) {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException done) {
                return;
            }
            MinecraftServer current = server;
            Thread tickThread = serverThread;
            if (current == null || tickThread == null || !current.isRunning()) {
                continue;
            }
            boolean paused;
            try {
                // Any failure reading the pause state is treated as not paused, so checking goes
                // on.
                paused = current.isPaused();
            }
            catch (Throwable ignored) {
                paused = false;
            }
            long now = System.nanoTime();
            if (paused) {
                // Time spent paused is not counted, so resuming does not trigger a report at once.
                lastTick = now;
                continue;
            }
            long frozenFor = now - lastTick;
            // lastReport starts at 0, so the first hang reports at once unless nanoTime is below
            // 30 s; e.g. frozen 12 s after a report at 5 s waits until 35 s.
            if (frozenFor < STUCK_NANOS || now - lastReport < REPEAT_NANOS) {
                continue;
            }
            lastReport = now;
            // Whole seconds, truncated: 12.9e9 ns reports as 12 s.
            report(current, tickThread, frozenFor / 1_000_000_000L);
        }
    }

    private static void report(MinecraftServer server, Thread tickThread, long seconds) {
        StringBuilder out = new StringBuilder();
        out.append("==== Huntik hang detector: the server thread has not finished a tick for ")
                .append(seconds).append(" s ====\n");
        out.append("Server thread (").append(tickThread.getName()).append(", ")
                .append(tickThread.getState()).append("):\n");
        for (StackTraceElement frame : tickThread.getStackTrace()) {
            out.append("    at ").append(frame).append('\n');
        }
        for (Map.Entry<Thread, StackTraceElement[]> other : Thread.getAllStackTraces().entrySet()) {
            Thread thread = other.getKey();
            if (thread == tickThread) {
                continue;
            }
            StackTraceElement[] frames = other.getValue();
            boolean isOurs = false;
            for (StackTraceElement frame : frames) {
                // Any frame in this mod's packages marks the thread as worth reporting.
                if (frame.getClassName().startsWith("com.jalmerel")) {
                    isOurs = true;
                    break;
                }
            }
            boolean interesting = isOurs
                    || thread.getName().equals("Render thread")
                    || thread.getName().startsWith("Worker-");
            if (!interesting) {
                continue;
            }
            // Idle pool workers parked in their wait are skipped.
            if (thread.getName().startsWith("Worker-") && frames.length > 0
                    && frames[0].getMethodName().equals("park") && !isOurs) {
                continue;
            }
            out.append(thread.getName()).append(" (").append(thread.getState()).append("):\n");
            // Other threads are capped at 60 frames; the server thread's stack is printed in full.
            for (int i = 0; i < Math.min(frames.length, 60); i++) {
                out.append("    at ").append(frames[i]).append('\n');
            }
        }
        String text = out.toString();
        HuntikMod.LOGGER.error(text);
        try {
            java.nio.file.Path file = server.getServerDirectory().resolve(
                    "huntik-hang-" + LocalDateTime.now().format(
                            DateTimeFormatter.ofPattern("yyyy-MM-dd_HH.mm.ss")) + ".txt");
            // Without extra options this creates or overwrites the file; the timestamp gives each
            // report its own name.
            Files.writeString(file, text, StandardCharsets.UTF_8);
        }
        catch (IOException | RuntimeException failed) {
            // The log line above is the report; the file is a convenience.
        }
    }
}
