package com.jalmerel.quest;

import java.util.List;
import java.util.Locale;

import net.minecraft.resources.ResourceLocation;

/**
 * A quest as data: who gives it, what it requires, its objectives and its rewards.
 *
 * {@code unlock} gates a quest; {@code unlockSource} names what gates it.
 *
 * {@code ordered} makes the objectives count one at a time: an objective past the first one not
 * yet met cannot be credited.
 */
public record QuestDefinition(ResourceLocation id, String giver, int minSeekerLevel, String requiresQuest,
        String requiresTitan, String requiresSpell, List<QuestObjective> objectives, List<QuestReward> rewards,
        List<String> locator, boolean repeatable, int order, MissionCategory category,
        List<String> unlock, String unlockSource, String clue, boolean enabled, boolean ordered) {
    /**
     * The first objective not yet met, or the number of objectives when all of them are met.
     */
    public int currentObjective(int[] progress) {
        // A progress array shorter than the objective list counts the missing objectives as unmet,
        // so data saved before objectives were added still resolves.
        for (int i = 0; i < objectives.size(); i++) {
            if (i >= progress.length || progress[i] < objectives.get(i).count()) {
                return i;
            }
        }
        return objectives.size();
    }

    /** Whether an objective's counter may be credited — everything, unless the quest is ordered. */
    public boolean mayProgress(int index, int[] progress) {
        // With ordered on, index 2 of three objectives is creditable only once objectives 0 and 1
        // have reached their counts; earlier met objectives may still be credited.
        return !ordered || index <= currentObjective(progress);
    }

    /** Whether anything stands between a player and beginning. */
    public boolean gated() {
        return !unlock.isEmpty();
    }

    /** The name of the thing that gates this quest, for the sentence that explains the lock. */
    public String sourceKey() {
        // Empty source gives an empty key, which callers must handle rather than translate.
        return unlockSource.isEmpty() ? "" : "gui.huntik.holotome.source." + unlockSource.toLowerCase(Locale.ROOT);
    }

    public String key() {
        return id.toString();
    }

    public String titleKey() {
        // For id "huntik:intro" this yields "quest.huntik.intro.title".
        return "quest." + id.getNamespace() + "." + id.getPath() + ".title";
    }

    public String descriptionKey() {
        return "quest." + id.getNamespace() + "." + id.getPath() + ".description";
    }

    /** Whether this quest is handed out by the Holotome. */
    public boolean fromHolotome() {
        return giver.equals("holotome");
    }

    /** Whether this quest is handed out by the story ("prophecy" or "story") rather than by anyone asking. */
    public boolean fromProphecy() {
        return giver.equals("prophecy") || giver.equals("story");
    }

    /** The NPC role that gives this quest — "npc:dante" is Dante, and so on. */
    public String npcRole() {
        // "npc:dante" gives "dante"; any giver without the prefix gives an empty string.
        return giver.startsWith("npc:") ? giver.substring(4) : "";
    }

    public boolean hasLocator() {
        return !locator.isEmpty();
    }
}
