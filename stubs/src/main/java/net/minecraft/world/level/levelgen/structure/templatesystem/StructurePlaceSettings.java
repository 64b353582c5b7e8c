// Stand-in for Minecraft's StructurePlaceSettings: mirror, rotation, bounds and flags for placing a template.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import javax.annotation.Nullable;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public class StructurePlaceSettings {
    private Mirror mirror = Mirror.NONE;
    private Rotation rotation = Rotation.NONE;
    /**
     * ignoreEntities, finalizeEntities and liquidSettings are stored with no getter here, unlike
     * Minecraft's class, which exposes them to placement.
     */
    private boolean ignoreEntities;
    @Nullable
    private BoundingBox boundingBox;
    private boolean knownShape;
    private boolean finalizeEntities;
    private LiquidSettings liquidSettings = LiquidSettings.APPLY_WATERLOGGING;

    public StructurePlaceSettings setMirror(Mirror mirror) { this.mirror = mirror; return this; }

    public StructurePlaceSettings setRotation(Rotation rotation) { this.rotation = rotation; return this; }

    public StructurePlaceSettings setIgnoreEntities(boolean ignore) { this.ignoreEntities = ignore; return this; }

    public StructurePlaceSettings setBoundingBox(BoundingBox box) { this.boundingBox = box; return this; }

    public StructurePlaceSettings setKnownShape(boolean knownShape) { this.knownShape = knownShape; return this; }

    public StructurePlaceSettings setFinalizeEntities(boolean finalize) { this.finalizeEntities = finalize; return this; }

    public StructurePlaceSettings setLiquidSettings(LiquidSettings settings) { this.liquidSettings = settings; return this; }

    public Mirror getMirror() { return mirror; }

    public Rotation getRotation() { return rotation; }

    @Nullable
    public BoundingBox getBoundingBox() { return boundingBox; }

    public boolean getKnownShape() { return knownShape; }
}
