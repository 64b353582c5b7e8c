/*
 * Implements the items a conjuring spell hands out, with one item class shared by four kinds. The
 * kind picks the attribute modifiers fixed at construction, which give the blade and staff their
 * melee damage and speed. It also picks the server-side right-click action: the staff strikes a
 * cone, the logosbook reports the user's seeker stats in chat, and the cypherdex lists nearby
 * titans, seekers and players. The client side only acknowledges the use, and each action sets an
 * item cooldown. Rendering goes through a lazily created custom renderer.
 */
package com.jalmerel.item;

import com.jalmerel.client.render.ConjuredItemRenderer;
import com.jalmerel.entity.TitanEntity;
import com.jalmerel.npc.SeekerNpcEntity;
import com.jalmerel.seeker.SeekerData;
import com.jalmerel.seeker.SeekerManager;
import com.jalmerel.spell.SpellDefinition;
import com.jalmerel.spell.SpellTargeting;
import com.jalmerel.spell.catalog.SpellFx;
import com.jalmerel.spell.catalog.SpellRules;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

/**
 * Temporary conjured artifacts that vanish when the conjuring spell ends. Each {@link Kind}
 * has its own use action or weapon stats.
 */
public final class ConjuredItem extends Item {
    private final Kind kind;

    /**
     * BATTLEFORGE_BLADE has weapon stats but no use action; LOGOSBOOK and CYPHERDEX have use
     * actions but no modifiers.
     */
    public enum Kind {
        BATTLEFORGE_BLADE,
        THORNSTAFF,
        LOGOSBOOK,
        CYPHERDEX
    }

    public ConjuredItem(Kind kind, Item.Properties properties) {
        // Modifiers are computed from the kind before the super call because the properties must
        // carry them when the item is built.
        super(properties.attributes(attributes(kind)));
        this.kind = kind;
    }

    public Kind kind() {
        return kind;
    }

    private static ItemAttributeModifiers attributes(Kind kind) {
        var builder = ItemAttributeModifiers.builder();
        switch (kind) {
            case BATTLEFORGE_BLADE -> {
                // Added to the player's base values: with the vanilla base of 1 damage and 4
                // attack speed, the blade hits for 8 at 1.6 attacks per second, and the staff
                // below hits for 7 at 1.2.
                builder.add(Attributes.ATTACK_DAMAGE, new AttributeModifier(BASE_ATTACK_DAMAGE_ID, 7.0,
                        AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND);
                builder.add(Attributes.ATTACK_SPEED, new AttributeModifier(BASE_ATTACK_SPEED_ID, -2.4,
                        AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND);
            }
            case THORNSTAFF -> {
                builder.add(Attributes.ATTACK_DAMAGE, new AttributeModifier(BASE_ATTACK_DAMAGE_ID, 6.0,
                        AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND);
                builder.add(Attributes.ATTACK_SPEED, new AttributeModifier(BASE_ATTACK_SPEED_ID, -2.8,
                        AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND);
            }
            // Book and dex get an empty modifier set.
            default -> {
            }
        }
        return builder.build();
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        return false;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The actions below use server-only calls, so off the server the method returns straight
        // away with the client's success result.
        if (!(player instanceof ServerPlayer serverPlayer) || !(level instanceof ServerLevel serverLevel)) {
            return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
        }
        switch (this.kind) {
            case THORNSTAFF -> {
                // Fails without effect while the 25-tick cooldown set at the end of this branch is
                // still running.
                if (player.getCooldowns().isOnCooldown(this)) {
                    return InteractionResultHolder.fail(stack);
                }
                Vec3 look = player.getLookAngle();
                // A cube reaching 5 blocks beyond the player's box serves as a rough prefilter;
                // the loop trims it to a cone.
                List<LivingEntity> hit = serverLevel.getEntitiesOfClass(LivingEntity.class,
                        player.getBoundingBox().inflate(5.0),
                        e -> e != player && e.isAlive() && SpellTargeting.canHarm(player, e));
                for (LivingEntity entity : hit) {
                    Vec3 to = entity.getBoundingBox().getCenter().subtract(player.getEyePosition());
                    // Keeps targets whose centre is within 5 blocks of the eyes and within about
                    // 53 degrees of the look direction, since cos 53° is about 0.6. A target 3
                    // ahead and 3 to the side gives a dot of about 0.71 and is hit; one 1 ahead
                    // and 2 to the side gives about 0.45 and is skipped.
                    if (to.length() > 5.0 || to.normalize().dot(look) < 0.6) {
                        continue;
                    }
                    SpellRules.hurt(player, entity, SpellDefinition.THORNSTAFF, 10.0f, player.position());
                    // Slowness amplifier 1, which is level II, for 40 ticks (two seconds),
                    // credited to the player.
                    entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 1), player);
                }
                // The cone effect is sent once per use, whether or not anything was hit.
                SpellFx.send(serverLevel, SpellFx.CONE, SpellDefinition.THORNSTAFF, 0, player, null, player.getEyePosition(), look, 5.0f, 8);
                player.getCooldowns().addCooldown(this, 25);
            }
            case LOGOSBOOK -> {
                SeekerData data = SeekerManager.data(serverPlayer);
                serverPlayer.sendSystemMessage(Component.literal("✦ Logosbook ✦").withStyle(ChatFormatting.AQUA));
                serverPlayer.sendSystemMessage(Component.literal("Seeker level " + data.level()
                        + " - spells known: " + data.learnedSpells().size() + "/" + data.maxLearnedSpells())
                        .withStyle(ChatFormatting.GRAY));
                // Energy is cast to int, so a fractional value is truncated; 37.9 shows as 37.
                serverPlayer.sendSystemMessage(Component.literal("Energy "
                        + (int) SeekerManager.energy(serverPlayer) + "/" + SeekerManager.maxEnergy(serverPlayer)
                        + " - bonded Titans: " + data.bondedTitans().size()).withStyle(ChatFormatting.GRAY));
                player.getCooldowns().addCooldown(this, 40);
            }
            case CYPHERDEX -> {
                serverPlayer.sendSystemMessage(Component.literal("✦ Cypherdex reading (24 blocks) ✦").withStyle(ChatFormatting.AQUA));
                int count = 0;
                for (LivingEntity entity : serverLevel.getEntitiesOfClass(LivingEntity.class,
                        player.getBoundingBox().inflate(24.0),
                        e -> e != player && (e instanceof TitanEntity || e instanceof SeekerNpcEntity
                                || e instanceof Player))) {
                    // Stops after 8 entries; count is already above zero then, so the empty
                    // message below only appears when nothing matched.
                    if (count++ >= 8) {
                        break;
                    }
                    String line;
                    if (entity instanceof TitanEntity titan) {
                        line = titan.definition().titanType().displayName() + " (ATK "
                                + titan.definition().attack() + " / DEF " + titan.definition().defense() + ")";
                    } else {
                        // Anything that isn't a titan here is a seeker NPC or a player, and both
                        // are labelled Seeker.
                        line = "Seeker";
                    }
                    serverPlayer.sendSystemMessage(Component.literal(" - " + entity.getDisplayName().getString()
                            + ": " + line + ", " + Math.round(entity.getHealth()) + "/"
                            + Math.round(entity.getMaxHealth()) + " HP").withStyle(ChatFormatting.GRAY));
                }
                if (count == 0) {
                    serverPlayer.sendSystemMessage(Component.literal(" Nothing of note nearby.").withStyle(ChatFormatting.DARK_GRAY));
                }
                player.getCooldowns().addCooldown(this, 40);
            }
            default -> {
            }
        }
        // Reached on the server for every kind, including the blade, which does nothing here;
        // sidedSuccess with false gives a consume result.
        return InteractionResultHolder.sidedSuccess(stack, false);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // The same single line is shown for all four kinds.
        tooltip.add(Component.literal("Conjured - vanishes when the spell ends").withStyle(ChatFormatting.DARK_PURPLE));
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            private ConjuredItemRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // Created on first request and kept for the life of this extension instance.
                if (this.renderer == null) {
                    this.renderer = new ConjuredItemRenderer();
                }
                return this.renderer;
            }
        });
    }
}
