package com.jalmerel.story;

/**
 * Public entry points to the package-private mutators of {@link PlayerStoryData}, for commands
 * and tooling outside this package.
 */
public final class StoryAccess {
    private StoryAccess() {}

    public static boolean markRead(PlayerStoryData data, String journalKey, String variant) {
        return data.markRead(journalKey, variant);
    }

    public static void forgetRead(PlayerStoryData data, String journalKey) {
        data.forgetRead(journalKey);
    }

    /**
     * Adds the token without running the mission-unlock evaluator, unlike
     * DiscoveryService.discover.
     */
    public static boolean addDiscovery(PlayerStoryData data, String token) {
        return data.add(token);
    }

    /**
     * Version is kept, so cleared data is not re-derived from prophecy and quest data at next
     * login.
     */
    public static void clear(PlayerStoryData data) {
        data.clear();
    }
}
