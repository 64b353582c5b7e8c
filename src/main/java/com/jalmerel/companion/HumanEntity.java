package com.jalmerel.companion;

import com.jalmerel.npc.SeekerFaction;
import com.jalmerel.npc.SeekerNpcEntity;
import com.jalmerel.titan.TitanDefinition;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

/**
 * A human of the world: a civilian, or now and then a Seeker, who can be befriended and
 * recruited. Its identity is a {@link CompanionData} rolled by {@link #initialise}.
 */
public class HumanEntity extends SeekerNpcEntity {

    public HumanEntity(EntityType<? extends HumanEntity> type, Level level) {
        super(type, level, SeekerFaction.INDEPENDENT);
    }

    /** An ordinary person's 20 health; companion attributes adjust it by background. */
    public static AttributeSupplier.Builder createAttributes() {
        // Every human uses the independent faction's attributes. Origin is kept separately in the
        // companion data.
        return SeekerNpcEntity.createAttributes(SeekerFaction.INDEPENDENT, 20.0D);
    }

    /**
     * Rolls name, looks and character. A Seeker also gets an origin (now and then a defector from
     * the Organization or the Blood Spiral), a level, Titans and spells; {@code starterTitan}, when
     * given, is the first Titan tried.
     */
    public void initialise(ServerLevel level, boolean seeker, @Nullable TitanDefinition starterTitan) {
        RandomSource random = level.getRandom();
        CompanionData data = new CompanionData();
        // The background is rolled first and feeds both the identity and the skin range.
        SeekerGenerator.rollIdentity(data, random, SeekerGenerator.rollBackground(random));
        if (seeker) {
            // With the fallback of 0.08, about 8% of Seekers defect, split evenly, so about 4%
            // from each side.
            if (random.nextDouble() < CompanionConfig.get(CompanionConfig.DEFECTOR_CHANCE, 0.08)) {
                data.defector = true;
                data.origin = random.nextBoolean() ? CompanionData.Origin.ORGANIZATION
                        : CompanionData.Origin.BLOOD_SPIRAL;
            } else {
                // A Seeker who doesn't defect gets one of these three origins.
                data.origin = SeekerGenerator.pick(random, java.util.List.of(CompanionData.Origin.INDEPENDENT,
                        CompanionData.Origin.FOUNDATION, CompanionData.Origin.CASTERWILL));
            }
            // The level is rolled here. Generation fills in Titans and spells on the data before
            // it is attached.
            SeekerGenerator.generateSeeker(this, data, random, SeekerGenerator.rollLevel(random), starterTitan);
        } else {
            data.origin = CompanionData.Origin.CIVILIAN;
        }
        // The data is attached only after it is complete.
        setCompanion(data);
    }

    /** A human from its spawn egg or a natural spawn, with no identity yet, is rolled as a civilian. */
    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
            MobSpawnType spawnType, @Nullable SpawnGroupData data) {
        // The super call runs first. A human that already has companion data keeps it; only one
        // without data is rolled.
        SpawnGroupData result = super.finalizeSpawn(level, difficulty, spawnType, data);
        // The accessor's server level is used for the random source.
        if (companion() == null) initialise(level.getLevel(), false, null);
        return result;
    }
}
