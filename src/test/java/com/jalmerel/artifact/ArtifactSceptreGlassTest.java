/*
 * Runs huntik artifact commands through a Host-started server as its player Dev, and checks each
 * reply together with the state it leaves behind. The tests cover Neverlost learned from a Sceptre
 * scan, prophecies revealed and forgotten, the moonlight reading at Dev's eyes under a top slab, a
 * Quatrain Stone revealing its prophecy to a glass user, and the observatory commands. Host and
 * Dev come from field initializers of each test instance. After every test, tidy stops any item
 * use, restores the held item, removes both artifact items and forgets the Avalon prophecy, so
 * gives and reveals from one test do not carry into the next.
 */
package com.jalmerel.artifact;

import static org.junit.jupiter.api.Assertions.*;

import com.jalmerel.prophecy.MoonlightCondition;
import com.jalmerel.prophecy.NostradamusObservatory;
import com.jalmerel.prophecy.ProphecyService;
import com.jalmerel.registry.ModBlocks;
import com.jalmerel.registry.ModItems;
import com.jalmerel.seeker.SeekerManager;
import com.jalmerel.spell.SpellDefinition;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import standin.Host;

class ArtifactSceptreGlassTest {
    /**
     * The one prophecy that the listing at the end of the reveal test expects to be registered;
     * the reveal, stone and cleanup steps all use it.
     */
    private static final String AVALON = "huntik:nostradamus_avalon";
    private final Host host = Host.start();
    private final ServerPlayer dev = host.player();

    /** Whatever Dev held before the test, put back afterwards. */
    private final ItemStack held = dev.getMainHandItem();

    @AfterEach
    void tidy() {
        // Ends any use still running, such as the glass use in the stone test, before the hand
        // item is swapped back.
        dev.stopUsingItem();
        dev.setItemInHand(InteractionHand.MAIN_HAND, held);
        // Every Sceptre or Scrying Glass stack becomes EMPTY in place, so slots keep their
        // positions and other items stay.
        dev.getInventory().items.replaceAll(s -> s.is(ModItems.SCEPTRE_OF_NEFERTITI.get()) || s.is(ModItems.NOSTRADAMUS_SCRYING_GLASS.get()) ? ItemStack.EMPTY : s);
        // Runs whether or not the test revealed Avalon; a not-revealed reply is simply ignored
        // here.
        host.run("huntik artifact scrying_glass forget Dev " + AVALON);
    }

    @Test
    void sceptreGiveThenScanTeachesNeverlost() {
        // Before any give the scan is refused; the reply does not tell its two causes apart.
        assertEquals("No scan started (no Sceptre carried, or already scanning).", host.run("huntik artifact sceptre scan Dev"));
        assertEquals("Gave the Sceptre of Nefertiti to Dev.", host.run("huntik artifact sceptre give Dev"));
        assertTrue(dev.getInventory().items.stream().anyMatch(s -> s.is(ModItems.SCEPTRE_OF_NEFERTITI.get())));
        assertEquals("Scanning the Sceptre...", host.run("huntik artifact sceptre scan Dev"));
        // Lets the scan run 100 ticks before Neverlost is looked for.
        host.tick(100);
        assertTrue(SeekerManager.knowsSpell(dev, SpellDefinition.NEVERLOST));
        assertTrue(host.run("huntik artifact sceptre status").contains("You carry a Sceptre: true   Knows Neverlost: true"));
    }

    @Test
    void scryingGlassRevealAndForgetAProphecy() {
        assertEquals("Gave Nostradamus' Scrying Glass to Dev.", host.run("huntik artifact scrying_glass give Dev"));
        assertTrue(dev.getInventory().items.stream().anyMatch(s -> s.is(ModItems.NOSTRADAMUS_SCRYING_GLASS.get())));
        assertEquals("Revealed " + AVALON + " for Dev.", host.run("huntik artifact scrying_glass reveal Dev " + AVALON));
        assertTrue(ProphecyService.data(dev).revealed().contains(AVALON));
        assertEquals("Already revealed.", host.run("huntik artifact scrying_glass reveal Dev " + AVALON));
        assertTrue(host.run("huntik artifact scrying_glass status Dev").contains("Revealed prophecies: " + AVALON));
        assertEquals("Forgotten.", host.run("huntik artifact scrying_glass forget Dev " + AVALON));
        // A second forget finds nothing to remove, so the two forget replies differ.
        assertEquals("That player had not revealed it.", host.run("huntik artifact scrying_glass forget Dev " + AVALON));
        assertEquals("Unknown prophecy.", host.run("huntik artifact scrying_glass reveal Dev huntik:nope"));
        // The listing counts one registered prophecy and shows its line count, 4, after the id.
        assertTrue(host.run("huntik artifact scrying_glass prophecies").startsWith("Registered prophecies: 1\n  " + AVALON + "  lines 4"));
    }

    @Test
    void aTopSlabTheLowMoonRisesIntoShadowsTheEyes() {
        var level = host.overworld();
        // Day time and position are saved first so the finally block can restore both.
        long time = level.getDayTime();
        var back = dev.position();
        dev.moveTo(7000.5, 64.0, 7000.5, 0f, 0f);
        level.setDayTime(13500L); // a low moon (height about 0.2), so the open-air fallback is off
        Vec3 moon = MoonlightCondition.moonDirection(level);
        // The ray enters this block in its lower half and rises into the upper half 9.5 blocks out.
        BlockPos slab = BlockPos.containing(dev.getEyePosition().add(moon.scale(9.5)));
        try {
            // With nothing in the way the eyes read MOONLIT, so the slab alone is what flips the
            // reading below.
            assertTrue(host.run("huntik artifact scrying_glass moon Dev").contains("eyes: MOONLIT "));
            // Flag 3 is Block.UPDATE_ALL: neighbours are updated and clients are told.
            level.setBlock(slab, Blocks.SPRUCE_SLAB.defaultBlockState().setValue(SlabBlock.TYPE, SlabType.TOP), 3);
            assertTrue(host.run("huntik artifact scrying_glass moon Dev").contains("eyes: SHADOWED "));
        } finally {
            // Cleared in finally, so a failed assertion leaves neither the slab, the night time
            // nor the moved player behind.
            level.setBlock(slab, Blocks.AIR.defaultBlockState(), 3);
            level.setDayTime(time);
            dev.moveTo(back.x, back.y, back.z, 0f, 0f);
        }
    }

    @Test
    void lookingThroughTheGlassAtAPointedStoneRevealsItsProphecy() {
        // Yaw 0 and pitch 0 face level along +z, the axis the stone is placed on.
        dev.setYRot(0f);
        dev.setXRot(0f);
        BlockPos stone = BlockPos.containing(dev.getX(), dev.getY(), dev.getZ() + 4);
        String at = stone.getX() + " " + stone.getY() + " " + stone.getZ();
        // Before the stone is placed, the command refuses even with the valid Avalon id.
        assertEquals("No Quatrain Stone there.", host.run("huntik artifact scrying_glass stone " + at + " " + AVALON));
        host.overworld().setBlock(stone, ModBlocks.QUATRAIN_STONE.get().defaultBlockState(), 3);
        try {
            assertEquals("Unknown prophecy.", host.run("huntik artifact scrying_glass stone " + at + " huntik:nope"));
            assertEquals("That Quatrain Stone now projects " + AVALON + ".", host.run("huntik artifact scrying_glass stone " + at + " " + AVALON));
            ItemStack glass = new ItemStack(ModItems.NOSTRADAMUS_SCRYING_GLASS.get());
            dev.setItemInHand(InteractionHand.MAIN_HAND, glass);
            // ItemStack.use starts the glass use; 80 ticks of holding pass before the release,
            // after which Avalon is revealed and the glass is on cooldown.
            glass.use(dev.level(), dev, InteractionHand.MAIN_HAND);
            host.tick(80);
            dev.releaseUsingItem();
            assertTrue(ProphecyService.data(dev).revealed().contains(AVALON));
            assertTrue(dev.getCooldowns().isOnCooldown(ModItems.NOSTRADAMUS_SCRYING_GLASS.get()));
        } finally {
            host.overworld().setBlock(stone, Blocks.AIR.defaultBlockState(), 3);
        }
    }

    @Test
    void observatoryRegisterStatusAndWardCommands() {
        // The arguments are the id, the chest at 40 5 40, the ward radius 4 and the concealed
        // entrance at 40 5 50, all echoed in the reply.
        assertEquals("Observatory 'artifact_test' registered: chest 40, 5, 40, ward radius 4, concealed entrance 40, 5, 50",
                host.run("huntik artifact scrying_glass observatory register artifact_test 40 5 40 4 40 5 50"));
        var observatory = NostradamusObservatory.get(host.overworld()).byId("artifact_test");
        // 44, 9, 36 lies 4 blocks from the chest on every axis, upward too, and counts as inside;
        // 45, 5, 40 is 5 off on x alone and falls outside radius 4.
        assertTrue(observatory.contains(new BlockPos(44, 9, 36)));
        assertFalse(observatory.contains(new BlockPos(45, 5, 40)));
        assertTrue(host.run("huntik artifact scrying_glass observatory status").contains("  artifact_test  chest 40, 5, 40  filled "));
        assertTrue(host.run("huntik artifact scrying_glass observatory reset_ward artifact_test").startsWith("Ward reset:"));
        assertEquals("No such observatory.", host.run("huntik artifact scrying_glass observatory reset_ward nowhere"));
        // bind_guardian gives its reason after 'Not bound:'; for a real observatory, Dev fails the
        // guardian type check.
        assertEquals("Not bound: no such observatory", host.run("huntik artifact scrying_glass observatory bind_guardian nowhere Dev"));
        assertTrue(host.run("huntik artifact scrying_glass observatory bind_guardian artifact_test Dev").startsWith("Not bound: not an observatory guardian type"));
        // The radius argument has a minimum of 2, so 1 fails in argument parsing with an error
        // reply and nothing is registered.
        assertTrue(host.run("huntik artifact scrying_glass observatory register bad 40 5 40 1").startsWith("error: Integer must not be less than 2"));
    }
}
