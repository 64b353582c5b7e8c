package com.jalmerel.artifact.sceptre;

import com.jalmerel.artifact.ArtifactSpellContainer;
import com.jalmerel.item.SceptreOfNefertitiItem;
import com.jalmerel.npc.SeekerNpcEntity;
import com.jalmerel.seeker.SeekerManager;
import com.jalmerel.spell.SpellDefinition;
import com.jalmerel.spell.catalog.SpellFx;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.phys.Vec3;

public final class SceptreStory {

    public static final String KLAUS_HAS_NEVERLOST = "huntik.klaus_has_neverlost";

    private SceptreStory() {}

    /**
     * Lets Klaus scan a Teknonomicon-scannable spell container and learn its spell through the
     * generic seeker-learning path. On success he is flagged as having scanned it and the scan
     * effects play. Returns true when the spell was learned.
     */
    public static boolean klausScanSceptre(SeekerNpcEntity klaus, ItemStack stack) {
        // Both the Klaus check and the container check must pass; any other NPC or item returns
        // false without touching state.
        if (!klaus.isKlaus() || !(stack.getItem() instanceof ArtifactSpellContainer c)) return false;
        if (!c.canBeScannedBy(ArtifactSpellContainer.TomeType.TEKNONOMICON)) return false;
        SpellDefinition spell = c.containedSpell(stack);
        // The flag below is only set after a successful learn, so a failed or repeated learn
        // leaves Klaus unable to destroy a Sceptre.
        if (!SeekerManager.tryLearnSpellGeneric(klaus, spell)) return false;
        klaus.getPersistentData().putBoolean(KLAUS_HAS_NEVERLOST, true);
        // Effects are only sent on the server side; the learn and the flag still apply on a
        // client-side call.
        if (klaus.level() instanceof ServerLevel sl) {
            // Point 0.6 blocks ahead of the eyes along the look direction, where the enchant
            // particles gather.
            Vec3 mouth = klaus.getEyePosition().add(klaus.getLookAngle().scale(0.6));
            SpellFx.at(sl, SpellFx.RING, spell, klaus.position().add(0, 1.0, 0), new Vec3(0, 1, 0), 1.0f, 30);
            sl.sendParticles(ParticleTypes.ENCHANT, mouth.x, mouth.y, mouth.z, 30, 0.3, 0.3, 0.3, 0.5);
            sl.playSound(null, klaus.blockPosition(), SoundEvents.BEACON_POWER_SELECT,
                    SoundSource.HOSTILE, 0.9f, 1.5f);
        }
        return true;
    }

    /**
     * Reads false when the flag was never written, so a Klaus who has not scanned never destroys a
     * Sceptre.
     */
    public static boolean klausHasNeverlost(SeekerNpcEntity klaus) {
        return klaus.getPersistentData().getBoolean(KLAUS_HAS_NEVERLOST);
    }

    /**
     * Once Klaus has scanned, a Sceptre of Nefertiti handed to him is destroyed with smoke and a
     * breaking sound. Returns true when the stack was consumed.
     */
    public static boolean klausDestroysSceptre(SeekerNpcEntity klaus, ItemStack castSpellStack) {
        // Requires a prior successful scan; before that the Sceptre is left untouched.
        if (!klaus.isKlaus() || !klausHasNeverlost(klaus)) return false;
        if (!(castSpellStack.getItem() instanceof SceptreOfNefertitiItem)) return false;
        if (klaus.level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.SMOKE, klaus.getX(), klaus.getY(1.0), klaus.getZ(), 20, 0.3, 0.3, 0.3, 0.02);
            sl.playSound(null, klaus.blockPosition(), SoundEvents.ITEM_BREAK, SoundSource.HOSTILE, 1.0f, 0.6f);
        }
        // Setting the count to zero empties the stack in place, so the holder of this stack sees
        // it consumed.
        castSpellStack.setCount(0);
        return true;
    }

    /** Store the id of the tracked artifact in the stack's custom data. */
    public static void attachTracker(ItemStack sceptre, UUID protectionArtifactId) {
        // Overwrites any earlier tracker id; a stack holds at most one tracked artifact.
        CustomData.update(DataComponents.CUSTOM_DATA, sceptre,
                tag -> tag.putUUID("huntik:tracked_artifact", protectionArtifactId));
    }

    /** Read a tracked artifact id back from a stack, or null if no tracker is attached. */
    public static @Nullable UUID tracker(ItemStack sceptre) {
        // The copy keeps reading from mutating the stack's stored data; a stack without custom
        // data reads as empty and yields null.
        CompoundTag tag = sceptre.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        return tag.hasUUID("huntik:tracked_artifact") ? tag.getUUID("huntik:tracked_artifact") : null;
    }
}
