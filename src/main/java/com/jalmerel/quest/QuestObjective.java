/*
 * One quest objective. It trims the target, turns a null target or textKey into "", and raises a
 * count of 0 or less to 1.
 */
package com.jalmerel.quest;

public record QuestObjective(ObjectiveType type, String target, int count, String textKey) {
    public QuestObjective(ObjectiveType type, String target, int count, String textKey) {
        this.type = type;
        this.target = target == null ? "" : target.trim();
        this.count = Math.max(1, count);
        this.textKey = textKey == null ? "" : textKey;
    }
}
