/*
 * Registers a "huntik" command tree when the command-registration event fires. "conquistador
 * follow" finds the closest living Conquistador owned by the caller within 48 blocks, clears its
 * guard anchor and target, and tells the player. "overlos ritual" passes the caller to
 * OverlosRitual.perform and returns 1 or 0 depending on the result. Both the guard and debug
 * handlers find their Titan with the private nearest scan.
 */
package com.jalmerel.command;

import com.jalmerel.entity.CanonTitanEntity;
import com.jalmerel.titan.TitanDefinition;
import com.jalmerel.titan.canon.OverlosRitual;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

// Commands for the canon Titans:
//  * /huntik conquistador follow — the nearest owned Conquistador drops its guard
//                                  anchor and target and follows again.
//  * /huntik overlos ritual      — performs the Overlos ritual for the player.
@EventBusSubscriber(modid = "huntik")
public final class CanonTitanCommands {
    private CanonTitanCommands() {}

    @SubscribeEvent
    public static void registerCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        // Both branches hang off one "huntik" root. The follow branch calls guard with stay set to
        // false.
        dispatcher.register(Commands.literal("huntik")
            .then(Commands.literal("conquistador")
                .then(Commands.literal("follow").executes(ctx -> guard(ctx, false))))
            .then(Commands.literal("overlos")
                .then(Commands.literal("ritual").executes(ctx -> {
                    // getPlayerOrException throws CommandSyntaxException when the source is not a
                    // player, such as the console, so the ritual never runs.
                    ServerPlayer player = ctx.getSource().getPlayerOrException();
                    boolean ok = OverlosRitual.perform(player, false);
                    // Brigadier uses this int as the command result, and 0 means the ritual did
                    // not succeed.
                    return ok ? 1 : 0;
                }))));
    }

    /**
     * Returns null when nothing in range matches. A null onlyDef accepts any definition, and a
     * false ownedOnly skips the owner check.
     */
    @Nullable
    private static CanonTitanEntity nearest(ServerPlayer player, @Nullable TitanDefinition onlyDef,
                                            boolean ownedOnly) {
        CanonTitanEntity best = null;
        // The search area is the player's bounding box grown by 48 on each axis, so it is a box
        // rather than a sphere.
        for (CanonTitanEntity t : player.serverLevel().getEntitiesOfClass(CanonTitanEntity.class,
                player.getBoundingBox().inflate(48),
                t -> t.isAlive() && (onlyDef == null || t.definition() == onlyDef)
                    && (!ownedOnly || player.getUUID().equals(t.getOwnerUUID())))) {
            // Squared distances are compared, and on a tie the entity found first is kept.
            if (best == null || t.distanceToSqr(player) < best.distanceToSqr(player)) best = t;
        }
        return best;
    }

    private static int guard(CommandContext<CommandSourceStack> ctx, boolean stay) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        CanonTitanEntity conq = nearest(player, TitanDefinition.CONQUISTADOR, true);
        if (conq == null) {
            ctx.getSource().sendFailure(Component.translatable("message.huntik.conquistador.none"));
            return 0;
        }
        // STAY anchors where it is now; FOLLOW clears the anchor.
        conq.setGuardAnchor(stay ? conq.blockPosition() : null, true);
        conq.setTarget(null);
        player.sendSystemMessage(Component.translatable(
            stay ? "message.huntik.conquistador.guard" : "message.huntik.conquistador.follow")
            .withStyle(ChatFormatting.GOLD));
        return 1;
    }

    private static int debug(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        // With no filters, any living canon Titan counts, whether owned or not.
        CanonTitanEntity nearest = nearest(player, null, false);
        if (nearest == null) { ctx.getSource().sendFailure(Component.literal("None of the nine v2.1 Titans within 48 blocks.")); return 0; }
        String line = nearest.debugLine();
        // A null debugLine is shown as "-". The false argument keeps the reply from being
        // broadcast to operators.
        ctx.getSource().sendSuccess(() -> Component.literal(line == null ? "-" : line), false);
        return 1;
    }
}
