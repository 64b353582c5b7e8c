/*
 * Opens menus and a block screen from the server side and checks the client screen that appears.
 * For a companion, a client-side copy of the NPC is added under the server entity's id. The
 * screen's menu then carries that id and is a separate object from the server's container menu. A
 * companion snapshot is also fed into CompanionClientData, and the screen is ticked, before tab
 * buttons are checked. After each test the open screen and the server container are both closed.
 */
package com.jalmerel.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalmerel.client.screen.CompanionClientData;
import com.jalmerel.client.screen.CompanionScreen;
import com.jalmerel.client.screen.HolotomeBlockScreen;
import com.jalmerel.companion.CompanionMenu;
import com.jalmerel.companion.CompanionSync;
import com.jalmerel.companion.HumanEntity;
import com.jalmerel.registry.ModBlocks;
import com.jalmerel.registry.ModNpcEntities;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Menus the server opens show on the client: its own menu, built from the extra data, under the registered screen. */
class ClientMenuScreensTest {
    private final Host host = Host.start();
    private final ServerPlayer player = host.player();
    private final ServerLevel level = host.overworld();
    private final Minecraft mc = Minecraft.getInstance();

    @AfterEach
    void close() {
        // mc.screen is dereferenced without a null check, so every test here must leave a screen
        // open; one that throws before opening one fails again here with a NullPointerException.
        mc.screen.onClose();
        player.closeContainer();
    }

    @Test
    void companionMenuOpensCompanionScreenOnTheCompanionTheServerNamed() {
        HumanEntity npc = new HumanEntity(ModNpcEntities.HUMAN.get(), level);
        // initialise(level, false, null) gives the server NPC the companion state that the client
        // copy below lacks.
        npc.initialise(level, false, null);
        level.addFreshEntity(npc);
        // The client's copy of the companion, under the same id and without its server-side companion data.
        HumanEntity copy = new HumanEntity(ModNpcEntities.HUMAN.get(), mc.level);
        copy.setId(npc.getId());
        mc.level.addFreshEntity(copy);
        try {
            CompanionMenu.open(player, npc);
            CompanionScreen screen = assertInstanceOf(CompanionScreen.class, mc.screen);
            // The menu's entityId comes from the extra data the server wrote, matching the server
            // NPC's id.
            assertEquals(npc.getId(), screen.getMenu().entityId);
            // assertNotSame shows the client built its own menu rather than sharing the server's
            // object.
            assertNotSame(player.containerMenu, screen.getMenu());
        } finally {
            npc.discard();
            copy.discard();
        }
    }

    @Test
    void ownerReachesTheTitansTabOfAReadyNonSeekerToOfferTheAwakeningAmulet() {
        HumanEntity npc = new HumanEntity(ModNpcEntities.HUMAN.get(), level);
        npc.initialise(level, false, null);
        level.addFreshEntity(npc);
        HumanEntity copy = new HumanEntity(ModNpcEntities.HUMAN.get(), mc.level);
        copy.setId(npc.getId());
        mc.level.addFreshEntity(copy);
        String id = npc.getUUID().toString();
        // Recruiting Dev as owner and setting awakening to 100 makes the NPC the ready non-Seeker
        // the test name describes.
        host.run("huntik companion recruit " + id + " Dev");
        host.run("huntik companion awakening set " + id + " 100");
        try {
            CompanionMenu.open(player, npc);
            // The snapshot the server menu sends to its viewer reaches the client, and the screen ticks.
            CompanionClientData.accept(npc.getId(), CompanionSync.snapshot(npc, player));
            // The screen is ticked after the snapshot arrives, so button states are computed from
            // the new data before they are read.
            mc.screen.tick();
            Button titans = button("Titans");
            assertTrue(titans.active);
            titans.onPress();
            assertTrue(button("Offer amulet (awaken)").active);
        } finally {
            // Dismissing runs before discard, while the NPC is still in the level and under its
            // owner.
            host.run("huntik companion dismiss " + id);
            npc.discard();
            copy.discard();
        }
    }

    /**
     * Finds a button on whatever screen is open now; a missing label throws NoSuchElementException
     * and a non-button child throws ClassCastException.
     */
    private Button button(String label) {
        return mc.screen.children().stream().map(Button.class::cast)
                .filter(b -> b.getMessage().getString().equals(label)).findFirst().orElseThrow();
    }

    @Test
    void usingTheHolotomeBlockOpensItsScreen() {
        // A far-off position keeps the placed block clear of the areas other tests build on.
        BlockPos at = new BlockPos(9100, 1, 9100);
        // Flag 3 sends a block update and also sends the change to clients.
        level.setBlock(at, ModBlocks.HOLOTOME.get().defaultBlockState(), 3);
        try {
            level.getBlockState(at).useWithoutItem(level, player, new BlockHitResult(Vec3.atCenterOf(at), Direction.UP, at, false));
            assertInstanceOf(HolotomeBlockScreen.class, mc.screen);
        } finally {
            level.setBlock(at, Blocks.AIR.defaultBlockState(), 3);
        }
    }
}
