// Stand-in for Minecraft's MinecraftServer: holds its levels, a PlayerList, the tick count and a queue of pending tasks.
// The launcher builds it with new MinecraftServer(), adds levels with addLevel(new ServerLevel(server, Level.OVERWORLD)),
// and advances it with tickServer(() -> true): queued tasks run, then each level ticks between LevelTickEvent.Pre/Post
// (the launcher posts ServerTickEvent around it).
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.function.BooleanSupplier;
import javax.annotation.Nullable;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Queue<Runnable> pendingTasks = new ArrayDeque<>();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final Thread serverThread = Thread.currentThread();
    private RegistryAccess registryAccess = new RegistryAccess.ImmutableRegistryAccess(BuiltInRegistries.REGISTRY);
    private Path serverDirectory = Path.of("");
    private int tickCount;
    private boolean running = true;
    private boolean pvp = true;
    private boolean paused;

    public MinecraftServer() {}

    public void addLevel(ServerLevel level) { levels.put(level.dimension(), level); }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }

    @Nullable
    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }

    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }

    public PlayerList getPlayerList() { return playerList; }

    public ServerAdvancementManager getAdvancements() { return advancements; }

    public RegistryAccess registryAccess() { return registryAccess; }

    public Path getServerDirectory() { return serverDirectory; }

    public int getTickCount() { return tickCount; }

    public boolean isRunning() { return running; }

    /**
     * Only clears the running flag and ignores wait; Minecraft stops the server and can join its
     * thread.
     */
    public void halt(boolean wait) { running = false; }

    /** The launcher pauses the server between the ticks it is asked to run. */
    public boolean isPaused() { return paused; }

    public void setPaused(boolean paused) { this.paused = paused; }

    /**
     * Always true here; Minecraft's follows the server's pvp setting.
     */
    public boolean isPvpAllowed() { return pvp; }

    public boolean isSameThread() { return Thread.currentThread() == serverThread; }

    public void execute(Runnable task) { pendingTasks.add(task); }

    public void runAllTasks() {
        Runnable task;
        while ((task = pendingTasks.poll()) != null) task.run();
    }

    public void tickServer(BooleanSupplier hasTimeLeft) {
        tickCount++;
        runAllTasks();
        for (ServerLevel level : levels.values()) {
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(level));
            level.tick(hasTimeLeft);
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(level));
        }
    }
}
