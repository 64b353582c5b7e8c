/*
 * Exercises two item behaviours that unfold across server ticks. The first is holding Heart of
 * Vlad's use until its charge completes and the power turns on. The second is the carried-item
 * tick giving a Mjolnir stack its instance id.
 */
package com.jalmerel.item;

import static org.junit.jupiter.api.Assertions.*;

import com.jalmerel.artifact.heart.HeartPower;
import com.jalmerel.artifact.mjolnir.MjolnirArtifact;
import com.jalmerel.registry.ModItems;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Item hooks the game drives over time: a held charge that finishes, and the carried-item tick. */
class ItemArtifactUseTest {
    private final Host host = Host.start();
    private final ServerPlayer player = host.player();

    @Test
    void heartOfVladActivatesOnceItsChargeIsHeldThrough() {
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.HEART_OF_VLAD.get()));
        try {
            // use only starts the charge. The result must consume the action and leave the player
            // in the using-item state.
            assertTrue(player.getMainHandItem().use(host.overworld(), player, InteractionHand.MAIN_HAND).getResult().consumesAction());
            assertTrue(player.isUsingItem());
            // After 20 ticks the power is still off; after 40 the use has ended and the power is
            // on. So the charge finishes after more than 20 ticks and by 40 ticks.
            host.tick(20);
            assertFalse(HeartPower.active(player));
            host.tick(20);
            assertFalse(player.isUsingItem());
            assertTrue(HeartPower.active(player));
            // Activating does not use up or replace the heart, so it stays in the main hand.
            assertTrue(player.getMainHandItem().is(ModItems.HEART_OF_VLAD.get()));
        } finally {
            // Ends the power only if it started, so a failure midway leaves no active effect on
            // the player for later tests.
            if (HeartPower.active(player)) HeartPower.end(player, "manual");
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        }
    }

    @Test
    void carriedMjolnirGetsItsInstanceId() {
        ItemStack hammer = new ItemStack(ModItems.MJOLNIR.get());
        // A freshly made stack has no instance id. One tick in inventory slot 20 must be enough to
        // assign one.
        assertNull(MjolnirArtifact.instanceId(hammer));
        player.getInventory().setItem(20, hammer);
        try {
            host.tick(1);
            // Reads the stack back from slot 20 to see what the tick left there.
            assertNotNull(MjolnirArtifact.instanceId(player.getInventory().getItem(20)));
        } finally {
            player.getInventory().setItem(20, ItemStack.EMPTY);
        }
    }
}
