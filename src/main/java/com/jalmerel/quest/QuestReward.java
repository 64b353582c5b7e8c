/*
 * Holds one quest reward: its kind, an id and an amount, normalised when built. Type.parse ignores
 * case and surrounding spaces, so " item " becomes ITEM, and it returns empty for unknown names
 * instead of throwing.
 */
package com.jalmerel.quest;

import java.util.Locale;
import java.util.Optional;

/** What a quest pays out. */
public record QuestReward(Type type, String id, int amount) {

    public QuestReward(Type type, String id, int amount) {
        this.type = type;
        this.id = id == null ? "" : id.trim();
        // Zero or negative amounts become 1.
        this.amount = Math.max(1, amount);
    }

    public enum Type {
        SEEKER_XP,
        VANILLA_XP,
        ITEM,
        SPELL_BOOK;

        public static Optional<Type> parse(String raw) {
            try {
                return Optional.of(Type.valueOf(raw.trim().toUpperCase(Locale.ROOT)));
            } catch (Exception e) {
                return Optional.empty();
            }
        }
    }
}
