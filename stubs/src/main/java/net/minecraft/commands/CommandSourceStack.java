// Stand-in for Minecraft's CommandSourceStack: who runs a command (entity, position, level, server, permission level); replies are recorded and printed.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Made with {@code new CommandSourceStack(entity, pos, level, server, permissionLevel)}; entity may be
 * null for the console. Every reply is kept in {@link #getMessages()} and its text printed to stdout.
 */
public class CommandSourceStack {
    private final Entity entity;
    private final Vec3 position;
    private final ServerLevel level;
    private final MinecraftServer server;
    private final int permissionLevel;
    private final List<Component> messages = new ArrayList<>();

    public CommandSourceStack(Entity entity, Vec3 position, ServerLevel level, MinecraftServer server, int permissionLevel) {
        this.entity = entity;
        this.position = position;
        this.level = level;
        this.server = server;
        this.permissionLevel = permissionLevel;
    }

    public Entity getEntity() {
        return entity;
    }

    public ServerPlayer getPlayer() {
        return entity instanceof ServerPlayer player ? player : null;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) return player;
        throw new CommandSyntaxException("A player is required to run this command here");
    }

    public Vec3 getPosition() {
        return position;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        // broadcastToAdmins is ignored; Minecraft also sends the message to operators when it is
        // true.
        reply(message.get());
    }

    public void sendFailure(Component message) {
        reply(message);
    }

    public List<Component> getMessages() {
        return messages;
    }

    private void reply(Component message) {
        messages.add(message);
        System.out.println(message.getString());
    }
}
