package com.jalmerel.artifact.solomon;

import com.jalmerel.quest.QuestDefinition;
import com.jalmerel.quest.QuestRegistry;
import com.jalmerel.quest.QuestService;
import com.jalmerel.quest.QuestState;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Keeps ceremonial raiment through death. While the Titan of Spirit quest is unresolved, the
 * {@link SolomonRaimentItem} pieces a player would drop are stashed in their persistent data instead,
 * and handed back to the respawned player.
 */
@EventBusSubscriber(modid = "huntik")
public final class CeremonialRaimentKeep {

    private static final String QUEST = "huntik:the_legendary_titan_of_spirit";
    /** Persistent-data key holding the stashed ceremonial stacks (a {@code ListTag} of item tags). */
    private static final String KEY = "huntik_ceremonial_keep";

    private CeremonialRaimentKeep() {}

    /** True while the Titan of Spirit quest is neither completed nor claimed. */
    static boolean questUnresolved(ServerPlayer player) {
        QuestDefinition q = QuestRegistry.get(QUEST);
        // A missing quest definition counts as unresolved, so raiment is still kept.
        if (q == null) return true; // fail closed: if the gate cannot be evaluated, protect
        QuestState s = QuestService.state(player, q);
        return s != QuestState.COMPLETED && s != QuestState.CLAIMED;
    }

    /**
     * LOW priority runs after normal-priority listeners have changed the drop list, so it sees the
     * drops that remain.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onDrops(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !questUnresolved(player)) return;
        ListTag kept = new ListTag();
        // Removes through the iterator so the list can shrink while it is walked.
        var it = event.getDrops().iterator();
        while (it.hasNext()) {
            ItemStack stack = it.next().getItem();
            if (stack.getItem() instanceof SolomonRaimentItem) {
                kept.add(stack.save(player.registryAccess()));
                it.remove();
            }
        }
        // Only written when something was kept, so a death with no raiment leaves an earlier stash
        // in place.
        if (!kept.isEmpty()) player.getPersistentData().put(KEY, kept);
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        if (!event.isWasDeath() || !(event.getEntity() instanceof ServerPlayer newPlayer)) return;
        CompoundTag old = event.getOriginal().getPersistentData();
        // With no stash, nothing is restored; the stash is removed from the old player before the
        // items are handed back.
        if (!old.contains(KEY, Tag.TAG_LIST)) return;
        ListTag kept = old.getList(KEY, Tag.TAG_COMPOUND);
        old.remove(KEY);
        for (int i = 0; i < kept.size(); i++) {
            ItemStack stack = ItemStack.parseOptional(newPlayer.registryAccess(), kept.getCompound(i));
            // Items that do not fit in the inventory are dropped at the new player instead of
            // being lost.
            if (!stack.isEmpty() && !newPlayer.getInventory().add(stack)) newPlayer.drop(stack, false);
        }
    }
}
