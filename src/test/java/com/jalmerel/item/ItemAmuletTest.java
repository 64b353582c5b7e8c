/*
 * Uses titan amulets through ItemStack.use on the host player and judges the outcome by chat
 * message keys, by titan entities near the player, and by the player's active-titan and ownership
 * records. One test summons a titan and then recalls it. The other checks two refusals: an amulet
 * bound to someone else, and one whose titan is not ready. In both refusals nothing spawns and no
 * bond is made. Each test empties the main hand at the end.
 */
package com.jalmerel.item;

import static org.junit.jupiter.api.Assertions.*;

import com.jalmerel.entity.TitanEntity;
import com.jalmerel.registry.ModItems;
import com.jalmerel.seeker.SeekerManager;
import com.jalmerel.titan.AmuletBond;
import com.jalmerel.titan.TitanDefinition;
import java.util.List;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Using a titan amulet: summon, recall, and the refusals before a summon. */
class ItemAmuletTest {
    private final Host host = Host.start();
    private final ServerPlayer player = host.player();

    /**
     * Returns titans whose amulet id matches, searched in the player's bounding box grown by 64
     * blocks each way. A recalled titan drops out of this list once it has been removed.
     */
    private List<TitanEntity> titansOf(UUID amuletId) {
        return host.overworld().getEntitiesOfClass(TitanEntity.class, player.getBoundingBox().inflate(64),
                t -> amuletId.equals(t.getAmuletId()));
    }

    /**
     * Clears earlier messages first, so the returned strings are only what this single use sent.
     * The assertions compare them against key[argument] forms.
     */
    private List<String> use(ItemStack stack) {
        player.receivedMessages().clear();
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        stack.use(host.overworld(), player, InteractionHand.MAIN_HAND);
        return player.receivedMessages().stream().map(Component::getString).toList();
    }

    @Test
    void usingAmuletSummonsItsTitanAndUsingAgainRecallsIt() {
        SeekerManager.restoreEnergy(player, 1000);
        ItemStack amulet = new ItemStack(ModItems.amulet(TitanDefinition.FREELANCER));
        // Fixes the amulet id before the first use, so spawned titans and the active-titan map can
        // be matched against it.
        UUID amuletId = AmuletBond.getOrCreateAmuletId(amulet);
        try {
            assertTrue(use(amulet).contains("message.huntik.titan_summoned[Freelancer]"));
            assertEquals(1, titansOf(amuletId).size());
            assertTrue(SeekerManager.activeTitans(player).containsKey(amuletId.toString()));
            assertEquals(player.getUUID(), AmuletBond.owner(amulet).orElseThrow().uuid());

            assertTrue(use(amulet).contains("message.huntik.titan_recalled[Freelancer]"));
            assertTrue(SeekerManager.activeTitans(player).isEmpty());
            // Recall is not instant. The titan entity stays for RECALL_DURATION_TICKS, so four
            // extra ticks of margin are added before checking that it is gone.
            host.tick(TitanEntity.RECALL_DURATION_TICKS + 4);
            assertTrue(titansOf(amuletId).isEmpty());
        } finally {
            // Removes the bond record the summon added, whether or not the assertions passed, so
            // later tests on the same player start without it.
            SeekerManager.removeBondedAmulet(player, amuletId);
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        }
    }

    @Test
    void amuletRefusesForeignOwnerAndUnsummonableTitan() {
        ItemStack foreign = new ItemStack(ModItems.amulet(TitanDefinition.CALIBAN));
        // Binds the amulet to a random other UUID named Other, so the player is not the owner. Use
        // must then answer with the bonded-to message and nothing else.
        AmuletBond.bindTo(foreign, UUID.randomUUID(), "Other");
        UUID foreignId = AmuletBond.getOrCreateAmuletId(foreign);
        assertEquals(List.of("message.huntik.titan_bonded_to[Other]"), use(foreign));
        assertTrue(titansOf(foreignId).isEmpty());
        assertFalse(SeekerManager.activeTitans(player).containsKey(foreignId.toString()));

        ItemStack quetzal = new ItemStack(ModItems.amulet(TitanDefinition.QUETZALCOATL));
        // Exactly one not-ready message is expected. Its arguments are not pinned, so only the key
        // prefix is matched.
        assertEquals(1, use(quetzal).stream().filter(m -> m.startsWith("message.huntik.titan_not_ready")).count());
        // A refused summon must leave the amulet unowned.
        assertTrue(AmuletBond.owner(quetzal).isEmpty());
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }
}
