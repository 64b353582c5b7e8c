package com.jalmerel.quest;

import com.jalmerel.network.NpcQuestDialoguePayload;
import com.jalmerel.npc.SeekerNpcEntity;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The conversation a Seeker NPC opens about one of the quests its role gives. Nothing is
 * awarded here; this only remembers which dialogue is open so an answer can be checked.
 */
public final class QuestNpcDialogue {
    /** How close a player must stay to the NPC for an answer to count. */
    private static final double TALK_RANGE = 8.0;

    private record Dialogue(UUID npc, String quest) {
    }

    /** One open dialogue per player; an answer that names another quest is not taken. */
    private static final Map<UUID, Dialogue> OPEN = new HashMap<>();

    private QuestNpcDialogue() {
    }

    public static void forget(UUID player) {
        OPEN.remove(player);
    }

    /**
     * Opens a dialogue about the first quest this NPC's role gives that is available, active or
     * completed for the player; returns whether one was opened.
     */
    public static boolean tryOpen(ServerPlayer player, SeekerNpcEntity npc) {
        // Roles are compared in lower case, matching the text after "npc:" in givers.
        String role = npc.npcRole().name().toLowerCase(Locale.ROOT);
        // Quests are tried in registry order; the first one in an allowed state wins.
        for (QuestDefinition def : QuestRegistry.all()) {
            if (!def.npcRole().equals(role)) {
                continue;
            }
            QuestState state = QuestService.state(player, def);
            if (state != QuestState.AVAILABLE && state != QuestState.ACTIVE && state != QuestState.COMPLETED) {
                continue;
            }
            // Replaces any dialogue the player had open, with any NPC.
            OPEN.put(player.getUUID(), new Dialogue(npc.getUUID(), def.key()));
            QuestService.sync(player);
            PacketDistributor.sendToPlayer(player, new NpcQuestDialoguePayload(npc.getName(), def.key()));
            return true;
        }
        return false;
    }

    /**
     * Whether an answer naming {@code quest} may be taken — from this NPC, just now, to this player.
     * A packet is content a player could send rather than ask for, so proximity is re-checked rather than trusted.
     */
    public static boolean valid(ServerPlayer player, String quest) {
        Dialogue dialogue = OPEN.get(player.getUUID());
        if (dialogue == null || !dialogue.quest().equals(quest)) {
            return false;
        }
        Entity npc = player.serverLevel().getEntity(dialogue.npc());
        // Compared squared: the NPC must be alive, in the player's level and within 8 blocks.
        return npc != null && npc.isAlive() && npc.distanceToSqr(player) <= TALK_RANGE * TALK_RANGE;
    }
}
