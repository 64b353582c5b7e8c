/*
 * Registers operator debugging commands for the Sceptre of Nefertiti and its Neverlost spell under
 * /huntik artifact sceptre and /huntik spell neverlost. Unlike the quest commands, targets are
 * entity selectors, so an unmatched target makes Brigadier raise a command error before a handler
 * body runs. status reports spell figures and the tomb description, adding carry and scan details
 * only for a player source; give, scan and debug act on the selected player. Only give broadcasts
 * its message to other operators.
 */
package com.jalmerel.command;

import com.jalmerel.artifact.ArtifactScan;
import com.jalmerel.artifact.ArtifactSpellContainer;
import com.jalmerel.artifact.sceptre.TombOfNefertiti;
import com.jalmerel.registry.ModItems;
import com.jalmerel.seeker.SeekerManager;
import com.jalmerel.spell.SpellDefinition;
import com.jalmerel.spell.neverlost.Neverlost;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Iterator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

@net.neoforged.fml.common.EventBusSubscriber(modid = "huntik")
public final class SceptreCommands {
   private SceptreCommands() {
   }

   @net.neoforged.bus.api.SubscribeEvent
   public static void register(RegisterCommandsEvent event) {
      // artifact and spell each carry their own level-2 check, and this huntik literal merges with
      // the quest branches registered elsewhere.
      event.getDispatcher().register(Commands.literal("huntik").then(Commands.literal("artifact").requires((source) -> {
         return source.hasPermission(2);
      }).then(Commands.literal("sceptre").then(Commands.literal("status").executes(SceptreCommands::status)).then(Commands.literal("give").then(Commands.argument("player", EntityArgument.player()).executes(SceptreCommands::give))).then(Commands.literal("scan").then(Commands.argument("player", EntityArgument.player()).executes(SceptreCommands::scan))))).then(Commands.literal("spell").requires((source) -> {
         return source.hasPermission(2);
      }).then(Commands.literal("neverlost").then(Commands.literal("debug").then(Commands.argument("player", EntityArgument.player()).executes((c) -> {
         return debug(c, false);
      }))).then(Commands.literal("targets").then(Commands.argument("player", EntityArgument.player()).executes((c) -> {
         return debug(c, true);
      }))))));
   }

   /**
    * Always returns 1. The cooldown is cut to whole seconds by integer division, so 30 ticks shows
    * 1s, and the range is truncated to an int.
    */
   private static int status(CommandContext<CommandSourceStack> context) {
      CommandSourceStack source = context.getSource();
      source.sendSuccess(() -> {
         return Component.literal("Sceptre of Nefertiti").withStyle(ChatFormatting.AQUA);
      }, false);
      source.sendSuccess(() -> {
         return Component.literal("  Contained spell: Neverlost (" + SpellDefinition.NEVERLOST.energyCost() + " Energy, " + SpellDefinition.NEVERLOST.cooldownTicks() / 20 + "s cooldown, " + (int) Neverlost.RANGE + " blocks)");
      }, false);
      source.sendSuccess(() -> {
         return Component.literal("  " + TombOfNefertiti.describe(source.getLevel()));
      }, false);
      // Only a player source gets this line; a console sees the first three lines only. The scan
      // text is left out when describe returns null.
      if (source.getEntity() instanceof ServerPlayer player) {
         ItemStack held = ArtifactScan.findArtifact(player, ModItems.SCEPTRE_OF_NEFERTITI.get());
         String scan = ArtifactScan.describe(player);
         source.sendSuccess(() -> {
            return Component.literal("  You carry a Sceptre: " + !held.isEmpty() + "   Knows Neverlost: " + SeekerManager.knowsSpell(player, SpellDefinition.NEVERLOST) + (scan != null ? "   " + scan : ""));
         }, false);
      }

      return 1;
   }

   private static int give(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
      ServerPlayer target = EntityArgument.getPlayer(context, "player");
      ItemStack sceptre = new ItemStack(ModItems.SCEPTRE_OF_NEFERTITI.get());
      // Whatever the inventory cannot take is dropped at the target instead of being lost.
      if (!target.getInventory().add(sceptre)) {
         target.drop(sceptre, false);
      }

      context.getSource().sendSuccess(() -> {
         return Component.literal("Gave the Sceptre of Nefertiti to " + target.getName().getString() + ".");
      }, true);
      return 1;
   }

   private static int scan(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
      ServerPlayer target = EntityArgument.getPlayer(context, "player");
      // The command result mirrors whether start reported a new scan: 1 if it did, 0 if not.
      boolean started = ArtifactScan.start(target, ArtifactSpellContainer.TomeType.HOLOTOME, true, ModItems.SCEPTRE_OF_NEFERTITI.get());
      context.getSource().sendSuccess(() -> {
         return Component.literal(started ? "Scanning the Sceptre..." : "No scan started (no Sceptre carried, or already scanning).");
      }, false);
      return started ? 1 : 0;
   }

   /**
    * describe must return a modifiable list with at least one line, because debug mode inserts at
    * index 1 and targets mode skips index 0. Example: lines a, b, c show as a, the cooldown line,
    * b, c in debug mode and as b, c in targets mode.
    */
   private static int debug(CommandContext<CommandSourceStack> context, boolean targetsOnly) throws CommandSyntaxException {
      ServerPlayer player = EntityArgument.getPlayer(context, "player");
      List<String> lines = Neverlost.describe(player.serverLevel(), player);
      // Worked rounding: 21 ticks left gives (21 + 19) / 20 = 2s, and 0 ticks gives 0s.
      if (!targetsOnly) {
         // remaining cooldown ticks rounded up to whole seconds
         lines.add(1, "Knows Neverlost: " + SeekerManager.knowsSpell(player, SpellDefinition.NEVERLOST) + "   Cooldown left: " + (SeekerManager.remainingSpellCooldown(player, SpellDefinition.NEVERLOST) + 19L) / 20L + "s");
      }

      context.getSource().sendSuccess(() -> {
         return Component.literal("Neverlost " + (targetsOnly ? "targets" : "debug")).withStyle(ChatFormatting.AQUA);
      }, false);
      // subList is a view, so targets mode skips the first line without copying the list.
      Iterator<String> iterator = (targetsOnly ? lines.subList(1, lines.size()) : lines).iterator();

      while(iterator.hasNext()) {
         String line = iterator.next();
         // Each line is sent as its own message, indented by two spaces, in list order.
         context.getSource().sendSuccess(() -> {
            return Component.literal("  " + line);
         }, false);
      }

      return 1;
   }
}
