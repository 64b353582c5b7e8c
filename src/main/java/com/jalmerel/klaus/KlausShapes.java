/*
 * Holds fixed outline tables for decorative blocks. Each public constant is an array of rows. Each
 * row has six numbers from 0 to 16, and in every row the first three never exceed the last three,
 * so a row reads as two opposite corners of one box on the game's scale of sixteen units per
 * block. A table's boxes together give one outline. The tables have no facing of their own:
 * KlausShelfBlocks.Secret passes SECRET_SHELF_OPEN to FacingShapeBlock.rotate once for each
 * horizontal facing and caches the results.
 */
package com.jalmerel.klaus;

public final class KlausShapes {
    /**
     * Private, so the class is never instantiated and serves only as a holder for the static
     * tables.
     */
    private KlausShapes() {
    }

    /**
     * Rows pair up in two-unit x bands, each band's pair split where the band before it starts.
     * For x 4 to 6, the rows meet at z 12.38 and together span z 9.34 to 16, and 12.38 is where
     * band x 2 to 4 begins. The band start falls from 12.38 at x 2 to 1.75 at x 14, so the outline
     * steps down across the block. Every box is full height, and x 0 to 2 stays empty.
     */
    public static final double[][] VAULT_DRAWERS_ROUND = {
            {2, 0, 12.38, 4, 16, 16}, {4, 0, 9.34, 6, 16, 12.38},
            {4, 0, 12.38, 6, 16, 16}, {6, 0, 7.06, 8, 16, 9.34},
            {6, 0, 9.34, 8, 16, 16}, {8, 0, 5.27, 10, 16, 7.06},
            {8, 0, 7.06, 10, 16, 16}, {10, 0, 3.83, 12, 16, 5.27},
            {10, 0, 5.27, 12, 16, 16}, {12, 0, 2.67, 14, 16, 3.83},
            {12, 0, 3.83, 14, 16, 16}, {14, 0, 1.75, 16, 16, 2.67},
            {14, 0, 2.67, 16, 16, 16}
    };

    public static final double[][] VAULT_KEY = {
            {3, 0, 3, 13, 11, 13}, {2.5, 9, 2.5, 13.5, 11, 13.5},
            {3.5, 11, 3.5, 12.5, 12, 12.5}, {3, 11, 12, 13, 16, 14}
    };

    public static final double[][] VAULT_DESK = {
            {0, 0, 2, 16, 12, 16}, {0, 12, 4, 16, 13, 16}, {0, 12, 2, 16, 13.5, 4}
    };

    public static final double[][] VAULT_MONITOR = {
            {7.5, 0, 10.5, 8.5, 2.5, 11.5}, {1, 2.5, 9, 15, 12.5, 11}, {1, 2.5, 11, 15, 12.5, 12}
    };

    public static final double[][] VAULT_CHAIR = {
            {5, 0, 5, 11, 1, 11}, {7, 1, 7, 9, 6, 9}, {2, 6, 2, 14, 9, 14},
            {2, 9, 12, 14, 16, 15}, {1, 9, 3, 3, 13, 12}, {13, 9, 3, 15, 13, 12}
    };

    public static final double[][] VAULT_RAIL = {
            {0, 13, 7, 16, 15, 9}, {7, 0, 7.5, 9, 13, 8.5}, {0, 6, 7.75, 16, 7, 8.25}
    };

    public static final double[][] VAULT_RING = {
            {0, 0, 4, 16, 7, 12}, {6, 0, 5, 10, 14, 11}
    };

    public static final double[][] LAB_JARS = {
            {3, 0, 5, 10, 1, 12}, {3, 1, 5, 10, 11, 12}, {2.5, 11, 4.5, 10.5, 13, 12.5},
            {5.5, 13, 7.5, 7.5, 14, 9.5}, {10.5, 0, 8, 14.5, 1, 12}, {10.5, 1, 8, 14.5, 7, 12},
            {10.3, 7, 7.8, 14.7, 8.5, 12.2}, {11, 0, 3, 13.5, 3, 5.5}
    };

    public static final double[][] LAB_FLASKS = {
            {8.5, 0, 4.5, 9, 3, 5}, {13, 0, 4.5, 13.5, 3, 5}, {10.75, 0, 9, 11.25, 3, 9.5},
            {8, 2.5, 4, 14, 3, 10}, {9, 3, 5, 13, 4, 9}, {8, 4, 4, 14, 7, 10},
            {9, 7, 5, 13, 8, 9}, {10.3, 8, 6.3, 11.7, 12, 7.7},
            {1.9, 0, 7.9, 7.1, 2, 13.1}, {2.5, 2, 8.5, 6.5, 3.5, 12.5},
            {3.1, 3.5, 9.1, 5.9, 5, 11.9}, {3.7, 5, 9.7, 5.3, 8, 11.3}
    };

    public static final double[][] LAB_PAPERS = {
            {1, 0, 3, 12, 0.25, 12}, {12.5, 0, 6, 14.5, 2, 13}, {14.5, 0, 6.5, 16, 1.6, 12.5}
    };

    /**
     * The first six rows form a frame: one-unit walls at x 0 to 1 and x 15 to 16, a back at z 15
     * to 16, and boards at y 0 to 1, 7.5 to 8.5 and 15 to 16. The last eight rows all start at z
     * 6. Four of them start at y 1 and four at y 8.5, so each group rests on a board.
     */
    public static final double[][] LAB_GLASS_SHELF = {
            {0, 0, 2, 1, 16, 16}, {15, 0, 2, 16, 16, 16},
            {1, 0, 15, 15, 16, 16}, {1, 0, 2, 15, 1, 15}, {1, 7.5, 2, 15, 8.5, 15}, {1, 15, 2, 15, 16, 15},
            {1.5, 1, 6, 4.25, 6.11, 8.75}, {4.82, 1, 6, 6.67, 4.98, 7.84},
            {7.67, 1, 6, 10.23, 6.34, 8.56}, {10.68, 1, 6, 12.92, 4.51, 8.24},
            {1.5, 8.5, 6, 3.06, 12.02, 7.56}, {3.53, 8.5, 6, 6.49, 12.77, 8.96},
            {7.29, 8.5, 6, 10.26, 12.11, 8.97}, {11.01, 8.5, 6, 13.29, 11.17, 8.29}
    };

    public static final double[][] LAB_FLOOR_PIPE = {
            {0, 0, 6, 16, 3.5, 10}, {2, 0, 5.5, 3.5, 4, 10.5}, {9, 0, 5.5, 10.5, 4, 10.5}
    };

    public static final double[][] LAB_TUBE = {
            {0, 15, 5, 16, 16, 11}, {1, 13, 6, 15, 15, 10}
    };

    public static final double[][] LAB_PIPE = {
            {5.5, 0, 5.5, 10.5, 16, 10.5}, {5, 6, 5, 11, 8, 11}
    };

    public static final double[][] LAB_PYLON = {
            {4.5, 0, 4.5, 11.5, 16, 11.5}
    };

    public static final double[][] RT_RAIL = {
            {1, 0, 7, 3, 12, 9}, {13, 0, 7, 15, 12, 9}, {0, 10, 7, 16, 12, 9}, {0, 5, 7.5, 16, 6, 8.5}
    };

    /**
     * All three desk tables start with the same top at y 12 to 14. LEFT adds a side box at x 1 to
     * 3 and RIGHT one at x 13 to 15, while MID has none, so only the end pieces carry a side.
     */
    public static final double[][] DESK_LEFT = {
            {0, 12, 1, 16, 14, 15}, {1, 0, 1, 16, 12, 3}, {1, 0, 3, 3, 12, 15}, {1, 0, 13, 16, 12, 15}
    };

    public static final double[][] DESK_MID = {
            {0, 12, 1, 16, 14, 15}, {0, 2, 1, 16, 12, 3}, {0, 0, 13, 16, 12, 15}
    };

    public static final double[][] DESK_RIGHT = {
            {0, 12, 1, 16, 14, 15}, {0, 0, 1, 15, 12, 3}, {13, 0, 3, 15, 12, 15}, {0, 0, 13, 15, 12, 15}
    };

    public static final double[][] LAMP = {
            {5, 0, 5, 11, 1, 11}, {7.5, 1, 7.5, 8.5, 6, 8.5},
            {3, 6, 6, 13, 9, 10}, {2.5, 5.5, 5.5, 13.5, 6, 10.5}
    };

    public static final double[][] ARMCHAIR = {
            {2, 0, 2, 4, 3, 4}, {12, 0, 2, 14, 3, 4},
            {2, 0, 12, 4, 3, 14}, {12, 0, 12, 14, 3, 14},
            {1, 3, 1, 15, 7, 15}, {1, 7, 12, 15, 16, 15},
            {0, 7, 2, 2, 12, 13}, {14, 7, 2, 16, 12, 13},
            {0, 12, 9, 2, 16, 13}, {14, 12, 9, 16, 16, 13}
    };

    public static final double[][] STOVE = {
            {3, 0, 3, 5, 2, 5}, {11, 0, 3, 13, 2, 5}, {7, 0, 11, 9, 2, 13},
            {3, 2, 3, 13, 4, 13}, {2.5, 4, 2.5, 13.5, 7, 13.5}, {1.5, 7, 1.5, 14.5, 11, 14.5},
            {2.5, 11, 2.5, 13.5, 14, 13.5}, {5.5, 6, 1.4, 10.5, 10, 1.6},
            {4, 14, 4, 12, 15, 12}, {6, 15, 6, 10, 16, 10}
    };

    public static final double[][] STOVE_PIPE = {
            {6, 0, 6, 10, 16, 10}
    };

    public static final double[][] GLOBE = {
            {4, 0, 4, 12, 1, 12}, {7.5, 1, 7.5, 8.5, 5, 8.5}, {5.5, 5, 5.5, 10.5, 6, 10.5},
            {4.5, 6, 4.5, 11.5, 7, 11.5}, {4, 7, 4, 12, 11, 12}, {4.5, 11, 4.5, 11.5, 12, 11.5},
            {5.5, 12, 5.5, 10.5, 13, 10.5}, {3.5, 5, 7.5, 4, 13, 8.5}, {12, 5, 7.5, 12.5, 13, 8.5},
            {4, 13, 7.5, 12, 13.5, 8.5}
    };

    public static final double[][] GARGOYLE = {
            {2, 0, 2, 14, 3, 14}, {4, 3, 5, 12, 8, 12}, {5, 8, 6, 11, 12, 11},
            {6, 12, 3, 10, 15, 8}, {5.5, 14, 6, 6.5, 16, 7}, {9.5, 14, 6, 10.5, 16, 7},
            {2, 8, 8, 5, 14, 13}, {11, 8, 8, 14, 14, 13}, {5, 3, 3, 7, 5, 6}, {9, 3, 3, 11, 5, 6}
    };

    public static final double[][] BOOK_PILE = {
            {1.31, 0, 2.31, 9.77, 2, 10.31}, {0.29, 2, 1.29, 9.18, 4, 9.29},
            {1.68, 4, 2.68, 10.06, 6, 10.68}, {0.74, 6, 1.74, 8.69, 8, 9.74},
            {1.37, 8, 2.37, 9.57, 10, 10.37}, {9.5, 0, 7, 14.67, 2, 14},
            {9.5, 2, 7, 14.66, 4, 14}, {9.5, 4, 7, 15.46, 6, 14}
    };

    /**
     * The first row is a solid base from y 0 to 7 across the full width. The next four rows are a
     * back, a top and two walls around the space above it, and a thin board at y 11 to 11.5 splits
     * that space. The remaining boxes rest on the base, on that board or on each other.
     */
    public static final double[][] CURIO = {
            {0, 0, 6, 16, 7, 16}, {0, 7, 14, 16, 16, 16}, {0, 15, 6, 16, 16, 16},
            {0, 7, 6, 1, 16, 16}, {15, 7, 6, 16, 16, 16}, {1, 11, 7, 15, 11.5, 14},
            {2, 7, 9, 5, 11, 12}, {6, 7, 10, 8, 10, 12}, {6.5, 10, 10.5, 7.5, 11, 11.5},
            {10, 7, 9, 13, 10, 12}, {3, 11.5, 9, 5, 15, 11}, {8, 11.5, 9, 11, 14, 12},
            {12, 11.5, 10, 14, 13.5, 12}
    };

    public static final double[][] WALL_LANTERN = {
            {7, 12, 9, 9, 13, 16}, {7.5, 9, 9, 8.5, 13, 10},
            {5, 2, 5, 11, 3, 11}, {5.5, 3, 5.5, 10.5, 8, 10.5},
            {4.5, 8, 4.5, 11.5, 9, 11.5}, {6.5, 9, 6.5, 9.5, 10, 9.5}
    };

    public static final double[][] LIFT_LEVER = {
            {2, 1, 13, 14, 15, 16}, {7, 5, 9, 9, 7, 13}, {6.5, 3.5, 5, 9.5, 5, 10}
    };

    /**
     * Closed, the gate is a one-unit sheet at z 7.5 to 8.5 across the full width, between posts at
     * both x edges. The open table that follows keeps only boxes within x 0 to 3.
     */
    public static final double[][] LIFT_GATE = {
            {0, 0, 7.5, 16, 16, 8.5}, {0, 0, 7, 1, 16, 9}, {15, 0, 7, 16, 16, 9}
    };

    public static final double[][] LIFT_GATE_OPEN = {
            {0, 0, 6.5, 2, 16, 9.5}, {2, 0, 7, 3, 16, 9}
    };

    // Shape of an open secret shelf: a thin full-height slab along one side.
    public static final double[][] SECRET_SHELF_OPEN = {
            {0, 0, 0, 2, 16, 16}
    };
}
