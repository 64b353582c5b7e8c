package com.jalmerel.seeker;

import com.jalmerel.artifact.heart.HeartPower;
import com.jalmerel.item.SwordOfSaintGeorgeItem;
import com.jalmerel.item.WillbladeItem;
import com.jalmerel.titan.TitanService;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Applies Seeker stat upgrades: Strength raises outgoing attack damage, Agility raises movement
 * speed by re-applying a transient modifier, and Intelligence boosts spell power (read through
 * {@link #spellDamageMultiplier}).
 */
@EventBusSubscriber(modid = "huntik")
public final class SeekerStats {
    private static final ResourceLocation AGILITY_ID = ResourceLocation.fromNamespaceAndPath("huntik", "agility_speed");
    /**
     * Agility is checked once a second; a change in stat shows up within 20 ticks.
     */
    private static final int REFRESH_TICKS = 20;
    /** Interval in ticks for backfilling the bond types of the player's Titans. */
    private static final int BOND_TYPE_REFRESH_TICKS = 100;

    private SeekerStats() {
    }

    /**
     * Intelligence bonus for spell damage, combined with the Heart power multiplier.
     */
    public static float spellDamageMultiplier(LivingEntity caster) {
        if (caster instanceof ServerPlayer sp) {
            // Example: Intelligence 10 gives 1.2, which is then multiplied by the Heart power
            // factor.
            return (1.0f + (float) (SeekerManager.data(sp).stat(SeekerStat.INTELLIGENCE) * 0.02))
                    * HeartPower.spellDamageMultiplier(sp);
        }
        return 1.0f;
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            if (player.tickCount % REFRESH_TICKS == 0) {
                applyAgility(player);
            }
            if (player.tickCount % BOND_TYPE_REFRESH_TICKS == 0) {
                TitanService.backfillBondTypes(player);
            }
        }
    }

    /** Re-applies the Agility speed bonus only when it drifts from the desired value. */
    private static void applyAgility(ServerPlayer player) {
        AttributeInstance speed = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed == null) {
            return;
        }
        // Each Agility point adds 0.5% of base speed; 10 points gives 0.05, or +5%.
        double desired = SeekerManager.data(player).stat(SeekerStat.AGILITY) * 0.005;
        AttributeModifier existing = speed.getModifier(AGILITY_ID);
        // The tolerance avoids replacing an equal modifier every second because of floating-point
        // noise.
        if (existing != null && Math.abs(existing.amount() - desired) < 1.0E-9) {
            return;
        }
        speed.removeModifier(AGILITY_ID);
        if (desired > 0.0) {
            // Transient, so it is not saved and is rebuilt by the periodic refresh after a relog.
            speed.addTransientModifier(new AttributeModifier(AGILITY_ID, desired, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        }
    }

    /** Strength: a percentage bonus on outgoing attack damage. */
    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (!(event.getSource().getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Direct hits only; projectiles and other indirect damage get no Strength bonus.
        if (event.getSource().getDirectEntity() != player) {
            return;
        }
        Item held = player.getMainHandItem().getItem();
        // Willblade and Sword of Saint George hits get no Strength bonus here.
        if (held instanceof WillbladeItem
                || held instanceof SwordOfSaintGeorgeItem) {
            return;
        }
        int strength = SeekerManager.data(player).stat(SeekerStat.STRENGTH);
        if (strength > 0) {
            // Each Strength point adds 2%: 5 points multiplies the hit by 1.1.
            event.setAmount(event.getAmount() * (1.0f + (float) (strength * 0.02)));
        }
    }
}
