/*
 * Grants a player a timed shield enhancement and, if they hold no shield, conjures a temporary one
 * into an empty offhand. While a player has an entry in ACTIVE, blocked hits cost no durability,
 * knock-back while blocking is cut, and shield cooldowns are cleared each tick. The server tick
 * ends entries on death or expiry and resends the aura every 40 ticks. Ending an entry purges the
 * player's temporary shields, and several handlers stop such shields from being tossed, dropped on
 * death, spawned as item entities, left in other containers or carried over a login.
 */
package com.jalmerel.spell;

import com.jalmerel.item.ArmorforgeShieldItem;
import com.jalmerel.network.SpellAuraPayload;
import com.jalmerel.registry.ModItems;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.ItemAbilities;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.event.entity.living.LivingShieldBlockEvent;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "huntik")
public final class ArmorforgeManager {
    /** Enhancement lifetime in ticks (30 seconds). */
    public static final int DURATION_TICKS = 600;
    /**
     * Custom-data key that marks a vanilla shield as temporary. conjure also writes it on its own
     * item.
     */
    public static final String TEMP_TAG = "HuntikArmorforgeShield";

    /**
     * end is the game time the enhancement lapses; lastSync spaces out aura resends.
     */
    private static final class Entry {
        long end;
        long lastSync;
    }

    /**
     * Presence of a key alone means enhanced. A recast replaces the entry with a fresh 600-tick
     * timer.
     */
    private static final Map<UUID, Entry> ACTIVE = new ConcurrentHashMap<>();

    private ArmorforgeManager() {}

    public static boolean isEnhanced(Player player) {
        return ACTIVE.containsKey(player.getUUID());
    }

    /** The conjured aegis — or any shield wearing the Armorforge's temporary tag. */
    public static boolean isTemporaryShield(ItemStack stack) {
        if (stack.isEmpty()) return false;
        // The conjured item type counts as temporary whatever its data. A plain shield counts only
        // when its custom data holds TEMP_TAG as true.
        if (stack.getItem() instanceof ArmorforgeShieldItem) return true;
        if (!stack.is(Items.SHIELD)) return false;
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        // getBoolean yields false for a missing key, so untagged shields are not temporary.
        return data != null && data.copyTag().getBoolean(TEMP_TAG);
    }

    private static boolean isShield(ItemStack stack) {
        // Any item that can perform the shield-block action counts, including the conjured one.
        return !stack.isEmpty() && stack.canPerformAction(ItemAbilities.SHIELD_BLOCK);
    }

    /** Whether the cast can land at all; pairs with {@link #activate}. */
    public static boolean canCast(ServerPlayer caster) {
        // A shield in either hand passes. Otherwise an empty offhand passes, because a shield can
        // be conjured there. Anything else in the offhand fails, with an action-bar message.
        if (isShield(caster.getMainHandItem()) || isShield(caster.getOffhandItem())) return true;
        if (caster.getOffhandItem().isEmpty()) return true;
        caster.displayClientMessage(Component.translatable("message.huntik.armorforge.offhand"), true);
        return false;
    }

    public static boolean activate(ServerPlayer caster) {
        // Repeats canCast's checks, so activate never replaces an occupied offhand.
        boolean hasShield = isShield(caster.getMainHandItem()) || isShield(caster.getOffhandItem());
        if (!hasShield) {
            if (!caster.getOffhandItem().isEmpty()) {
                caster.displayClientMessage(Component.translatable("message.huntik.armorforge.offhand"), true);
                return false;
            }
            // Only the no-shield case conjures; a shield already held is enhanced in place.
            caster.setItemInHand(InteractionHand.OFF_HAND, conjure(caster));
        }
        long now = caster.level().getGameTime();
        Entry e = new Entry();
        e.end = now + DURATION_TICKS;
        e.lastSync = now;
        ACTIVE.put(caster.getUUID(), e);
        // At cast time the aura carries the full duration.
        AuraSync.send(caster, SpellAuraPayload.ARMORFORGE, DURATION_TICKS);
        caster.level().playSound(null, caster.getX(), caster.getY() + 1.0, caster.getZ(),
                SoundEvents.ANVIL_USE, SoundSource.PLAYERS, 0.5F, 1.8F);
        return true;
    }

    /** Creates the temporary shield stack placed in the offhand, tagged with owner and expiry. */
    private static ItemStack conjure(ServerPlayer caster) {
        ItemStack stack = new ItemStack(ModItems.ARMORFORGE_SHIELD.get());
        CompoundTag tag = new CompoundTag();
        tag.putBoolean(TEMP_TAG, true);
        tag.putUUID("Owner", caster.getUUID());
        // Expiry uses the same game clock, 600 ticks ahead. This class never reads Owner or
        // Expires back.
        tag.putLong("Expires", caster.level().getGameTime() + DURATION_TICKS);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return stack;
    }

    /** Remove every temporary shield the player is carrying. */
    public static void purgeTemporaryShields(Player player) {
        Inventory inv = player.getInventory();
        // getContainerSize covers the main, armor and offhand slots of the player inventory.
        for (int i = 0; i < inv.getContainerSize(); i++) {
            if (isTemporaryShield(inv.getItem(i))) inv.setItem(i, ItemStack.EMPTY);
        }
        // The stack on the cursor sits in no slot, so it is checked separately.
        if (isTemporaryShield(player.containerMenu.getCarried())) {
            player.containerMenu.setCarried(ItemStack.EMPTY);
        }
        // Sends the changed slots to the client.
        player.inventoryMenu.broadcastChanges();
    }

    private static void end(ServerPlayer caster, boolean sync) {
        // The entry is removed before purging, so the player no longer counts as enhanced from
        // this point.
        ACTIVE.remove(caster.getUUID());
        purgeTemporaryShields(caster);
        // Logout passes false, so no aura is sent then. Death and expiry pass true and send a
        // 0-tick aura.
        if (sync) AuraSync.send(caster, SpellAuraPayload.ARMORFORGE, 0);
    }

    /** While enhanced, blocked hits cost the shield no durability. */
    @SubscribeEvent
    public static void onShieldBlock(LivingShieldBlockEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Only hits actually blocked while enhanced apply. Their durability cost is set to 0 and a
        // 6-tick FLASH_FORGE aura is sent.
        if (isEnhanced(player) && event.getBlocked()) {
            event.setShieldDamage(0.0F);
            AuraSync.send(player, SpellAuraPayload.FLASH_FORGE, 6);
        }
    }

    /** While enhanced and blocking, knock-back is cut to 30%. */
    @SubscribeEvent
    public static void onKnockback(LivingKnockBackEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (isEnhanced(player) && player.isBlocking()) {
            // Example: strength 0.4 becomes 0.12. The cut applies only while the shield is raised.
            event.setStrength(event.getStrength() * 0.3F);
        }
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (ACTIVE.isEmpty()) return;
        var it = ACTIVE.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            // Only online players are found. Other entries are dropped without a purge or an aura
            // message.
            ServerPlayer player = event.getServer().getPlayerList().getPlayer(e.getKey());
            if (player == null) {
                it.remove();
                continue;
            }
            Entry entry = e.getValue();
            long now = player.level().getGameTime();
            // Death and expiry both end with sync, purging temporary shields.
            if (!player.isAlive() || now >= entry.end) {
                end(player, true);
                continue;
            }
            // Shield cooldowns are cleared while the Armorforge holds.
            if (player.getCooldowns().isOnCooldown(Items.SHIELD)) {
                // Checked every server tick, so a cooldown on the vanilla or conjured shield is
                // gone by the next tick while the entry lasts.
                player.getCooldowns().removeCooldown(Items.SHIELD);
            }
            if (player.getCooldowns().isOnCooldown(ModItems.ARMORFORGE_SHIELD.get())) {
                player.getCooldowns().removeCooldown(ModItems.ARMORFORGE_SHIELD.get());
            }
            // Resends remaining ticks every 40 ticks.
            if (now - entry.lastSync >= 40) {
                entry.lastSync = now;
                AuraSync.send(player, SpellAuraPayload.ARMORFORGE, (int) (entry.end - now));
            }
        }
    }

    // Temporary shields must never survive the spell in any form.
    @SubscribeEvent
    public static void onToss(ItemTossEvent event) {
        // A cancelled toss creates no dropped item entity for a temporary shield.
        if (isTemporaryShield(event.getEntity().getItem())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onDrops(LivingDropsEvent event) {
        // Filters the death drops, so temporary shields never land as items.
        event.getDrops().removeIf(drop -> isTemporaryShield(drop.getItem()));
    }

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide()) return;
        // Any item entity holding a temporary shield is refused when it joins a server level,
        // whatever path spawned it.
        if (event.getEntity() instanceof ItemEntity drop && isTemporaryShield(drop.getItem())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onContainerClose(PlayerContainerEvent.Close event) {
        if (event.getEntity().level().isClientSide()) return;
        // Temporary shields left in any container outside the player's inventory are removed.
        for (Slot slot : event.getContainer().slots) {
            // Slots backed by the player's own Inventory are skipped, so only other containers
            // such as chests are cleared on close.
            if (!(slot.container instanceof Inventory) && isTemporaryShield(slot.getItem())) {
                slot.set(ItemStack.EMPTY);
            }
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Ends without an aura but still removes the entry and the temporary shields.
        if (event.getEntity() instanceof ServerPlayer player) end(player, false);
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Purges every temporary shield at login, whatever the player's state.
        purgeTemporaryShields(event.getEntity());
    }

    /** Once a second while no enhancement is live, sweeps out stray temporary shields. */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Runs only when tickCount is a multiple of 20, once a second, and never while enhanced,
        // so a live shield stays.
        if (player.tickCount % 20 != 0 || isEnhanced(player)) return;
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            if (isTemporaryShield(inv.getItem(i))) {
                // One match triggers a full purge, which also clears the cursor stack. The scan
                // then stops.
                purgeTemporaryShields(player);
                break;
            }
        }
    }

    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        // Online enhanced players are purged before the map is cleared; entries for players not
        // online are simply dropped.
        for (UUID uuid : ACTIVE.keySet()) {
            ServerPlayer player = event.getServer().getPlayerList().getPlayer(uuid);
            if (player != null) purgeTemporaryShields(player);
        }
        ACTIVE.clear();
    }
}
