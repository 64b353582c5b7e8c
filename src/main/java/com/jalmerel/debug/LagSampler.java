package com.jalmerel.debug;

import com.jalmerel.HuntikMod;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * A wall-clock sampling profiler for the server thread.
 *
 * <p>A low-priority daemon reads the server thread's stack every 10 ms while a tick has been
 * running for more than 50 ms. The totals are written to {@code huntik-lag-report-<time>.txt}
 * in the server directory when the server stops, provided at least 20 samples were taken.
 */
@EventBusSubscriber(modid = "huntik")
public final class LagSampler {
    /**
     * 50 ms is one tick at 20 ticks per second.
     */
    private static final long SLOW_NANOS = 50_000_000L; // a tick over budget

    /** When the current server tick began, and whether one is in progress. Written by the server
     *  thread itself, read by the sampler. */
    private static volatile long tickStart;
    /**
     * Only true between Pre and Post; the sampler reads it without a lock.
     */
    private static volatile boolean inTick;
    private static volatile Thread serverThread;
    private static volatile Thread sampler;

    /** Samples keyed by the nearest {@code com.jalmerel} frame (excluding this package, so the
     *  profiler names the code it measured), or a placeholder when there is none. */
    private static final Map<String, Integer> HUNTIK = new HashMap<>();
    /** Samples keyed by the exact top frame of any code. */
    private static final Map<String, Integer> TOP = new HashMap<>();
    /**
     * samples, slowTicks and both maps are guarded by the HUNTIK monitor.
     */
    private static int samples;
    private static int slowTicks;

    private LagSampler() {
    }

    @SubscribeEvent
    private static void onTickStart(ServerTickEvent.Pre event) {
        serverThread = Thread.currentThread();
        tickStart = System.nanoTime();
        inTick = true;
    }

    @SubscribeEvent
    private static void onTickEnd(ServerTickEvent.Post event) {
        inTick = false;
        // Counted after the tick ends, so a tick that never ends is not counted.
        if (System.nanoTime() - tickStart > SLOW_NANOS) {
            synchronized (HUNTIK) {
                slowTicks++;
            }
        }
    }

    @SubscribeEvent
    private static void onStarted(ServerStartedEvent event) {
        synchronized (HUNTIK) {
            HUNTIK.clear();
            TOP.clear();
            samples = 0;
            slowTicks = 0;
        }
        Thread thread = new Thread(LagSampler::run, "Huntik lag sampler");
        thread.setDaemon(true);
        // Low priority and a daemon, so the sampler competes little and never keeps the JVM alive.
        thread.setPriority(Thread.MIN_PRIORITY);
        sampler = thread;
        thread.start();
    }

    @SubscribeEvent
    private static void onStopped(ServerStoppedEvent event) {
        Thread thread = sampler;
        sampler = null;
        if (thread != null) {
            thread.interrupt();
        }
        // Written after the interrupt; the sampler may still be adding a sample, which the HUNTIK
        // lock keeps consistent.
        write(event.getServer());
    }

    private static void run() {
        while (sampler == Thread.currentThread()) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException shutdown) {
                return;
            }
            Thread target = serverThread;
            // tickStart and inTick are read separately, so a sample can straddle a tick boundary.
            if (target == null || !inTick) {
                continue;
            }
            // Only count samples taken inside an over-budget tick.
            if (System.nanoTime() - tickStart < SLOW_NANOS) {
                continue;
            }
            StackTraceElement[] stack = target.getStackTrace();
            // getStackTrace may return an empty array, and stack[0] below needs at least one
            // frame.
            if (stack.length == 0) {
                continue;
            }
            String huntik = null;
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().startsWith("com.jalmerel.")
                        && !frame.getClassName().startsWith("com.jalmerel.debug.")) {
                    huntik = shortName(frame);
                    break;
                }
            }
            // The top frame may be vanilla, JDK or other mod code.
            String top = shortName(stack[0]);
            synchronized (HUNTIK) {
                samples++;
                TOP.merge(top, 1, Integer::sum);
                HUNTIK.merge(huntik == null ? "(not Huntik code: vanilla or another mod)" : huntik,
                        1, Integer::sum);
            }
        }
    }

    private static String shortName(StackTraceElement frame) {
        String cls = frame.getClassName();
        // Keeps the simple class name only; classes of the same name in different packages merge.
        return cls.substring(cls.lastIndexOf('.') + 1) + "." + frame.getMethodName()
                + ":" + frame.getLineNumber();
    }

    private static void write(MinecraftServer server) {
        StringBuilder out = new StringBuilder();
        synchronized (HUNTIK) {
            // Fewer than 20 samples writes nothing, and the counts are not cleared here.
            if (samples < 20) {
                return;
            }
            out.append("Huntik lag report ").append(LocalDateTime.now()).append('\n');
            out.append(slowTicks).append(" slow ticks (>50 ms), ")
                    .append(samples).append(" samples (10 ms each)\n\n");
            out.append("Nearest Huntik code on the server thread during slow ticks:\n");
            append(out, HUNTIK);
            out.append("\nExact method the server thread was in:\n");
            append(out, TOP);
        }
        try {
            Path file = server.getServerDirectory().resolve(
                    "huntik-lag-report-" + LocalDateTime.now().format(
                            DateTimeFormatter.ofPattern("yyyy-MM-dd_HH.mm.ss")) + ".txt");
            Files.writeString(file, out.toString(), StandardCharsets.UTF_8);
            HuntikMod.LOGGER.info("Huntik: wrote lag report to {}", file);
        }
        catch (Throwable ignored) {
            // Failing to write the report must not disturb the shutdown.
        }
    }

    private static void append(StringBuilder out, Map<String, Integer> counts) {
        List<Map.Entry<String, Integer>> sorted = counts.entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue(Comparator.reverseOrder()))
                .limit(25).toList();
        for (Map.Entry<String, Integer> row : sorted) {
            // Percentages are of all samples, so each table sums to about 100 before the top 25
            // cut.
            double pct = 100.0 * row.getValue() / Math.max(1, samples);
            out.append(String.format("  %5.1f%%  %s%n", pct, row.getKey()));
        }
    }
}
