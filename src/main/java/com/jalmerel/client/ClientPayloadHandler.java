/*
 * Turns incoming server payloads into client actions. Dialogue and holotome-open payloads replace
 * the current screen. Holotome sync is stored in ClientQuestData. Spell-cast and sword-block
 * payloads are forwarded to SpellCastPose and SwordBlockClient.
 */
package com.jalmerel.client;

import com.jalmerel.client.screen.HolotomeScreen;
import com.jalmerel.client.screen.NpcQuestScreen;
import com.jalmerel.client.screen.ScarletScreen;
import com.jalmerel.network.DanteOfferPayload;
import com.jalmerel.network.HolotomeSyncPayload;
import com.jalmerel.network.NpcQuestDialoguePayload;
import com.jalmerel.network.OpenHolotomePayload;
import com.jalmerel.network.ScarletDialoguePayload;
import com.jalmerel.network.SpellCastPayload;
import com.jalmerel.network.SwordBlockStatePayload;

import net.minecraft.client.Minecraft;

/** Client-only payload handling: opens screens and updates client state. */
public final class ClientPayloadHandler {

    private ClientPayloadHandler() {
    }

    public static void handleOpenHolotome(OpenHolotomePayload payload) {
        // setScreen replaces whatever screen is open, so any screen the player had up is closed.
        Minecraft.getInstance().setScreen(new HolotomeScreen(payload.structureName(), payload.distance(),
                payload.direction()));
    }

    public static void handleHolotomeSync(HolotomeSyncPayload payload) {
        // The sync only updates stored state; open screens see it by polling
        // ClientQuestData.version().
        ClientQuestData.apply(payload);
    }

    public static void handleNpcDialogue(NpcQuestDialoguePayload payload) {
        Minecraft.getInstance().setScreen(new NpcQuestScreen(payload.npcName(), payload.questId()));
    }

    public static void handleDanteOffer(DanteOfferPayload payload) {
        // The Dante offer reuses NpcQuestScreen through a constructor that takes an offer state
        // and cost instead of a quest id.
        Minecraft.getInstance().setScreen(new NpcQuestScreen(payload.npcName(), payload.state(), payload.cost()));
    }

    public static void handleScarletDialogue(ScarletDialoguePayload payload) {
        Minecraft.getInstance().setScreen(new ScarletScreen(payload.stage(), payload.flags(), payload.key()));
    }

    public static void handleSpellCast(SpellCastPayload payload) {
        SpellCastPose.onPacket(payload);
    }

    public static void handleSwordBlockState(SwordBlockStatePayload payload) {
        // Blocking state is keyed by entity id, so it can describe any entity the client knows,
        // not just the local player.
        SwordBlockClient.setBlocking(payload.entityId(), payload.blocking());
    }
}
