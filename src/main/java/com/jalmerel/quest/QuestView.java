package com.jalmerel.quest;

import java.util.List;

import net.minecraft.network.chat.Component;

/** One quest as sent to the client. */
public record QuestView(
        String id,
        Component title,
        Component description,
        int state,
        String giver,
        List<ObjectiveView> objectives,
        Component requirement,
        Component rewards,
        boolean hasLocator,
        boolean located,
        int category,
        Component source,
        Component clue,
        boolean isNew) {

    /** One objective line with its progress. */
    public record ObjectiveView(Component text, int progress, int needed) {
    }
}
