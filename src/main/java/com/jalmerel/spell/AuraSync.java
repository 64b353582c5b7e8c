package com.jalmerel.spell;

import com.jalmerel.network.SpellAuraPayload;

import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.PacketDistributor;

/** Sends a spell aura state to the wearer and every client tracking it; server side only. */
public final class AuraSync {
    private AuraSync() {}

    public static void send(Entity wearer, int index, int ticks) {
        // Client-side calls do nothing; only the server may broadcast.
        if (wearer.level().isClientSide) return;
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(wearer,
                new SpellAuraPayload(wearer.getId(), index, ticks));
    }
}
