/*
 * Registers the operator-only /companion command tree and runs each subcommand against a
 * SeekerNpcEntity picked by an entity selector. Most handlers first resolve their target through
 * npc(), which reports a failure and yields null for anything that is not a SeekerNpcEntity with
 * companion data; the handler then returns 0 so Brigadier counts the command as unsuccessful.
 * Handlers edit the entity's CompanionData fields directly or call CompanionService, and Seeker
 * stats go through the SeekerData that CompanionService supplies. list and spawn take no entity
 * argument: list scans every server level, and spawn creates a new human NPC at the caller's
 * position.
 */
package com.jalmerel.companion;

import com.jalmerel.npc.SeekerNpcEntity;
import com.jalmerel.registry.ModNpcEntities;
import com.jalmerel.seeker.SeekerData;
import com.jalmerel.seeker.SeekerProgression;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Arrays;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/** {@code /companion} administration commands. */
public final class CompanionCommands {

    /**
     * Holds only static members, so the private constructor keeps it from being instantiated.
     */
    private CompanionCommands() {}

    /**
     * Builds the tree for registration with the server dispatcher. The requires check sits on the
     * root literal, so every subcommand needs permission level 2. Brigadier range-checks integer
     * arguments before a handler runs: trust accepts 0 to 100, so a value of 150 is rejected while
     * parsing and never reaches trust().
     */
    public static LiteralArgumentBuilder<CommandSourceStack> build() {
        return Commands.literal("companion")
                .requires(s -> s.hasPermission(2))
                .then(Commands.literal("info")
                        .then(Commands.argument("entity", EntityArgument.entity())
                                .executes(CompanionCommands::info)))
                .then(Commands.literal("recruit")
                        .then(Commands.argument("entity", EntityArgument.entity())
                                .then(Commands.argument("player", EntityArgument.player())
                                        .executes(CompanionCommands::recruit))))
                .then(Commands.literal("dismiss")
                        .then(Commands.argument("entity", EntityArgument.entity())
                                .executes(CompanionCommands::dismiss)))
                .then(Commands.literal("trust")
                        .then(Commands.literal("set")
                                .then(Commands.argument("entity", EntityArgument.entity())
                                        .then(Commands.argument("player", EntityArgument.player())
                                                .then(Commands.argument("value", IntegerArgumentType.integer(0, 100))
                                                        .executes(CompanionCommands::trust))))))
                .then(Commands.literal("awakening")
                        .then(Commands.literal("set")
                                .then(Commands.argument("entity", EntityArgument.entity())
                                        .then(Commands.argument("value", IntegerArgumentType.integer(0, 1000))
                                                .executes(CompanionCommands::awakening)))))
                .then(Commands.literal("seeker")
                        .then(Commands.literal("awaken")
                                .then(Commands.argument("entity", EntityArgument.entity())
                                        .executes(CompanionCommands::awaken))))
                .then(Commands.literal("level")
                        .then(Commands.literal("set")
                                .then(Commands.argument("entity", EntityArgument.entity())
                                        .then(Commands.argument("level", IntegerArgumentType.integer(1, 100))
                                                .executes(CompanionCommands::level)))))
                .then(Commands.literal("home")
                        .then(Commands.literal("set")
                                .then(Commands.argument("entity", EntityArgument.entity())
                                        .executes(CompanionCommands::home))))
                .then(Commands.literal("revive")
                        .then(Commands.argument("entity", EntityArgument.entity())
                                .executes(CompanionCommands::revive)))
                .then(Commands.literal("list")
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(CompanionCommands::list)))
                .then(Commands.literal("spawn")
                        .then(Commands.literal("civilian").executes(c -> spawn(c, false)))
                        .then(Commands.literal("seeker").executes(c -> spawn(c, true))));
    }

    /**
     * Reading the "entity" argument can throw CommandSyntaxException when the selector matches
     * nothing or more than one entity. A null return means the failure message has already been
     * sent, so callers only need to return 0.
     */
    private static SeekerNpcEntity npc(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        var e = EntityArgument.getEntity(ctx, "entity");
        if (e instanceof SeekerNpcEntity s && s.companion() != null) return s;
        ctx.getSource().sendFailure(Component.literal("That entity is not a recruitable NPC."));
        return null;
    }

    /**
     * Builds one multi-line gray report that only the caller sees, because sendSuccess is given
     * false and does not broadcast to other operators. Level, energy, willpower, roster and spell
     * lines are added only when d.seeker is true; otherwise the Seeker line just ends.
     */
    private static int info(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        SeekerNpcEntity npc = npc(ctx);
        if (npc == null) return 0;
        CompanionData d = npc.companion();
        SeekerData s = CompanionService.seekerData(npc);

        StringBuilder sb = new StringBuilder();
        sb.append("UUID ").append(npc.getUUID()).append('\n');
        // An unowned NPC shows "-"; an owned one shows the owner UUID followed by the stored owner
        // name in brackets.
        sb.append("Name ").append(d.displayName()).append("  Owner ").append(d.owner == null ? "-"
                : d.owner + " (" + d.ownerName + ")").append('\n');
        sb.append("Personality ").append(d.personality).append("  Background ").append(d.background)
                .append("  Potential ").append(d.potential).append("  Origin ").append(d.origin)
                .append(d.defector ? " (defector)" : "").append("  Recruitable ").append(d.recruitable).append('\n');
        // The awakening denominator is the configured threshold, or 100 if the config cannot be
        // read.
        sb.append("Trust ").append(d.trust).append("  Awakening ").append(d.awakening).append('/')
                .append(CompanionConfig.get(CompanionConfig.AWAKENING_THRESHOLD, 100)).append('\n');
        sb.append("Seeker ").append(d.seeker);
        if (d.seeker) {
            sb.append("  Level ").append(s.level()).append("  XP ").append(s.seekerXp())
                    .append("  Energy ").append(s.displayedEnergy()).append('/').append(s.maxEnergy())
                    .append("  Willpower ").append(s.willpowerUsed()).append('/')
                    .append(s.maxWillpower()).append('\n');
            sb.append("Roster: ");
            // Each bond prints as the titan name, then [PB] if powerbonded, then its progress. A
            // powerbonded titan with progress 40 prints as "Name[PB](40) ".
            for (NpcTitanService.Bond b : NpcTitanService.roster(npc))
                sb.append(b.titan().displayName()).append(b.powerbonded() ? "[PB]" : "")
                        .append('(').append(b.progress()).append(") ");
            sb.append('\n').append("Spells ").append(s.learnedSpells())
                    .append("  Active ").append(Arrays.toString(d.activeSpells)).append('\n');
        } else sb.append('\n');
        sb.append("Order ").append(d.order).append("  Stance ").append(d.stance)
                .append("  Home ").append(d.home == null ? "-" : d.home.pos().toShortString())
                .append("  Target ").append(npc.getTarget() == null ? "-" : npc.getTarget().getName().getString())
                .append("  Downed ").append(d.isDowned(npc.level().getGameTime()));
        ctx.getSource().sendSuccess(() -> Component.literal(sb.toString()).withStyle(ChatFormatting.GRAY), false);
        return 1;
    }

    /**
     * Hands the NPC to the given player. An NPC that is already recruited is first dismissed, with
     * null as the dismissing player, so the new owner replaces the old one. The result is
     * broadcast to operators.
     */
    private static int recruit(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        SeekerNpcEntity npc = npc(ctx);
        if (npc == null) return 0;
        ServerPlayer to = EntityArgument.getPlayer(ctx, "player");
        if (npc.companion().isRecruited()) CompanionService.dismiss(npc, null);
        CompanionService.recruit(npc, to);
        ctx.getSource().sendSuccess(() -> Component.literal(npc.getName().getString()
                + " now follows " + to.getName().getString() + "."), true);
        return 1;
    }

    private static int dismiss(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        SeekerNpcEntity npc = npc(ctx);
        if (npc == null) return 0;
        CompanionService.dismiss(npc, null);
        ctx.getSource().sendSuccess(() -> Component.literal(npc.getName().getString() + " dismissed."), true);
        return 1;
    }

    /**
     * Trust is kept per player UUID, so setting it for one player leaves other players' values
     * alone. put replaces any earlier value for the same player.
     */
    private static int trust(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        SeekerNpcEntity npc = npc(ctx);
        if (npc == null) return 0;
        ServerPlayer pl = EntityArgument.getPlayer(ctx, "player");
        int v = IntegerArgumentType.getInteger(ctx, "value");
        npc.companion().trust.put(pl.getUUID(), v);
        ctx.getSource().sendSuccess(() -> Component.literal("Trust set to " + v + "."), true);
        return 1;
    }

    /**
     * Writes the raw value (0 to 1000) without comparing it to the configured threshold, so
     * progress can end up above or below that threshold.
     */
    private static int awakening(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        SeekerNpcEntity npc = npc(ctx);
        if (npc == null) return 0;
        npc.companion().awakening = IntegerArgumentType.getInteger(ctx, "value");
        ctx.getSource().sendSuccess(() -> Component.literal("Awakening progress set."), true);
        return 1;
    }

    /**
     * Turns a civilian into a Seeker and refuses with 0 if it already is one. It sets the flag,
     * pins awakening to the threshold, resets XP to 0 and fills energy to its maximum.
     * onCompanionStateChanged runs last, so the entity reacts to the finished state.
     */
    private static int awaken(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        SeekerNpcEntity npc = npc(ctx);
        if (npc == null) return 0;
        CompanionData d = npc.companion();
        if (d.seeker) {
            ctx.getSource().sendFailure(Component.literal("Already a Seeker."));
            return 0;
        }
        d.seeker = true;
        d.awakening = CompanionConfig.get(CompanionConfig.AWAKENING_THRESHOLD, 100);
        SeekerData s = CompanionService.seekerData(npc);
        s.setSeekerXpDirect(0L);
        s.setEnergyDirect(s.maxEnergy());
        npc.onCompanionStateChanged();
        ctx.getSource().sendSuccess(() -> Component.literal(npc.getName().getString()
                + " awakened as a Seeker (level 1, no Titans)."), true);
        return 1;
    }

    /**
     * Only Seekers have levels. The level is applied by writing the XP that
     * SeekerProgression.xpForLevel gives for it, then calling CompanionService.onLevelUp with 1.
     */
    private static int level(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        SeekerNpcEntity npc = npc(ctx);
        if (npc == null) return 0;
        if (!npc.companion().seeker) {
            ctx.getSource().sendFailure(Component.literal("Not a Seeker."));
            return 0;
        }
        int level = IntegerArgumentType.getInteger(ctx, "level");
        CompanionService.seekerData(npc).setSeekerXpDirect(SeekerProgression.xpForLevel(level));
        CompanionService.onLevelUp(npc, 1);
        ctx.getSource().sendSuccess(() -> Component.literal("Level set to " + level + "."), true);
        return 1;
    }

    /**
     * Home is the block containing the caller's position, rounded down on each axis: (10.7, 64.0,
     * -3.2) becomes (10, 64, -4). It is paired with the NPC's current dimension.
     */
    private static int home(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        SeekerNpcEntity npc = npc(ctx);
        if (npc == null) return 0;
        npc.companion().home = GlobalPos.of(npc.level().dimension(),
                BlockPos.containing(ctx.getSource().getPosition()));
        ctx.getSource().sendSuccess(() -> Component.literal("Home set."), true);
        return 1;
    }

    /**
     * Delegates to CompanionService.revive with a null reviver.
     */
    private static int revive(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        SeekerNpcEntity npc = npc(ctx);
        if (npc == null) return 0;
        CompanionService.revive(npc, null);
        ctx.getSource().sendSuccess(() -> Component.literal("Revived."), true);
        return 1;
    }

    /**
     * Walks every entity in every server level and lists each SeekerNpcEntity the player owns,
     * with its order, block position, and either its Seeker level or "civilian". The header is
     * always sent, so a player with no companions gets only the header and the command still
     * returns 1.
     */
    private static int list(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer owner = EntityArgument.getPlayer(ctx, "player");
        StringBuilder sb = new StringBuilder("Companions of " + owner.getName().getString() + ":");
        for (var level : owner.getServer().getAllLevels())
            for (var e : level.getAllEntities())
                if (e instanceof SeekerNpcEntity s && s.companion() != null
                        && s.companion().isOwner(owner.getUUID()))
                    sb.append("\n - ").append(s.getName().getString()).append(" [")
                            .append(s.companion().order).append("] ")
                            .append(s.blockPosition().toShortString())
                            .append(s.companion().seeker ? " Seeker L"
                                    + CompanionService.seekerData(s).level() : " civilian");
        ctx.getSource().sendSuccess(() -> Component.literal(sb.toString()), false);
        return 1;
    }

    /**
     * Creates a human NPC at the caller's exact position, facing yaw 0 and pitch 0, and returns 0
     * if the entity type creates nothing. initialise runs before addFreshEntity, so the NPC enters
     * the world already set up as a civilian or a Seeker.
     */
    private static int spawn(CommandContext<CommandSourceStack> ctx, boolean seeker) {
        ServerLevel level = ctx.getSource().getLevel();
        HumanEntity npc = ModNpcEntities.HUMAN.get().create(level);
        if (npc == null) return 0;
        Vec3 pos = ctx.getSource().getPosition();
        npc.moveTo(pos.x, pos.y, pos.z, 0, 0);
        npc.initialise(level, seeker, null);
        // Marks the NPC as persistent so it does not despawn like ordinary mobs.
        npc.setPersistenceRequired();
        level.addFreshEntity(npc);
        ctx.getSource().sendSuccess(() -> Component.literal("Spawned " + npc.getName().getString()
                + (seeker ? " (Seeker)" : " (civilian)") + "."), true);
        return 1;
    }
}
