// Stand-in for NeoForge's ItemTossEvent: a player throws an item entity out; cancellable.
package net.neoforged.neoforge.event.entity.item;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.neoforge.event.entity.EntityEvent;

public class ItemTossEvent extends EntityEvent implements ICancellableEvent {
    private final ItemEntity item;

    /**
     * Player is dropped; NeoForge keeps it.
     */
    public ItemTossEvent(ItemEntity item, Player player) {
        super(item);
        this.item = item;
    }

    @Override
    public ItemEntity getEntity() {
        return item;
    }
}
