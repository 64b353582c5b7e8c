// Stand-in for Minecraft's DeltaTracker: the partial tick between game ticks.
package net.minecraft.client;

/**
 * Timer's fields are never set, so both getters return zero.
 */
public interface DeltaTracker {
    float getGameTimeDeltaTicks();

    float getGameTimeDeltaPartialTick(boolean runsNormally);

    class Timer implements DeltaTracker {
        private float deltaTicks;
        private float partialTick;

        @Override
        public float getGameTimeDeltaTicks() {
            return deltaTicks;
        }

        @Override
        public float getGameTimeDeltaPartialTick(boolean runsNormally) {
            return partialTick;
        }
    }
}
