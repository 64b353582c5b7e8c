package com.jalmerel.debug;

import com.jalmerel.HuntikMod;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.PositionalRandomFactory;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.LevelEvent;

/**
 * Keeps other threads off a server level's random.
 *
 * <p>When a server level loads, its {@code random} field is replaced by reflection with a wrapper.
 * On the server thread the wrapper passes every call to the original random; on any other thread
 * it hands out a per-thread random instead, and logs the calling stack once per distinct call
 * site, also appending it to {@code huntik-thread-report.txt} in the server directory.
 */
@EventBusSubscriber(modid = "huntik")
public final class LevelRandomGuard {
    /** Report attempts beyond this many are dropped. */
    private static final int MAX_SAMPLES = 64;

    /**
     * Counts every attempt, even duplicate sites, so after 64 off-thread calls nothing more is
     * reported.
     */
    private static final AtomicInteger SAMPLES = new AtomicInteger();
    private static final Set<String> REPORTED = ConcurrentHashMap.newKeySet();
    private static volatile Field randomField;
    private static volatile boolean failed;

    private LevelRandomGuard() {
    }

    @SubscribeEvent
    private static void onLevelLoad(LevelEvent.Load event) {
        if (event.getLevel() instanceof ServerLevel level) {
            install(level);
        }
    }

    private static void install(ServerLevel level) {
        // A level already wrapped is skipped, so wrappers never nest.
        if (failed || level.random instanceof Guarded) {
            return;
        }
        try {
            Field field = randomField;
            if (field == null) {
                // Looked up on Level, where the field is declared, not on ServerLevel.
                field = Level.class.getDeclaredField("random");
                field.setAccessible(true);
                randomField = field;
            }
            // The dimension id is taken once, for messages only.
            field.set(level, new Guarded(level.random, level.getServer(),
                    level.dimension().location().toString()));
        }
        catch (Throwable reflection) {
            // The guard is optional; failing to install it must not stop the server.
            failed = true;
            HuntikMod.LOGGER.warn("Huntik: could not install the level random guard ({}); continuing without it",
                    reflection.toString());
        }
    }

    private static void report(MinecraftServer server, String dimension) {
        if (SAMPLES.incrementAndGet() > MAX_SAMPLES) {
            return;
        }
        Thread thread = Thread.currentThread();
        StackTraceElement[] stack = thread.getStackTrace();
        StringBuilder identity = new StringBuilder();
        StringBuilder body = new StringBuilder();
        int live = 0;
        for (StackTraceElement frame : stack) {
            String cls = frame.getClassName();
            // Skips getStackTrace's own frames and this class and its nested class, which share
            // the name prefix.
            if (cls.startsWith("java.lang.Thread") || cls.startsWith(LevelRandomGuard.class.getName())) {
                continue;
            }
            // The identity is the first four remaining frames, minus RandomSource ones, so repeat
            // calls from one site match.
            if (live < 4 && !cls.startsWith("net.minecraft.util.RandomSource")) {
                identity.append(cls).append('.').append(frame.getMethodName()).append(';');
            }
            // live counts every kept frame; the printed body stops at 40.
            if (live++ < 40) {
                body.append("\tat ").append(frame).append('\n');
            }
        }
        // Once per requesting site.
        if (!REPORTED.add(identity.toString())) {
            return;
        }
        String message = "[" + LocalDateTime.now() + "] Thread '" + thread.getName()
                + "' used the " + dimension + " level random off the server thread (redirected, no crash):\n";
        HuntikMod.LOGGER.warn("Huntik: {}{}", message, body);
        try {
            // CREATE and APPEND make one file that grows across reports and restarts.
            Files.writeString(server.getServerDirectory().resolve("huntik-thread-report.txt"),
                    message + body + '\n', StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        catch (Throwable ignored) {
            // The log line is the report; the file is a convenience.
        }
    }

    /** Hands a server-thread caller the real random and everyone else a per-thread one. */
    private static final class Guarded implements RandomSource {
        private final RandomSource main;
        private final MinecraftServer server;
        private final String dimension;
        /**
         * Each foreign thread gets its own fresh, unseeded random, so its values are not
         * reproducible from the level seed.
         */
        private final ThreadLocal<RandomSource> others = ThreadLocal.withInitial(RandomSource::create);

        Guarded(RandomSource main, MinecraftServer server, String dimension) {
            this.main = main;
            this.server = server;
            this.dimension = dimension;
        }

        private RandomSource pick() {
            // With no server every call goes to the original random.
            if (server == null || server.isSameThread()) {
                return main;
            }
            report(server, dimension);
            return others.get();
        }

        @Override
        public RandomSource fork() {
            // fork and forkPositional off-thread derive from the per-thread random, not the
            // level's.
            return pick().fork();
        }

        @Override
        public PositionalRandomFactory forkPositional() {
            return pick().forkPositional();
        }

        @Override
        public void setSeed(long seed) {
            // setSeed off-thread reseeds only that thread's random and leaves the level's sequence
            // alone.
            pick().setSeed(seed);
        }

        @Override
        public int nextInt() {
            return pick().nextInt();
        }

        @Override
        public int nextInt(int bound) {
            return pick().nextInt(bound);
        }

        @Override
        public long nextLong() {
            return pick().nextLong();
        }

        @Override
        public boolean nextBoolean() {
            return pick().nextBoolean();
        }

        @Override
        public float nextFloat() {
            return pick().nextFloat();
        }

        @Override
        public double nextDouble() {
            return pick().nextDouble();
        }

        @Override
        public double nextGaussian() {
            return pick().nextGaussian();
        }
    }
}
