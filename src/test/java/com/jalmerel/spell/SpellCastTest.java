/*
 * Casts spells through their items, learns them from spell books and drives the huntik test spells
 * commands. It also checks the managers behind them: energy and cooldowns in SeekerManager,
 * PowerUpManager's Resistance, TelekinesisManager's hold and launch, BuffManager spines and
 * Neverlost's privacy rule. Before each test, snapshot saves the seeker data as NBT, the set of
 * overworld entities, a copy of each inventory slot and the position, then moves the player away
 * facing +z; restore undoes all four afterwards. The use helper returns only the messages one item
 * use sent, and targetAhead places a wild Caliban four blocks ahead, facing back.
 */
package com.jalmerel.spell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalmerel.block.entity.RelicDisplayBlockEntity;
import com.jalmerel.entity.TitanEntity;
import com.jalmerel.registry.ModBlocks;
import com.jalmerel.registry.ModEntities;
import com.jalmerel.registry.ModItems;
import com.jalmerel.seeker.SeekerManager;
import com.jalmerel.spell.catalog.BuffManager;
import com.jalmerel.spell.neverlost.Neverlost;
import com.jalmerel.titan.AmuletBond;
import com.jalmerel.titan.TitanDefinition;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Casting spells from their items, learning them from books, the /huntik test spells commands, and the spell managers behind them. */
class SpellCastTest {
    private final Host host = Host.start();
    private final ServerPlayer player = host.player();
    /**
     * Seeker data as NBT from before the test; restore deserializes it back over whatever the test
     * changed.
     */
    private CompoundTag seeker;
    /**
     * Entities present before the test; any entity not in this set is discarded afterwards, which
     * removes the titans and arrows the test spawned.
     */
    private Set<Entity> before;
    /**
     * One copied stack per inventory slot, in slot order, so restore can put each back by index.
     */
    private final List<ItemStack> inventory = new ArrayList<>();
    private Vec3 position;

    @BeforeEach
    void snapshot() {
        seeker = SeekerManager.data(player).serializeNBT(player.registryAccess());
        before = new HashSet<>();
        host.overworld().getAllEntities().forEach(before::add);
        // Copies are taken so that changes to the live stacks during the test do not reach the
        // snapshot.
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) inventory.add(player.getInventory().getItem(i).copy());
        position = player.position();
        // Far from whatever other tests left near the spawn, facing +z.
        player.moveTo(4000.5, 1.0, 4000.5, 0f, 0f);
    }

    @AfterEach
    void restore() {
        host.overworld().getAllEntities().forEach(e -> { if (!before.contains(e)) e.discard(); });
        // Deserializing the saved tag replaces seeker data changed by grants, casts, consume and
        // refill calls.
        SeekerManager.data(player).deserializeNBT(player.registryAccess(), seeker);
        for (int i = 0; i < inventory.size(); i++) player.getInventory().setItem(i, inventory.get(i));
        player.moveTo(position.x, position.y, position.z, 0f, 0f);
    }

    /** Uses the item in the main hand as the game does and returns the messages the use sent. */
    private List<String> use(ItemStack stack) {
        // Messages already received are counted first, so only those sent by this use are
        // returned.
        int start = player.receivedMessages().size();
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        stack.getItem().use(host.overworld(), player, InteractionHand.MAIN_HAND);
        List<String> sent = new ArrayList<>();
        // The assertions compare these strings in key[args] form, such as
        // message.huntik.spell.cast[Underfear].
        player.receivedMessages().subList(start, player.receivedMessages().size()).forEach(c -> sent.add(c.getString()));
        return sent;
    }

    private TitanEntity targetAhead() {
        TitanEntity target = ModEntities.titan(TitanDefinition.CALIBAN).create(host.overworld());
        target.configureAsWild();
        // Four blocks along +z, the way the player faces after snapshot; yaw 180 turns the titan
        // back toward the player.
        target.moveTo(player.getX(), player.getY(), player.getZ() + 4, 180f, 0f);
        host.overworld().addFreshEntity(target);
        return target;
    }

    @Test
    void spellItemCastSpendsEnergySetsCooldownAndAffectsTheTarget() {
        SpellDefinition spell = SpellDefinition.UNDERFEAR;
        // The grant must report true, so the cast below is not refused as unlearned.
        assertTrue(SeekerManager.grantSpellForTesting(player, spell));
        SeekerManager.restoreEnergy(player, 1_000_000);
        TitanEntity target = targetAhead();
        double energy = SeekerManager.energy(player);
        ItemStack item = new ItemStack(ModItems.spell(spell));

        assertTrue(use(item).contains("message.huntik.spell.cast[Underfear]"));
        // The cast spends exactly energyCost, compared within 1e-6 since energy is a double.
        assertEquals(energy - spell.energyCost(), SeekerManager.energy(player), 1e-6);
        // Right after the cast the remaining cooldown is the full cooldownTicks, and the item
        // shows a cooldown too.
        assertEquals(spell.cooldownTicks(), SeekerManager.remainingSpellCooldown(player, spell));
        assertTrue(player.getCooldowns().isOnCooldown(item.getItem()));
        // The weakness is checked only after the 20-tick wait, once the spell has landed.
        host.tick(20);
        assertNotNull(target.getEffect(MobEffects.WEAKNESS), "the spell lands after its windup");

        // The refusal reports the remaining seconds rounded up. After 20 ticks the remaining time
        // is cooldownTicks - 20, and adding 19 before dividing by 20 takes the ceiling: 170
        // remaining ticks give 189 / 20 = 9.
        assertEquals(List.of("message.huntik.spell.cooldown[" + (spell.cooldownTicks() - 20 + 19) / 20 + "]"), use(item));
        // A refused cast spends no energy.
        assertEquals(energy - spell.energyCost(), SeekerManager.energy(player), 1e-6);
        // Ticking out the rest of the cooldown clears both the spell cooldown and the item
        // cooldown.
        host.tick(spell.cooldownTicks() - 20);
        assertEquals(0L, SeekerManager.remainingSpellCooldown(player, spell));
        assertFalse(player.getCooldowns().isOnCooldown(item.getItem()));
    }

    @Test
    void touchramHitsTheMobAheadButNotOneBehind() {
        SpellDefinition spell = SpellDefinition.TOUCHRAM;
        assertTrue(SeekerManager.grantSpellForTesting(player, spell));
        SeekerManager.restoreEnergy(player, 1_000_000);
        TitanEntity front = targetAhead();
        TitanEntity rear = targetAhead();
        // The second titan is moved 1.5 blocks along -z, behind the caster who faces +z.
        rear.moveTo(player.getX(), player.getY(), player.getZ() - 1.5, 0f, 0f);
        float frontHealth = front.getHealth();
        float rearHealth = rear.getHealth();
        assertTrue(use(new ItemStack(ModItems.spell(spell))).contains("message.huntik.spell.cast[Touchram]"));
        host.tick(20);
        assertTrue(front.getHealth() < frontHealth, "the mob ahead is rammed");
        assertEquals(rearHealth, rear.getHealth(), 1e-6, "the mob behind the caster is left alone");
    }

    @Test
    void castRefusalsCostNothing() {
        SpellDefinition spell = SpellDefinition.UNDERFEAR;
        double energy = SeekerManager.energy(player);
        // The not-learned refusal can only be checked if the player does not already know
        // Underfear from saved data.
        if (!SeekerManager.knowsSpell(player, spell)) {
            assertEquals(List.of("message.huntik.spell.not_learned[Underfear]"), use(new ItemStack(ModItems.spell(spell))));
        }
        SeekerManager.grantSpellForTesting(player, spell);
        SeekerManager.restoreEnergy(player, 1_000_000);
        energy = SeekerManager.energy(player);
        // No target in sight: the cast is refused and refunded, with no cooldown.
        assertEquals(List.of("Underfear needs a valid target in sight."), use(new ItemStack(ModItems.spell(spell))));
        // A refused cast leaves energy and the spell cooldown unchanged.
        assertEquals(energy, SeekerManager.energy(player), 1e-6);
        assertEquals(0L, SeekerManager.remainingSpellCooldown(player, spell));
        // Too little energy.
        targetAhead();
        // Spending energy minus 1 leaves one unit (more if energy had a fraction, which the int
        // cast drops), too little for Underfear now that a target is in sight.
        SeekerManager.consumeEnergy(player, (int) energy - 1);
        assertEquals(List.of("message.huntik.not_enough_energy"), use(new ItemStack(ModItems.spell(spell))));
        // Unlimited spells: no cost and no cooldown.
        host.run("huntik unlimitedspells on");
        SeekerManager.restoreEnergy(player, 1_000_000);
        energy = SeekerManager.energy(player);
        assertTrue(use(new ItemStack(ModItems.spell(spell))).contains("message.huntik.spell.cast[Underfear]"));
        assertEquals(energy, SeekerManager.energy(player), 1e-6);
        assertEquals(0L, SeekerManager.remainingSpellCooldown(player, spell));
    }

    @Test
    void spellBookTeachesTheSpellAndBecomesItsItem() {
        SpellDefinition spell = SpellDefinition.SHOCKLASH;
        host.run("huntik maxlevel");
        assertFalse(SeekerManager.knowsSpell(player, spell));
        assertTrue(use(new ItemStack(ModItems.spellBook(spell))).contains("message.huntik.spell.learned[Shocklash]"));
        assertTrue(SeekerManager.knowsSpell(player, spell));
        // The used book is replaced in the hand by the spell's own item.
        assertTrue(player.getMainHandItem().is(ModItems.spell(spell)));
        // A copy of that item goes into the inventory before the next use puts a second book in
        // the hand.
        player.getInventory().add(player.getMainHandItem().copy());
        // A second book for a known spell is refused with already_learned and nothing else.
        assertEquals(List.of("message.huntik.spell.already_learned[Shocklash]"), use(new ItemStack(ModItems.spellBook(spell))));
    }

    @Test
    void testSpellsCommands() {
        // The list reply is the spell ids joined by ', ', one per SpellDefinition value.
        String[] ids = host.run("huntik test spells list").split(", ");
        assertEquals(SpellDefinition.values().length, ids.length);
        host.run("huntik maxlevel");
        // The first free slot is read before the give, and the spell item is expected in it; the
        // book given later is expected in the next slot.
        int slot = player.getInventory().getFreeSlot();
        host.run("huntik test spells give boltflare");
        // This command's confirmation is checked in the player's messages, not in the run reply.
        assertEquals("Boltflare unlocked and given.", player.receivedMessages().getLast().getString());
        assertTrue(SeekerManager.knowsSpell(player, SpellDefinition.BOLTFLARE));
        assertTrue(player.getInventory().getItem(slot).is(ModItems.spell(SpellDefinition.BOLTFLARE)));
        // Unknown ids get a reply that points to the list command, and 'all' is not accepted by
        // cast either.
        assertEquals("Unknown spell 'nosuch'. Use /huntik test spells list.", host.run("huntik test spells give nosuch"));
        assertEquals("Unknown spell 'all'. Use /huntik test spells list.", host.run("huntik test spells cast all"));
        assertEquals("Neverlost has no spell book: it is learned by scanning the Sceptre of Nefertiti.",
                host.run("huntik test spells book neverlost"));
        host.run("huntik test spells book shocklash");
        assertTrue(player.getInventory().getItem(slot + 1).is(ModItems.spellBook(SpellDefinition.SHOCKLASH)));

        host.run("huntik test spells cast powerscan");
        assertEquals("message.huntik.spell.cast[Powerscan]", player.receivedMessages().getLast().getString());
        // Casting through the command puts Powerscan on cooldown.
        assertTrue(SeekerManager.remainingSpellCooldown(player, SpellDefinition.POWERSCAN) > 0);

        SeekerManager.consumeEnergy(player, 5);
        host.run("huntik test spells refill");
        // Refill sets energy back to maxEnergy after 5 units were spent, and the reply reports
        // that maximum.
        assertEquals(SeekerManager.maxEnergy(player), SeekerManager.energy(player), 1e-6);
        assertEquals("Seeker Energy refilled to " + SeekerManager.maxEnergy(player) + ".", player.receivedMessages().getLast().getString());
    }

    @Test
    void armorforgeShieldLeftInAChestIsRemovedWhenTheChestCloses() {
        SimpleContainer chest = new SimpleContainer(27);
        chest.setItem(0, new ItemStack(ModItems.ARMORFORGE_SHIELD.get()));
        chest.setItem(1, new ItemStack(Items.SHIELD));
        player.getInventory().setItem(9, new ItemStack(ModItems.ARMORFORGE_SHIELD.get()));
        // A three-row ChestMenu over the SimpleContainer, with container id 1 and a null menu
        // type, becomes the open menu so closeContainer closes it.
        player.containerMenu = new ChestMenu(null, 1, player.getInventory(), chest, 3);
        player.closeContainer();
        // Closing removes the Armorforge Shield from chest slot 0, but leaves the vanilla shield
        // in slot 1 and the one in player slot 9.
        assertTrue(chest.getItem(0).isEmpty());
        assertTrue(chest.getItem(1).is(Items.SHIELD), "a plain shield stays");
        assertTrue(player.getInventory().getItem(9).is(ModItems.ARMORFORGE_SHIELD.get()), "the player's own inventory is left to the spell");
    }

    @Test
    void overModeDispelledEarlyTakesItsResistanceButLeavesALongerOne() {
        assertTrue(PowerUpManager.apply(player, PowerUpManager.Kind.OVER, PowerUpManager.DURATION_TICKS));
        host.tick(20);
        // Dispelling 20 ticks in removes the Resistance that Over mode gave, so none remains.
        assertTrue(PowerUpManager.dispel(player));
        assertNull(player.getEffect(MobEffects.DAMAGE_RESISTANCE));
        // A 6000-tick Resistance at amplifier 0 is added before Over mode is applied again.
        player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 6000, 0));
        assertTrue(PowerUpManager.apply(player, PowerUpManager.Kind.OVER, PowerUpManager.DURATION_TICKS));
        assertTrue(PowerUpManager.dispel(player));
        assertNotNull(player.getEffect(MobEffects.DAMAGE_RESISTANCE), "a longer Resistance from another source stays");
        // Removed by hand, since restore does not reset effects.
        player.removeEffect(MobEffects.DAMAGE_RESISTANCE);
    }

    @Test
    void telekinesisStateHoldsWhileOtherLevelsTick() {
        SeekerManager.restoreEnergy(player, 1_000_000);
        TitanEntity held = targetAhead();
        assertTrue(TelekinesisManager.grabTarget(player));
        // An arrow flying at the holder freezes, and gets its gravity back once the hold ends.
        Arrow arrow = new Arrow(host.overworld(), player.getX(), player.getY() + 1, player.getZ() + 3, new ItemStack(Items.ARROW), null);
        arrow.setDeltaMovement(new Vec3(0, 0, -1));
        host.overworld().addFreshEntity(arrow);
        host.tick(1);
        // One tick into the hold the arrow has lost gravity; one tick after releaseHeld it has it
        // back.
        assertTrue(arrow.isNoGravity());
        TelekinesisManager.releaseHeld(player, false);
        host.tick(1);
        assertFalse(arrow.isNoGravity());
        arrow.discard();
        // A launched target still strikes 40 ticks in, inside its 60-tick window.
        assertTrue(TelekinesisManager.grabTarget(player));
        // The second grab takes the same titan, which is now the grabbed entity.
        assertEquals(held, TelekinesisManager.getGrabbedEntity(player));
        assertTrue(TelekinesisManager.launchHeld(player));
        host.tick(40);
        // A second titan is moved to where the launched one is 40 ticks in, and one more tick lets
        // the strike land.
        TitanEntity victim = targetAhead();
        victim.moveTo(held.getX(), held.getY(), held.getZ(), 0f, 0f);
        float health = victim.getHealth();
        host.tick(1);
        assertTrue(victim.getHealth() < health);
    }

    @Test
    void spineRepliesDoNotAnswerEachOther() {
        TitanEntity struck = targetAhead();
        TitanEntity striker = targetAhead();
        for (TitanEntity titan : List.of(struck, striker)) {
            // Both titans get the Lastedge buff with the CONTACT_SPINES flag for 200 ticks.
            BuffManager.apply(titan, SpellDefinition.LASTEDGE, 200, new BuffManager.Spec().flag(BuffManager.Flag.CONTACT_SPINES));
        }
        float struckHealth = struck.getHealth();
        float strikerHealth = striker.getHealth();
        // One mob attack of 1 damage: the struck titan loses 1, and the striker loses 3 from a
        // single spine reply. The striker's own spines do not answer that reply, so the struck
        // titan loses nothing more.
        struck.hurt(struck.damageSources().mobAttack(striker), 1F);
        assertEquals(struckHealth - 1F, struck.getHealth(), 1e-3);
        assertEquals(strikerHealth - 3F, striker.getHealth(), 1e-3, "one spine reply, none back");
    }

    @Test
    void neverlostKeepsAnotherSeekersPedestalAmuletDark() {
        // The display stands five blocks along +z from the player.
        BlockPos at = player.blockPosition().offset(0, 0, 5);
        host.overworld().setBlock(at, ModBlocks.RELIC_DISPLAY.get().defaultBlockState(), 3);
        try {
            RelicDisplayBlockEntity display = (RelicDisplayBlockEntity) host.overworld().getBlockEntity(at);
            ItemStack amulet = new ItemStack(ModItems.amulet(TitanDefinition.CALIBAN));
            display.setRelic(amulet);
            // A signal counts as this pedestal's when its exact point is within 1 block of the
            // block centre.
            assertTrue(Neverlost.search(host.overworld(), player).signals().stream()
                    .anyMatch(s -> s.exact().distanceTo(Vec3.atCenterOf(at)) < 1), "an unbonded amulet signals");
            // Bonds the amulet to a random UUID named Other, so it belongs to a Seeker other than
            // the searcher.
            AmuletBond.bindTo(amulet, UUID.randomUUID(), "Other");
            display.setRelic(amulet);
            Neverlost.Result result = Neverlost.search(host.overworld(), player);
            assertTrue(result.signals().stream().noneMatch(s -> s.exact().distanceTo(Vec3.atCenterOf(at)) < 1));
            // The last ignored entry carries the privacy reason for this pedestal.
            assertEquals("pedestal amulet bonded to another Seeker (privacy)", result.ignored().getLast().reason());
        } finally {
            host.overworld().setBlock(at, Blocks.AIR.defaultBlockState(), 3);
        }
    }
}
