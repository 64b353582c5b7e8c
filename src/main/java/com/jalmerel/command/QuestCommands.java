/*
 * Adds three operator-only branches under the /huntik command: quest (list, give, complete,
 * reset), quests resetall, and titanknowledge (unlock, reset). Players, quests and Titans are all
 * taken as plain word arguments, with suggestions drawn from online players, the quest registry or
 * the Titan definitions. Shared helpers resolve those words; on a bad word they send a failure
 * message and return null, so each handler checks for null and returns 0 instead of throwing.
 * Valid requests go to QuestService or PlayerTitanKnowledge, and every Titan knowledge change is
 * followed by a quest sync for the same player.
 */
package com.jalmerel.command;

import com.jalmerel.quest.QuestDefinition;
import com.jalmerel.quest.QuestRegistry;
import com.jalmerel.quest.QuestService;
import com.jalmerel.titan.PlayerTitanKnowledge;
import com.jalmerel.titan.TitanDefinition;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Arrays;
import java.util.stream.Collectors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * The annotation makes registerCommands run when RegisterCommandsEvent fires; the private
 * constructor keeps this static-only class from being instantiated.
 */
@EventBusSubscriber(modid = "huntik")
public final class QuestCommands {
   private QuestCommands() {
   }

   @SubscribeEvent
   public static void registerCommands(RegisterCommandsEvent event) {
      register(event.getDispatcher());
   }

   /**
    * The three subtrees are built apart and then hung under one huntik literal; Brigadier merges
    * this with any other huntik literal registered on the same dispatcher, such as the artifact
    * commands, instead of replacing it.
    */
   private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
      LiteralArgumentBuilder<CommandSourceStack> quest = Commands.literal("quest");
      // The permission check sits on each branch, not on the huntik root, so other huntik children
      // keep their own rules while sources below level 2 cannot use these.
      quest.requires((source) -> {
         return source.hasPermission(2);
      }).then(Commands.literal("list").executes(QuestCommands::list)).then(Commands.literal("give").then(playerArg().then(questArg().executes((context) -> {
         return run(context, "give");
      })))).then(Commands.literal("complete").then(playerArg().then(questArg().executes((context) -> {
         return run(context, "complete");
      })))).then(Commands.literal("reset").then(playerArg().then(questArg().executes((context) -> {
         return run(context, "reset");
      }))));
      LiteralArgumentBuilder<CommandSourceStack> allQuests = Commands.literal("quests");
      allQuests.requires((source) -> {
         return source.hasPermission(2);
      }).then(Commands.literal("resetall").then(playerArg().executes(QuestCommands::resetAll)));
      LiteralArgumentBuilder<CommandSourceStack> knowledge = Commands.literal("titanknowledge");
      knowledge.requires((source) -> {
         return source.hasPermission(2);
      }).then(Commands.literal("unlock").then(playerArg().then(titanArg().executes(QuestCommands::unlock)))).then(Commands.literal("reset").then(playerArg().executes(QuestCommands::resetKnowledge)));
      dispatcher.register(Commands.literal("huntik").then(quest).then(allQuests).then(knowledge));
   }

   /**
    * A raw word rather than an entity selector, so selectors are not accepted; the name is looked
    * up in player(), and suggestions list the names of the players online when asked.
    */
   private static RequiredArgumentBuilder<CommandSourceStack, String> playerArg() {
      RequiredArgumentBuilder<CommandSourceStack, String> argument = Commands.argument("player", StringArgumentType.word());
      return argument.suggests((context, builder) -> {
         return SharedSuggestionProvider.suggest(context.getSource().getServer().getPlayerList().getPlayers().stream().map((player) -> {
            return player.getName().getString();
         }), builder);
      });
   }

   /**
    * Suggestions carry only the path of each quest id, without its namespace, which quest() then
    * resolves under huntik.
    */
   private static RequiredArgumentBuilder<CommandSourceStack, String> questArg() {
      RequiredArgumentBuilder<CommandSourceStack, String> argument = Commands.argument("quest", StringArgumentType.word());
      return argument.suggests((context, builder) -> {
         return SharedSuggestionProvider.suggest(QuestRegistry.all().stream().map((definition) -> {
            return definition.id().getPath();
         }), builder);
      });
   }

   private static RequiredArgumentBuilder<CommandSourceStack, String> titanArg() {
      RequiredArgumentBuilder<CommandSourceStack, String> argument = Commands.argument("titan", StringArgumentType.word());
      return argument.suggests((context, builder) -> {
         return SharedSuggestionProvider.suggest(Arrays.stream(TitanDefinition.values()).map(TitanDefinition::id), builder);
      });
   }

   /**
    * Returns null after sending a failure message when no online player matches; nothing is thrown
    * here, so every caller must check for null.
    */
   private static ServerPlayer player(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
      String name = StringArgumentType.getString(context, "player");
      ServerPlayer player = context.getSource().getServer().getPlayerList().getPlayerByName(name);
      if (player == null) {
         context.getSource().sendFailure(Component.literal("No online player named " + name));
      }

      return player;
   }

   /**
    * Same contract as player(): an unknown id yields a failure message and null. Example: the word
    * intro is looked up as huntik:intro.
    */
   private static QuestDefinition quest(CommandContext<CommandSourceStack> context) {
      String id = StringArgumentType.getString(context, "quest");
      // ids without a namespace are looked up in the huntik namespace
      QuestDefinition definition = QuestRegistry.get(id.contains(":") ? id : "huntik:" + id);
      if (definition == null) {
         context.getSource().sendFailure(Component.literal("Unknown quest " + id));
      }

      return definition;
   }

   /**
    * A console source has no player, so it gets bare keys, while a player source sees its own
    * state for each quest. The quest count is the command result, so an empty registry returns 0
    * alongside the fallback message.
    */
   private static int list(CommandContext<CommandSourceStack> context) {
      ServerPlayer player = context.getSource().getPlayer();
      String listing = QuestRegistry.all().stream().map((definition) -> {
         String key = definition.key();
         return key + (player == null ? "" : " [" + QuestService.state(player, definition) + "]");
      }).collect(Collectors.joining("\n"));
      context.getSource().sendSuccess(() -> {
         return Component.literal(listing.isEmpty() ? "No quests are loaded." : listing);
      }, false);
      return QuestRegistry.all().size();
   }

   /**
    * Both lookups run before the check, so a missing player and an unknown quest are both reported
    * in one call. Any action other than give and complete falls to the default branch and resets
    * the quest.
    */
   private static int run(CommandContext<CommandSourceStack> context, String action) throws CommandSyntaxException {
      ServerPlayer player = player(context);
      QuestDefinition quest = quest(context);
      if (player != null && quest != null) {
         switch(action) {
         case "give":
            QuestService.forceStart(player, quest);
            break;
         case "complete":
            QuestService.forceComplete(player, quest);
            break;
         default:
            QuestService.reset(player, quest);
         }

         // The true flag also reports the change to other operators.
         context.getSource().sendSuccess(() -> {
            return Component.literal("Quest " + quest.key() + ": " + action + " done for " + player.getName().getString());
         }, true);
         return 1;
      } else {
         return 0;
      }
   }

   /**
    * Clears every quest for an online player through QuestService; an unknown name returns 0 with
    * the message already sent by player().
    */
   private static int resetAll(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
      ServerPlayer player = player(context);
      if (player == null) {
         return 0;
      } else {
         QuestService.resetAll(player);
         context.getSource().sendSuccess(() -> {
            return Component.literal("All quest progress reset for " + player.getName().getString());
         }, true);
         return 1;
      }
   }

   /**
    * The player is checked first, so an unknown Titan is reported only for an online target.
    */
   private static int unlock(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
      ServerPlayer player = player(context);
      if (player == null) {
         return 0;
      } else {
         String id = StringArgumentType.getString(context, "titan");
         // byId gives an Optional; an unknown id is mapped to null so the branch below can report
         // it.
         TitanDefinition titan = TitanDefinition.byId(id).orElse(null);
         if (titan == null) {
            context.getSource().sendFailure(Component.literal("Unknown Titan " + id));
            return 0;
         } else {
            PlayerTitanKnowledge.discover(player, titan);
            // The sync comes after discover, so it runs on the updated knowledge; resetKnowledge
            // follows the same order.
            QuestService.sync(player);
            context.getSource().sendSuccess(() -> {
               return Component.literal(titan.displayName() + " unlocked in the Titan Database of " + player.getName().getString());
            }, true);
            return 1;
         }
      }
   }

   /**
    * Wipes the player's Titan knowledge, then syncs quests for that player and broadcasts the
    * result like unlock.
    */
   private static int resetKnowledge(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
      ServerPlayer player = player(context);
      if (player == null) {
         return 0;
      } else {
         PlayerTitanKnowledge.reset(player);
         QuestService.sync(player);
         context.getSource().sendSuccess(() -> {
            return Component.literal("Titan Database reset for " + player.getName().getString());
         }, true);
         return 1;
      }
   }
}
