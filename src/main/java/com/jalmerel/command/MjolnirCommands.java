/*
 * Registers the operator-only (permission level 2) /huntik artifact mjolnir command tree, whose
 * subcommands create, reset, assign and test Mjolnir for a chosen player or entity. Each handler
 * reads its Brigadier arguments, works on the live item stack or entity through MjolnirArtifact,
 * MjolnirCharge, MjolnirEntity and TempleOfThor, and reports back through say or fail. The held
 * helper finds the stack and returns it uncopied, so cooldown changes land on the real inventory
 * item. Handlers return 1 on success and 0 on refusal, so the result can drive execute store and
 * command blocks.
 */
package com.jalmerel.command;

import com.jalmerel.artifact.mjolnir.MjolnirArtifact;
import com.jalmerel.artifact.mjolnir.MjolnirCharge;
import com.jalmerel.artifact.mjolnir.TempleOfThor;
import com.jalmerel.entity.MjolnirEntity;
import com.jalmerel.entity.TitanEntity;
import com.jalmerel.registry.ModEntities;
import com.jalmerel.registry.ModItems;
import com.jalmerel.titan.TitanInteractions;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * {@code /huntik artifact mjolnir …} — operator commands to create, reset,
 * assign and debug Mjolnir:
 *
 * <ul>
 *   <li>{@code give <player>} — a fresh Mjolnir with a unique instance id</li>
 *   <li>{@code charge <player> <percent>} — set the active spin charge</li>
 *   <li>{@code cooldown <player> <seconds> / clearcooldown} — discharged
 *       spells and instant re-hurls</li>
 *   <li>{@code assist <primary> <assistant>} — join a channel</li>
 *   <li>{@code throwtest <player> [percent]} — fire the real {@link MjolnirEntity}
 *       from a player at the given power</li>
 *   <li>{@code forcetest <target>} — full-power strike on a target, reporting
 *       the Titan outcome</li>
 *   <li>{@code master <entity> <true|false>} — solo-wield (master wielder)</li>
 *   <li>{@code story <primary> <assistant> <target>} — the full scripted
 *       sequence (auto-equips the primary if needed)</li>
 *   <li>{@code status <player>} — charge, cooldown, master flag, last memory</li>
 *   <li>{@code temple} — describe the Temples; {@code place_temple <pos>}
 *       places a Mjolnir on a Trial pedestal</li>
 * </ul>
 */
@net.neoforged.fml.common.EventBusSubscriber(modid = "huntik")
public final class MjolnirCommands {
    private MjolnirCommands() {}

    /**
     * Runs on the NeoForge command registration event; the permission requirement sits on the
     * "artifact" literal, so it gates every subcommand below it.
     */
    @net.neoforged.bus.api.SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("huntik")
            .then(Commands.literal("artifact").requires(s -> s.hasPermission(2))
                .then(Commands.literal("mjolnir")
                    .then(Commands.literal("status")
                        .then(Commands.argument("player", EntityArgument.player())
                            .executes(MjolnirCommands::status)))
                    .then(Commands.literal("give")
                        .then(Commands.argument("player", EntityArgument.player())
                            .executes(ctx -> {
                                ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
                                ItemStack stack = new ItemStack(ModItems.MJOLNIR.get());
                                // The id is assigned before the stack leaves this handler, so a
                                // stack that is dropped instead of stored still has its own
                                // instance identity.
                                MjolnirArtifact.ensureId(stack);
                                // Inventory.add returns false when no slot can take the stack; the
                                // hammer is then dropped at the player so the give is never
                                // silently lost.
                                if (!target.getInventory().add(stack)) {
                                    target.drop(stack, false);
                                }
                                return say(ctx, "Gave Mjolnir to " + target.getName().getString() + ".");
                            })))
                    .then(Commands.literal("charge")
                        .then(Commands.argument("player", EntityArgument.player())
                            .then(Commands.argument("percent", IntegerArgumentType.integer(0, 100))
                                .executes(ctx -> {
                                    ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
                                    int percent = IntegerArgumentType.getInteger(ctx, "percent");
                                    // A false result means the charge could not be set, and the
                                    // handler turns that into a failure.
                                    boolean ok = MjolnirCharge.debugCharge(target, percent);
                                    return ok
                                        ? say(ctx, "Charge set: " + MjolnirCharge.describe(target))
                                        : fail(ctx, "That player is not spinning Mjolnir (hold use with it first).");
                                }))))
                    .then(Commands.literal("cooldown")
                        .then(Commands.argument("player", EntityArgument.player())
                            .then(Commands.argument("seconds", IntegerArgumentType.integer(0, 3600))
                                .executes(ctx -> {
                                    ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
                                    ItemStack stack = held(target);
                                    if (stack.isEmpty()) return fail(ctx, "That player is not holding Mjolnir.");
                                    int seconds = IntegerArgumentType.getInteger(ctx, "seconds");
                                    // Seconds become ticks at 20 per second. The argument is
                                    // capped at 3600, so the largest value is 72000 ticks and the
                                    // int cannot overflow.
                                    MjolnirArtifact.setCooldown(target.getServer(), stack, seconds * 20);
                                    return say(ctx, "Mjolnir discharged for " + seconds + "s.");
                                }))))
                    .then(Commands.literal("clearcooldown")
                        .then(Commands.argument("player", EntityArgument.player())
                            .executes(ctx -> {
                                ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
                                ItemStack stack = held(target);
                                if (stack.isEmpty()) return fail(ctx, "That player is not holding Mjolnir.");
                                // Two cooldowns are cleared here: the artifact's own per-stack
                                // discharge timer, and the vanilla item cooldown on the player's
                                // tracker. If only one were reset, the hammer would still be
                                // blocked by the other.
                                MjolnirArtifact.setCooldown(target.getServer(), stack, 0);
                                target.getCooldowns().removeCooldown(ModItems.MJOLNIR.get());
                                return say(ctx, "Mjolnir is charged again.");
                            })))
                    .then(Commands.literal("assist")
                        .then(Commands.argument("primary", EntityArgument.entity())
                            .then(Commands.argument("assistant", EntityArgument.entity())
                                .executes(ctx -> {
                                    Entity primary = EntityArgument.getEntity(ctx, "primary");
                                    Entity assistant = EntityArgument.getEntity(ctx, "assistant");
                                    if (!(primary instanceof LivingEntity p) || !(assistant instanceof LivingEntity a)) {
                                        return fail(ctx, "Both must be living Seekers.");
                                    }
                                    // The channel is looked up by the primary's UUID. A null
                                    // session means there is nothing to join, so the join call is
                                    // never reached.
                                    MjolnirCharge.Session session = MjolnirCharge.session(p.getUUID());
                                    if (session == null) return fail(ctx, "The primary is not spinning Mjolnir.");
                                    // join returns null on success or a refusal text, which is
                                    // shown to the operator as-is.
                                    String refusal = MjolnirCharge.join(session, p, a, true);
                                    return refusal == null
                                        ? say(ctx, a.getName().getString() + " now assists " + p.getName().getString() + ".")
                                        : fail(ctx, "Refused: " + refusal);
                                }))))
                    .then(Commands.literal("throwtest")
                        .then(Commands.argument("player", EntityArgument.player())
                            .executes(ctx -> throwTest(ctx, 100))
                            .then(Commands.argument("percent", IntegerArgumentType.integer(5, 100))
                                .executes(ctx -> throwTest(ctx, IntegerArgumentType.getInteger(ctx, "percent"))))))
                    .then(Commands.literal("forcetest")
                        .then(Commands.argument("target", EntityArgument.entity())
                            .executes(ctx -> {
                                Entity target = EntityArgument.getEntity(ctx, "target");
                                if (!(target instanceof LivingEntity living)) {
                                    return fail(ctx, "Not a living target.");
                                }
                                // Electric hit (50) from a full-power Mjolnir,
                                // then report what happened to a Titan target.
                                ServerLevel level = ctx.getSource().getLevel();
                                // The bolt is built only to mark the damage source as coming from
                                // a full-power Mjolnir, through its persistent flag. This handler
                                // never adds it to the level.
                                MjolnirEntity bolt = new MjolnirEntity(ModEntities.MJOLNIR.get(), level);
                                bolt.getPersistentData().putBoolean("huntik:mjolnir_full_power", true);
                                // Clearing the hurt-immunity frames keeps the 50-point hit from
                                // being ignored when the target was struck moments earlier.
                                living.invulnerableTime = 0;
                                living.hurt(MjolnirArtifact.electric(level, bolt,
                                    ctx.getSource().getEntity()), 50f);
                                String outcome;
                                // The outcome is read after the hit. If the target is a Titan that
                                // is still alive and not recalling, it was not sent back. If it is
                                // a Titan in any other state, the report is FORCE_RETURN. Any
                                // other living target only took the damage.
                                if (living instanceof TitanEntity titan && !titan.isRecalling() && titan.isAlive()) {
                                    outcome = "no return (" + TitanInteractions.describe(titan.definition()) + ")";
                                } else {
                                    outcome = living instanceof TitanEntity ? "FORCE_RETURN" : "direct damage only (not a Titan)";
                                }
                                return say(ctx, "Full-power test hit on " + living.getName().getString() + ": " + outcome);
                            })))
                    .then(Commands.literal("master")
                        .then(Commands.argument("entity", EntityArgument.entity())
                            .then(Commands.argument("value", BoolArgumentType.bool())
                                .executes(ctx -> {
                                    Entity target = EntityArgument.getEntity(ctx, "entity");
                                    boolean value = BoolArgumentType.getBool(ctx, "value");
                                    // A true value sets the solo-wield flag. A false value removes
                                    // the key instead of storing false, so the entity's data goes
                                    // back to having no flag.
                                    if (value) target.getPersistentData().putBoolean("huntik:can_solo_wield_mjolnir", true);
                                    else target.getPersistentData().remove("huntik:can_solo_wield_mjolnir");
                                    return say(ctx, target.getName().getString()
                                        + (value ? " can now wield Mjolnir's full power alone (master wielder)."
                                                 : " is an ordinary wielder again."));
                                }))))
                    .then(Commands.literal("story")
                        .then(Commands.argument("primary", EntityArgument.entity())
                            .then(Commands.argument("assistant", EntityArgument.entity())
                                .then(Commands.argument("target", EntityArgument.entity())
                                    .executes(ctx -> {
                                        Entity primaryE = EntityArgument.getEntity(ctx, "primary");
                                        Entity assistantE = EntityArgument.getEntity(ctx, "assistant");
                                        Entity targetE = EntityArgument.getEntity(ctx, "target");
                                        if (!(primaryE instanceof LivingEntity p) || !(assistantE instanceof LivingEntity a)
                                            || !(targetE instanceof LivingEntity t)) {
                                            return fail(ctx, "All three must be living.");
                                        }
                                        // The primary must wield Mjolnir; equip one if needed.
                                        if (!MjolnirArtifact.isMjolnir(p.getMainHandItem())) {
                                            if (p instanceof ServerPlayer) {
                                                return fail(ctx, "The primary must hold Mjolnir in its main hand.");
                                            }
                                            ItemStack hammer = new ItemStack(ModItems.MJOLNIR.get());
                                            MjolnirArtifact.ensureId(hammer);
                                            p.setItemInHand(InteractionHand.MAIN_HAND, hammer);
                                        }
                                        // Like join, beginScripted returns null when the sequence
                                        // started and a reason text when it did not.
                                        String refusal = MjolnirCharge.beginScripted(p, a, t);
                                        return refusal == null
                                            ? say(ctx, "Story Thunder Release started: "
                                                + p.getName().getString() + " + " + a.getName().getString()
                                                + " -> " + t.getName().getString())
                                            : fail(ctx, "Could not start: " + refusal);
                                    })))))
                    .then(Commands.literal("temple")
                        .executes(ctx -> say(ctx, TempleOfThor.describe(ctx.getSource().getLevel()))))
                    .then(Commands.literal("place_temple")
                        .then(Commands.argument("pos", BlockPosArgument.blockPos())
                            .executes(ctx -> {
                                BlockPos at = BlockPosArgument.getBlockPos(ctx, "pos");
                                // Stable id per dimension and position: one Mjolnir per Temple.
                                UUID id = UUID.nameUUIDFromBytes(
                                    ("thor_temple:" + ctx.getSource().getLevel().dimension().location()
                                        + ":" + at.asLong()).getBytes());
                                boolean placed = TempleOfThor.placeMjolnir(
                                    ctx.getSource().getLevel(), at, Direction.NORTH, id);
                                return placed
                                    ? say(ctx, "Mjolnir placed on the Trial pedestal (one per Temple).")
                                    : fail(ctx, "This Temple's Mjolnir was already placed or claimed.");
                            })))))
        );
    }

    /**
     * Shared by both throwtest branches. A percent of 100 or more counts as full power; anything
     * lower is a partial throw.
     */
    private static int throwTest(CommandContext<CommandSourceStack> ctx, int percent) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
        InteractionHand hand = MjolnirArtifact.heldHand(player);
        if (hand == null) return fail(ctx, "That player is not holding Mjolnir.");
        // The held stack is copied into the projectile and the hand is emptied, so the thrown
        // hammer is the only instance and no duplicate stays in the player's hand.
        ItemStack stack = player.getItemInHand(hand).copy();
        player.setItemInHand(hand, ItemStack.EMPTY);
        boolean full = percent >= 100;
        // A full-power throw discharges the hammer for 600 ticks (30 s) and a partial throw for
        // 100 ticks (5 s). The cooldown is written to the copy that travels with the entity.
        MjolnirArtifact.setCooldown(player.getServer(), stack, full ? 600 : 100);
        // The throw follows the player's current look vector. The null argument is passed to
        // launch unchanged.
        MjolnirEntity.launch(player.serverLevel(), player, null, stack, percent, full,
            player.getLookAngle());
        return say(ctx, "Thrown at " + percent + "%" + (full ? " (FULL POWER)" : "") + ".");
    }

    /**
     * Returns the live stack in whichever hand holds Mjolnir, or EMPTY when neither does. Callers
     * test isEmpty rather than null.
     */
    private static ItemStack held(ServerPlayer player) {
        InteractionHand hand = MjolnirArtifact.heldHand(player);
        return hand == null ? ItemStack.EMPTY : player.getItemInHand(hand);
    }

    private static int status(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
        ItemStack stack = held(player);
        // When Mjolnir is not in a hand, the main inventory list is searched and the first match
        // is used. Armor and offhand slots are not part of that list.
        if (stack.isEmpty()) {
            for (ItemStack carried : player.getInventory().items) {
                if (MjolnirArtifact.isMjolnir(carried)) { stack = carried; break; }
            }
        }
        ctx.getSource().sendSuccess(() -> Component.literal("Mjolnir")
            .withStyle(ChatFormatting.GOLD), false);
        if (stack.isEmpty()) {
            say(ctx, "  " + player.getName().getString() + " carries no Mjolnir.");
        } else {
            // ensureId can give an id to a stack that had none, so running status may change the
            // item.
            UUID id = MjolnirArtifact.ensureId(stack);
            // Ticks are converted to whole seconds, rounding up, so any remaining time shows as at
            // least 1 s. For example, 21 ticks gives (21+19)/20 = 2 s and 0 ticks gives 0 s.
            long cooldown = (MjolnirArtifact.cooldown(player.getServer(), stack) + 19L) / 20L;
            say(ctx, "  Instance: " + id + "   Holder: " + player.getName().getString()
                + "   Held: " + (MjolnirArtifact.heldHand(player) != null));
            // LAST is read by instance id and falls back to "-" when nothing is recorded for that
            // hammer.
            say(ctx, "  Discharged for: " + cooldown + "s   Last: "
                + MjolnirEntity.LAST.getOrDefault(id, "-"));
        }
        // This line is printed even when no Mjolnir is carried, because charge and the wielder
        // flags belong to the player, not the stack.
        say(ctx, "  Charge: " + MjolnirCharge.describe(player)
            + "   Solo master: " + MjolnirArtifact.canSoloWield(player)
            + "   Seeker: " + MjolnirArtifact.isSeeker(player));
        return 1;
    }

    /**
     * Sends a plain success line without broadcasting to other operators and returns 1, the
     * Brigadier success count.
     */
    private static int say(CommandContext<CommandSourceStack> ctx, String text) {
        ctx.getSource().sendSuccess(() -> Component.literal(text), false);
        return 1;
    }

    /**
     * Sends the text as a failure message and returns 0, so the command reports that it did
     * nothing.
     */
    private static int fail(CommandContext<CommandSourceStack> ctx, String text) {
        ctx.getSource().sendFailure(Component.literal(text));
        return 0;
    }
}
