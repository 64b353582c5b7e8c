/*
 * Shows a centred column of four command buttons plus a separate end button. Pressing any of them
 * sends that command's number to the server and closes the menu, and the game keeps running while
 * it is open.
 */
package com.jalmerel.client.screen;

import com.jalmerel.network.NecklaceCommandPayload;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/** Menu of commands; the chosen one is sent to the server and the screen closes. */
public final class NecklaceCommandScreen extends Screen {

    public NecklaceCommandScreen() {
        super(Component.translatable("gui.huntik.necklace.title"));
    }

    @Override
    protected void init() {
        int cx = this.width / 2;
        int y = this.height / 2 - 52;
        String[] labels = {"follow", "guard", "attack", "hold"};

        // A button's index is its command number, so follow sends 0 and hold sends 3. command
        // copies i because the lambda needs an effectively final value.
        for (int i = 0; i < labels.length; i++) {
            final int command = i;
            this.addRenderableWidget(Button.builder(Component.translatable("gui.huntik.necklace." + labels[i]),
                    b -> send(command)).bounds(cx - 70, y + i * 24, 140, 20).build());
        }
        // End uses its own constant and sits 6 pixels below the last command button.
        this.addRenderableWidget(Button.builder(Component.translatable("gui.huntik.necklace.end"),
                b -> send(NecklaceCommandPayload.END))
                .bounds(cx - 70, y + labels.length * 24 + 6, 140, 20).build());
    }

    private void send(int command) {
        PacketDistributor.sendToServer(new NecklaceCommandPayload(command));
        this.onClose();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // The title is drawn after super.render, 18 pixels above the first button.
        graphics.drawCenteredString(this.font, this.title, this.width / 2, this.height / 2 - 70, 0x5CFF9A);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
