// Stand-in for Minecraft's EntitySelector: a parsed @s/@p/@a/@e, player name or UUID, resolved against the command source.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class EntitySelector {
    private final String token;
    private final boolean playersOnly;

    /** token is "@s", "@p", "@a", "@e", a player name or an entity UUID. */
    public EntitySelector(String token, boolean playersOnly) {
        this.token = token;
        this.playersOnly = playersOnly;
    }

    /**
     * No permission check is made here, while Minecraft refuses @ selectors from a source without
     * permission.
     */
    public List<? extends Entity> findEntities(CommandSourceStack source) {
        List<Entity> found = new ArrayList<>();
        // Only the exact bare tokens match, with no [...] arguments and no @r, which Minecraft's
        // selectors support.
        switch (token) {
            case "@s" -> {
                if (source.getEntity() != null) found.add(source.getEntity());
            }
            case "@p" -> source.getServer().getPlayerList().getPlayers().stream()
                    .filter(player -> player.level() == source.getLevel())
                    .min(Comparator.comparingDouble(player -> player.distanceToSqr(source.getPosition())))
                    .ifPresent(found::add);
            case "@a" -> found.addAll(source.getServer().getPlayerList().getPlayers());
            case "@e" -> {
                for (ServerLevel level : source.getServer().getAllLevels()) {
                    for (Entity entity : level.getAllEntities()) {
                        if (entity.isAlive()) found.add(entity);
                    }
                }
            }
            default -> {
                UUID uuid = uuid(token);
                if (uuid == null) {
                    ServerPlayer player = source.getServer().getPlayerList().getPlayerByName(token);
                    if (player != null) found.add(player);
                } else {
                    for (ServerLevel level : source.getServer().getAllLevels()) {
                        Entity entity = level.getEntity(uuid);
                        if (entity != null) {
                            found.add(entity);
                            break;
                        }
                    }
                }
            }
        }
        if (playersOnly) found.removeIf(entity -> !(entity instanceof ServerPlayer));
        return found;
    }

    public Entity findSingleEntity(CommandSourceStack source) throws CommandSyntaxException {
        List<? extends Entity> found = findEntities(source);
        if (found.isEmpty()) throw new CommandSyntaxException("No entity was found");
        if (found.size() > 1) throw new CommandSyntaxException("Only one entity is allowed, but the provided selector allows more than one");
        return found.get(0);
    }

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> found = findPlayers(source);
        if (found.size() > 1) throw new CommandSyntaxException("Only one player is allowed, but the provided selector allows more than one");
        return found.get(0);
    }

    public List<ServerPlayer> findPlayers(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> found = new ArrayList<>();
        for (Entity entity : findEntities(source)) {
            if (entity instanceof ServerPlayer player) found.add(player);
        }
        if (found.isEmpty()) throw new CommandSyntaxException("No player was found");
        return found;
    }

    private static UUID uuid(String text) {
        try {
            return UUID.fromString(text);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
