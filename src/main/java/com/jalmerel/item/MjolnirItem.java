/*
 * Defines a heavy main-hand weapon item whose right-click hold drives a charge session kept in
 * MjolnirCharge. On the server, use refuses the hold while the artifact cooldown from
 * MjolnirArtifact is running, while a MjolnirCharge lock is counting down or while the player is
 * assisting. Otherwise the hold starts, and onUseTick begins a session once it has lasted 10
 * ticks. releaseUsing hands the session to MjolnirCharge.release, and onStopUsing interrupts any
 * session still open. The stack's instance id, which MjolnirArtifact uses, is assigned lazily
 * while the item sits in an inventory.
 */
package com.jalmerel.item;

import com.jalmerel.artifact.mjolnir.MjolnirArtifact;
import com.jalmerel.artifact.mjolnir.MjolnirCharge;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;

/**
 * Mjolnir, a legendary melee artifact.
 * <ul>
 *   <li>Main-hand attack damage, attack speed and knockback modifiers.</li>
 *   <li>Only the Loyalty enchantment is supported.</li>
 *   <li>Never despawns ({@link #getEntityLifespan} override).</li>
 *   <li>Hold-to-charge ({@link #use} → {@link #releaseUsing}) drives {@link MjolnirCharge}.</li>
 * </ul>
 */
public final class MjolnirItem extends Item {

    /**
     * Own id for the knockback modifier, while damage and speed reuse the base ids inherited from
     * Item, so those two replace the usual weapon base values in the tooltip and stat calculation.
     */
    private static final ResourceLocation KNOCKBACK_ID =
            ResourceLocation.fromNamespaceAndPath("huntik", "mjolnir_knockback");

    public MjolnirItem(Properties props) {
        // With the player's base attack damage of 1 and attack speed of 4, these modifiers give 10
        // damage and 0.75 attacks per second (4 - 3.25), plus 1.6 extra knockback, all only while
        // held in the main hand.
        super(props.attributes(ItemAttributeModifiers.builder()
                .add(Attributes.ATTACK_DAMAGE,
                        new AttributeModifier(BASE_ATTACK_DAMAGE_ID, 9.0,
                                AttributeModifier.Operation.ADD_VALUE),
                        EquipmentSlotGroup.MAINHAND)
                .add(Attributes.ATTACK_SPEED,
                        new AttributeModifier(BASE_ATTACK_SPEED_ID, -3.25,
                                AttributeModifier.Operation.ADD_VALUE),
                        EquipmentSlotGroup.MAINHAND)
                .add(Attributes.ATTACK_KNOCKBACK,
                        new AttributeModifier(KNOCKBACK_ID, 1.6,
                                AttributeModifier.Operation.ADD_VALUE),
                        EquipmentSlotGroup.MAINHAND)
                .build()));
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);

        // Refuse on cooldown.
        if (player instanceof ServerPlayer sp) {
            // Ticks left on this stack's artifact cooldown, read through the server; zero or less
            // means it is ready.
            long remaining = MjolnirArtifact.cooldown(sp.getServer(), stack);
            if (remaining > 0L) {
                // Mirrors the remaining ticks onto the vanilla item cooldown so the hotbar overlay
                // matches the refusal.
                sp.getCooldowns().addCooldown(this, (int) remaining);
                // Rounds ticks up to whole seconds for the message: 21 ticks gives (21 + 19) / 20
                // = 2, and 20 ticks gives 1.
                sp.displayClientMessage(Component.translatable(
                        "message.huntik.mjolnir.recharging", (remaining + 19L) / 20L)
                        .withStyle(ChatFormatting.GRAY), true);
                // Failing here keeps the hold from starting, so onUseTick never runs and no
                // session begins.
                return InteractionResultHolder.fail(stack);
            }
            // Still locked out, or currently assisting?
            if (MjolnirCharge.lockLeft(sp) > 0L || MjolnirCharge.isAssisting(sp))
                return InteractionResultHolder.fail(stack);
        }

        // The client skips every gate above and always starts using, so any refusal is decided
        // only on the server.
        player.startUsingItem(hand);
        return InteractionResultHolder.consume(stack);
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity livingEntity) {
        // Effectively unlimited: usable as long as right-click is held.
        return 72000;
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.NONE;
    }

    /**
     * The tick count is derived as the full duration minus the remaining ticks, so the comparison
     * below matches exactly once per hold, and never if right-click is released earlier.
     */
    @Override
    public void onUseTick(Level level, LivingEntity living, ItemStack stack, int remaining) {
        if (!(living instanceof ServerPlayer sp)) return;
        // Kick off the charge session after 10 ticks of holding.
        if (getUseDuration(stack, living) - remaining == 10) {
            MjolnirCharge.begin(sp, stack);
        }
    }

    @Override
    public void releaseUsing(ItemStack stack, Level level, LivingEntity living, int timeLeft) {
        if (!(living instanceof ServerPlayer sp)) return;
        // Called on every server-side release, including holds too short to have reached begin.
        MjolnirCharge.release(sp);
    }

    @Override
    public void onStopUsing(ItemStack stack, LivingEntity living, int timeLeft) {
        // Interrupt any running charge session when use stops.
        if (!(living instanceof ServerPlayer sp)) return;
        // A session is looked up by the player's UUID rather than through the stack, so it is
        // found even if the held stack changed.
        MjolnirCharge.Session s = MjolnirCharge.session(sp.getUUID());
        if (s != null) MjolnirCharge.interrupt(s, "message.huntik.mjolnir.interrupted");
    }

    @Override
    public boolean hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        // Client calls return true without particles, so the spark effect is only sent from the
        // server.
        if (!(attacker.level() instanceof ServerLevel level)) return true;
        // Four spark particles at 60% of the target's height, spread 0.2 blocks on each axis with
        // speed 0.05.
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                target.getX(), target.getY(0.6), target.getZ(), 4, 0.2, 0.2, 0.2, 0.05);
        return true;
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        // Ids are only written on the server, so clients receive them through normal stack
        // syncing.
        if (level.isClientSide) return;
        // Give stacks without an instance id one retroactively.
        if (MjolnirArtifact.instanceId(stack) == null) MjolnirArtifact.ensureId(stack);
    }

    @Override
    public boolean isEnchantable(ItemStack stack) {
        // Keeps the item out of the enchanting table, while the two overrides below still let
        // books apply Loyalty.
        return false;
    }

    @Override
    public boolean isBookEnchantable(ItemStack stack, ItemStack book) {
        return true;
    }

    @Override
    public boolean supportsEnchantment(ItemStack stack, Holder<Enchantment> enchantment) {
        return enchantment.is(Enchantments.LOYALTY);
    }

    @Override
    public int getEntityLifespan(ItemStack stack, Level level) {
        // Lifespan is in ticks for the dropped item entity.
        return Integer.MAX_VALUE;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context,
                                List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("item.huntik.mjolnir.tooltip")
                .withStyle(ChatFormatting.GRAY));
        // Second line is darker and italic, which separates it from the gray description line.
        tooltip.add(Component.translatable("item.huntik.mjolnir.tooltip2")
                .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
    }
}
