/*
 * On login, checks a boolean under the player's PlayerPersisted compound and, when it is unset,
 * sets it and gives a freshly built written book of eight translatable pages, dropping it into the
 * world if the inventory has no room.
 */
package com.jalmerel.seeker;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.WrittenBookContent;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * One-time The Seeker's Primer codex. Granted to each player exactly once (across respawns and
 * world reloads) via a flag in the persistent NBT.
 */
@EventBusSubscriber(modid = "huntik")
public final class SeekerPrimer {
    private static final String GIVEN = "huntik.primer_given";

    public static final int PAGES = 8;

    private SeekerPrimer() {
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // getCompound returns a new empty tag when the key is absent, so the tag is put back after
        // setting the flag or the flag would be lost.
        CompoundTag root = player.getPersistentData().getCompound("PlayerPersisted");
        if (root.getBoolean(GIVEN)) {
            return;
        }
        // The flag is set before the book is handed over, so a full inventory still counts as
        // given because the book is dropped instead.
        root.putBoolean(GIVEN, true);
        player.getPersistentData().put("PlayerPersisted", root);

        ItemStack book = create();
        if (!player.getInventory().add(book)) {
            player.drop(book, false);
        }
        player.displayClientMessage(Component.translatable("message.huntik.primer_given")
                .withStyle(ChatFormatting.GOLD), false);
    }

    /**
     * Builds pages keyed book.huntik.primer.page.1 through .8. The content keeps a fixed title and
     * author with generation 0, the original, while the custom name shows the translated title.
     * The final true marks the content as resolved, so the server does not rewrite the pages.
     */
    public static ItemStack create() {
        ItemStack book = new ItemStack(Items.WRITTEN_BOOK);
        List<Filterable<Component>> pages = new ArrayList<>();
        for (int i = 1; i <= PAGES; i++) {
            pages.add(Filterable.passThrough(Component.translatable("book.huntik.primer.page." + i)));
        }
        book.set(DataComponents.WRITTEN_BOOK_CONTENT,
                new WrittenBookContent(Filterable.passThrough("The Seeker's Primer"), "Huntik Foundation", 0, pages, true));
        book.set(DataComponents.CUSTOM_NAME,
                Component.translatable("book.huntik.primer.title").withStyle(ChatFormatting.GOLD));
        return book;
    }
}
