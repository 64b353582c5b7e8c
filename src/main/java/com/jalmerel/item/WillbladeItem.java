package com.jalmerel.item;

import com.jalmerel.registry.ModItems;
import com.jalmerel.titan.TitanDefinition;

import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.Unbreakable;
import net.minecraft.world.level.Level;

/**
 * The willblade: an unbreakable sword with a hilt slot for a single amulet.
 *
 * <h3>Titan bond and the amulet slot</h3>
 * <p>New willblades carry a Pendragon titan bond by default, so {@link #getSlottedTitan} returns
 * {@link TitanDefinition#PENDRAGON} until the slot is changed. The slotted titan's basic damage is
 * added to the attack damage in {@link #getDefaultAttributeModifiers}.
 *
 * <p>All slot state lives on the stack as {@code minecraft:custom_data}; slotting an amulet
 * overwrites whatever was in the hilt.
 */
public final class WillbladeItem extends SwordItem
{
    public static final float BASE_DAMAGE = 20.0F;

    private static final String SLOTTED_AMULET_KEY = "SlottedAmulet";
    private static final String SLOTTED_TITAN_KEY = "SlottedTitan";

    public WillbladeItem(Tier tier, Properties properties)
    {
        // Every willblade built through this constructor starts with the Pendragon bond in its
        // custom data; an empty stack or a stack whose custom data was replaced has no bond, and
        // getSlottedTitan returns null for it.
        super(tier, properties.component(DataComponents.UNBREAKABLE, new Unbreakable(true))
                .component(DataComponents.CUSTOM_DATA, defaultSlottedTitanData()));
    }

    private static CustomData defaultSlottedTitanData()
    {
        CompoundTag tag = new CompoundTag();
        tag.putString(SLOTTED_TITAN_KEY, TitanDefinition.PENDRAGON.id());
        return CustomData.of(tag);
    }

    /** The titan bonded into this willblade, or null if the hilt is empty/invalid. */
    public static TitanDefinition getSlottedTitan(ItemStack stack)
    {
        if (stack.isEmpty())
        {
            return null;
        }
        CustomData customData = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        if (customData.contains(SLOTTED_TITAN_KEY))
        {
            // An id that no titan matches is treated like an empty hilt and yields null, not an
            // exception.
            return TitanDefinition.byId(customData.copyTag().getString(SLOTTED_TITAN_KEY)).orElse(null);
        }
        return null;
    }

    /**
     * The amulet item in this willblade's slot. Without a stored amulet this falls back to the
     * amulet of a bonded casterwill titan, otherwise {@link ItemStack#EMPTY}.
     */
    public static ItemStack getSlottedAmulet(ItemStack stack, HolderLookup.Provider registries)
    {
        if (stack.isEmpty())
        {
            return ItemStack.EMPTY;
        }
        CustomData customData = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        if (customData.contains(SLOTTED_AMULET_KEY))
        {
            // A stored amulet wins even when the titan key points at something else; an empty
            // compound parses to ItemStack.EMPTY.
            return ItemStack.parseOptional(registries, customData.copyTag().getCompound(SLOTTED_AMULET_KEY));
        }
        // With no stored amulet, the default Pendragon bond shows an amulet only if Pendragon is
        // casterwill.
        TitanDefinition titan = getSlottedTitan(stack);
        if (titan != null && titan.isCasterwill())
        {
            return new ItemStack(ModItems.amulet(titan));
        }
        return ItemStack.EMPTY;
    }

    /**
     * Slots an amulet item into the hilt, overwriting whatever was there, and derives the
     * matching titan bond from a titan amulet. A null or empty amulet clears both the slot and
     * the bond.
     */
    public static void setSlottedAmulet(ItemStack stack, ItemStack amulet, HolderLookup.Provider registries)
    {
        // Both keys change inside one update, so the slot and the bond are never written half-way.
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag ->
        {
            if (amulet == null || amulet.isEmpty())
            {
                tag.remove(SLOTTED_AMULET_KEY);
                tag.remove(SLOTTED_TITAN_KEY);
            }
            else
            {
                // A non-titan amulet replaces the stored item but leaves any earlier titan bond in
                // place, so the bond can outlive its amulet.
                tag.put(SLOTTED_AMULET_KEY, amulet.save(registries));
                if (amulet.getItem() instanceof TitanAmuletItem titanAmulet)
                {
                    tag.putString(SLOTTED_TITAN_KEY, titanAmulet.titan().id());
                }
            }
        });
    }

    /**
     * A willblade with the given titan's amulet slotted in; the matching titan bond is derived
     * from the amulet. A null or non-casterwill titan leaves the default willblade.
     */
    public static ItemStack createWithAmulet(HolderLookup.Provider registries, TitanDefinition titan)
    {
        ItemStack stack = new ItemStack(ModItems.WILLBLADE.get());
        if (titan != null && titan.isCasterwill())
        {
            // The stack already carries the default Pendragon bond; slotting the amulet overwrites
            // it with this titan's id.
            setSlottedAmulet(stack, new ItemStack(ModItems.amulet(titan)), registries);
        }
        return stack;
    }

    @Override
    public ItemAttributeModifiers getDefaultAttributeModifiers(ItemStack stack)
    {
        TitanDefinition titan = getSlottedTitan(stack);
        // The slotted titan's basic damage adds directly to the sword damage; with no titan the
        // bonus is zero.
        double titanBonus = titan != null ? titan.basicDamage() : 0.0;
        return ItemAttributeModifiers.builder()
                .add(
                        Attributes.ATTACK_DAMAGE,
                        new AttributeModifier(
                                BASE_ATTACK_DAMAGE_ID,
                                BASE_DAMAGE - 1.0 + titanBonus,
                                AttributeModifier.Operation.ADD_VALUE),
                        EquipmentSlotGroup.MAINHAND)
                .add(
                        Attributes.ATTACK_SPEED,
                        new AttributeModifier(
                                BASE_ATTACK_SPEED_ID, -2.4, AttributeModifier.Operation.ADD_VALUE),
                        EquipmentSlotGroup.MAINHAND)
                .build();
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand)
    {
        // Right-click does nothing itself, so other handlers and the offhand still get a turn.
        return InteractionResultHolder.pass(player.getItemInHand(hand));
    }

    /** Client-side renderer and arm pose for the willblade. */
    public void initializeClient(java.util.function.Consumer<net.neoforged.neoforge.client.extensions.common.IClientItemExtensions> consumer)
    {
        consumer.accept(new net.neoforged.neoforge.client.extensions.common.IClientItemExtensions()
        {
            private com.jalmerel.client.render.WillbladeItemRenderer renderer;

            @Override
            public net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer getCustomRenderer()
            {
                // The renderer is created on first use, so it is only built when the client
                // actually asks for it.
                if (renderer == null)
                {
                    renderer = new com.jalmerel.client.render.WillbladeItemRenderer();
                }
                return renderer;
            }

            @Override
            public net.minecraft.client.model.HumanoidModel.ArmPose getArmPose(
                    net.minecraft.world.entity.LivingEntity entityLiving,
                    net.minecraft.world.InteractionHand hand,
                    net.minecraft.world.item.ItemStack itemStack)
            {
                return com.jalmerel.client.SwordBlockClient.blockArmPose(entityLiving, hand);
            }
        });
    }

    /** Opens the amulet slot menu for the willblade the player is holding. */
    public static void openAmuletSlot(ServerPlayer player)
    {
        // Determine which hand holds the willblade and pass that to the menu on both sides.
        boolean mainWillblade = player.getMainHandItem().getItem() instanceof WillbladeItem;
        // The main hand is checked first, so when both hands hold a willblade the menu opens on
        // the main-hand one.
        if (!mainWillblade && !(player.getOffhandItem().getItem() instanceof WillbladeItem))
        {
            // The true flag shows the message on the action bar, not in chat.
            player.displayClientMessage(
                    Component.translatable("message.huntik.willblade_not_held"), true);
            return;
        }

        player.openMenu(
                new SimpleMenuProvider(
                        (windowId, inventory, p) ->
                                new com.jalmerel.menu.WillbladeMenu(windowId, inventory, mainWillblade),
                        Component.translatable("container.huntik.willblade")),
                buf -> buf.writeBoolean(mainWillblade));
    }

    @Override
    @SuppressWarnings("deprecation")
    public void appendHoverText(ItemStack stack, TooltipContext context, java.util.List<Component> tooltipComponents, net.minecraft.world.item.TooltipFlag tooltipFlag)
    {
        TitanDefinition titan = getSlottedTitan(stack);
        if (titan != null)
        {
            tooltipComponents.add(Component.translatable("item.huntik.willblade.slotted_titan", titan.displayName()).withStyle(ChatFormatting.GOLD));
            // The bonus is cast to int for display, so any fractional damage is dropped from the
            // tooltip.
            tooltipComponents.add(Component.translatable("item.huntik.willblade.titan_bonus", (int) titan.basicDamage()).withStyle(ChatFormatting.GREEN));
        }
        else
        {
            tooltipComponents.add(Component.translatable("item.huntik.willblade.empty_slot").withStyle(ChatFormatting.GRAY));
        }
    }
}
