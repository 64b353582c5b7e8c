// Stand-in for Minecraft's EntityArgument: reads an entity selector (@s, @p, @a, @e, a player name or a UUID).
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Collection;
import java.util.Set;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class EntityArgument implements ArgumentType<EntitySelector> {
    private final boolean single;
    private final boolean playersOnly;

    private EntityArgument(boolean single, boolean playersOnly) {
        this.single = single;
        this.playersOnly = playersOnly;
    }

    public static EntityArgument entity() {
        return new EntityArgument(true, false);
    }

    public static EntityArgument player() {
        return new EntityArgument(true, true);
    }

    public static EntityArgument players() {
        return new EntityArgument(false, true);
    }

    public static Entity getEntity(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).findSingleEntity(context.getSource());
    }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).findSinglePlayer(context.getSource());
    }

    public static Collection<ServerPlayer> getPlayers(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).findPlayers(context.getSource());
    }

    @Override
    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        // Only the text up to the next space is read, so filters like @e[type=pig] and the @r
        // selector fail as unknown here, unlike Minecraft.
        String token = reader.getRemaining().split(" ", -1)[0];
        if (token.isEmpty()) throw reader.error("Expected an entity");
        if (token.startsWith("@")) {
            if (!Set.of("@s", "@p", "@a", "@e").contains(token)) throw reader.error("Unknown selector type '" + token + "'");
            if (single && (token.equals("@a") || token.equals("@e"))) {
                throw reader.error(playersOnly ? "Only one player is allowed, but the provided selector allows more than one"
                        : "Only one entity is allowed, but the provided selector allows more than one");
            }
            if (playersOnly && token.equals("@e")) {
                throw reader.error("Only players may be affected by this command, but the provided selector includes entities");
            }
        }
        // Any other non-empty word passes here, while Minecraft's rejects one over 16 characters
        // that is not a UUID, and a UUID where only players are allowed.
        reader.setCursor(start + token.length());
        return new EntitySelector(token, playersOnly);
    }
}
