/*
 * Drives the Heart of Vlad through its admin commands and item use on the host's player, checking
 * activation, instability, overload, cooldowns, the held-use channel, the reveal search and the
 * refusals. JUnit builds a new instance per test, but the player comes from Host. So tidy resets
 * the heart's cooldown and state, the hand item, health, the backlash effects and Energy after
 * each test. The held field records the hand item when the instance is built, before any test
 * swaps it.
 */
package com.jalmerel.artifact;

import static org.junit.jupiter.api.Assertions.*;

import com.jalmerel.artifact.heart.HeartPower;
import com.jalmerel.artifact.heart.PowerDrain;
import com.jalmerel.block.entity.RelicDisplayBlockEntity;
import com.jalmerel.registry.ModBlocks;
import com.jalmerel.registry.ModItems;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import standin.Host;

class ArtifactHeartTest {
    private final Host host = Host.start();
    private final ServerPlayer dev = host.player();

    /**
     * Puts a fresh Heart in the main hand, replacing whatever was there, and returns that stack.
     */
    private ItemStack holdHeart() {
        ItemStack heart = new ItemStack(ModItems.HEART_OF_VLAD.get());
        dev.setItemInHand(InteractionHand.MAIN_HAND, heart);
        return heart;
    }

    /** Whatever Dev held before the test, put back afterwards. */
    private final ItemStack held = dev.getMainHandItem();

    @AfterEach
    void tidy() {
        // The cooldown command is refused without a Heart in hand, so it only runs while one is
        // still held.
        if (dev.getMainHandItem().is(ModItems.HEART_OF_VLAD.get())) host.run("huntik artifact heart cooldown Dev 0");
        // clear wipes Heart state and Power Drained even with no Heart in hand.
        host.run("huntik artifact heart clear Dev");
        // Use is stopped before the hand is swapped so no channel keeps running on the restored
        // item.
        dev.stopUsingItem();
        dev.setItemInHand(InteractionHand.MAIN_HAND, held);
        // An overload's backlash hurts, weakens and empties Energy.
        dev.setHealth(dev.getMaxHealth());
        List.of(MobEffects.WEAKNESS, MobEffects.MOVEMENT_SLOWDOWN, MobEffects.DARKNESS).forEach(dev::removeEffect);
        host.run("huntik energyrefill");
    }

    @Test
    void commandsActivateRaiseInstabilityAndOverload() {
        holdHeart();
        assertEquals("Dracul's Power activated.", host.run("huntik artifact heart activate Dev"));
        assertTrue(HeartPower.active(dev));
        host.run("huntik artifact heart instability Dev 80");
        assertEquals(80.0, HeartPower.state(dev).instability());
        assertTrue(host.run("huntik artifact heart status Dev").contains("active: true"));

        assertEquals("The Heart overloaded.", host.run("huntik artifact heart overload Dev"));
        assertFalse(HeartPower.active(dev));
        // Power Drained and the Heart cooldown are separate timers: 600 remaining on the drain,
        // while status reports a 180s cooldown.
        assertEquals(600, PowerDrain.remaining(dev));
        assertTrue(host.run("huntik artifact heart status Dev").contains("cooldown: 180s"));
    }

    @Test
    void holdingUseChannelsThePowerAndUsingAgainEndsIt() {
        holdHeart();
        dev.getMainHandItem().use(dev.level(), dev, InteractionHand.MAIN_HAND);
        assertTrue(dev.isUsingItem());
        // At 35 ticks the power is still off and the 36th tick turns it on, so the channel needs
        // 36 ticks of holding.
        host.tick(35);
        assertFalse(HeartPower.active(dev));
        host.tick(1);
        assertTrue(HeartPower.active(dev));

        // Using again while active returns SUCCESS, ends the power and leaves a 90s cooldown, half
        // the 180s an overload leaves.
        assertEquals(InteractionResult.SUCCESS, dev.getMainHandItem().use(dev.level(), dev, InteractionHand.MAIN_HAND).getResult());
        assertFalse(HeartPower.active(dev));
        assertTrue(host.run("huntik artifact heart status Dev").contains("cooldown: 90s"));
        // Still dormant: the next use is refused.
        assertEquals(InteractionResult.FAIL, dev.getMainHandItem().use(dev.level(), dev, InteractionHand.MAIN_HAND).getResult());
    }

    @Test
    void clearMakesTheHeldHeartUsableRightAway() {
        holdHeart();
        host.run("huntik artifact heart activate Dev");
        host.run("huntik artifact heart deactivate Dev");
        // A deactivate command leaves the same 90s cooldown as ending a channel by use.
        assertTrue(host.run("huntik artifact heart status Dev").contains("cooldown: 90s"));
        host.run("huntik artifact heart clear Dev");
        // CONSUME with the use running again shows that clear lifted the cooldown.
        assertEquals(InteractionResult.CONSUME, dev.getMainHandItem().use(dev.level(), dev, InteractionHand.MAIN_HAND).getResult());
        assertTrue(dev.isUsingItem());
    }

    @Test
    void revealPointsAtTheNearestDisplayedHeart() {
        // near is √20 ≈ 4.5 blocks off horizontally and far is √1800 ≈ 42.4, so only distance
        // picks near.
        BlockPos near = dev.blockPosition().offset(4, 0, 2), far = dev.blockPosition().offset(30, 0, 30);
        for (BlockPos pos : new BlockPos[] {near, far}) {
            // Flag 3 makes the block change notify neighbours and clients.
            host.overworld().setBlock(pos, ModBlocks.RELIC_DISPLAY.get().defaultBlockState(), 3);
            ((RelicDisplayBlockEntity) host.overworld().getBlockEntity(pos)).setRelic(new ItemStack(ModItems.HEART_OF_VLAD.get()));
        }
        // Both displays are removed in finally, so a failed assertion does not leave them for
        // later tests.
        try {
            assertEquals("Hidden Heart at " + near.toShortString(), host.run("huntik artifact heart reveal"));
        } finally {
            host.overworld().setBlock(near, Blocks.AIR.defaultBlockState(), 3);
            host.overworld().setBlock(far, Blocks.AIR.defaultBlockState(), 3);
        }
        // With both displays gone, the search finds no Heart.
        assertEquals("No hidden Heart in the loaded area around you.", host.run("huntik artifact heart reveal"));
    }

    @Test
    void refusalsWithoutAHeartWhileActiveAndWhileDrained() {
        assertEquals("The player must hold a Heart of Vlad Dracul.", host.run("huntik artifact heart activate Dev"));
        assertEquals("The player must hold a Heart of Vlad Dracul.", host.run("huntik artifact heart cooldown Dev 5"));

        holdHeart();
        host.run("huntik artifact heart activate Dev");
        // A second activate while already active replies with an empty string.
        assertEquals("", host.run("huntik artifact heart activate Dev"));
        host.run("huntik artifact heart overload Dev");
        // Zeroing the cooldown is not enough, because Power Drained still blocks activation, so
        // the reply stays empty and the power stays off.
        host.run("huntik artifact heart cooldown Dev 0");
        assertEquals("", host.run("huntik artifact heart activate Dev"));
        assertFalse(HeartPower.active(dev));

        // Only clear removes the drain, after which activation works again.
        assertEquals("Heart state and Power Drained cleared.", host.run("huntik artifact heart clear Dev"));
        assertEquals("Dracul's Power activated.", host.run("huntik artifact heart activate Dev"));
    }
}
