/*
 * Seals books and container block entities to a player's UUID stored under TAG. cast checks the
 * main hand and then the off hand for a book and toggles the UUID in that stack's custom data.
 * Without a book, it toggles a seal with an expiry time in the persistent data of the container
 * the player is looking at within 6 blocks. onRightClickBlock and onRightClickItem cancel use by
 * anyone but the owner, though creative players are never blocked. Container seals expire and are
 * cleared lazily on the next click; book seals carry no expiry.
 */
package com.jalmerel.spell.catalog;

import com.jalmerel.item.SpellBookItem;
import com.jalmerel.spell.SpellDefinition;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Knowledgelock seals things against anyone but the caster:
 *  - on a book in hand: locks the book item until you cast it again;
 *  - on a looked-at container: it won't open for others until you unseal it,
 *    or until it has been sealed for a while.
 */
@EventBusSubscriber(modid = "huntik")
public final class KnowledgeLock {
    private KnowledgeLock() {
    }

    public static final String TAG = "HuntikKnowledgeLock";
    /**
     * 24000 ticks is 20 minutes at 20 ticks per second.
     */
    private static final long CONTAINER_TICKS = 24000L;

    /**
     * Vanilla books of any kind, plus this mod's spell books, count as books.
     */
    private static boolean isBook(ItemStack stack) {
        return stack.is(Items.BOOK) || stack.is(Items.WRITABLE_BOOK) || stack.is(Items.WRITTEN_BOOK)
                || stack.is(Items.ENCHANTED_BOOK) || stack.getItem() instanceof SpellBookItem;
    }

    /**
     * Cast: with a book held, toggles its seal. Otherwise toggles the seal on the
     * looked-at container, which lasts ~20 minutes of game time.
     */
    public static boolean cast(ServerPlayer player) {
        // Book in hand?
        for (ItemStack stack : new ItemStack[]{player.getMainHandItem(), player.getOffhandItem()}) {
            if (!isBook(stack)) {
                continue;
            }
            // copyTag returns a copy, so every change must be written back with stack.set below.
            CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
            // Only the first book found is handled: a main-hand book sealed to someone else fails
            // the cast without the off hand being checked.
            if (tag.hasUUID(TAG)) {
                if (!tag.getUUID(TAG).equals(player.getUUID())) {
                    return false; // sealed to someone else
                }
                tag.remove(TAG);
                player.displayClientMessage(Component.literal("Knowledgelock released.").withStyle(ChatFormatting.AQUA), true);
            } else {
                tag.putUUID(TAG, player.getUUID());
                player.displayClientMessage(Component.literal("Book sealed with Knowledgelock.").withStyle(ChatFormatting.AQUA), true);
            }
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
            return true;
        }

        // Looked-at container?
        BlockEntity target = lookedContainer(player);
        if (target == null) {
            return false;
        }
        CompoundTag tag = target.getPersistentData();
        long now = player.level().getGameTime();
        // A missing expiry reads as 0, so an expired or incomplete seal is treated as absent and
        // is resealed to the caster, whoever held it before.
        if (tag.hasUUID(TAG) && now < tag.getLong("HuntikKnowledgeLockUntil")) {
            if (!tag.getUUID(TAG).equals(player.getUUID())) {
                return false; // sealed to someone else
            }
            clear(target);
            player.displayClientMessage(Component.literal("Knowledgelock released.").withStyle(ChatFormatting.AQUA), true);
        } else {
            tag.putUUID(TAG, player.getUUID());
            tag.putLong("HuntikKnowledgeLockUntil", now + CONTAINER_TICKS); // ~20 minutes of ticks
            // Marks the block entity changed so the new persistent data is saved.
            target.setChanged();
            player.displayClientMessage(Component.literal("Container sealed with Knowledgelock (20 min).").withStyle(ChatFormatting.AQUA), true);
        }
        return true;
    }

    /** The Container block entity the player is looking at, within reach. */
    public static BlockEntity lookedContainer(Player player) {
        // Ray of 6 blocks from the eyes along the look, hitting block outlines and passing through
        // fluids.
        BlockHitResult hit = player.level().clip(new ClipContext(
                player.getEyePosition(),
                player.getEyePosition().add(player.getLookAngle().scale(6)),
                ClipContext.Block.OUTLINE,
                ClipContext.Fluid.NONE, player));
        if (hit.getType() != HitResult.Type.BLOCK) {
            return null;
        }
        BlockEntity block = player.level().getBlockEntity(hit.getBlockPos());
        // Block entities that are not a Container, such as signs, yield null, just as a miss does.
        return block instanceof Container ? block : null;
    }

    /** Removes the seal from a block entity. */
    public static void clear(BlockEntity block) {
        block.getPersistentData().remove(TAG);
        block.getPersistentData().remove("HuntikKnowledgeLockUntil");
        block.setChanged();
    }

    /** Breaks the seal on the looked-at container immediately, whoever owns it. */
    public static boolean breakSeal(ServerPlayer player) {
        BlockEntity block = lookedContainer(player);
        // Ignores both the owner and the expiry: any stored seal is removed.
        if (block != null && block.getPersistentData().hasUUID(TAG)) {
            clear(block);
            return true;
        }
        return false;
    }

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // Client-side events and creative players are never blocked.
        if (event.getLevel().isClientSide() || event.getEntity().isCreative()) {
            return;
        }
        BlockPos pos = event.getPos();
        BlockEntity block = event.getLevel().getBlockEntity(pos);
        if (block == null || !block.getPersistentData().hasUUID(TAG)) {
            return;
        }
        CompoundTag tag = block.getPersistentData();
        // An expired seal is cleared by whoever clicks first, and that click goes through. For
        // example, a seal made at game time 5000 lasts until 29000, so a click at 29000 clears it.
        if (event.getLevel().getGameTime() >= tag.getLong("HuntikKnowledgeLockUntil")) {
            clear(block);
            return;
        }
        // The owner's clicks pass; anyone else's are cancelled and shown a burst.
        if (!tag.getUUID(TAG).equals(event.getEntity().getUUID())) {
            event.setCanceled(true);
            event.getEntity().displayClientMessage(Component.literal("Sealed by Knowledgelock.").withStyle(ChatFormatting.AQUA), true);
            if (event.getLevel() instanceof ServerLevel level) {
                SpellFx.at(level, SpellFx.BURST, SpellDefinition.KNOWLEDGELOCK, pos.getCenter(), Vec3.ZERO, 0.6f, 10);
            }
        }
    }

    @SubscribeEvent
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        ItemStack stack = event.getItemStack();
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        // Items with no custom data, and creative players, are never blocked.
        if (data == null || event.getEntity().isCreative()) {
            return;
        }
        CompoundTag tag = data.copyTag();
        // Unsealed stacks and the owner pass; anyone else's use is cancelled.
        if (!tag.hasUUID(TAG) || tag.getUUID(TAG).equals(event.getEntity().getUUID())) {
            return;
        }
        event.setCanceled(true);
        event.getEntity().displayClientMessage(Component.literal("Sealed by Knowledgelock.").withStyle(ChatFormatting.AQUA), true);
    }

    /**
     * True only when the tag holds a seal UUID equal to the given owner.
     */
    public static boolean isOwnedBy(UUID owner, CompoundTag tag) {
        return tag.hasUUID(TAG) && tag.getUUID(TAG).equals(owner);
    }
}
