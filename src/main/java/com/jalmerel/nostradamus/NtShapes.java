package com.jalmerel.nostradamus;

/**
 * Box tables for block models. Each row is one box given as six numbers on a 0 to 16 grid per
 * block: x, y and z of one corner, then x, y and z of the opposite corner. In every row the first
 * three values never exceed the last three. Tables meant to stack meet at the seam: the lower
 * table ends at y 16 where the upper one starts at y 0 with the same footprint.
 */
public final class NtShapes {
    /**
     * Holds only static tables, so it is never instantiated.
     */
    private NtShapes() {}

    /**
     * For example, the desktop row is 16 wide, 2 thick (y 13 to 15) and 7 deep (z 0 to 7).
     */
    public static final double[][] DESK = {
        {0,  0,  1,  16, 13, 3},   // front panel
        {0,  13, 0,  16, 15, 7},   // desktop
        {0,  9,  7,  16, 10, 16},  // drawer slab
        {0,  0,  14, 16,  9, 16},  // back panel
    };
    /**
     * Repeats DESK's front panel and desktop, then adds a side panel at x 0 to 2 and a second
     * desktop strip reaching z 16. DESK's top covers only z 0 to 7.
     */
    public static final double[][] DESK_CORNER = {
        {0,  0,  1,  16, 13, 3},
        {0,  0,  3,  2,  13, 16},
        {0,  13, 0,  16, 15, 7},
        {0,  13, 7,  7,  15, 16},
        {2,  9,  7,  16, 10, 16},
    };
    public static final double[][] OFFICE_CHAIR = {
        {3,  0,  7.5, 13,   1,  8.5},   // front legs
        {7.5,0,  3,   8.5,  1,  13},    // side legs
        {7,  1,  7,   9,    6,  9},     // gas piston
        {3,  6,  3,   13,   8,  13},    // seat
        {3.5,8,  11.5,12.5, 16, 13.5},  // backrest
        {2,  8,  5,   3.5,  11, 11},    // left arm
        {12.5,8, 5,   14,   11, 11},    // right arm
    };
    /**
     * The screen, z 9.3 to 9.5, sits just in front of the housing face at z 9.5. It is 0.6 smaller
     * than the housing on each side in x and y, for example x 2.6 to 13.4 against 2 to 14.
     */
    public static final double[][] COMPUTER = {
        {5,  0,  9,   11,   0.5,13},    // base block
        {7.5,0.5,10.5,8.5,  4,  11.5},  // pedestal
        {2,  4,  9.5, 14,   13, 11},    // monitor housing
        {2.6,4.6,9.3, 13.4, 12.4,9.5},  // screen
        {3,  0,  3,   13,   0.6,7},     // base
    };
    public static final double[][] SCONCE = {
        {7,  6,  12,  9,    8,  16},    // wall mount
        {6.5,4,  6.5, 9.5,  6,  9.5},   // bracket arm
        {5.5,6,  5.5, 10.5, 8,  10.5},  // candle stub
        {4.5,8,  4.5, 11.5, 10, 11.5},  // candle
        {3.5,10, 3.5, 12.5, 12, 12.5},  // flume 1
        {4.2,11.8,4.2,11.8, 12, 11.8},  // flume 2
    };
    /**
     * One box filling the whole block except the first 1 in z.
     */
    public static final double[][] CABINET = {
        {0, 0, 1, 16, 16, 16},
    };
    public static final double[][] STANCHION = {
        {5,0,5, 11,1,11},
        {7.2,1,7.2, 8.8,14,8.8},
        {6.5,14,6.5, 9.5,16,9.5},
    };
    /**
     * Its stem, x and z 7 to 9, reaches y 16 and meets the foot of LAMP_HEAD, which starts at y 0
     * with the same 7 to 9 footprint. Changing one without the other leaves a gap or an overlap.
     */
    public static final double[][] LAMP_POST = {
        {4,0,4, 12,2,12},
        {5.5,2,5.5, 10.5,4,10.5},
        {7,4,7, 9,16,9},
    };
    public static final double[][] LAMP_HEAD = {
        {7,0,7, 9,3,9},
        {4.5,3,4.5, 11.5,4,11.5},
        {5,4,5, 11,11,11},
        {4,11,4, 12,12.5,12},
        {5.5,12.5,5.5, 10.5,14,10.5},
        {7,14,7, 9,16,9},
    };
    public static final double[][] TABLE_END = {
        {0,12,0, 16,14,16},  // tabletop
        {1,9,1, 16,12,2},    // apron top
        {1,9,14, 16,12,15},  // apron bottom
        {1,9,1, 2,12,15},    // apron left end
        {1,0,1, 4,9,4},      // leg 1
        {1,0,12, 4,9,15},    // leg 2
    };
    /**
     * Spans the full 0 to 16 in x and has no legs, so it can sit between TABLE_END pieces.
     * TABLE_END's aprons run to x 16 to meet it, while its left apron and legs start at x 1.
     */
    public static final double[][] TABLE_MID = {
        {0,12,0, 16,14,16},
        {0,9,1, 16,12,2},
        {0,9,14, 16,12,15},
    };
    public static final double[][] HIGH_CHAIR = {
        // Legs
        {3,0,3, 5,7,5},       // leg 1
        {11,0,3, 13,7,5},     // leg 2
        {3,0,11, 5,7,13},     // leg 3
        {11,0,11, 13,7,13},   // leg 4

        // Seat base
        {2.5, 7, 2.5, 13.5, 9, 13.5},

        // --- Backrest ---
        {3, 9, 11.5, 13, 16, 13.5},
        {4, 11, 11, 12, 16, 11.5}
    };
    /**
     * The stem, 7.5 to 8.5 in x and z, runs to y 16 and continues in CANDELABRA_TOP from y 0 at
     * the same width.
     */
    public static final double[][] CANDELABRA = {
        {4,0,7.5,12,1,8.5},    // plate
        {7.5,0,4,8.5,1,12},    // cross plate
        {6.5,1,6.5,9.5,2,9.5}, // center column
        {7.5,2,7.5,8.5,16,8.5},// stem
    };
    public static final double[][] CANDELABRA_TOP = {
        // Stem
        {7.5, 0, 7.5, 8.5, 6, 8.5},

        // Cross arm & Left Cup
        {2.5, 6, 7.5, 13.5, 7, 8.5},    // cross arm
        {2, 7, 7, 4, 8, 9},             // left cup lip
        {2.4, 8, 7.4, 3.6, 12, 8.6},    // left cup wall
        {2.6, 12, 7.6, 3.4, 13.5, 8.4}, // left drip

        // Center Cup
        {7, 7, 7, 9, 8, 9},             // center cup lip
        {7.4, 8, 7.4, 8.6, 12, 8.6},    // center cup wall
        {7.6, 12, 7.6, 8.4, 13.5, 8.4}, // center drip

        // Right Cup
        {12, 7, 7, 14, 8, 9},           // right cup lip
        {12.4, 8, 7.4, 13.6, 12, 8.6},  // right cup wall
        {12.6, 12, 7.6, 13.4, 13.5, 8.4}// right drip
    };
    /**
     * Its first five rows equal those of BOOKCASE_TOP; keep them equal so a stacked pair lines up.
     */
    public static final double[][] BOOKCASE = {
        {0,0,13, 16,16,16},    // base cabinet
        {0,0,4, 1,16,16},      // left side
        {15,0,4, 16,16,16},    // right side
        {1,0,4, 15,1,13},      // bottom shelf
        {1,7.5,4, 15,8.5,13},  // middle shelf
        {2,1,6, 9,6.5,13},     // books on shelf 1
        {3,8.5,6, 13,14,13},   // books on shelf 2
    };
    public static final double[][] BOOKCASE_TOP = {
        {0,0,13, 16,16,16},    // base cabinet
        {0,0,4, 1,16,16},      // left side
        {15,0,4, 16,16,16},    // right side
        {1,0,4, 15,1,13},      // bottom shelf
        {1,7.5,4, 15,8.5,13},  // middle shelf
        {1,15,4, 15,16,13},    // top shelf
        {6,8.5,6, 12,13,13},   // tall books shelf 2
        {2,1,7, 5,5,13},       // short books bottom
    };
    /**
     * The torso ends at y 16 with x 4 to 12 and z 5.5 to 10.5. ARMOUR_TOP starts at y 0 with that
     * same footprint.
     */
    public static final double[][] ARMOUR = {
        {4,0,5, 7.5,2,10},      // left foot
        {8.5,0,5, 12,2,10},     // right foot
        {4.5,2,6, 7.3,10,9.5},  // left leg
        {8.7,2,6, 11.5,10,9.5}, // right leg
        {4,10,5.5, 12,16,10.5}, // torso
        {3.5,11,5, 12.5,13,11}, // belt
    };
    public static final double[][] ARMOUR_TOP = {
        // Torso
        {4, 0, 5.5, 12, 8, 10.5},

        // Arms & Hands
        {2, 5, 6, 4, 9, 10},          // Left upper arm
        {12, 5, 6, 14, 9, 10},        // Right upper arm
        {2.3, 0, 6.5, 3.8, 5, 9.5},   // Left lower arm
        {12.2, 0, 6.5, 13.7, 5, 9.5}, // Right lower arm

        // Neck, Head & Helm
        {5.5, 8, 5.5, 10.5, 14, 10.5}, // Neck
        {6, 10.5, 5.3, 10, 11.3, 5.5}, // Forward Face piece
        {7.5, 14, 7.5, 8.5, 16, 10},   // Tapered plume

        // Drooping Cape
        {12.6, 0, 4.5, 13.4, 10, 5.5}  // Tall drooping cape down to y=0
    };
    public static final double[][] GLOBE = {
        {4,0,4, 12,1,12},     // base ring
        {7.5,1,7.5, 8.5,5,8.5},// stem lower
        {5.5,5,5.5, 10.5,6,10.5},// stem neck
        {4.5,6,4.5, 11.5,7,11.5},// rotation ring
        {4,7,4, 12,11,12},     // main bottom sphere
        {4.5,11,4.5, 11.5,12,11.5},// orbit ring
        {5.5,12,5.5, 10.5,13,10.5},// top bracket
        {3.5,5,7.5, 4,13,8.5}, // meridian left arc
        {12,5,7.5, 12.5,13,8.5},// meridian right arc
        {4,13,7.5, 12,13.5,8.5},// tiny top bar
    };
    public static final double[][] BOOKS_TABLE = {
        {1,0,2, 8,1.5,11},     // base book
        {1.5,1.5,2.5, 7.5,3,10.5},// mid book
        {2.5,3,3.5, 6.5,3.2,9.5},// top book
        {9,0,5, 15,1.2,14},     // side pile base
        {10,1.2,6, 14,1.4,13},  // side pile mid
        {10,1.2,1, 10.6,1.6,6}, // quill
    };
    public static final double[][] FLASKS = {
        // Large Bottle
        {1,0,4, 7,5,10},      // base

        // Cylinder Flask
        {7,1.5,6, 12,3.5,8},  // main body
        {12,2,6.5, 13.5,3,7.5}, // side stem

        // Bottom Flask
        {11,0,10, 14,5,13},   // bulb
        {11.8,5,10.8, 13.2,7,12.2}, // short neck

        // Test Tube
        {3,0,12, 5,0.5,14},       // glass rim
        {3.7,0.5,12.7, 4.3,2,13.3},// glass body
        {2.8,2,11.8, 5.2,4,14.2}, // wood holder

        {13,0,1, 15,2,3}
    };
    public static final double[][] PAPERS = {
        // Stack of 3 Scrolls
        {1, 0, 1, 8, 0.2, 7},     // Bottom scroll
        {6, 0, 4, 12, 0.25, 11},  // Middle scroll
        {2, 0, 9, 7, 2.5, 14},    // Top scroll roll
        {2.5, 2.5, 9.5, 6.5, 2.7, 13.5}, // Rolled paper on top

        // Pile of unrolled papers
        {10, 0, 12, 14, 2, 15},
        {11, 2, 13, 13, 2.1, 14}  // Top sheet
    };
    public static final double[][] PACKING_BOX = {
        // Cube Walls
        {1, 0, 1, 15, 11, 2},    // North face
        {1, 0, 14, 15, 11, 15},  // South face (back)
        {1, 0, 2, 2, 11, 14},    // West face (left)
        {14, 0, 2, 15, 11, 14},  // East face (right)

        // Goods Inside
        {2, 0, 2, 14, 7, 14},    // Lower straw/wood packing base
        {1, 11, 1, 5, 11.2, 15}, // Lid flap

        // Wooden Cube on top
        {3, 7, 4, 8, 9, 9}       // Wooden carving piece
    };
    public static final double[][] FINIAL = {
        {3,0,3, 13,2,13},      // bottom plate
        {4.5,2,4.5, 11.5,3,11.5},// bottom ring
        {5.5,3,5.5, 10.5,6,10.5},// mid pinch
        {4.5,6,4.5, 11.5,7,11.5},// mid ring
        {6,7,6, 10,9,10},      // upper pinch
        {6.8,9,6.8, 9.2,12,9.2},// long spire stem
        {7.4,12,7.4, 8.6,16,8.6},// pointed tip
    };
    public static final double[][] RAIL = {
        {0,13,0.5, 16,15,2.5}, // top horizontal bar
        {1,0,1, 3,13,2},       // left leg
        {13,0,1, 15,13,2},     // right leg
    };
}
