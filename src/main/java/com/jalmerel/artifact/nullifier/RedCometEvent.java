/*
 * Keeps one Stage value for the Red Comet Event in the overworld's saved data, under NAME. get
 * loads or creates the single instance. load turns unknown stored names into NONE. setStage marks
 * the data dirty so the change is written out.
 */
package com.jalmerel.artifact.nullifier;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * World-wide Red Comet Event state, stored with the overworld's saved data.
 *
 * <p>While the event is active, {@link NecklaceStory#attemptCometControl} applies.
 */
public final class RedCometEvent extends SavedData {
    private static final String NAME = "huntik_red_comet";

    public enum Stage { NONE, RED_COMET_APPROACHING, RED_COMET_IMPACT_PHASE, RASSIMOV_CONTROL_ATTEMPT }

    private Stage stage = Stage.NONE;

    public static RedCometEvent get(MinecraftServer server) {
        // The third Factory argument is null, so no data-fixer type is applied to the stored tag.
        return server.overworld().getDataStorage()
                .computeIfAbsent(new SavedData.Factory<RedCometEvent>(RedCometEvent::new, RedCometEvent::load, null), NAME);
    }

    private static RedCometEvent load(CompoundTag tag, HolderLookup.Provider registries) {
        RedCometEvent data = new RedCometEvent();
        try {
            // A stored name that matches no constant makes valueOf throw IllegalArgumentException,
            // which is caught to fall back to NONE.
            data.stage = Stage.valueOf(tag.getString("Stage"));
        } catch (IllegalArgumentException e) {
            data.stage = Stage.NONE;
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // Stores the constant's name, so renaming a Stage constant makes older saves load as NONE.
        tag.putString("Stage", stage.name());
        return tag;
    }

    public Stage stage() { return stage; }

    public void setStage(Stage stage) {
        this.stage = stage;
        // Without setDirty the new stage would not be saved.
        setDirty();
    }

    /** True in any stage other than NONE. */
    public boolean active() { return stage != Stage.NONE; }
}
