/*
 * Runs the one-time Freelancer Amulet sale from a Dante-faction seeker. open records in OPEN which
 * NPC a player is talking to and sends the client an offer with the current state and cost. accept
 * looks that NPC up again and rechecks it, then charges Emeralds, sets a flag in the player's
 * persisted data and hands over the amulet with particles and sounds. forget clears the pending
 * conversation, so an accept with no open offer does nothing.
 */
package com.jalmerel.npc;

import com.jalmerel.advancement.HuntikCriteria;
import com.jalmerel.network.DanteOfferPayload;
import com.jalmerel.registry.ModItems;
import com.jalmerel.seeker.SeekerManager;
import com.jalmerel.titan.TitanDefinition;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The Freelancer Amulet purchase from Dante: available to Seekers for a configurable number of
 * Emeralds, once per player ({@link #CLAIMED_KEY}).
 */
public final class DanteFoundationTrade {
    /**
     * State codes sent to the client in DanteOfferPayload; state() reports CLAIMED before it
     * checks Seeker status.
     */
    public static final int NOT_SEEKER = 0;
    public static final int AVAILABLE = 1;
    public static final int CLAIMED = 2;

    private static final String CLAIMED_KEY = "HuntikDanteFreelancerClaimed";
    private static final double TALK_RANGE = 8.0;

    /**
     * Player UUID to the UUID of the NPC whose offer that player has open; opening again replaces
     * the earlier entry, and claiming or a failed recheck removes it.
     */
    private static final Map<UUID, UUID> OPEN = new HashMap<>();

    private DanteFoundationTrade() {
    }

    public static boolean claimed(final Player player) {
        return persisted(player).getBoolean(CLAIMED_KEY);
    }

    private static CompoundTag persisted(final Player player) {
        return player.getPersistentData().getCompound("PlayerPersisted");
    }

    private static void markClaimed(final Player player) {
        CompoundTag tag = persisted(player);
        tag.putBoolean(CLAIMED_KEY, true);
        // The compound is put back so the flag is stored even when "PlayerPersisted" did not exist
        // yet and getCompound handed back an empty tag not attached to the player data.
        player.getPersistentData().put("PlayerPersisted", tag);
    }

    public static int state(final ServerPlayer player) {
        if (claimed(player)) {
            return CLAIMED;
        }
        return SeekerManager.isSeeker(player) ? AVAILABLE : NOT_SEEKER;
    }

    /**
     * Talk requires an alive, untriggered Dante-faction NPC with no current target; accept repeats
     * this because the NPC may have changed since the offer was opened.
     */
    public static boolean canTalk(final SeekerNpcEntity entity) {
        return entity.faction() == SeekerFaction.DANTE
                && !entity.isDanteTriggered()
                && entity.getTarget() == null
                && entity.isAlive();
    }

    public static void open(final ServerPlayer player, final SeekerNpcEntity entity) {
        OPEN.put(player.getUUID(), entity.getUUID());
        // The advancement criterion fires on every open, including the refresh that accept sends
        // when the offer is no longer available.
        HuntikCriteria.fire(player, "talked_to_dante");
        PacketDistributor.sendToPlayer(player,
                new DanteOfferPayload(entity.getName(), state(player), FoundationTradeConfig.freelancerCost()),
                new CustomPacketPayload[0]);
    }

    public static void forget(final UUID playerId) {
        OPEN.remove(playerId);
    }

    public static void accept(final ServerPlayer player) {
        UUID npcId = OPEN.get(player.getUUID());
        if (npcId == null) {
            return;
        }
        // The NPC is looked up in the player's current level; if it is gone, fails canTalk or is
        // farther than 8 blocks (squared distance over 64), the pending offer is dropped.
        if (!(player.serverLevel().getEntity(npcId) instanceof SeekerNpcEntity entity)
                || !canTalk(entity)
                || entity.distanceToSqr(player) > TALK_RANGE * TALK_RANGE) {
            forget(player.getUUID());
            return;
        }

        int state = state(player);
        if (state != AVAILABLE) {
            open(player, entity); // not available: refresh the offer with the current state.
            return;
        }

        int cost = FoundationTradeConfig.freelancerCost();
        boolean creative = player.getAbilities().instabuild;
        // Creative players (instabuild) skip both this check and the payment; with a cost of 0 the
        // check always passes.
        if (!creative && player.getInventory().countItem(Items.EMERALD) < cost) {
            player.displayClientMessage(Component
                            .translatable("message.huntik.dante.need_emeralds", cost)
                            .withStyle(ChatFormatting.RED),
                    true);
            return;
        }

        // Mark the one-time offer as claimed and take payment.
        markClaimed(player);
        forget(player.getUUID());

        if (!creative) {
            int remaining = cost;
            // Emeralds are taken slot by slot until the cost is met; with cost 8 and stacks of 5
            // and 10, it takes 5 from the first and 3 from the second. The countItem check above
            // means the inventory held enough.
            for (int i = 0; i < player.getInventory().getContainerSize() && remaining > 0; i++) {
                ItemStack stack = player.getInventory().getItem(i);
                if (stack.is(Items.EMERALD)) {
                    int take = Math.min(remaining, stack.getCount());
                    stack.shrink(take);
                    remaining -= take;
                }
            }
            player.getInventory().setChanged();
        }

        ItemStack amulet = new ItemStack(ModItems.amulet(TitanDefinition.FREELANCER));
        // If the inventory cannot take the amulet, it is dropped into the world at the player.
        if (!player.getInventory().add(amulet)) {
            player.drop(amulet, false);
        }

        player.sendSystemMessage(Component.translatable("message.huntik.dante.freelancer_given")
                .withStyle(ChatFormatting.AQUA));

        // Glow and enchant particles plus two sounds at the player, played to everyone nearby
        // since no player is excluded.
        ServerLevel level = player.serverLevel();
        level.sendParticles(ParticleTypes.GLOW, player.getX(), player.getY(1.0), player.getZ(),
                14, 0.4, 0.5, 0.4, 0.02);
        level.sendParticles(ParticleTypes.ENCHANT, player.getX(), player.getY(0.6), player.getZ(),
                20, 0.4, 0.4, 0.4, 0.4);
        level.playSound(null, player.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME,
                SoundSource.PLAYERS, 1.0F, 1.2F);
        level.playSound(null, player.blockPosition(), SoundEvents.ENCHANTMENT_TABLE_USE,
                SoundSource.PLAYERS, 0.6F, 1.4F);
    }
}
