// Stand-in for Minecraft's JumpControl: remembers a jump request.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

public class JumpControl implements Control {
    protected final Mob mob;
    protected boolean jump;

    public JumpControl(Mob mob) {
        this.mob = mob;
    }

    /**
     * Nothing reads this flag here. Minecraft's tick makes the mob jump, then clears the flag.
     */
    public void jump() {
        this.jump = true;
    }
}
