/*
 * Queues three huntik menu types, for the Willblade, Holotome and companion screens, and attaches
 * them to the mod bus through register.
 */
package com.jalmerel.registry;

import com.jalmerel.companion.CompanionMenu;
import com.jalmerel.menu.HolotomeMenu;
import com.jalmerel.menu.WillbladeMenu;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Huntik menu types.
 */
public final class ModMenuTypes {
    /**
     * Each type is built with IMenuTypeExtension.create, so its menu constructor also receives the
     * extra buffer the server writes when it opens the menu.
     */
    public static final DeferredRegister<MenuType<?>> MENU_TYPES =
            DeferredRegister.create(Registries.MENU, "huntik");

    /** The Willblade's menu. */
    public static final DeferredHolder<MenuType<?>, MenuType<WillbladeMenu>> WILLBLADE =
            MENU_TYPES.register("willblade", () -> IMenuTypeExtension.create(WillbladeMenu::new));

    /** The Holotome's menu. */
    public static final DeferredHolder<MenuType<?>, MenuType<HolotomeMenu>> HOLOTOME =
            MENU_TYPES.register("holotome", () -> IMenuTypeExtension.create(HolotomeMenu::new));

    /** The companion menu. */
    public static final DeferredHolder<MenuType<?>, MenuType<CompanionMenu>> COMPANION =
            MENU_TYPES.register("companion", () -> IMenuTypeExtension.create(CompanionMenu::new));

    /**
     * No instances; all state is static.
     */
    private ModMenuTypes() {}

    /**
     * Call this once with the mod bus. Until then the holders above stay unbound.
     */
    public static void register(IEventBus modBus) {
        MENU_TYPES.register(modBus);
    }
}
