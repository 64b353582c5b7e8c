/*
 * Holds the ordered weights laid on a balance block's three-slot tray and reacts to players adding
 * or lifting stones. addStone and takeStone change the list, then both go through changed(), which
 * shows the tray's status, fires NefertitiEvents.balanceLevelled the first time the total reaches
 * GOLD_WEIGHT, marks the entity for saving and pushes a block update to clients. The client
 * rebuilds the list from the update tag, and the animation controller picks a pose from the same
 * total(). Stones and the solved flag persist through saveAdditional and loadAdditional.
 */
package com.jalmerel.nefertiti;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * The balance mechanism's memory: the stones laid on its three-slot tray. Each
 * stone (deben) is worth 1, 2 or 3, and only a total of seven is level.
 *
 * <p>The beam is a Geckolib {@code balance} block: one controller plays the
 * current pose — tilted one way, level, or tilted the other — continuously. A
 * level balance is reported once to {@link NefertitiEvents#balanceLevelled}.
 */
public final class ScaleBlockEntity extends BlockEntity implements GeoBlockEntity {
    /** The gold weight's value; seven is demanded. */
    public static final int GOLD_WEIGHT = 7;
    /** The tray holds three stones. */
    public static final int CAPACITY = 3;

    /**
     * registerControllers picks among these poses by comparing total() with GOLD_WEIGHT: below
     * seven gives TILT_GOLD, exactly seven gives LEVEL, and above seven gives TILT_STONES.
     */
    private static final RawAnimation LEVEL = RawAnimation.begin().thenPlay("animation.nef_scale.level");
    private static final RawAnimation TILT_GOLD = RawAnimation.begin().thenPlay("animation.nef_scale.tilt_left");
    private static final RawAnimation TILT_STONES = RawAnimation.begin().thenPlay("animation.nef_scale.tilt_right");

    /**
     * Handed back by getAnimatableInstanceCache, as GeoBlockEntity requires.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /** The weights on the tray, in the order they were laid. */
    private final List<Integer> stones = new ArrayList<>();
    /** Balancing pays out exactly once. */
    private boolean solved;

    public ScaleBlockEntity(BlockPos pos, BlockState state) {
        super(NefertitiRegistry.SCALE_BE.get(), pos, state);
    }

    /**
     * The sum is recomputed from the list on every call, so an empty tray gives 0 and stones 3, 2,
     * 2 give 7.
     */
    public int total() {
        int sum = 0;
        for (int w : stones) {
            sum += w;
        }
        return sum;
    }

    /** Lay one stone from the player's hand. */
    void addStone(ServerPlayer player, ItemStack held, int value) {
        // A full tray returns before the held stack is shrunk, so no stone is consumed.
        if (stones.size() >= CAPACITY) {
            player.displayClientMessage(
                    Component.translatable("message.huntik.nefertiti.scale_full").withStyle(ChatFormatting.GRAY),
                    true);
            return;
        }
        if (!player.isCreative()) {
            held.shrink(1);
        }
        // Appending keeps the laying order, which takeStone relies on to lift the most recent
        // stone first.
        stones.add(value);
        // Passing a null player makes the sound reach everyone nearby, the placer included.
        player.level().playSound(null, worldPosition, SoundEvents.STONE_PLACE, SoundSource.BLOCKS, 0.8F, 1.3F);
        changed(player);
    }

    /** Lifts the top stone back into the player's inventory, or drops it if there is no room. */
    void takeStone(ServerPlayer player) {
        // An empty tray only reports its status, which shows "-" and 0 of 3.
        if (stones.isEmpty()) {
            status(player);
            return;
        }
        // remove(int) takes the stone at that index, so the last stone laid comes off first.
        int value = stones.remove(stones.size() - 1);
        ItemStack back = new ItemStack(NefertitiRegistry.deben(value));
        // If the inventory cannot take the stone, it is dropped at the player instead of being
        // lost.
        if (!player.getInventory().add(back)) {
            player.drop(back, false);
        }
        player.level().playSound(null, worldPosition, SoundEvents.STONE_HIT, SoundSource.BLOCKS, 0.8F, 1.0F);
        changed(player);
    }

    /**
     * The status message comes first, and the save mark and client sync come last, so every path
     * that changes the tray does all three steps.
     */
    private void changed(ServerPlayer player) {
        status(player);
        // solved is set before the event and is saved, so leaving seven and coming back to it
        // never pays out a second time, even across reloads.
        if (!solved && total() == GOLD_WEIGHT) {
            solved = true;
            NefertitiEvents.balanceLevelled(player, worldPosition);
        }
        setChanged();
        // level is null until the entity is in a world, and then there is no one to sync to.
        if (level != null) {
            // The update sends getUpdatePacket, so clients get the new list and their animation
            // follows it.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    private void status(ServerPlayer player) {
        // Builds text such as "3 + 2 + 2", with the separator only between stones.
        StringBuilder set = new StringBuilder();
        for (int i = 0; i < stones.size(); i++) {
            set.append(i == 0 ? "" : " + ").append(stones.get(i));
        }
        int sum = total();
        // For stones [3, 2], the sum 5 picks scale_light, and the arguments become "3 + 2", 2 and
        // 3.
        String key = sum < GOLD_WEIGHT ? "message.huntik.nefertiti.scale_light"
                : sum == GOLD_WEIGHT ? "message.huntik.nefertiti.scale_level"
                        : "message.huntik.nefertiti.scale_heavy";
        player.displayClientMessage(
                Component.translatable(key, stones.isEmpty() ? "-" : set.toString(),
                        stones.size(), CAPACITY)
                        .withStyle(ChatFormatting.GOLD),
                true);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.saveAdditional(tag, provider);
        tag.putIntArray("Stones", stones.stream().mapToInt(Integer::intValue).toArray());
        tag.putBoolean("Solved", solved);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.loadAdditional(tag, provider);
        // The list is cleared first so that a reload replaces the stones instead of adding to
        // them.
        stones.clear();
        for (int w : tag.getIntArray("Stones")) {
            // Entries past CAPACITY are ignored and each value is clamped to 1..3, so a stored 5
            // loads as 3 and a stored 0 loads as 1.
            if (stones.size() < CAPACITY) {
                stones.add(Math.max(1, Math.min(3, w)));
            }
        }
        solved = tag.getBoolean("Solved");
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider provider) {
        // The full saved data goes to the client, stones and solved included.
        return saveWithoutMetadata(provider);
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The predicate reads total() each time it is evaluated, and the 6 is the transition time
        // between poses; setAndContinue keeps the chosen pose playing.
        controllers.add(new AnimationController<>(this, "balance", 6, state -> {
            int sum = total();
            return state.setAndContinue(
                    sum < GOLD_WEIGHT ? TILT_GOLD : sum == GOLD_WEIGHT ? LEVEL : TILT_STONES);
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
