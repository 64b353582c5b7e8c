/*
 * Tracks a short defense window and its longer cooldown as absolute game-time deadlines; both
 * start at Long.MIN_VALUE, so neither is active until the first activation.
 */
package com.jalmerel.entity;

final class AnubianSubdivisionTiming {
    static final int DEFENSE_TICKS = 20;
    static final int MIN_COOLDOWN_TICKS = 60;
    static final int MAX_COOLDOWN_TICKS = 100;

    private long defenseEndGameTime = Long.MIN_VALUE;
    private long cooldownEndGameTime = Long.MIN_VALUE;

    boolean tryActivate(long gameTime, int cooldownTicks) {
        if (isDefending(gameTime) || isCoolingDown(gameTime)) {
            return false;
        }
        defenseEndGameTime = gameTime + DEFENSE_TICKS;
        // The cooldown is clamped to 60 through 100 ticks: 200 becomes 100, 30 becomes 60.
        cooldownEndGameTime = gameTime + Math.clamp(cooldownTicks, MIN_COOLDOWN_TICKS, MAX_COOLDOWN_TICKS);
        return true;
    }

    boolean isDefending(long gameTime) { return gameTime < defenseEndGameTime; }
    boolean isCoolingDown(long gameTime) { return gameTime < cooldownEndGameTime; }
    long defenseEndGameTime() { return defenseEndGameTime; }
    long cooldownEndGameTime() { return cooldownEndGameTime; }
}
