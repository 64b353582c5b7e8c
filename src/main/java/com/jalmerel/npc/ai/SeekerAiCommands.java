/*
 * Builds a Brigadier subtree, gated at permission level 2, whose four branches drive the Seeker
 * AI. `enabled` writes the global switch. `debug`, `freeze` and `cast` each resolve their entity
 * through seeker(), which reports a failure and returns null; the handler then returns 0. `debug`
 * turns on decision recording for every brain the first time it runs. It then prints the profile,
 * Energy and the last recorded decision. `freeze` flips the brain's frozen flag, and `cast` forces
 * one spell through NpcSpellExecutor.
 */
package com.jalmerel.npc.ai;

import com.jalmerel.npc.SeekerNpcEntity;
import com.jalmerel.registry.ModAttachments;
import com.jalmerel.seeker.SeekerData;
import com.jalmerel.spell.SpellDefinition;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Arrays;
import java.util.Optional;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/** /huntik seekerai : inspection, freeze, on/off and manual-cast verification for the shared Seeker AI. */
public final class SeekerAiCommands {

    private SeekerAiCommands() {}

    /**
     * Returns the node unattached; whoever calls this mounts it under its own parent literal.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> build() {
        return Commands.literal("seekerai")
                .requires(s -> s.hasPermission(2))
                .then(Commands.literal("enabled")
                        .then(Commands.argument("value", BoolArgumentType.bool())
                                .executes(ctx -> {
                                    boolean value = BoolArgumentType.getBool(ctx, "value");
                                    // SeekerAiConfig swallows any error while setting or saving,
                                    // so this success message is sent even if the value was not
                                    // stored.
                                    SeekerAiConfig.setEnabled(value);
                                    // The true argument also broadcasts the change to other
                                    // operators, unlike the false used by the read-only replies.
                                    ctx.getSource().sendSuccess(() -> Component.literal(
                                            "Seeker combat AI " + (value ? "enabled" : "disabled (older NPC combat)")), true);
                                    return 1;
                                })))
                .then(Commands.literal("debug")
                        .then(Commands.argument("entity", EntityArgument.entity())
                                .executes(SeekerAiCommands::debug)))
                .then(Commands.literal("freeze")
                        .then(Commands.argument("entity", EntityArgument.entity())
                                .executes(SeekerAiCommands::freeze)))
                .then(Commands.literal("cast")
                        .then(Commands.argument("entity", EntityArgument.entity())
                                .then(Commands.argument("spell", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                                Arrays.stream(SpellDefinition.values()).map(SpellDefinition::id), b))
                                        .executes(SeekerAiCommands::cast))));
    }

    /**
     * Any entity whose usesCombatBrain() holds is accepted whatever the switch says; the switch
     * only picks which failure text is shown.
     */
    private static SeekerNpcEntity seeker(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        Entity entity = EntityArgument.getEntity(ctx, "entity");
        if (entity instanceof SeekerNpcEntity seeker && seeker.usesCombatBrain()) {
            return seeker;
        }
        if (!SeekerAiConfig.enabled()) {
            ctx.getSource().sendFailure(Component.literal(
                    "The Seeker combat AI is disabled (/huntik seekerai enabled true)."));
        } else {
            ctx.getSource().sendFailure(Component.literal(
                    "That entity is not a Seeker using the shared combat AI (companions and the Village Protector use their own)."));
        }
        return null;
    }

    private static int debug(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        SeekerNpcEntity seeker = seeker(ctx);
        if (seeker == null) return 0;
        // RECORD_DEBUG is static, so this turns recording on for every brain and nothing here
        // turns it off again. On the first call the target and state lines still show whatever was
        // recorded before.
        if (!SeekerCombatBrain.RECORD_DEBUG) {
            SeekerCombatBrain.RECORD_DEBUG = true;
            ctx.getSource().sendSuccess(() -> Component.literal(
                    "Decision recording is now on; target/state text fills in from the next decision.")
                    .withStyle(ChatFormatting.GRAY), false);
        }
        SeekerCombatBrain brain = seeker.combatBrain();
        SeekerCombatProfile profile = brain.profile();
        SeekerData data = seeker.getData(ModAttachments.SEEKER_DATA);
        SeekerCombatBrain.Debug d = brain.debug;
        CommandSourceStack src = ctx.getSource();

        src.sendSuccess(() -> Component.literal("== " + seeker.getName().getString() + " ==")
                .withStyle(ChatFormatting.GOLD), false);
        // The role suffix is left out when roleId() is empty.
        src.sendSuccess(() -> Component.literal("Profile: " + profile.id()
                + (brain.roleId().isEmpty() ? "" : " (role " + brain.roleId() + ")")
                + "  tier " + profile.tier()
                + "  Seeker lv " + data.level()
                + (brain.frozen() ? "  [FROZEN]" : "")), false);
        // The reserve is a fraction printed as a percent, e.g. 0.25 shows as "25%"; Energy is
        // rounded to a whole number.
        src.sendSuccess(() -> Component.literal(String.format(
                "Energy %.0f/%d  reserve %.0f%%  range %.0f  melee %.2f",
                data.energy(), data.maxEnergy(), profile.energyReserve() * 100.0,
                profile.preferredRange(), profile.meleePreference())), false);
        // Display names are sorted so the list reads the same on every call.
        src.sendSuccess(() -> Component.literal("Spells: "
                + profile.known().stream().map(SpellDefinition::displayName)
                        .sorted().collect(Collectors.joining(", ")))
                .withStyle(ChatFormatting.GRAY), false);
        src.sendSuccess(() -> Component.literal("Target: " + d.target + "   State: " + d.state), false);
        src.sendSuccess(() -> Component.literal("Last decision @" + d.tick + ": " + d.chosen
                + "  - " + d.reason + "  (" + d.filtered + " filtered)")
                .withStyle(ChatFormatting.AQUA), false);
        // One line per scored candidate: the name is left-aligned in 14 columns and the score has
        // one decimal in a 5-wide field.
        for (var c : d.candidates) {
            src.sendSuccess(() -> Component.literal(String.format("  %-14s %5.1f  %s",
                    c.spell().displayName(), c.score(), c.note()))
                    .withStyle(ChatFormatting.DARK_AQUA), false);
        }
        return 1;
    }

    private static int freeze(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        SeekerNpcEntity seeker = seeker(ctx);
        if (seeker == null) return 0;
        // This toggles rather than sets, so a second call resumes the AI.
        boolean frozen = !seeker.combatBrain().frozen();
        seeker.combatBrain().setFrozen(frozen);
        // Navigation is stopped at once instead of waiting for the goal's next tick, which also
        // halts a frozen Seeker.
        if (frozen) seeker.getNavigation().stop();
        ctx.getSource().sendSuccess(() -> Component.literal(
                seeker.getName().getString() + " AI " + (frozen ? "frozen" : "resumed")), true);
        return 1;
    }

    private static int cast(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        SeekerNpcEntity seeker = seeker(ctx);
        if (seeker == null) return 0;
        String id = StringArgumentType.getString(ctx, "spell");
        Optional<SpellDefinition> spell = SpellDefinition.byId(id);
        if (spell.isEmpty()) {
            ctx.getSource().sendFailure(Component.literal("Unknown spell: " + id));
            return 0;
        }
        SpellAiMeta.Meta meta = SpellAiMeta.of(spell.get());
        // ENEMY-aimed spells go at the current combat target; every other aim casts on the Seeker
        // itself, e.g. a self-buff needs no target.
        LivingEntity selected = meta.aim() == SpellAiMeta.Aim.ENEMY ? seeker.getTarget() : seeker;
        if (meta.aim() == SpellAiMeta.Aim.ENEMY && selected == null) {
            ctx.getSource().sendFailure(Component.literal(seeker.getName().getString()
                    + " has no combat target for " + spell.get().displayName()));
            return 0;
        }
        // The combat target is passed separately as well, so a self-aimed cast still receives it,
        // possibly null.
        boolean cast = NpcSpellExecutor.cast((ServerLevel) seeker.level(), seeker, spell.get(),
                selected, seeker.getTarget());
        ctx.getSource().sendSuccess(() -> Component.literal(spell.get().displayName()
                + (cast ? " cast" : " rejected (unsupported, silenced, cooldown, Energy or invalid target)")).withStyle(
                cast ? ChatFormatting.GREEN : ChatFormatting.RED), false);
        // The result is 1 or 0 so command chains can tell whether the spell went off.
        return cast ? 1 : 0;
    }
}
