/*
 * Handles a player's request to locate a quest's structures. It checks that the quest is active
 * and has locator entries, then reuses a cached hit if it is from the player's current dimension.
 * Otherwise it enforces the per-player cooldown, resolves the locator ids to registry holders, and
 * runs one findNearestMapStructure call over all of them. A hit is stored as the quest's Locate,
 * the quest is tracked, and the client learns of it through QuestService.sync and action-bar
 * messages.
 */
package com.jalmerel.quest;

import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.structure.Structure;

/**
 * The Holotome's quest locator: finds the nearest of a quest's structures with one vanilla
 * structure lookup, limited by a per-player cooldown.
 *
 * A locator entry naming a structure with no holder in the registry is skipped.
 */
public final class QuestLocator {
    /**
     * Holds the game time of each player's last real search. Cached hits and early rejections
     * never set it, and forget clears it on logout.
     */
    private static final Map<UUID, Long> LAST_SEARCH = new HashMap<>();

    private QuestLocator() {
    }

    public static void forget(UUID player) {
        LAST_SEARCH.remove(player);
    }

    /**
     * Searches for the quest's structures, or reuses what it found last time in this dimension,
     * so a second press does not pay for a second search.
     */
    public static void locate(ServerPlayer player, QuestDefinition def) {
        PlayerQuestData data = QuestService.data(player);
        PlayerQuestData.Entry entry = data.entry(def.key());
        if (entry == null || entry.state != QuestState.ACTIVE || !def.hasLocator()) {
            player.displayClientMessage(Component.translatable("message.huntik.locator.unavailable"), true);
            return;
        }
        ServerLevel level = player.serverLevel();
        String dimension = level.dimension().location().toString();
        PlayerQuestData.Locate cached = data.locate(def.key());
        // A cached hit from another dimension is ignored and a new search runs. Its result then
        // overwrites the cache.
        if (cached != null && cached.dimension().equals(dimension)) {
            data.setTracked(def.key());
            QuestService.sync(player);
            return;
        }
        long now = level.getGameTime();
        Long last = LAST_SEARCH.get(player.getUUID());
        int cooldown = QuestConfig.LOCATE_COOLDOWN_TICKS.get();
        if (last != null && now - last < cooldown) {
            // The remaining time is rounded up to whole seconds. With a cooldown of 100 and 30
            // ticks elapsed, (100 - 30 + 19) / 20 = 4.
            player.displayClientMessage(Component.translatable("message.huntik.locator.cooldown", (cooldown - (now - last) + 19) / 20), true);
            return;
        }
        // The time is recorded before the lookup, so a search that finds nothing still starts the
        // cooldown.
        LAST_SEARCH.put(player.getUUID(), now);
        Registry<Structure> registry = level.registryAccess().registryOrThrow(Registries.STRUCTURE);
        List<Holder<Structure>> holders = new ArrayList<>();
        for (String locator : def.locator()) {
            ResourceLocation structureId = ResourceLocation.tryParse(locator);
            if (structureId == null) {
                continue;
            }
            // Ids that fail to parse, or that have no holder in the structure registry, are left
            // out. If every id is dropped, the player sees not_found.
            registry.getHolder(ResourceKey.create(Registries.STRUCTURE, structureId)).ifPresent(holders::add);
        }
        if (holders.isEmpty()) {
            player.displayClientMessage(Component.translatable("message.huntik.locator.not_found"), true);
            return;
        }
        Pair<BlockPos, Holder<Structure>> hit = level.getChunkSource().getGenerator()
                .findNearestMapStructure(level, HolderSet.direct(holders), player.blockPosition(), QuestConfig.LOCATE_RADIUS_CHUNKS.get(), false);
        if (hit == null) {
            player.displayClientMessage(Component.translatable("message.huntik.locator.not_found"), true);
            return;
        }
        // The hit holder's registry key is used. If the holder has no key, the first locator entry
        // is used instead.
        String found = hit.getSecond().unwrapKey().map(key -> key.location().toString()).orElse(def.locator().get(0));
        // Only X and Z of the hit are kept, together with the dimension it was found in.
        data.putLocate(def.key(), new PlayerQuestData.Locate(found, dimension, hit.getFirst().getX(), hit.getFirst().getZ()));
        data.setTracked(def.key());
        player.displayClientMessage(Component.translatable("message.huntik.locator.found", QuestService.structureName(found)), true);
        QuestService.sync(player);
    }
}
