/*
 * Runs two server-side event handlers for the Necklace of Tutankhamun. The damage handler breaks
 * an entity's use of the Necklace when a single hit reaches BREAK_DAMAGE, then plays a glass-break
 * sound and tells players on the action bar. The tick handler hands Seeker NPCs flagged in
 * persistent data to NecklaceStory.considerNpcDominion every 40 ticks. The two handlers share no
 * state beyond the constant.
 */
package com.jalmerel.artifact.nullifier;

import com.jalmerel.item.NecklaceOfTutankhamunItem;
import com.jalmerel.npc.SeekerNpcEntity;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * Channel interruption: a heavy enough hit taken WHILE channelling the Necklace breaks the
 * channel.
 */
@EventBusSubscriber(modid = "huntik")
public final class NecklaceChannel {
    private NecklaceChannel() {}

    /** A hit at or above this damage breaks the channel. */
    public static final float BREAK_DAMAGE = 3.0F;

    @SubscribeEvent
    public static void onDamage(LivingDamageEvent.Post event) {
        LivingEntity entity = event.getEntity();
        // Only the server acts, and only while an item is in active use, because a channel exists
        // only during use.
        if (entity.level().isClientSide || !entity.isUsingItem()) {
            return;
        }
        var using = entity.getUseItem();
        if (!(using.getItem() instanceof NecklaceOfTutankhamunItem)) {
            return;
        }
        // Lighter hits leave the channel intact.
        if (event.getNewDamage() < BREAK_DAMAGE) {
            return;
        }
        entity.stopUsingItem();
        // A null player means every nearby client hears the sound, including the wearer.
        entity.level().playSound(null, entity.blockPosition(), SoundEvents.GLASS_BREAK,
                SoundSource.PLAYERS, 0.6F, 0.6F);
        if (entity instanceof ServerPlayer player) {
            // The true flag shows the message on the action bar instead of in chat.
            player.displayClientMessage(
                    Component.translatable("message.huntik.necklace.channel_broken"),
                    true);
        }
    }

    /** Server-side only: decide for an NPC wearer every 40 ticks. */
    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof SeekerNpcEntity npc)) {
            return;
        }
        // Gating on tickCount % 40 runs the check on ticks 0, 40, 80 and so on, which is about
        // every two seconds at 20 ticks per second.
        if (npc.level().isClientSide || npc.tickCount % 40 != 0) {
            return;
        }
        // An NPC without the flag is skipped; getBoolean yields false when the key is absent.
        if (!npc.getPersistentData().getBoolean(NecklaceStory.RASSIMOV_HAS_TUTANKHAMUN_NECKLACE)) {
            return;
        }
        NecklaceStory.considerNpcDominion(npc);
    }
}
