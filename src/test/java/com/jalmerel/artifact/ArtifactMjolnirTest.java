/*
 * Runs Mjolnir through its admin commands and item use: instance ids, discharge cooldowns, solo
 * and master charging, throws, full-power hits on titans, story co-op charging with an assisting
 * titan, and temple placement. Helpers put a fresh hammer in hand, spawn wild titans an x offset
 * from the player, and list thrown hammer entities within 200 blocks. tidy restores the hand,
 * strips every Mjolnir from the main inventory, drops the solo-master mark, discards every nearby
 * entity except the player twice, and runs 60 ticks before the next test.
 */
package com.jalmerel.artifact;

import static org.junit.jupiter.api.Assertions.*;

import com.jalmerel.artifact.mjolnir.MjolnirArtifact;
import com.jalmerel.artifact.mjolnir.MjolnirCharge;
import com.jalmerel.artifact.mjolnir.TempleOfThor;
import com.jalmerel.block.entity.RelicDisplayBlockEntity;
import com.jalmerel.entity.MjolnirEntity;
import com.jalmerel.entity.TitanEntity;
import com.jalmerel.registry.ModEntities;
import com.jalmerel.registry.ModItems;
import com.jalmerel.titan.TitanDefinition;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import standin.Host;

class ArtifactMjolnirTest {
    private final Host host = Host.start();
    private final ServerPlayer dev = host.player();

    private ItemStack holdMjolnir() {
        ItemStack hammer = new ItemStack(ModItems.MJOLNIR.get());
        dev.setItemInHand(InteractionHand.MAIN_HAND, hammer);
        return hammer;
    }

    /**
     * The titan is added at the player's y and z, dx blocks along x, with zero yaw and pitch.
     */
    private TitanEntity wildTitan(TitanDefinition definition, double dx) {
        TitanEntity titan = ModEntities.titan(definition).create(host.overworld());
        titan.configureAsWild();
        titan.moveTo(dev.getX() + dx, dev.getY(), dev.getZ(), 0f, 0f);
        host.overworld().addFreshEntity(titan);
        return titan;
    }

    private List<MjolnirEntity> hammers() {
        // The player's box grown by 200 each way, so thrown hammers far from the player are still
        // found.
        return host.overworld().getEntitiesOfClass(MjolnirEntity.class, dev.getBoundingBox().inflate(200));
    }

    /** Whatever Dev held before the test, put back afterwards. */
    private final ItemStack held = dev.getMainHandItem();

    @AfterEach
    void tidy() {
        dev.stopUsingItem();
        dev.setItemInHand(InteractionHand.MAIN_HAND, held);
        // Only the main inventory list is cleared; hammers elsewhere are left as they are.
        dev.getInventory().items.replaceAll(s -> MjolnirArtifact.isMjolnir(s) ? ItemStack.EMPTY : s);
        // Removes the solo-master mark from persistent data, which the master test sets.
        dev.getPersistentData().remove(MjolnirArtifact.SOLO_MASTER_KEY);
        // Twice: a hammer discarded in flight drops its item.
        for (int pass = 0; pass < 2; pass++) {
            // Every entity but the player within the 200-block box is discarded, titans, hammers
            // and dropped items alike.
            host.overworld().getEntitiesOfClass(Entity.class, dev.getBoundingBox().inflate(200), e -> e != dev).forEach(Entity::discard);
        }
        host.tick(60);
    }

    @Test
    void giveStampsAnInstanceIdThatStatusReports() {
        assertEquals("Gave Mjolnir to Dev.", host.run("huntik artifact mjolnir give Dev"));
        ItemStack given = dev.getInventory().items.stream().filter(MjolnirArtifact::isMjolnir).findFirst().orElseThrow();
        // The id is stamped on the stack itself, and status must report that same id.
        assertNotNull(MjolnirArtifact.instanceId(given));
        assertTrue(host.run("huntik artifact mjolnir status Dev").contains("Instance: " + MjolnirArtifact.instanceId(given)));
    }

    @Test
    void cooldownDischargesTheHeldHammerAndClearCooldownRecharges() {
        ItemStack hammer = holdMjolnir();
        assertEquals("Mjolnir discharged for 30s.", host.run("huntik artifact mjolnir cooldown Dev 30"));
        // 30 seconds read back as 600, so the cooldown counts 20 per second.
        assertEquals(600, MjolnirArtifact.cooldown(host.server(), hammer));
        assertTrue(host.run("huntik artifact mjolnir status Dev").contains("Discharged for: 30s"));
        // While discharged, use does not consume the action, so no spin starts.
        assertFalse(hammer.use(dev.level(), dev, InteractionHand.MAIN_HAND).getResult().consumesAction());

        assertEquals("Mjolnir is charged again.", host.run("huntik artifact mjolnir clearcooldown Dev"));
        assertEquals(0, MjolnirArtifact.cooldown(host.server(), hammer));
    }

    @Test
    void spinningAloneChargesToTheSoloCapAndReleaseThrows() {
        ItemStack hammer = holdMjolnir();
        hammer.use(dev.level(), dev, InteractionHand.MAIN_HAND);
        // Eleven ticks into the spin there is no charge yet; it waits for an assist at 0%.
        host.tick(11);
        assertEquals("waiting_for_assist 0%", MjolnirCharge.describe(dev));
        host.tick(200);
        // By 211 ticks solo charging has stopped at its 25% cap.
        assertEquals("solo_charge 25%", MjolnirCharge.describe(dev));

        // Releasing throws: the hand empties and a hammer entity carries the 25 charge.
        dev.releaseUsingItem();
        assertTrue(dev.getMainHandItem().isEmpty());
        MjolnirEntity thrown = hammers().getFirst();
        assertEquals(25, thrown.charge());
        assertFalse(thrown.full());
        // A 25% throw leaves 100 of cooldown on the thrown item, against 600 after a full-power
        // throw.
        assertEquals(100, MjolnirArtifact.cooldown(host.server(), thrown.getItem()));
    }

    @Test
    void aMasterWielderReachesFullPowerAndThrowsAfterHolding() {
        assertEquals("Dev can now wield Mjolnir's full power alone (master wielder).", host.run("huntik artifact mjolnir master Dev true"));
        holdMjolnir().use(dev.level(), dev, InteractionHand.MAIN_HAND);
        // After 70 ticks a master is at full charge, yet the hammer is still in hand.
        host.tick(10 + 60);
        assertEquals("full 100% (master)", MjolnirCharge.describe(dev));
        assertTrue(hammers().isEmpty());
        // Sixty more ticks with use held throw it at full power, and the charge state resets to
        // none.
        host.tick(60);
        assertTrue(hammers().getFirst().full());
        assertEquals("none", MjolnirCharge.describe(dev));
    }

    @Test
    void throwtestLaunchesTheHeldHammer() {
        holdMjolnir();
        // With no charge argument, throwtest throws at 100%.
        assertEquals("Thrown at 100% (FULL POWER).", host.run("huntik artifact mjolnir throwtest Dev"));
        assertTrue(dev.getMainHandItem().isEmpty());
        MjolnirEntity thrown = hammers().getFirst();
        assertTrue(thrown.full());
        // A full-power throw leaves the same 600 as a 30s discharge.
        assertEquals(600, MjolnirArtifact.cooldown(host.server(), thrown.getItem()));
    }

    @Test
    void forcetestSendsAWildTitanBack() {
        TitanEntity caliban = wildTitan(TitanDefinition.CALIBAN, 6);
        assertEquals("Full-power test hit on " + caliban.getName().getString() + ": FORCE_RETURN",
                host.run("huntik artifact mjolnir forcetest " + caliban.getUUID()));
        assertFalse(caliban.isAlive());
        assertEquals("Full-power test hit on Dev: direct damage only (not a Titan)", host.run("huntik artifact mjolnir forcetest Dev"));
        // Restores the health the direct hit on the player took.
        dev.setHealth(dev.getMaxHealth());
    }

    @Test
    void storyChargesWithTheAssistantAndThrowsAtTheTarget() {
        // Along x, the helper stands 2 blocks from the player and the target 12.
        TitanEntity helper = wildTitan(TitanDefinition.SABRIEL, 2);
        TitanEntity target = wildTitan(TitanDefinition.CALIBAN, 12);
        holdMjolnir();
        assertEquals("Story Thunder Release started: Dev + " + helper.getName().getString() + " -> " + target.getName().getString(),
                host.run("huntik artifact mjolnir story Dev " + helper.getUUID() + " " + target.getUUID()));
        // Story mode starts the co-op charge at once and marks the helper as assisting.
        assertTrue(MjolnirCharge.describe(dev).startsWith("coop_charge 0% with "));
        assertTrue(MjolnirCharge.isAssisting(helper));
        // Sixty-one ticks finish the co-op charge and throw at full power without the player
        // releasing.
        host.tick(61);
        assertTrue(dev.getMainHandItem().isEmpty());
        assertTrue(hammers().getFirst().full());
    }

    @Test
    void placeTempleSetsOneHammerPerTemple() {
        BlockPos pos = new BlockPos(-20, 5, 40);
        // A name-based UUID from the dimension and packed position, built the same way the temple
        // is keyed, as the known check below confirms.
        UUID id = UUID.nameUUIDFromBytes(("thor_temple:minecraft:overworld:" + pos.asLong()).getBytes());
        assertEquals("Mjolnir placed on the Trial pedestal (one per Temple).", host.run("huntik artifact mjolnir place_temple -20 5 40"));
        assertTrue(TempleOfThor.known(host.overworld(), id));
        // The pedestal at that position is a relic display holding a Mjolnir with an instance id.
        assertNotNull(MjolnirArtifact.instanceId(((RelicDisplayBlockEntity) host.overworld().getBlockEntity(pos)).relic()));
        assertTrue(host.run("huntik artifact mjolnir temple").startsWith("Temples of Thor known: "));
        // A second placement at the same spot is refused: one hammer per temple.
        assertEquals("This Temple's Mjolnir was already placed or claimed.", host.run("huntik artifact mjolnir place_temple -20 5 40"));
    }

    @Test
    void refusalsWhenNothingIsHeldOrSpinning() {
        // Each command checks its own precondition: holding for throwtest and cooldown, spinning
        // for charge.
        assertEquals("That player is not holding Mjolnir.", host.run("huntik artifact mjolnir throwtest Dev 50"));
        assertEquals("That player is not holding Mjolnir.", host.run("huntik artifact mjolnir cooldown Dev 5"));
        assertEquals("That player is not spinning Mjolnir (hold use with it first).", host.run("huntik artifact mjolnir charge Dev 50"));
        TitanEntity titan = wildTitan(TitanDefinition.CALIBAN, 2);
        // The assist and story commands check the primary player, not the titan.
        assertEquals("The primary is not spinning Mjolnir.", host.run("huntik artifact mjolnir assist Dev " + titan.getUUID()));
        assertEquals("The primary must hold Mjolnir in its main hand.", host.run("huntik artifact mjolnir story Dev " + titan.getUUID() + " " + titan.getUUID()));
        holdMjolnir();
        // Once the hammer is held, naming the player as its own helper is refused.
        assertEquals("Could not start: the primary cannot assist itself", host.run("huntik artifact mjolnir story Dev Dev " + titan.getUUID()));
        // Brigadier's integer bound: throwtest's charge must be at least 5.
        assertTrue(host.run("huntik artifact mjolnir throwtest Dev 4").startsWith("error: Integer must not be less than 5"));
    }
}
