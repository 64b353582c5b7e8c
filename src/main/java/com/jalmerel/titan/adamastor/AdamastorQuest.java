/*
 * Drives the Os Lusiadas book and the Cape of Storms voyage quest line for a player.
 * Right-clicking a lectern that holds the book cancels the normal lectern use and sends the player
 * an open-book payload instead. The client answers with action payloads, which handleAction checks
 * again on the server before it reads the book or takes it from the lectern. Reading records a
 * discovery, starts both quests once and credits voyage steps already reached. The cape and
 * Adamastor hooks record their own discoveries and fire criteria through step.
 */
package com.jalmerel.titan.adamastor;

import com.jalmerel.advancement.HuntikCriteria;
import com.jalmerel.network.LusiadasActionPayload;
import com.jalmerel.network.LusiadasOpenPayload;
import com.jalmerel.quest.PlayerQuestData;
import com.jalmerel.quest.QuestDefinition;
import com.jalmerel.quest.QuestRegistry;
import com.jalmerel.quest.QuestService;
import com.jalmerel.quest.QuestState;
import com.jalmerel.registry.ModItems;
import com.jalmerel.story.DiscoveryService;
import com.jalmerel.titan.TitanDefinition;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.LecternBlock;
import net.minecraft.world.level.block.entity.LecternBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "huntik")
public final class AdamastorQuest {

    /**
     * Discovery ids recorded through DiscoveryService; the FLAG_ constants below are the matching
     * criterion names passed to HuntikCriteria.
     */
    public static final String READ = "huntik:artifact/os_lusiadas/read";
    public static final String CAPE_FOUND = DiscoveryService.structureDiscovered("cape_of_storms");
    public static final String ADAMASTOR_FOUND = "huntik:titan/adamastor/found";
    public static final String ADAMASTOR_DEFEATED = "huntik:titan/adamastor/defeated";
    public static final String QUEST_BOOK = "huntik:the_cape_of_storms";
    public static final String QUEST_VOYAGE = "huntik:cape_of_storms_voyage";

    public static final String FLAG_READ = "read_os_lusiadas";
    public static final String FLAG_CAPE = "cape_of_storms_found";
    public static final String FLAG_FOUND = "adamastor_found";
    public static final String FLAG_DEFEATED = "adamastor_defeated";

    /**
     * Measured from the lectern block's centre and compared squared, so 6 blocks becomes 36.
     */
    private static final double LECTERN_REACH = 6.0;

    private AdamastorQuest() {
    }

    public static boolean hasRead(ServerPlayer player) {
        return DiscoveryService.has(player, READ);
    }

    public static void openBook(ServerPlayer player, @Nullable BlockPos lectern) {
        // The boolean tells the client whether the long is a real lectern position, because 0 is
        // also the packed value of the block at the origin.
        PacketDistributor.sendToPlayer(player, new LusiadasOpenPayload(lectern != null, lectern == null ? 0L : lectern.asLong()));
    }

    public static void handleAction(ServerPlayer player, LusiadasActionPayload action) {
        // The packed position is only decoded when the client says the action came from a lectern.
        BlockPos lectern = action.fromLectern() ? BlockPos.of(action.lectern()) : null;
        switch (action.action()) {
            case LusiadasActionPayload.READ_NOTES -> {
                // `&&` binds tighter than `||`, so reading is allowed when the player holds the
                // book in either hand, or when a lectern was named and it still holds the book
                // within reach.
                if (holdsBook(player) || lectern != null && lecternWithBook(player, lectern) != null) {
                    onRead(player);
                }
            }
            case LusiadasActionPayload.TAKE -> {
                if (lectern != null) {
                    takeFromLectern(player, lectern);
                }
            }
            default -> {
            }
        }
    }

    private static boolean holdsBook(ServerPlayer player) {
        return player.getMainHandItem().is(ModItems.OS_LUSIADAS.get())
                || player.getOffhandItem().is(ModItems.OS_LUSIADAS.get());
    }

    @Nullable
    private static LecternBlockEntity lecternWithBook(ServerPlayer player, BlockPos lectern) {
        ServerLevel level = player.serverLevel();
        // Nearby, loaded positions are the only ones that get a block entity lookup; anything else
        // returns null, just like a lectern without the book.
        if (!level.isLoaded(lectern) || player.distanceToSqr(lectern.getX() + 0.5, lectern.getY() + 0.5, lectern.getZ() + 0.5)
                > LECTERN_REACH * LECTERN_REACH) {
            return null;
        }
        return level.getBlockEntity(lectern) instanceof LecternBlockEntity blockEntity
                && blockEntity.getBook().is(ModItems.OS_LUSIADAS.get()) ? blockEntity : null;
    }

    private static void takeFromLectern(ServerPlayer player, BlockPos lectern) {
        LecternBlockEntity blockEntity = lecternWithBook(player, lectern);
        if (blockEntity == null || !player.mayBuild()) {
            return;
        }
        // The stack is copied before the lectern is cleared, so the player receives a separate
        // stack from the one the lectern held.
        ItemStack book = blockEntity.getBook().copy();
        blockEntity.setBook(ItemStack.EMPTY);
        BlockState state = player.level().getBlockState(lectern);
        // The block check guards the state reset in case the block is no longer a lectern; the
        // false argument marks the lectern as holding no book.
        if (state.getBlock() instanceof LecternBlock) {
            LecternBlock.resetBookState(player, player.level(), lectern, state, false);
        }
        // When the inventory cannot take the book, it is dropped at the player rather than lost.
        if (!player.getInventory().add(book)) {
            player.drop(book, false);
        }
        player.level().playSound(null, lectern, SoundEvents.BOOK_PUT, SoundSource.BLOCKS, 1.0F, 1.0F);
    }

    public static void onRead(ServerPlayer player) {
        // The result of discover is kept as `first` and, at the end, decides whether the title,
        // chat message and sound play.
        boolean first = DiscoveryService.discover(player, READ);
        QuestDefinition book = QuestRegistry.get(QUEST_BOOK);
        // The quest is started only when the player has no entry for it yet, so reading the book
        // again never restarts it.
        if (book != null && QuestService.data(player).entry(book.key()) == null) {
            QuestService.forceStart(player, book);
        }
        HuntikCriteria.fire(player, FLAG_READ);
        QuestService.discoverTitan(player, TitanDefinition.ADAMASTOR);

        QuestDefinition voyage = QuestRegistry.get(QUEST_VOYAGE);
        if (voyage != null && QuestService.data(player).entry(voyage.key()) == null) {
            QuestService.forceStart(player, voyage);
            // The voyage becomes the tracked quest, and sync runs after the backfilled criteria so
            // the client sees the final state in one update.
            QuestService.data(player).setTracked(voyage.key());
            // Credit voyage steps the player already reached before reading the book.
            if (DiscoveryService.has(player, CAPE_FOUND)) {
                HuntikCriteria.fire(player, FLAG_CAPE);
            }
            if (DiscoveryService.has(player, ADAMASTOR_FOUND)) {
                HuntikCriteria.fire(player, FLAG_FOUND);
            }
            if (DiscoveryService.has(player, ADAMASTOR_DEFEATED)) {
                HuntikCriteria.fire(player, FLAG_DEFEATED);
            }
            QuestService.sync(player);
        }

        if (first) {
            // Title timing in ticks is 10 fade in, 70 stay and 20 fade out. The subtitle is sent
            // before the title so it is already set when the title packet makes the title appear.
            player.connection.send(new ClientboundSetTitlesAnimationPacket(10, 70, 20));
            player.connection.send(new ClientboundSetSubtitleTextPacket(
                    Component.translatable("message.huntik.os_lusiadas.subtitle").withStyle(ChatFormatting.AQUA)));
            player.connection.send(new ClientboundSetTitleTextPacket(
                    Component.translatable("message.huntik.os_lusiadas.title").withStyle(ChatFormatting.GREEN)));
            player.sendSystemMessage(Component.translatable("message.huntik.os_lusiadas.updated").withStyle(ChatFormatting.GREEN));
            player.serverLevel().playSound(null, player.blockPosition(), SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.7F, 0.7F);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // Only the main-hand event is handled, so one click is not processed twice. Sneaking
        // returns early and leaves the event untouched, so normal lectern or placement behaviour
        // happens.
        if (event.getHand() != InteractionHand.MAIN_HAND || event.getEntity().isSecondaryUseActive()) {
            return;
        }
        BlockPos pos = event.getPos();
        if (!(event.getLevel().getBlockEntity(pos) instanceof LecternBlockEntity lectern)
                || !lectern.getBook().is(ModItems.OS_LUSIADAS.get())) {
            return;
        }
        // Cancelling on both sides stops vanilla's lectern screen. sidedSuccess gives the client a
        // success result, which plays the arm swing, and the server a consume result. The HIGH
        // priority runs this before normal-priority listeners.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.sidedSuccess(event.getLevel().isClientSide));
        if (event.getEntity() instanceof ServerPlayer player) {
            player.serverLevel().playSound(null, pos, SoundEvents.BOOK_PAGE_TURN, SoundSource.BLOCKS, 0.9F, 0.9F);
            openBook(player, pos);
        }
    }

    /**
     * An entry is null when the player has never started the voyage.
     */
    private static boolean voyageActive(ServerPlayer player) {
        PlayerQuestData.Entry entry = QuestService.data(player).entry(QUEST_VOYAGE);
        return entry != null && entry.state == QuestState.ACTIVE;
    }

    private static void step(ServerPlayer player, String discoverId, String criterion) {
        // discover always runs first, so the discovery is recorded even when the quest is active.
        // The criterion fires when discover returns true, or again on every call while the voyage
        // is active.
        if (DiscoveryService.discover(player, discoverId) || voyageActive(player)) {
            HuntikCriteria.fire(player, criterion);
        }
    }

    public static void onCapeReached(ServerPlayer player) {
        // `first` must be read before step, because step's discover makes has return true.
        boolean first = !DiscoveryService.has(player, CAPE_FOUND);
        step(player, CAPE_FOUND, FLAG_CAPE);
        if (first && hasRead(player)) {
            player.displayClientMessage(Component.translatable("message.huntik.cape_of_storms.arrived")
                    .withStyle(ChatFormatting.DARK_AQUA), false);
        }
    }

    public static void onAdamastorFound(ServerPlayer player) {
        step(player, ADAMASTOR_FOUND, FLAG_FOUND);
    }

    public static void onAdamastorDefeated(ServerPlayer player) {
        // Defeat also records the found discovery, since beating Adamastor implies finding him.
        // The result is ignored, so FLAG_FOUND here depends only on the voyage being active.
        DiscoveryService.discover(player, ADAMASTOR_FOUND);
        step(player, ADAMASTOR_DEFEATED, FLAG_DEFEATED);
        if (voyageActive(player)) {
            HuntikCriteria.fire(player, FLAG_FOUND);
        }
    }

}
