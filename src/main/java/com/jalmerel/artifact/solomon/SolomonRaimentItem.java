/*
 * An armor item drawn through GeckoLib, built with one of two Raiment sets that defaults to
 * SOLOMON. The set's model string feeds both the armor model location in the "huntik" namespace
 * and the tooltip translation key. Each render provider builds its armor renderer on its first
 * request and reuses it afterwards. No animation controllers are registered, so the instance cache
 * is the only GeckoLib state kept.
 */
package com.jalmerel.artifact.solomon;

import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.client.GeoRenderProvider;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * A piece of a Raiment armor set, rendered through GeckoLib. Each piece
 * belongs to one {@link Set}, which picks its model and tooltip.
 */
public final class SolomonRaimentItem extends ArmorItem implements GeoItem {

    /** Which Raiment a given piece belongs to. */
    public enum Set {
        SOLOMON("solomon_raiment"),
        SHEBA("sheba_raiment");

        /**
         * Bare path fragment. For SHEBA, model() gives huntik:armor/sheba_raiment and the tooltip
         * key becomes item.huntik.sheba_raiment.tooltip.
         */
        final String model;

        Set(String model) {
            this.model = model;
        }

        /** The armor model location of this set. */
        public ResourceLocation model() {
            return ResourceLocation.fromNamespaceAndPath("huntik", "armor/" + model);
        }
    }

    /**
     * Built in the field initializer from this item instance, so each constructed item owns one
     * cache, returned by getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private final Set set;

    public SolomonRaimentItem(Holder<ArmorMaterial> material, ArmorItem.Type slot, Properties props) {
        // The three-argument form gives a Solomon piece, matching the static model() below.
        this(material, slot, props, Set.SOLOMON);
    }

    public SolomonRaimentItem(Holder<ArmorMaterial> material, ArmorItem.Type slot,
                              Properties props, Set set) {
        super(material, slot, props);
        this.set = set;
    }

    public Set set() { return set; }

    @Override
    public int getEntityLifespan(ItemStack stack, Level level) {
        // The lifespan of a dropped stack's entity, in ticks, is the largest int, so a dropped
        // piece effectively never ages out.
        return Integer.MAX_VALUE;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context,
                                List<Component> tooltip, TooltipFlag flag) {
        // Adds one gold italic line keyed by the set, so both sets share this code but show their
        // own text.
        tooltip.add(Component.translatable("item.huntik." + set.model + ".tooltip")
                .withStyle(ChatFormatting.GOLD, ChatFormatting.ITALIC));
    }

    @Override
    public void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {
        consumer.accept(new GeoRenderProvider() {
            // Held as Object and filled on the first getGeoArmorRenderer call, so one renderer
            // serves every entity and slot this provider draws.
            private Object renderer;

            @Override
            @SuppressWarnings("unchecked")
            public <T extends LivingEntity> HumanoidModel<?> getGeoArmorRenderer(
                    @Nullable T entityLiving, ItemStack itemStack,
                    @Nullable EquipmentSlot equipmentSlot,
                    @Nullable HumanoidModel<T> original) {
                if (renderer == null) {
                    renderer = SolomonArmorRenderer.create(set.model());
                }
                // The same stored renderer is cast to whatever model type the caller asks for.
                return (HumanoidModel<T>) renderer;
            }
        });
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    /** The model location of the Solomon set. */
    public static ResourceLocation model() {
        // Static shortcut to the Solomon location that ignores the set of any instance.
        return Set.SOLOMON.model();
    }
}
