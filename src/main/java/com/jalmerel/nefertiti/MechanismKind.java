package com.jalmerel.nefertiti;

/**
 * The kinds of moving wall: size, how it moves, how long the move takes in
 * ticks, its texture and whether it starts closed.
 */
public enum MechanismKind {
    SECRET_WALL(3, 4, Motion.SINK, 70, "secret_wall", true),
    SLAB_DOOR(3, 4, Motion.SLIDE, 50, "slab_door", true),
    EIGHT_DOOR(5, 6, Motion.SPLIT, 60, "eight_door", true),
    EXIT_WALL(3, 4, Motion.SLIDE, 60, "exit_wall", true),
    /**
     * The cage starts open and drops shut in 8 ticks.
     */
    CAGE(5, 6, Motion.DROP, 8, "cage", false),
    LANCELOT_DOOR(3, 4, Motion.SINK, 60, "lancelot/secret_door", true),
    ;

    public final int width, height, duration;
    public final Motion motion;
    public final String texture;
    public final boolean startsClosed;

    public enum Motion {
        SINK,
        SLIDE,
        SPLIT,
        /** Closing accelerates instead of easing. */
        DROP,
    }

    /**
     * Note the argument order: motion comes before duration, which differs from the field
     * declaration.
     */
    MechanismKind(int width, int height, Motion motion, int duration, String texture, boolean startsClosed) {
        this.width = width;
        this.height = height;
        this.motion = motion;
        this.duration = duration;
        this.texture = texture;
        this.startsClosed = startsClosed;
    }
}
