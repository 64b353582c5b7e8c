/*
 * Holds the flight tuning numbers for one kind of Titan and maps each TitanDefinition to a
 * profile, either a shared constant or a record built on each call. The controller reads
 * speedScale, acceleration, braking, turnRate, climb, descent, verticalAccel and clearance every
 * tick. followDistanceFor and clearanceFor widen the base values for large bodies.
 */
package com.jalmerel.titan.flight;

import com.jalmerel.titan.TitanDefinition;

/**
 * Per-Titan flight handling tuning. Every movement intent resolves through here.
 */
public record FlightProfile(
        String category,
        double speedScale,
        double acceleration,
        double braking,
        float turnRate,
        double climb,
        double descent,
        double verticalAccel,
        double followDistance,
        double followHeight,
        double clearance,
        boolean canLand
) {
    /**
     * Shared presets, in this field order: category, speed scale, acceleration, braking, turn rate
     * in degrees per tick, climb, descent, vertical acceleration, follow distance, follow height,
     * clearance, canLand.
     */
    public static final FlightProfile AGILE = new FlightProfile("agile", 1.1, .090, .070, 12.0F, .34, .30, .05, 6.0, 4.0, 2.5, true);
    public static final FlightProfile STANDARD = new FlightProfile("standard", 1.0, .060, .050, 9.0F, .28, .24, .035, 6.5, 4.0, 3.0, true);
    public static final FlightProfile HEAVY = new FlightProfile("heavy", .95, .045, .040, 7.0F, .22, .20, .028, 8.0, 5.0, 3.5, true);
    public static final FlightProfile COLOSSAL = new FlightProfile("colossal", 1.0, .035, .030, 4.5F, .20, .17, .020, 14.0, 8.0, 6.0, true);
    public static final FlightProfile HOVERING = new FlightProfile("hovering", .85, .035, .035, 6.0F, .16, .12, .018, 7.0, 3.0, 1.5, true);
    public static final FlightProfile MELEE_DIVER = new FlightProfile("melee_diver", 1.15, .100, .060, 10.0F, .32, .32, .05, 6.0, 4.0, 2.5, true);
    /**
     * Acceleration, braking, turn rate, climb, descent and vertical acceleration are each the
     * MELEE_DIVER value times 1.15 (0.10 becomes 0.115, 10 becomes 11.5); speed scale and the
     * distances are the same.
     */
    public static final FlightProfile CAVALIER = new FlightProfile("melee_diver+", 1.15, 0.11499999999999999, 0.06899999999999999, 11.5F, .368, .368, 0.057499999999999996, 6.0, 4.0, 2.5, true);

    public static FlightProfile forTitan(TitanDefinition definition) {
        return switch (definition) {
            // Very fast, strike, chase, high manoeuvrability, dodge, finish.
            case VULCANA -> new FlightProfile("agile+", 1.2, .120, .090, 14.0F, .38, .34, .06, 6.0, 4.5, 2.5, true);
            // Fast, mobile, good melee follow.
            case SOLWING, ANTEDELUVIAN, STRIX, ICARUS -> AGILE;
            // Calmer hover, but still responsive.
            case KOPESH -> new FlightProfile("agile_hover", 1.1, .100, .080, 13.0F, .34, .30, .055, 5.5, 3.0, 2.0, true);
            // Mechanical -> strong hover, slower, cannot land.
            case DARK_PHARAOH -> new FlightProfile("heavy_hover", .90, .045, .040, 6.0F, .18, .14, .020, 6.0, 3.0, 1.5, false);
            case CAVALIER -> CAVALIER;
            // Large, stable profile.
            case SHAKRIT -> COLOSSAL;
            case OVERLOS, QUETZALCOATL -> HEAVY;
            case TAO -> HOVERING;
            // Any definition not listed above falls through to STANDARD.
            default -> STANDARD;
        };
    }

    /**
     * Follow distance, widened for larger targets.
     */
    public double followDistanceFor(double targetWidth) {
        // A target 8 wide gives 10, which beats a base of 6; a target 2 wide gives 5.5, so the
        // base of 6 stands.
        return Math.max(followDistance, targetWidth * .75 + 4.0);
    }

    /**
     * Clearance grows by 0.35 per unit of body height, capped at 8 and never below the profile's
     * own value: height 10 gives 3.5 over STANDARD's 3, and height 30 caps at 8.
     */
    public double clearanceFor(double bodyHeight) {
        return Math.max(clearance, Math.min(bodyHeight * .35, 8.0));
    }
}
