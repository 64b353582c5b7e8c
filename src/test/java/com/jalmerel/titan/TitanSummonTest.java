/*
 * Checks the amulet's use from the player's side: summoning a bonded Titan, recalling it, the
 * cooldown after recall, the three-body Strix wing, and each reason a use is refused. Every test
 * runs on one host world and player. The before and after hooks snapshot the Seeker data and the
 * entity set, then roll both back. Each test drives the amulet through use, which returns only the
 * messages that one use sent. It then checks the spawned Titans through titans and the bond state
 * through SeekerManager and AmuletBond.
 */
package com.jalmerel.titan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalmerel.entity.TitanEntity;
import com.jalmerel.registry.ModEntities;
import com.jalmerel.registry.ModItems;
import com.jalmerel.seeker.SeekerManager;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Summoning a bonded Titan from its amulet (the item's use) and recalling it. */
class TitanSummonTest {
    private final Host host = Host.start();
    private final ServerPlayer player = host.player();
    /**
     * Serialized Seeker data taken before each test, so energy, bonds and active Titans can be put
     * back afterwards.
     */
    private CompoundTag seeker;
    /**
     * Entities already in the world before the test; anything not in this set was spawned by the
     * test.
     */
    private Set<Entity> before;

    @BeforeEach
    void snapshot() {
        seeker = SeekerManager.data(player).serializeNBT(player.registryAccess());
        before = new HashSet<>();
        host.overworld().getAllEntities().forEach(before::add);
        // Gives ample energy so summons are refused only where a test drains it on purpose.
        SeekerManager.restoreEnergy(player, 1_000_000);
    }

    @AfterEach
    void restore() {
        // Discards every entity the test spawned, so Titans left by one test never count in the
        // next.
        host.overworld().getAllEntities().forEach(e -> { if (!before.contains(e)) e.discard(); });
        // Deserializing the snapshot undoes the bonds, active-Titan entries and energy changes the
        // test made.
        SeekerManager.data(player).deserializeNBT(player.registryAccess(), seeker);
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    /** Uses the amulet as the game does and returns the messages the use sent. */
    private List<String> use(ItemStack amulet) {
        // Counts the messages already received so that only those sent by this use are returned.
        int start = player.receivedMessages().size();
        // The stack goes in the main hand first, because the item's use is given the hand and not
        // the stack.
        player.setItemInHand(InteractionHand.MAIN_HAND, amulet);
        amulet.getItem().use(host.overworld(), player, InteractionHand.MAIN_HAND);
        List<String> sent = new ArrayList<>();
        player.receivedMessages().subList(start, player.receivedMessages().size()).forEach(c -> sent.add(c.getString()));
        return sent;
    }

    private List<TitanEntity> titans(TitanDefinition definition) {
        List<TitanEntity> found = new ArrayList<>();
        for (Entity e : host.overworld().getAllEntities()) {
            // Keeps only Titans of this definition spawned during the test that are not yet
            // removed, so a recalled Titan drops out once its removal completes.
            if (e instanceof TitanEntity t && t.definition() == definition && !before.contains(t) && !t.isRemoved()) found.add(t);
        }
        return found;
    }

    @Test
    void amuletSummonsBondsAndRecallsTitan() {
        ItemStack amulet = new ItemStack(ModItems.amulet(TitanDefinition.FREELANCER));
        // Read before summoning so the exact energy cost can be checked afterwards.
        double energy = SeekerManager.energy(player);
        assertTrue(use(amulet).contains("message.huntik.titan_summoned[Freelancer]"));
        List<TitanEntity> out = titans(TitanDefinition.FREELANCER);
        assertEquals(1, out.size());
        TitanEntity titan = out.getFirst();
        assertEquals(player.getUUID(), titan.getOwnerUUID());
        assertEquals(energy - TitanDefinition.FREELANCER.energyCost(), SeekerManager.energy(player), 1e-6);
        // The first use binds the unbonded amulet to the player and gives it an amulet id, which
        // keys the player's active Titan.
        assertEquals(player.getUUID(), AmuletBond.owner(amulet).orElseThrow().uuid());
        UUID amuletId = AmuletBond.amuletId(amulet).orElseThrow();
        assertEquals(titan.getUUID(), SeekerManager.activeTitan(player, amuletId).orElseThrow());
        assertTrue(SeekerManager.isBondedAmulet(player, amuletId));

        host.tick(40);
        assertTrue(titan.isAlive(), "the summoned titan ticks and stays");
        // A second use while the Titan is out recalls it rather than summoning another.
        assertEquals(List.of("message.huntik.titan_recalled[Freelancer]"), use(amulet));
        // The active entry is cleared at once, while the entity itself is removed later.
        assertTrue(SeekerManager.activeTitan(player, amuletId).isEmpty());
        // Together with the 3 ticks below, this spans 40 ticks after the recall. At 37 the amulet
        // still reports recovery time, and by 40 it summons again.
        host.tick(37);
        assertTrue(titan.isRemoved(), "the recall ends by removing the titan");
        assertEquals(List.of("message.huntik.titan_recovering_time[Freelancer, 1]"), use(amulet));
        host.tick(3);
        assertTrue(use(amulet).contains("message.huntik.titan_summoned[Freelancer]"));
        // Exactly one, since the recalled Titan is removed and not counted.
        assertEquals(1, titans(TitanDefinition.FREELANCER).size());
    }

    @Test
    void strixAmuletSummonsAWingOfThreeAndRecallsThemTogether() {
        ItemStack amulet = new ItemStack(ModItems.amulet(TitanDefinition.STRIX));
        use(amulet);
        UUID amuletId = AmuletBond.amuletId(amulet).orElseThrow();
        // One use of a Strix amulet spawns three Titans.
        assertEquals(3, titans(TitanDefinition.STRIX).size());
        Set<String> keys = SeekerManager.data(player).activeTitans().keySet();
        // The lead is keyed by the amulet id and its two wingmates by that id with "#wing-0" and
        // "#wing-1".
        assertTrue(keys.containsAll(List.of(amuletId.toString(), amuletId + "#wing-0", amuletId + "#wing-1")), keys.toString());
        // The second use recalls the lead, and 40 ticks later none of the three remain.
        use(amulet);
        host.tick(40);
        assertEquals(0, titans(TitanDefinition.STRIX).size());
        assertTrue(SeekerManager.data(player).activeTitans().isEmpty());
    }

    @Test
    void sacrificingAStrixLeadTakesItsWingmatesBack() {
        ItemStack amulet = new ItemStack(ModItems.amulet(TitanDefinition.STRIX));
        use(amulet);
        // The lead is the Titan stored under the plain amulet id.
        UUID lead = SeekerManager.activeTitan(player, AmuletBond.amuletId(amulet).orElseThrow()).orElseThrow();
        TitanEntity titan = titans(TitanDefinition.STRIX).stream().filter(t -> t.getUUID().equals(lead)).findFirst().orElseThrow();
        assertTrue(TitanService.sacrifice(player, titan));
        // Sacrificing only the lead puts every Strix into recall.
        assertTrue(titans(TitanDefinition.STRIX).stream().allMatch(TitanEntity::isRecalling), "the wing recalls with its lead");
        host.tick(40);
        assertEquals(0, titans(TitanDefinition.STRIX).size());
        assertTrue(SeekerManager.data(player).activeTitans().isEmpty());
    }

    @Test
    void dendrasMindControlEarnsItsBondFeat() {
        ItemStack amulet = new ItemStack(ModItems.amulet(TitanDefinition.DENDRAS));
        assertTrue(use(amulet).contains("message.huntik.titan_summoned[Dendras]"));
        TitanEntity dendras = titans(TitanDefinition.DENDRAS).getFirst();
        // A wild Marauder placed at Dendras's position serves as the control target.
        TitanEntity wild = ModEntities.titan(TitanDefinition.MARAUDER).create(host.overworld());
        wild.configureAsWild();
        wild.moveTo(dendras.getX(), dendras.getY(), dendras.getZ(), 0, 0);
        host.overworld().addFreshEntity(wild);
        // The owner looks around, so the bond sees the Seeker present.
        float yaw = player.getYRot();
        player.setYRot(yaw + 10);
        host.tick(40);
        // Restores the yaw, so the turn only signals presence for the 40 ticks.
        player.setYRot(yaw);
        // Body rotation 0 makes the victim face +Z, which fixes which side "ahead" is in the
        // assertion below.
        wild.yBodyRot = 0;
        assertTrue(TitanControl.activate(dendras, wild));
        assertTrue(dendras.getZ() > wild.getZ(), "Dendras sits ahead of its victim, which faces +Z");
        String key = AmuletBond.amuletId(amulet).orElseThrow().toString();
        // The feat is recorded as one point of mastery progress on the bond record keyed by the
        // amulet id.
        assertEquals(1, SeekerManager.data(player).bondRecord(key).masteryProgress());
    }

    @Test
    void amuletRefusesWhenNotReadyForeignLowEnergyOrFull() {
        // A Quetzalcoatl amulet is refused as not ready before any bond or energy check.
        assertEquals(List.of("message.huntik.titan_not_ready[Quetzalcoatl]"),
                use(new ItemStack(ModItems.amulet(TitanDefinition.QUETZALCOATL))));

        ItemStack foreign = new ItemStack(ModItems.amulet(TitanDefinition.SABRIEL));
        // An amulet bound to another random UUID names its holder in the refusal and spawns
        // nothing.
        AmuletBond.bindTo(foreign, UUID.randomUUID(), "Zhalia");
        assertEquals(List.of("message.huntik.titan_bonded_to[Zhalia]"), use(foreign));
        assertTrue(titans(TitanDefinition.SABRIEL).isEmpty());

        // Too little energy: nothing spawns, and the bond made for this attempt is rolled back.
        int bonds = SeekerManager.bondedTitanCount(player);
        // Leaves exactly 1 energy, below Sabriel's cost.
        SeekerManager.consumeEnergy(player, (int) SeekerManager.energy(player) - 1);
        ItemStack poor = new ItemStack(ModItems.amulet(TitanDefinition.SABRIEL));
        assertEquals(List.of("message.huntik.not_enough_energy"), use(poor));
        assertTrue(titans(TitanDefinition.SABRIEL).isEmpty());
        assertEquals(bonds, SeekerManager.bondedTitanCount(player));
        // The rolled-back bond leaves the fresh amulet with no owner.
        assertTrue(AmuletBond.owner(poor).isEmpty());
        SeekerManager.restoreEnergy(player, 1_000_000);

        // A level-1 Seeker has one active slot; unlimited Titans lifts the cap.
        SeekerManager.setUnlimitedTitans(player, false);
        // Fills every active slot the cap allows, restoring energy each time so only the cap can
        // refuse the next summon.
        for (int i = 0; i < SeekerManager.maxActiveTitans(player); i++) {
            SeekerManager.restoreEnergy(player, 1_000_000);
            use(new ItemStack(ModItems.amulet(TitanDefinition.KILTHANE)));
        }
        ItemStack sabriel = new ItemStack(ModItems.amulet(TitanDefinition.SABRIEL));
        assertEquals(List.of("message.huntik.active_titan_capacity_full"), use(sabriel));
        // The command path turns unlimited Titans back on, and then the same amulet summons.
        host.run("huntik unlimitedtitans on");
        SeekerManager.restoreEnergy(player, 1_000_000);
        List<String> sent = use(sabriel);
        assertTrue(sent.contains("message.huntik.titan_summoned[Sabriel]"), sent.toString());
    }
}
