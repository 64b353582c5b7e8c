/*
 * Covers root-level commands: trial status and truth for King Solomon's Mines, the Pied Pipe's
 * play, charm and merchant commands, and the Vlad spear lock with its gate. Tests spawn wild
 * CALIBAN titans near the player, place blocks beside it and swap world saved data. Each puts
 * things back, either in a finally block or in tidy, which restores the hand, removes spears from
 * the main inventory and discards every entity other than the player within 64 blocks.
 */
package com.jalmerel.artifact;

import static org.junit.jupiter.api.Assertions.*;

import com.jalmerel.artifact.piedpipe.PiedPipe;
import com.jalmerel.artifact.solomon.TaoVault;
import com.jalmerel.block.entity.VladSpearLockBlockEntity;
import com.jalmerel.entity.TitanEntity;
import com.jalmerel.npc.RelicMerchantEntity;
import com.jalmerel.registry.ModBlocks;
import com.jalmerel.registry.ModEntities;
import com.jalmerel.registry.ModItems;
import com.jalmerel.titan.TitanDefinition;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import standin.Host;

class ArtifactRootCommandsTest {
    private final Host host = Host.start();
    private final ServerPlayer dev = host.player();

    private TitanEntity wildTitan(double dx) {
        // Always a wild CALIBAN, added dx blocks along x from the player.
        TitanEntity titan = ModEntities.titan(TitanDefinition.CALIBAN).create(host.overworld());
        titan.configureAsWild();
        titan.moveTo(dev.getX() + dx, dev.getY(), dev.getZ(), 0f, 0f);
        host.overworld().addFreshEntity(titan);
        return titan;
    }

    /** Whatever Dev held before the test, put back afterwards. */
    private final ItemStack held = dev.getMainHandItem();

    @AfterEach
    void tidy() {
        dev.stopUsingItem();
        dev.setItemInHand(InteractionHand.MAIN_HAND, held);
        dev.getInventory().items.replaceAll(s -> s.is(ModItems.SPEAR_OF_VLAD.get()) ? ItemStack.EMPTY : s);
        // The 64-block box covers the titans and the merchant these tests spawn near the player.
        host.overworld().getEntitiesOfClass(Entity.class, dev.getBoundingBox().inflate(64), e -> e != dev).forEach(Entity::discard);
        host.tick(1);
    }

    @Test
    void trialStatusListsEncountersAndTruthIsNoLongerNeeded() {
        // The trial data is swapped for an empty one for this test and put back after it.
        TaoVault world = TaoVault.get(host.server());
        // The key must be the one the vault data is stored under, or status would still list the
        // world's existing mines.
        host.overworld().getDataStorage().set("huntik_tao_vault", new TaoVault());
        try {
            assertEquals("No King Solomon's Mines in this world yet.", host.run("trial status"));
            BlockPos mark = new BlockPos(300, 100, 300);
            TaoVault.create(host.overworld(), mark);
            // The id holds the mark's packed position in hex plus the dimension; the reported spot
            // 296 80 245 sits 4, 20 and 55 below the mark's 300 100 300 on each axis.
            assertEquals("solomon_" + Long.toHexString(mark.asLong()) + "_overworld @ 296 80 245  taoVaultPuzzleSolved: false"
                    + "  sophie on dais: false  aligned: false  solomonTruthConfirmed: false  shebaTruthConfirmed: false", host.run("trial status"));
            // trial truth gives an empty reply and instead sends the player a message whose text
            // here is the untranslated key.
            assertEquals("", host.run("trial truth"));
            assertTrue(dev.receivedMessages().getLast().getString().equals("message.huntik.tao_vault.no_truth_needed"));
        } finally {
            host.overworld().getDataStorage().set("huntik_tao_vault", world);
        }
    }

    @Test
    void playingThePipeCharmsAWildTitanInRange() {
        TitanEntity titan = wildTitan(6);
        ItemStack pipe = new ItemStack(ModItems.PIED_PIPE.get());
        dev.setItemInHand(InteractionHand.MAIN_HAND, pipe);
        pipe.use(dev.level(), dev, InteractionHand.MAIN_HAND);
        // Forty ticks of play charm a titan 6 blocks away.
        host.tick(40);
        assertTrue(PiedPipe.playing(dev));
        assertTrue(PiedPipe.charmed(titan));
        // status counts sessions and marks whether the caller is playing.
        assertTrue(host.run("piedpipe status").startsWith("Pied Pipe sessions playing: 1  (you: playing)"));
        dev.releaseUsingItem();
        // Playing stops one tick after the release.
        host.tick(1);
        assertFalse(PiedPipe.playing(dev));
        // The charm outlasts the release and is cleared by command.
        assertEquals("Charm cleared.", host.run("piedpipe clear " + titan.getUUID()));
        assertFalse(PiedPipe.charmed(titan));
    }

    @Test
    void charmClearAndMerchantCommands() {
        TitanEntity titan = wildTitan(4);
        // charm replies with the titan's name and then the charm kind; only the ending is checked.
        assertTrue(host.run("piedpipe charm " + titan.getUUID()).endsWith(" is charmed (DEFAULT_CHARM). It breaks again shortly unless you keep playing."));
        assertTrue(PiedPipe.charmed(titan));
        assertEquals("Charm cleared.", host.run("piedpipe clear " + titan.getUUID()));
        // A second clear finds no charm.
        assertEquals("That Titan was not under the Pied Pipe.", host.run("piedpipe clear " + titan.getUUID()));
        assertEquals("That is not a Titan.", host.run("piedpipe charm Dev"));
        assertEquals("Spawned a Relic Merchant.", host.run("piedpipe merchant spawn"));
        // The merchant appears within 2 blocks of the player.
        assertEquals(1, host.overworld().getEntitiesOfClass(RelicMerchantEntity.class, dev.getBoundingBox().inflate(2)).size());
    }

    @Test
    void spearInsertOpensTheGateAndRemoveClosesIt() {
        // With no lock placed yet, the 32-block search finds none.
        assertEquals("No Spear Lock within 32 blocks.", host.run("vladspear lock"));
        // gateCell sits 3 blocks along x and 1 up from the lock, inside the gate span set below.
        BlockPos at = dev.blockPosition().offset(3, 0, 3), gateCell = at.offset(3, 1, 0);
        host.overworld().setBlock(at, ModBlocks.VLAD_SPEAR_LOCK.get().defaultBlockState(), 3);
        VladSpearLockBlockEntity lock = (VladSpearLockBlockEntity) host.overworld().getBlockEntity(at);
        try {
            assertEquals("This lock is not linked to a gate.", host.run("vladspear gate open"));
            // The corners span x+2 to x+4 and y to y+3, so the gate has 4 rows.
            lock.setGate(at.offset(2, 0, 0), at.offset(4, 3, 0), Direction.Axis.X);
            assertEquals("Hold the Spear of Vlad the Impaler in your main hand.", host.run("vladspear insert"));
            assertEquals("Gave the Spear of Vlad the Impaler.", host.run("vladspear give"));
            assertTrue(dev.getInventory().contains(new ItemStack(ModItems.SPEAR_OF_VLAD.get())));
            // The given spear is removed and a new one put in hand, so insert takes the held spear
            // and no spare remains.
            dev.getInventory().items.replaceAll(s -> s.is(ModItems.SPEAR_OF_VLAD.get()) ? ItemStack.EMPTY : s);
            dev.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.SPEAR_OF_VLAD.get()));
            assertEquals("Spear inserted.", host.run("vladspear insert"));
            assertTrue(dev.getMainHandItem().isEmpty());
            // A hundred ticks open all 4 rows.
            host.tick(100);
            assertEquals(4, lock.rowsOpen());

            assertEquals("Spear removed and returned.", host.run("vladspear remove"));
            assertTrue(dev.getMainHandItem().is(ModItems.SPEAR_OF_VLAD.get()));
            assertEquals("The lock is empty.", host.run("vladspear remove"));
            host.tick(200);
            // After 200 ticks with the spear out, every row is down and gate blocks fill gateCell
            // again.
            assertEquals(0, lock.rowsOpen());
            assertTrue(host.overworld().getBlockState(gateCell).is(ModBlocks.VLAD_CASTLE_GATE.get()));
            // gate open raises the gate at once, with no spear in the lock.
            assertEquals("Gate raised.", host.run("vladspear gate open"));
            assertTrue(host.overworld().getBlockState(gateCell).isAir());
            // The readout names the gate span by its two corners.
            assertEquals("Spear Lock at " + at.toShortString() + ": Spear: none | gate: 4/4 rows raised, "
                    + at.offset(2, 0, 0).toShortString() + " to " + at.offset(4, 3, 0).toShortString(), host.run("vladspear lock"));
        } finally {
            // The lock block is removed even if an assertion fails.
            host.overworld().setBlock(at, Blocks.AIR.defaultBlockState(), 3);
        }
    }
}
