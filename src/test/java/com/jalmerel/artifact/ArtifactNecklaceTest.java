/*
 * Covers the Necklace of Tutankhamun through its commands and item use: activation with no
 * nullifiers near, a cooldown that blocks use, a channel that ends with Energy unchanged, the
 * Loreslave scan, and the Red Comet stage and nullifier status readouts. tidy ends use, restores
 * the hand, removes every necklace from the main inventory along with the item's cooldown, then
 * runs 100 ticks.
 */
package com.jalmerel.artifact;

import static org.junit.jupiter.api.Assertions.*;

import com.jalmerel.artifact.nullifier.NullifierDominion;
import com.jalmerel.artifact.nullifier.RedCometEvent;
import com.jalmerel.item.NecklaceOfTutankhamunItem;
import com.jalmerel.registry.ModItems;
import com.jalmerel.seeker.SeekerManager;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import standin.Host;

class ArtifactNecklaceTest {
    private final Host host = Host.start();
    private final ServerPlayer dev = host.player();

    /** Whatever Dev held before the test, put back afterwards. */
    private final ItemStack held = dev.getMainHandItem();

    @AfterEach
    void tidy() {
        dev.stopUsingItem();
        dev.setItemInHand(InteractionHand.MAIN_HAND, held);
        dev.getInventory().items.replaceAll(s -> s.getItem() instanceof NecklaceOfTutankhamunItem ? ItemStack.EMPTY : s);
        // Drops the player's item cooldown on the necklace so the next test's use is not refused.
        dev.getCooldowns().removeCooldown(ModItems.NECKLACE_OF_TUTANKHAMUN.get());
        host.tick(100);
    }

    @Test
    void activateHandsOverANecklaceAndFindsNoNullifiers() {
        // activate hands a necklace to the player and runs the dominion with no channel or Energy;
        // with no nullifier near it reports NO_NULLIFIERS and leaves dominion off.
        assertEquals("Dominion (no channel, no Energy): NO_NULLIFIERS", host.run("huntik artifact tutankhamun_necklace activate Dev"));
        // The given necklace must be in the main inventory; orElseThrow fails the test if activate
        // added none.
        ItemStack necklace = dev.getInventory().items.stream().filter(s -> s.getItem() instanceof NecklaceOfTutankhamunItem).findFirst().orElseThrow();
        assertFalse(NullifierDominion.active(dev));
        String status = host.run("huntik artifact tutankhamun_necklace status Dev");
        // status is passed as the message, so a mismatch shows the whole readout.
        assertTrue(status.contains("Artifact instance: " + NecklaceOfTutankhamunItem.instanceId(necklace) + "   Cooldown: 0s"), status);
        // The targets search reaches 48 blocks and finds none around the player.
        assertEquals("Nullifiers within 48 blocks: 0", host.run("huntik artifact tutankhamun_necklace targets Dev"));
    }

    @Test
    void cooldownBlocksTheChannelAndAFinishedChannelRefundsItsEnergy() {
        ItemStack necklace = new ItemStack(ModItems.NECKLACE_OF_TUTANKHAMUN.get());
        dev.setItemInHand(InteractionHand.MAIN_HAND, necklace);
        assertEquals("Necklace cooldown set to 30s.", host.run("huntik artifact tutankhamun_necklace cooldown Dev 30"));
        assertTrue(host.run("huntik artifact tutankhamun_necklace status Dev").contains("Cooldown: 30s"));
        // With a 30s cooldown, use fails outright.
        assertEquals(InteractionResult.FAIL, necklace.use(dev.level(), dev, InteractionHand.MAIN_HAND).getResult());

        host.run("huntik artifact tutankhamun_necklace cooldown Dev 0");
        host.run("huntik energyrefill");
        // Energy is read after the refill and before use, so the equality after the channel shows
        // Energy ends where it started.
        double energy = SeekerManager.energy(dev);
        assertEquals(InteractionResult.CONSUME, necklace.use(dev.level(), dev, InteractionHand.MAIN_HAND).getResult());
        // Forty ticks end the channel: use has stopped and no dominion is active.
        host.tick(40);
        assertFalse(dev.isUsingItem());
        assertFalse(NullifierDominion.active(dev));
        assertEquals(energy, SeekerManager.energy(dev));
    }

    @Test
    void loreslaveScanReadsTheCarriedNecklaceOnce() {
        // With no necklace carried the scan is refused, with the same message a running scan
        // gives.
        assertEquals("No Necklace carried (or a scan is already running).", host.run("huntik artifact tutankhamun_necklace loreslave_scan Dev"));
        dev.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.NECKLACE_OF_TUTANKHAMUN.get()));
        assertEquals("Loreslave analysis of the Necklace started.", host.run("huntik artifact tutankhamun_necklace loreslave_scan Dev"));
        assertTrue(ArtifactScan.scanning(dev));
        // A second start while the scan runs is refused.
        assertEquals("No Necklace carried (or a scan is already running).", host.run("huntik artifact tutankhamun_necklace loreslave_scan Dev"));
        host.tick(100);
        // By 100 ticks the scan has finished.
        assertFalse(ArtifactScan.scanning(dev));
    }

    @Test
    void cometStageTombAndNullifierControlStatus() {
        // Stage 2 maps to RED_COMET_IMPACT_PHASE; the command accepts 0 and caps at 3, so 4 hits
        // Brigadier's bound.
        assertEquals("Red Comet story stage: RED_COMET_IMPACT_PHASE", host.run("huntik artifact tutankhamun_necklace comet_stage 2"));
        assertEquals(RedCometEvent.Stage.RED_COMET_IMPACT_PHASE, RedCometEvent.get(host.server()).stage());
        assertTrue(host.run("huntik artifact tutankhamun_necklace comet_stage 4").startsWith("error: Integer must not be more than 3"));
        // Sets the stage back to 0 so later tests do not start in the impact phase.
        host.run("huntik artifact tutankhamun_necklace comet_stage 0");
        assertTrue(host.run("huntik artifact tutankhamun_necklace tomb").startsWith("Tombs of Tutankhamun with a Necklace placed: "));
        // The player is not a nullifier, so control reads none and every lock or suppression reads
        // no.
        assertEquals("Dev: Nullifier: false   tier: STANDARD   controlled by: none   suppressed: no   control lock: no",
                host.run("huntik nullifier control status Dev"));
    }
}
