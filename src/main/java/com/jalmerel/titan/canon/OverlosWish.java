package com.jalmerel.titan.canon;

import com.jalmerel.entity.CanonTitanEntity;
import com.jalmerel.titan.behemoth.BehemothRingCurse;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.BiFunction;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Wishes a ritual-summoned Overlos can grant: one granted wish per summoning
 */
public final class OverlosWish {
    public enum Wish {
        /** always refused */
        IMMORTALITY_REQUEST,

        /** lifts the Behemoth ring curse from the asker */
        CURSE_REMOVAL,

        /** opens a story rift six blocks in front of Overlos for 30 seconds */
        SPIRIT_WORLD_RIFT
    }

    /**
     * EnumMap keyed by wish. A wish without a handler is refused through the default used in ask.
     */
    private static final Map<Wish, BiFunction<ServerPlayer, CanonTitanEntity, Boolean>>
            HANDLERS = new EnumMap<>(Wish.class);

    static {
        register(Wish.IMMORTALITY_REQUEST, (p, o) -> false);
        register(Wish.CURSE_REMOVAL, (p, o) -> BehemothRingCurse.lift(p));
        register(Wish.SPIRIT_WORLD_RIFT, (p, o) -> {
            // Opens the rift 6 blocks ahead of Overlos for 600 ticks (30 s).
            OverlosRift.openStoryRift(p.serverLevel(), o.position().add(o.forward().scale(6)), 20 * 30);
            return true;
        });
    }

    private OverlosWish() {
    }

    /** sets the handler for one wish: it applies the wish and returns true when it is granted */
    public static void register(Wish wish, BiFunction<ServerPlayer, CanonTitanEntity,
            Boolean> handler) {
        // Replaces any handler already set for the same wish, including the built-in ones.
        HANDLERS.put(wish, handler);
    }

    /** repeat asks disabled: the wish is only marked spent when it is actually granted */
    public static boolean ask(ServerPlayer asker, Wish wish) {
        CanonTitanEntity titan = OverlosRitual.active(asker);
        // Only an Overlos that the asker summoned by ritual can grant wishes.
        if (titan == null || !titan.isRitualSummon()) {
            asker.sendSystemMessage(Component.translatable("message.huntik.overlos.wish.no_overlos")
                    .withStyle(ChatFormatting.RED));
            return false;
        }
        // The spent flag lives on the entity's persistent data, so it belongs to this one
        // summoning and goes with the entity.
        if (titan.getPersistentData().getBoolean("huntik.wish_granted")) {
            asker.sendSystemMessage(Component.translatable("message.huntik.overlos.wish.spent")
                    .withStyle(ChatFormatting.RED));
            return false;
        }
        boolean granted = HANDLERS.getOrDefault(wish, (p, o) -> false).apply(asker, titan);
        if (granted) {
            // Refused wishes leave the flag unset, so the asker may still try another wish.
            titan.getPersistentData().putBoolean("huntik.wish_granted", true);
        }
        asker.sendSystemMessage(Component.translatable(
                        "message.huntik.overlos.wish." + wish.name().toLowerCase()
                        + (granted ? ".granted" : ".refused"))
                .withStyle(granted ? ChatFormatting.GOLD : ChatFormatting.GRAY));
        return granted;
    }

}
