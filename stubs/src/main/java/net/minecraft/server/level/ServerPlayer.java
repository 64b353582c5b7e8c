// Stand-in for Minecraft's ServerPlayer: a player on the server; messages are printed, opened menus reach the client's screen, other packets go nowhere.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import io.netty.buffer.Unpooled;
import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;
import java.util.function.Consumer;
import javax.annotation.Nullable;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.attachment.AttachmentSyncHandler;
import net.neoforged.neoforge.attachment.AttachmentType;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    private final PlayerAdvancements advancements = new PlayerAdvancements();
    private final List<Component> receivedMessages = new ArrayList<>();
    private GameType gameMode = GameType.SURVIVAL;
    private int permissionLevel;
    private boolean disconnected;
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, level.getSharedSpawnPos(), 0.0F, profile);
        this.server = server;
        this.connection = new ServerGamePacketListenerImpl(this);
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    @Override
    public boolean isSpectator() {
        return gameMode == GameType.SPECTATOR;
    }

    @Override
    public boolean isCreative() {
        return gameMode == GameType.CREATIVE;
    }

    @Override
    public boolean hasPermissions(int level) {
        return permissionLevel >= level;
    }

    public PlayerAdvancements getAdvancements() {
        return advancements;
    }

    public boolean hasDisconnected() {
        return disconnected;
    }

    /** Hands a synced attachment to the client's player through its sync handler, as the sync packet does. */
    @Override
    public void syncData(AttachmentType<?> type) {
        if (connection.client != null) {
            syncTo(connection.client, type);
        }
    }

    @SuppressWarnings("unchecked")
    private <T> void syncTo(Player client, AttachmentType<T> type) {
        AttachmentSyncHandler<T> handler = type.syncHandler();
        if (handler == null || !hasData(type)) return;
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), registryAccess());
        handler.write(buffer, getData(type), false);
        T value = handler.read(client, buffer, (T) client.attachmentMap().get(type));
        if (value == null) client.removeData(type);
        else client.setData(type, value);
    }

    /** Messages sent to this player, in order. */
    public List<Component> receivedMessages() {
        return receivedMessages;
    }

    @Override
    public void sendSystemMessage(Component message) {
        sendSystemMessage(message, false);
    }

    public void sendSystemMessage(Component message, boolean actionBar) {
        receivedMessages.add(message);
        System.out.println((actionBar ? "[actionbar] " : "") + message.getString());
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        sendSystemMessage(message, actionBar);
    }

    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        stopRiding();
        if (level != level()) {
            // Another dimension: the player leaves the old level's entities for the new one's, then the change is posted.
            var from = level().dimension();
            level().entityList().remove(this);
            moveTo(x, y, z, yRot, xRot);
            setLevel(level);
            level.addFreshEntity(this);
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                    new net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerChangedDimensionEvent(this, from, level.dimension()));
            return;
        }
        moveTo(x, y, z, yRot, xRot);
    }

    public boolean drop(boolean fullStack) {
        ItemStack selected = getInventory().getSelected();
        if (selected.isEmpty()) return false;
        ItemStack dropped = getInventory().removeItem(getInventory().selected, fullStack ? selected.getCount() : 1);
        return drop(dropped, false, true) != null;
    }

    @Override
    public OptionalInt openMenu(@Nullable MenuProvider provider) {
        return openMenu(provider, null);
    }

    /** Opens the menu; the client builds its own with the extra data written, as the open-screen packet has it do. */
    @Override
    public OptionalInt openMenu(@Nullable MenuProvider provider, @Nullable Consumer<RegistryFriendlyByteBuf> extraData) {
        if (provider == null) return OptionalInt.empty();
        containerCounter = containerCounter % 100 + 1;
        var menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        // Unlike Minecraft, an already open menu is not closed first and no open event is posted.
        containerMenu = menu;
        if (connection.client != null) {
            RegistryFriendlyByteBuf buffer = extraData == null ? null : new RegistryFriendlyByteBuf(Unpooled.buffer(), registryAccess());
            if (extraData != null) extraData.accept(buffer);
            MenuScreens.create(menu.getType(), Minecraft.getInstance(), containerCounter, provider.getDisplayName(), buffer);
        }
        return OptionalInt.of(containerCounter);
    }

    @Override
    public void closeContainer() {
        containerMenu.removed(this);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.player.PlayerContainerEvent.Close(this, containerMenu));
        super.closeContainer();
    }

    /**
     * Empty in this stub; Minecraft sends the client a packet to open the book in that hand.
     */
    public void openItemGui(ItemStack stack, InteractionHand hand) {
    }
}
