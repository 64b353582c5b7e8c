// Stand-in for Minecraft's BookViewScreen: a book reader holding its pages and the current page.
package net.minecraft.client.gui.screens.inventory;

import java.util.List;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

public class BookViewScreen extends Screen {
    public record BookAccess(List<Component> pages) {
        public int getPageCount() {
            return pages.size();
        }
    }

    private BookAccess bookAccess;
    private int currentPage;

    public BookViewScreen(BookAccess bookAccess) {
        super(Component.translatable("book.view.title"));
        this.bookAccess = bookAccess;
    }

    protected boolean forcePage(int page) {
        int clamped = Math.max(0, Math.min(page, bookAccess.getPageCount() - 1));
        if (clamped != currentPage) {
            currentPage = clamped;
            return true;
        }
        return false;
    }

    @Override
    protected void init() {
        // Only the done button is added; Minecraft's book screen also adds its page-turn buttons
        // here.
        createMenuControls();
    }

    protected void createMenuControls() {
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> onClose())
                .bounds(width / 2 - 100, 196, 200, 20).build());
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
