/*
 * Handles the player's side of spells: learning them from books and casting them through gates,
 * energy and per-spell dispatch. learn() turns a held book into the spell item, either for a new
 * spell or to recover a lost item for a known one. cast() applies its checks in a fixed order
 * before any energy is spent: petrification, learned (skipped for stored casts), the Amazon
 * challenge, cooldown, the Newlife precondition, silence and power drain. It then spends energy
 * and picks the spell's handler. An immediate failure refunds the energy and skips the cooldown;
 * success starts the cooldown and fires the quest, Atlantis and heart hooks. Animated spells move
 * their effect into a SpellCastAnimations release callback, which refunds on its own if the effect
 * fails later.
 */
package com.jalmerel.spell;

import com.jalmerel.advancement.HuntikCriteria;
import com.jalmerel.amazon.AmazonQueen;
import com.jalmerel.artifact.heart.HeartPower;
import com.jalmerel.artifact.heart.PowerDrain;
import com.jalmerel.atlantis.AtlantisEvents;
import com.jalmerel.batalha.MosaicBlock;
import com.jalmerel.entity.SpellProjectileEntity;
import com.jalmerel.item.SpellItem;
import com.jalmerel.nostradamus.TowerGuardians;
import com.jalmerel.quest.QuestEvents;
import com.jalmerel.registry.ModItems;
import com.jalmerel.seeker.SeekerData;
import com.jalmerel.seeker.SeekerManager;
import com.jalmerel.spell.catalog.BuffManager;
import com.jalmerel.spell.catalog.CatalogSpells;
import com.jalmerel.titan.gaze.Petrification;

import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class SpellCasting {
    /**
     * 160 ticks is eight seconds at twenty ticks per second.
     */
    public static final int HYPERSTRIDE_DURATION_TICKS = 160;

    private SpellCasting() {
    }

    /**
     * A known spell with its item still present only gets a message and keeps the book. A known
     * spell without the item consumes the book to restore the item. An unknown spell consumes the
     * book only if tryLearnSpell succeeds.
     */
    public static void learn(ServerPlayer player, InteractionHand hand, SpellDefinition spell) {
        if (SeekerManager.knowsSpell(player, spell)) {
            if (hasSpellItem(player, spell)) {
                player.displayClientMessage(
                        Component.translatable(
                                "message.huntik.spell.already_learned",
                                spell.displayName()),
                        true);
                return;
            }
            consumeBookForSpell(player, hand, spell);
            player.displayClientMessage(
                    Component.translatable(
                            "message.huntik.spell.recovered",
                            spell.displayName()),
                    false);
        } else if (SeekerManager.tryLearnSpell(player, spell)) {
            consumeBookForSpell(player, hand, spell);
            player.displayClientMessage(
                    Component.translatable(
                            "message.huntik.spell.learned",
                            spell.displayName()),
                    false);
        }
    }

    /**
     * Consumes one book (creative players keep theirs) and hands the player
     * the spell item, dropping it if the inventory is full.
     */
    private static void consumeBookForSpell(ServerPlayer player, InteractionHand hand, SpellDefinition spell) {
        ItemStack studied = player.getItemInHand(hand);
        ItemStack replacement = new ItemStack(ModItems.spell(spell));
        if (!player.getAbilities().instabuild) {
            // When the last book is used up, the spell item takes its hand slot directly;
            // otherwise it goes to the inventory. Creative players keep the book and still receive
            // the item.
            studied.shrink(1);
            if (studied.isEmpty()) {
                player.setItemInHand(hand, replacement);
                replacement = ItemStack.EMPTY;
            }
        }
        // add reports false when the item could not be fully placed, and the stack is then dropped
        // at the player.
        if (!replacement.isEmpty() && !player.getInventory().add(replacement)) {
            player.drop(replacement, false);
        }
        // Pushes the changed slots to the client's open menu.
        player.containerMenu.broadcastChanges();
        player.level().playSound(null, player.blockPosition(),
                SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 0.8F, 1.25F);
    }

    /** Whether the player has the spell item in inventory, quick access, ender chest or on the cursor. */
    public static boolean hasSpellItem(ServerPlayer player, SpellDefinition spell) {
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            if (isSpellItem(player.getInventory().getItem(slot), spell)) {
                return true;
            }
        }
        SeekerData data = SeekerManager.data(player);
        // Quick access is checked as a fixed seven slots.
        for (int slot = 0; slot < 7; slot++) {
            if (isSpellItem(data.quickAccessItem(slot), spell)) {
                return true;
            }
        }
        PlayerEnderChestContainer enderChest = player.getEnderChestInventory();
        for (int slot = 0; slot < enderChest.getContainerSize(); slot++) {
            if (isSpellItem(enderChest.getItem(slot), spell)) {
                return true;
            }
        }
        // The stack held on the cursor also counts, so an item being moved in a menu is not
        // treated as lost.
        return isSpellItem(player.containerMenu.getCarried(), spell);
    }

    private static boolean isSpellItem(ItemStack stack, SpellDefinition spell) {
        return !stack.isEmpty()
                && stack.getItem() instanceof SpellItem spellItem
                && spellItem.spell() == spell;
    }

    public static void cast(ServerPlayer player, SpellDefinition spell) {
        cast(player, spell, false);
    }

    /**
     * Cast a stored spell. Uses the same energy and cooldown, but skips the
     * check that the spell has been learned.
     */
    public static void castStored(ServerPlayer player, SpellDefinition spell) {
        cast(player, spell, true);
    }

    private static void cast(ServerPlayer player, SpellDefinition spell, boolean stored) {
        if (Petrification.isPetrified(player)) {
            return;
        }
        if (!stored && !SeekerManager.knowsSpell(player, spell)) {
            player.displayClientMessage(
                    Component.translatable(
                            "message.huntik.spell.not_learned",
                            spell.displayName()),
                    true);
            return;
        }
        if (AmazonQueen.challengerHeldBack(player, false)) {
            return;
        }
        // Rounds remaining ticks up to whole seconds: 21 ticks gives (21 + 19) / 20 = 2, and a
        // single tick shows 1.
        long remainingCooldown = SeekerManager.remainingSpellCooldown(player, spell);
        if (remainingCooldown > 0L) {
            long seconds = Math.max(1L, (remainingCooldown + 19L) / 20L);
            player.displayClientMessage(
                    Component.translatable("message.huntik.spell.cooldown", seconds),
                    true);
            return;
        }
        // Looked up only for Newlife. An empty result means no Titan cooldown could be cleared, so
        // the cast is refused before any energy is spent.
        Optional<String> relevantTitanKey = spell == SpellDefinition.NEWLIFE
                ? SeekerManager.relevantTitanCooldown(player)
                : Optional.empty();
        if (spell == SpellDefinition.NEWLIFE && relevantTitanKey.isEmpty()) {
            player.displayClientMessage(
                    Component.translatable("message.huntik.spell.newlife.no_titan_cooldown"),
                    true);
            return;
        }
        if (BuffManager.hasFlag(player, BuffManager.Flag.SILENCED)) {
            player.displayClientMessage(
                    Component.literal("Your magic is sealed by Banebound."), true);
            return;
        }
        if (PowerDrain.refuse(player)) {
            return;
        }
        // HeartPower may adjust the base cost. Each refund recomputes it at refund time rather
        // than reusing this value.
        int energyCost = HeartPower.energyCost(player, spell.energyCost());
        // When energy cannot be consumed, the cast ends here with nothing spent and no cooldown.
        if (!SeekerManager.consumeEnergy(player, energyCost)) {
            return;
        }
        // From here energy has been spent; any handler that sets cast to false gets it back below.
        TowerGuardians.magic(player);
        // Only offensive spells break cover.
        if (spell.offensive()) {
            BuffManager.breakCover(player);
        }
        // cast false means refund and no cooldown. animated means the effect and its visuals are
        // deferred, so the generic visuals after the switch are skipped.
        boolean cast = true;
        boolean animated = false;
        switch (spell) {
            // cast stays true, so the cooldown starts now even though the projectile fires after
            // the windup; a failed release refunds energy but keeps the cooldown.
            case BOLTFLARE, RAYPULSE, AUGERFROST, NULLCURSE, DARKWAVE, TOUCHRAM -> {
                // Animated projectiles resolve at the release tick; failure refunds.
                animated = true;
                cast = true;
                SpellCastAnimations.cast(player, spell,
                        () -> releaseAnimatedCast(player, spell));
            }
            case POWERSTRIDE, STRIKEMODE, OVERMODE, BLADEWAVE, EARTHRIFT, BRISTLEBIND, BUBBLELIFT,
                    ARMORBRAND, ARMORFORGE, TARGETFIND -> {
                // begin returns null to refuse outright; otherwise it returns an Action whose run
                // reports whether the effect happened.
                NewSpells.Action action = NewSpells.begin(player, spell, null);
                if (action == null) {
                    cast = false;
                } else if (SpellCastAnimations.animated(spell)) {
                    animated = true;
                    SpellCastAnimations.cast(player, spell, () -> {
                        if (action.run()) {
                            SpellSoundscape.cast(player.serverLevel(), player, spell);
                        } else {
                            SeekerManager.restoreEnergy(player,
                                    HeartPower.energyCost(player, spell.energyCost()));
                        }
                    });
                } else {
                    // Without an animation the action runs now, and its result alone decides the
                    // refund.
                    cast = action.run();
                }
            }
            // Darkvoid fires its projectile at once, with no windup.
            case DARKVOID -> cast = castProjectile(player, spell);
            case DRAGONFIST -> SeekerManager.armDragonfist(player);
            case HYPERSTRIDE -> HyperstrideManager.activate(player, HYPERSTRIDE_DURATION_TICKS);
            case HONORGUARD -> SeekerManager.activateHonorguard(player);
            case FEATHERDROP -> SeekerManager.activateFeatherdrop(player);
            case NEWLIFE -> {
                // Clears one relevant Titan cooldown; refunds if nothing was cleared.
                if (relevantTitanKey.isPresent()
                        && SeekerManager.clearRelevantTitanCooldown(player, relevantTitanKey.get())) {
                    player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 100, 1));
                    HuntikCriteria.fire(player, "newlife");
                } else {
                    cast = false;
                }
            }
            case EVERFIGHT -> {
                SeekerManager.activateEverfight(player);
            }
            // Sneaking toggles self-flight and always counts as a cast; otherwise the cast only
            // counts if a target was grabbed.
            case TELEKINESIS -> {
                if (player.isShiftKeyDown() || player.isCrouching()) {
                    TelekinesisManager.toggleSelfFlight(player);
                } else {
                    cast = TelekinesisManager.grabTarget(player);
                    if (!cast) {
                        player.displayClientMessage(
                                Component.translatable("message.huntik.telekinesis.no_target"),
                                true);
                    }
                }
            }
            case FARSLIP -> cast = FarslipManager.unlockTarget(player);
            case FRIENDFACE -> cast = FriendfaceManager.disguiseAsTarget(player);
            case HIDESIGHT -> cast = HidesightManager.concealTarget(player);
            case BREAKSPELL -> {
                MosaicBlock.onBreakspell(player);
                TowerGuardians.breakspell(player);
                BreakspellManager.cleanseTarget(player);
            }
            case POWERSCAN -> PowerscanManager.reveal(player);
            default -> {
                // Catalog spells: animated ones release after the windup,
                // the rest run immediately.
                if (CatalogSpells.handles(spell)) {
                    NewSpells.Action action = CatalogSpells.begin(player, spell, null);
                    if (action == null) {
                        cast = false;
                    } else if (SpellCastAnimations.animated(spell)) {
                        animated = true;
                        SpellCastAnimations.cast(player, spell, () -> {
                            if (action.run()) {
                                SpellSoundscape.cast(player.serverLevel(), player, spell);
                            } else {
                                SeekerManager.restoreEnergy(player,
                                        HeartPower.energyCost(player, spell.energyCost()));
                            }
                        });
                    } else {
                        cast = action.run();
                    }
                }
            }
        }
        // The refund uses the same HeartPower calculation as the original charge.
        if (!cast) {
            SeekerManager.restoreEnergy(player, HeartPower.energyCost(player, spell.energyCost()));
            return;
        }
        // Cooldown and hooks run only for casts that succeeded or were deferred.
        SeekerManager.startSpellCooldown(player, spell);
        QuestEvents.onSpellUsed(player, spell);
        AtlantisEvents.onSpellCast(player);
        HeartPower.onSpellCast(player, spell);
        // Immediate spells get their VFX here, plus a visual-only animation with no deferred
        // release.
        if (!animated) {
            SpellVfx.cast(player, spell);
            SpellCastAnimations.visual(player, spell);
        }
        player.displayClientMessage(
                Component.translatable(
                        "message.huntik.spell.cast",
                        spell.displayName()),
                true);
    }

    /**
     * Fires an animated projectile spell at its release tick, refunding the
     * energy if no projectile could be spawned. Dead or disconnected casters
     * release nothing.
     */
    private static void releaseAnimatedCast(ServerPlayer player, SpellDefinition spell) {
        // Runs at the end of the windup; a caster who died or disconnected meanwhile gets no
        // effect and no refund.
        if (!player.isAlive() || player.hasDisconnected()) {
            return;
        }
        // Touchram shoves its target before the shared projectile hook runs.
        if (spell == SpellDefinition.TOUCHRAM) {
            TouchramManager.ram(player);
        }
        if (castProjectile(player, spell)) {
            SpellVfx.cast(player, spell);
            SpellCastAnimation animation = SpellCastAnimation.forSpell(spell);
            if (animation != null) {
                SpellCastAnimations.handParticles(player.serverLevel(), player, animation, 5);
            }
        } else {
            SeekerManager.restoreEnergy(player, HeartPower.energyCost(player, spell.energyCost()));
        }
    }

    /**
     * Spawn a projectile spell's bolt. A consumed Doublespell fires a second
     * bolt offset sideways along the same rotation.
     */
    private static boolean castProjectile(ServerPlayer player, SpellDefinition spell) {
        // Non-projectile spells count as success without spawning anything.
        if (!spell.isProjectile()) {
            return true;
        }
        ServerLevel level = player.serverLevel();
        SpellProjectileEntity first = SpellEffects.spawnProjectile(level, player, spell, 1.0F);
        if (first == null) {
            return false;
        }
        // Spawns 0.1 below eye height along the player's rotation at speed 3.2 with no spread.
        first.setPos(player.getX(), player.getEyeY() - 0.1, player.getZ());
        first.shootFromRotation(player, player.getXRot(), player.getYRot(), 0.0F, 3.2F, 0.0F);
        boolean added = level.addFreshEntity(first);
        // Doublespell is only consumed once the first bolt was added, since the || stops
        // evaluating when add fails.
        if (!added || !CatalogSpells.Doublespell.consume(player, spell)) {
            return added;
        }
        SpellProjectileEntity second = SpellEffects.spawnProjectile(level, player, spell, 1.0F);
        if (second != null) {
            Vec3 look = player.getLookAngle();
            // Horizontal perpendicular to the look, scaled to 0.45: looking along +Z gives (-0.45,
            // 0, 0), so the second bolt starts 0.45 blocks toward +X.
            Vec3 right = new Vec3(
                    -look.z, 0.0, look.x).normalize().scale(0.45);
            second.setPos(player.getX() - right.x, player.getEyeY() - 0.1, player.getZ() - right.z);
            second.shootFromRotation(player, player.getXRot(), player.getYRot(), 0.0F, 3.2F, 0.0F);
            level.addFreshEntity(second);
        }
        // The result reflects only the first bolt; a second bolt that fails to spawn does not
        // cause a refund.
        return added;
    }
}
