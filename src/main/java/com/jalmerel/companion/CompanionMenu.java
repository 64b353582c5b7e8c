/*
 * Builds a container menu over a companion Seeker NPC: equipment slots that write straight through
 * to the entity, three rows of six pack slots backed by the companion data's inventory list, a
 * three-slot action tray that belongs to the viewer, then the viewer's main inventory and hotbar.
 * The server opens it through open, which writes the entity id that the client constructor reads
 * back to find the same entity, using plain containers when none is found. clientTab decides which
 * TabSlots are active and where shift-clicks go. On the server, broadcastChanges pushes throttled
 * snapshots, and removed hands tray items back and triggers auto-equip.
 */
package com.jalmerel.companion;

import com.jalmerel.item.SpellBookItem;
import com.jalmerel.item.TitanAmuletItem;
import com.jalmerel.npc.SeekerNpcEntity;
import com.jalmerel.registry.ModMenuTypes;
import com.jalmerel.titan.AmuletBond;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Equipable;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/** The companion's inventory and Huntik tabs. */
public final class CompanionMenu extends AbstractContainerMenu {

    /**
     * Tab ids are compared against TabSlot.tab and clientTab; only the overview, equipment, Titans
     * and spells tabs own slots here, so on any other tab every companion slot is inactive.
     */
    public static final int TAB_OVERVIEW = 0;
    public static final int TAB_ORDERS = 1;
    public static final int TAB_EQUIPMENT = 2;
    public static final int TAB_SEEKER = 3;
    public static final int TAB_TITANS = 4;
    public static final int TAB_SPELLS = 5;
    public static final int TAB_HOME = 6;

    /** Action-tray slots, personal to whoever opened the menu. */
    public static final int TRAY_GIFT = 0;
    /**
     * Tray indices double as offsets from the end of the pack in quickMoveStack, so the tray slots
     * must be added in this order directly after the pack slots.
     */
    public static final int TRAY_AMULET = 1;
    public static final int TRAY_BOOK = 2;

    /**
     * Maps an equipment container index to an entity slot; indices 0 to 2 fill the first column
     * and 3 to 5 the second.
     */
    private static final EquipmentSlot[] EQUIP_ORDER = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS,
            EquipmentSlot.FEET, EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND};

    public static final int EQUIPMENT_SLOTS = EQUIP_ORDER.length;

    /**
     * -1 when no Seeker was resolved; this id is also sent in every sync payload.
     */
    public final int entityId;
    @Nullable
    private final SeekerNpcEntity npc;
    private final Player viewer;
    /**
     * Fixed at construction, so a change of owner does not affect a menu that is already open.
     */
    private final boolean owner;
    private final SimpleContainer tray = new SimpleContainer(3);
    private final Container pack;
    private final Container equipment;

    /** The tab currently shown; decides which slots are active and where shift-clicks go. */
    public int clientTab = TAB_OVERVIEW;
    /**
     * Starts at 0, so the first broadcastChanges call decrements it to -1 and sends a snapshot at
     * once.
     */
    private int syncTicks;
    private int lastHash;
    /** Index of the first player-inventory slot, used by shift-click routing. */
    public final int firstPlayerSlot;

    /**
     * The provider lambda builds the server menu with the entity itself, while the buffer writer
     * sends only its id for the client constructor below.
     */
    public static void open(ServerPlayer player, SeekerNpcEntity npc) {
        player.openMenu(new SimpleMenuProvider(
                (id, inventory, player1) -> new CompanionMenu(id, inventory, npc), npc.getName()),
                buf -> buf.writeVarInt(npc.getId()));
    }

    public CompanionMenu(int id, Inventory inventory, RegistryFriendlyByteBuf buf) {
        this(id, inventory, resolve(inventory.player, buf.readVarInt()));
    }

    @Nullable
    private static SeekerNpcEntity resolve(Player player, int entityId) {
        // Yields null when the id names no Seeker, so the menu still opens with placeholder
        // containers; the client's Seeker holds no companion data, its pack slots sync instead.
        return player.level().getEntity(entityId) instanceof SeekerNpcEntity npc ? npc : null;
    }

    /**
     * Slot order is relied on elsewhere: equipment, then pack, then the three tray slots, then the
     * player inventory and hotbar.
     */
    public CompanionMenu(int id, Inventory inventory, @Nullable SeekerNpcEntity npc) {
        super(ModMenuTypes.COMPANION.get(), id);
        this.npc = npc;
        this.viewer = inventory.player;
        this.entityId = npc == null ? -1 : npc.getId();
        // Null when either the Seeker or its companion data is missing; ownership is then false
        // and the pack is a placeholder.
        CompanionData data = npc == null ? null : npc.companion();
        this.owner = data != null && data.isOwner(viewer.getUUID());
        this.pack = data == null ? new SimpleContainer(CompanionData.INVENTORY_SIZE) : new ListContainer(data);
        this.equipment = npc == null ? new SimpleContainer(EQUIPMENT_SLOTS) : new EquipmentContainer(npc);

        // Equipment, tab 2, two columns of three at the left.
        for (int i = 0; i < EQUIPMENT_SLOTS; i++) {
            EquipmentSlot es = EQUIP_ORDER[i];
            // Column is i / 3 and row is i % 3, so MAINHAND at i = 4 sits at x 30, y 36.
            addSlot(new TabSlot(equipment, i, 8 + (i / 3) * 22, 18 + (i % 3) * 18, TAB_EQUIPMENT, true) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    // The owner check is repeated because this override replaces TabSlot.mayPlace
                    // instead of calling it.
                    if (!CompanionMenu.this.isOwner()) return false;
                    // Amulets go through the Titans tab instead.
                    if (stack.getItem() instanceof TitanAmuletItem) return false;
                    // Armor slots take only an Equipable made for that exact slot; the two hand
                    // slots take anything but an amulet.
                    if (es.getType() == EquipmentSlot.Type.HUMANOID_ARMOR) {
                        return stack.getItem() instanceof Equipable eq && eq.getEquipmentSlot() == es;
                    }
                    return true;
                }

                @Override
                public int getMaxStackSize() {
                    // Armor slots hold one item; hand slots keep the normal limit.
                    return es.getType() == EquipmentSlot.Type.HUMANOID_ARMOR ? 1 : super.getMaxStackSize();
                }
            });
        }
        // Inventory: three rows of six, on the equipment tab.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 6; col++) {
                // Pack index runs row by row, so row 1, col 2 is index 8 at x 98, y 36; the
                // override again replaces TabSlot.mayPlace, hence the explicit owner check.
                addSlot(new TabSlot(pack, col + row * 6, 62 + col * 18, 18 + row * 18, TAB_EQUIPMENT, true) {
                    @Override
                    public boolean mayPlace(ItemStack stack) {
                        // Only unbound amulets may be stored.
                        return CompanionMenu.this.isOwner()
                                && !(stack.getItem() instanceof TitanAmuletItem sa
                                        && AmuletBond.owner(stack).isPresent());
                    }
                });
            }
        }

        // All three tray slots share one position because their tabs differ, so at most one is
        // active at a time; they are not owner-only, so any viewer may use them, and the gift slot
        // takes any item.
        addSlot(new TabSlot(tray, TRAY_GIFT, 134, 92, TAB_OVERVIEW, false));
        addSlot(new TabSlot(tray, TRAY_AMULET, 134, 92, TAB_TITANS, false) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return stack.getItem() instanceof TitanAmuletItem;
            }
        });
        addSlot(new TabSlot(tray, TRAY_BOOK, 134, 92, TAB_SPELLS, false) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return stack.getItem() instanceof SpellBookItem;
            }
        });

        // Everything from this index up is the viewer's own inventory, which is what
        // quickMoveStack uses to tell the two sides apart.
        firstPlayerSlot = slots.size();
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Inventory indices 9 to 35 are the main rows; the hotbar, indices 0 to 8, follows
                // on its own row at y 180.
                addSlot(new Slot(inventory, col + row * 9 + 9, 8 + col * 18, 122 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(inventory, col, 8 + col * 18, 180));
        }
    }

    @Nullable
    public SeekerNpcEntity npc() {
        return npc;
    }

    public boolean isOwner() {
        return owner;
    }

    /**
     * Lets other code read and then consume whatever the viewer has put in a tray slot.
     */
    public ItemStack tray(int slot) {
        return tray.getItem(slot);
    }

    public void clearTray(int slot) {
        tray.setItem(slot, ItemStack.EMPTY);
    }

    /** A slot that is only active on its own tab, optionally usable by the owner alone. */
    public class TabSlot extends Slot {
        public final int tab;
        private final boolean ownerOnly;

        TabSlot(Container container, int index, int x, int y, int tab, boolean ownerOnly) {
            super(container, index, x, y);
            this.tab = tab;
            this.ownerOnly = ownerOnly;
        }

        @Override
        public boolean mayPickup(Player player) {
            // Owner-only slots refuse pickup and placement for non-owners; others defer to the
            // normal Slot rules.
            return (!ownerOnly || isOwner()) && super.mayPickup(player);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return (!ownerOnly || isOwner()) && super.mayPlace(stack);
        }

        @Override
        public boolean isActive() {
            // Only the slots of the shown tab are active.
            return this.tab == clientTab;
        }
    }

    /**
     * Live view of the companion data's inventory list: every write lands in the list directly,
     * and setChanged and stillValid do nothing, leaving validity to the menu's own stillValid.
     */
    private static final class ListContainer implements Container {
        private final CompanionData data;

        ListContainer(CompanionData data) {
            this.data = data;
        }

        @Override
        public int getContainerSize() {
            return CompanionData.INVENTORY_SIZE;
        }

        @Override
        public boolean isEmpty() {
            return data.inventory.stream().allMatch(ItemStack::isEmpty);
        }

        @Override
        public ItemStack getItem(int slot) {
            return data.inventory.get(slot);
        }

        @Override
        public ItemStack removeItem(int slot, int amount) {
            return ContainerHelper.removeItem(data.inventory, slot, amount);
        }

        @Override
        public ItemStack removeItemNoUpdate(int slot) {
            return ContainerHelper.takeItem(data.inventory, slot);
        }

        @Override
        public void setItem(int slot, ItemStack stack) {
            data.inventory.set(slot, stack);
        }

        @Override
        public void setChanged() {
        }

        @Override
        public boolean stillValid(Player player) {
            return true;
        }

        @Override
        public void clearContent() {
            data.inventory.clear();
        }
    }

    /** The six equipment slots, read and written through to the entity. */
    private static final class EquipmentContainer implements Container {
        private final SeekerNpcEntity npc;

        EquipmentContainer(SeekerNpcEntity npc) {
            this.npc = npc;
        }

        @Override
        public int getContainerSize() {
            return EQUIPMENT_SLOTS;
        }

        @Override
        public boolean isEmpty() {
            for (EquipmentSlot es : EQUIP_ORDER) {
                if (!npc.getItemBySlot(es).isEmpty()) return false;
            }
            return true;
        }

        @Override
        public ItemStack getItem(int slot) {
            return npc.getItemBySlot(EQUIP_ORDER[slot]);
        }

        @Override
        public ItemStack removeItem(int slot, int amount) {
            // split shrinks the entity's own stack, and writing it back passes the reduced stack
            // through setItem; with 5 items, removing 2 returns 2 and leaves 3.
            ItemStack stack = getItem(slot).split(amount);
            setItem(slot, getItem(slot));
            return stack;
        }

        @Override
        public ItemStack removeItemNoUpdate(int slot) {
            ItemStack stack = getItem(slot);
            setItem(slot, ItemStack.EMPTY);
            return stack;
        }

        @Override
        public void setItem(int slot, ItemStack stack) {
            npc.setItemSlot(EQUIP_ORDER[slot], stack);
            // Each write also zeroes the slot's drop chance, which the Mob equipment drop on death
            // reads.
            npc.setDropChance(EQUIP_ORDER[slot], 0f);
        }

        @Override
        public void setChanged() {
        }

        @Override
        public boolean stillValid(Player player) {
            return true;
        }

        @Override
        public void clearContent() {
            for (EquipmentSlot es : EQUIP_ORDER) {
                npc.setItemSlot(es, ItemStack.EMPTY);
            }
        }
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Companion-side slots move out to the player side, searched from the end so the hotbar is
        // tried first; player-side stacks go into the pack when the viewer is the owner on the
        // equipment tab, and otherwise a single item goes to the shown tab's tray slot.
        Slot source = slots.get(index);
        if (source == null || !source.hasItem()) return ItemStack.EMPTY;
        ItemStack stored = source.getItem();
        ItemStack result = stored.copy();

        int packStart = EQUIPMENT_SLOTS, packEnd = packStart + CompanionData.INVENTORY_SIZE;
        if (index < firstPlayerSlot) {
            // From the companion out: into the player inventory or hotbar.
            if (!moveItemStackTo(stored, firstPlayerSlot, slots.size(), true)) return ItemStack.EMPTY;
        } else {
            boolean done = false;
            if (isOwner()) {
                if (clientTab == TAB_EQUIPMENT) {
                    done = moveItemStackTo(stored, packStart, packEnd, false);
                }
            }
            if (!done) {
                // Otherwise a single item into the tray slot of the shown tab.
                int trayBase = packEnd;
                // On the Titans tab the offset is 1, on the spells tab 2; every other tab, and a
                // non-owner on the equipment tab, uses the gift slot.
                int trayOffset = clientTab == TAB_TITANS ? TRAY_AMULET : clientTab == TAB_SPELLS ? TRAY_BOOK : TRAY_GIFT;
                Slot tray = slots.get(trayBase + trayOffset);
                if (tray.mayPlace(stored) && !tray.hasItem()) {
                    tray.set(stored.split(1));
                    done = true;
                }
            }
            // Returning EMPTY tells the caller nothing moved, which ends its repeated quick-move
            // attempts.
            if (!done) return ItemStack.EMPTY;
        }
        // A fully moved stack empties the source slot; a partly moved one is only marked changed.
        if (stored.isEmpty()) {
            source.set(ItemStack.EMPTY);
        } else {
            source.setChanged();
        }
        return result;
    }

    @Override
    public boolean stillValid(Player player) {
        // Squared distance under 64 means the viewer stays within 8 blocks of a living Seeker.
        return npc != null && npc.isAlive() && player.distanceToSqr(npc) < 64;
    }

    @Override
    public void removed(Player player) {
        // Only the server hands tray items back, into the inventory or dropped at the player when
        // it is full, so the client does not do it a second time.
        super.removed(player);
        // The tray is the player's own hands, not the Seeker's.
        if (!player.level().isClientSide) {
            for (int i = 0; i < 3; i++) {
                ItemStack stack = tray.getItem(i);
                if (!stack.isEmpty()) {
                    if (!player.getInventory().add(stack)) player.drop(stack, false);
                    tray.setItem(i, ItemStack.EMPTY);
                }
            }
            if (npc != null) CompanionService.autoEquip(npc);
        }
    }

    @Override
    public void broadcastChanges() {
        super.broadcastChanges();
        // Sends a snapshot at most every 5 ticks, and only when it changed.
        if (npc == null || !(viewer instanceof ServerPlayer sp)) return;
        // After a send the counter is 5, so four more calls return early and the fifth builds and
        // compares a new snapshot.
        if (--syncTicks > 0) return;
        syncTicks = 5;
        CompoundTag snapshot = CompanionSync.snapshot(npc, sp);
        // The hash of the snapshot's text stands in for a full comparison; an equal hash sends
        // nothing.
        int hash = snapshot.toString().hashCode();
        if (hash != lastHash) {
            lastHash = hash;
            PacketDistributor.sendToPlayer(sp, new CompanionSyncPayload(entityId, snapshot));
        }
    }

    public static Component title(SeekerNpcEntity npc) {
        return npc.getName();
    }
}
