/*
 * Defines an unbreakable sword that holds a single Lindorm amulet. A boolean under EXTRACTED_TAG
 * in the stack's custom data records whether the amulet has already been taken. The first
 * right-click sets that flag on the server, gives the amulet, and plays a message and a sound.
 * Every later use passes. The tooltip reads the same flag, and the attack modifiers set fixed
 * main-hand damage and speed.
 */
package com.jalmerel.item;

import com.jalmerel.registry.ModItems;
import com.jalmerel.titan.TitanDefinition;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.Unbreakable;
import net.minecraft.world.level.Level;

public final class SwordOfSaintGeorgeItem extends SwordItem {
    public static final float BASE_DAMAGE = 10.0F;
    /**
     * The key is read from CUSTOM_DATA. A missing key reads as false, so a new sword counts as not
     * yet extracted.
     */
    private static final String EXTRACTED_TAG = "LindormExtracted";

    public SwordOfSaintGeorgeItem(Tier tier, Properties properties) {
        // The unbreakable component is added to the properties here, so every stack of this item
        // is created unbreakable.
        super(tier, properties.component(DataComponents.UNBREAKABLE, new Unbreakable(true)));
    }

    public static boolean isExtracted(ItemStack stack) {
        // Falling back to EMPTY gives an empty tag when there is no custom data, and getBoolean
        // then returns false.
        CustomData customData = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        return customData.copyTag().getBoolean(EXTRACTED_TAG);
    }

    public static void setExtracted(ItemStack stack, boolean extracted) {
        // update edits a copy of the existing tag and writes it back, so any other custom-data
        // keys are kept.
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putBoolean(EXTRACTED_TAG, extracted));
    }

    /**
     * The -2.4 speed modifier, added to the player's base attack speed of 4.0, gives 1.6 attacks
     * per second. Both modifiers apply only in the main hand.
     */
    @Override
    public ItemAttributeModifiers getDefaultAttributeModifiers(ItemStack stack) {
        // Together with the player's base attack damage of 1 this gives BASE_DAMAGE.
        return ItemAttributeModifiers.builder()
                .add(Attributes.ATTACK_DAMAGE, new AttributeModifier(BASE_ATTACK_DAMAGE_ID,
                        9.0D,
                        AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND)
                .add(Attributes.ATTACK_SPEED, new AttributeModifier(BASE_ATTACK_SPEED_ID, -2.4D,
                        AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND)
                .build();
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Once extracted, the sword passes on both sides, so a right-click does nothing further.
        if (isExtracted(stack)) {
            return InteractionResultHolder.pass(stack);
        }
        // Only the server changes the flag and hands out the amulet; the client goes straight to
        // the success result.
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer) {
            // The flag is set before the amulet is created, so the same stack cannot yield a
            // second amulet.
            setExtracted(stack, true);
            ItemStack lindormAmulet = new ItemStack(ModItems.amulet(TitanDefinition.LINDORM));
            // add returns false when the amulet does not fit, and the amulet is then dropped at
            // the player.
            if (!serverPlayer.getInventory().add(lindormAmulet)) {
                serverPlayer.drop(lindormAmulet, false);
            }
            serverPlayer.displayClientMessage(Component.translatable("message.huntik.lindorm_extracted"), true);
            level.playSound(null, serverPlayer.blockPosition(), SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 1.0F, 1.2F);
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // The tooltip follows the same flag that use checks.
        if (isExtracted(stack)) {
            tooltip.add(Component.translatable("item.huntik.sword_of_saint_george.extracted").withStyle(ChatFormatting.DARK_GRAY));
        } else {
            tooltip.add(Component.translatable("item.huntik.sword_of_saint_george.unextracted").withStyle(ChatFormatting.GOLD));
        }
    }
}
