/*
 * Client-side tracking of sword blocking. Entity ids in BLOCKING mark who is blocking, and the ids
 * are kept in a concurrent set so other threads can update it. Every client tick works out whether
 * the local player wants to guard, records the change locally and sends a SwordBlockPayload to the
 * server only when that wish changes. The set then drives rendering: a registered item extension
 * gives blocking entities the BLOCK arm pose for the main hand, and the hand-render event turns
 * the first-person sword into a guard stance.
 */
package com.jalmerel.client;

import com.jalmerel.combat.SwordBlocking;
import com.jalmerel.network.SwordBlockPayload;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "huntik", value = Dist.CLIENT)
public final class SwordBlockClient {

    private static final Set<Integer> BLOCKING = ConcurrentHashMap.newKeySet();
    /**
     * The last guard state sent to the server for the local player, so packets are sent only on
     * changes.
     */
    private static boolean lastSent;

    private SwordBlockClient() {
    }

    public static boolean isBlocking(LivingEntity entity) {
        return BLOCKING.contains(entity.getId());
    }

    public static void setBlocking(int entityId, boolean blocking) {
        if (blocking) {
            BLOCKING.add(entityId);
        } else {
            BLOCKING.remove(entityId);
        }
    }

    public static void clearAll() {
        BLOCKING.clear();
        lastSent = false;
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (player == null) {
            // With no player, for example after leaving a world, stale ids and the last-sent flag
            // are reset. The check makes this happen once rather than on every tick.
            if (lastSent || !BLOCKING.isEmpty()) {
                clearAll();
            }
            return;
        }
        // Guarding needs no open screen, the use key held down, and SwordBlocking allowing a
        // raised guard.
        boolean want = minecraft.screen == null
                && minecraft.options.keyUse.isDown()
                && SwordBlocking.canRaiseGuard(player);
        // One packet per press or release rather than one per tick. The local set is updated at
        // the same time, so the player's own pose reacts without waiting for the server.
        if (want != lastSent) {
            lastSent = want;
            setBlocking(player.getId(), want);
            PacketDistributor.sendToServer(new SwordBlockPayload(want));
        }
    }

    public static HumanoidModel.ArmPose blockArmPose(LivingEntity entity, InteractionHand hand) {
        // Returning null leaves the arm pose to normal handling for the off hand and for entities
        // that are not blocking.
        if (hand != InteractionHand.MAIN_HAND || !isBlocking(entity)) {
            return null;
        }
        return HumanoidModel.ArmPose.BLOCK;
    }

    /**
     * Listens on the MOD bus, where the client-extension registration event is posted.
     */
    @EventBusSubscriber(modid = "huntik", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class Extensions {

        private Extensions() {
        }

        @SubscribeEvent
        public static void onRegisterClientExtensions(RegisterClientExtensionsEvent event) {
            IClientItemExtensions extensions = new IClientItemExtensions() {
                @Override
                public HumanoidModel.ArmPose getArmPose(LivingEntity entityLiving, InteractionHand hand, ItemStack itemStack) {
                    return blockArmPose(entityLiving, hand);
                }
            };
            for (Item item : BuiltInRegistries.ITEM) {
                // Covers every registered SwordItem but skips any item that already has
                // extensions, so another registration is not replaced.
                if (item instanceof SwordItem && !event.isItemRegistered(item)) {
                    event.registerItem(extensions, item);
                }
            }
        }
    }

    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent event) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null || event.getHand() != InteractionHand.MAIN_HAND || !isBlocking(player)) {
            return;
        }
        if (!SwordBlocking.isSword(event.getItemStack())) {
            return;
        }
        // sign mirrors the offsets and Y rotations for a left main arm. The transforms are applied
        // to the event's pose stack before the item is drawn.
        float sign = player.getMainArm() == HumanoidArm.RIGHT ? 1.0F : -1.0F;
        PoseStack pose = event.getPoseStack();
        pose.translate(-0.5F * sign, 0.2F, 0.0F);
        pose.mulPose(Axis.YP.rotationDegrees(30.0F * sign));
        pose.mulPose(Axis.XP.rotationDegrees(-80.0F));
        pose.mulPose(Axis.YP.rotationDegrees(-60.0F * sign));
    }
}
