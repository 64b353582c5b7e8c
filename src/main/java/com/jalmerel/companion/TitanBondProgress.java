/*
 * Keeps each bond's Bond Points, stage and Powerbond flag in the owner's Seeker data, keyed by the
 * Titan's amulet id. Gameplay code resolves a Bond context with bond(titan), then calls addPoints,
 * featProgress or remember. Both addPoints and featProgress end in evaluate, which grants the
 * one-way breakthrough only when points are full and both the mastery and trust feats are done.
 * Summoning needs applyOnSummon before afterSummon, because afterSummon checks the flag that
 * applyOnSummon restores on the entity. Messages go to the owning player, or are relayed for
 * Seeker NPCs. Client sync happens only for player owners.
 */
package com.jalmerel.companion;

import com.jalmerel.entity.TitanEntity;
import com.jalmerel.npc.SeekerNpcEntity;
import com.jalmerel.registry.ModAttachments;
import com.jalmerel.seeker.SeekerData;
import com.jalmerel.seeker.SeekerManager;
import com.jalmerel.titan.TitanDefinition;
import com.jalmerel.titan.bond.BondRecord;
import com.jalmerel.titan.bond.BondingFeat;
import com.jalmerel.titan.bond.BondingProfile;
import com.jalmerel.titan.bond.BondingRegistry;
import com.jalmerel.titan.bond.BondingStore;
import com.jalmerel.titan.bond.FeatType;

import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Server-side authority for bond points, stages and the Powerbond breakthrough.
 */
public final class TitanBondProgress {

    private TitanBondProgress() {}

    /** Fallback requirement when a Titan is unknown; the real requirement is entry-based. */
    public static int regularRequirement() {
        // The config lookup is given 500 as its default.
        return CompanionConfig.get(CompanionConfig.POWERBOND_PROGRESS_MAX, 500);
    }

    /** Same as {@link #regularRequirement()}; see {@link #requirement(TitanDefinition)} for per-Titan values. */
    public static int max() {
        return regularRequirement();
    }

    /** The entry-based requirement for this Titan, with a safe fallback. */
    public static int requirement(@Nullable final TitanDefinition titan) {
        // A null Titan uses the config value; otherwise the bonding profile's required points
        // apply, so Titans can differ.
        return titan == null ? regularRequirement()
                : BondingRegistry.profile(titan).requiredBondPoints();
    }

    /** Stable per-Titan key (the amulet id), or null when unbonded. */
    @Nullable
    public static String bondKey(final TitanEntity titan) {
        // A Titan without an amulet has no key, so every progression entry point returns early for
        // it.
        final UUID id = titan.getAmuletId();
        return id == null ? null : id.toString();
    }

    /** Resolves the bonded Seeker's progress for a player or a Seeker companion. */
    @Nullable
    public static SeekerData dataOf(@Nullable final LivingEntity owner) {
        if (owner == null) return null;
        // Players always qualify. Seeker NPCs qualify only when they have a companion whose seeker
        // flag is set. Any other entity yields null, which callers treat as unbondable.
        if (owner instanceof Player
                || (owner instanceof SeekerNpcEntity npc && npc.companion() != null
                && npc.companion().seeker)) {
            return owner.getData(ModAttachments.SEEKER_DATA);
        }
        return null;
    }

    /** Re-applies a persisted Powerbond to a freshly summoned Titan. */
    public static void applyOnSummon(final LivingEntity owner, final TitanEntity titan) {
        final SeekerData data = dataOf(owner);
        final String key = bondKey(titan);
        // A non-null bondedType shows the key is a bond recorded in this owner's data.
        if (data == null || key == null || data.bondedType(key) == null) return;
        // This only ever sets the entity flag to true and never clears it.
        if (data.isPowerbonded(key)) titan.setPowerbonded(true);
    }

    public static void afterSummon(final LivingEntity owner, final TitanEntity titan) {
        final SeekerData data = dataOf(owner);
        final String key = bondKey(titan);
        // The checks are the same as in applyOnSummon, plus a definition, which the Bond record
        // needs.
        if (data == null || key == null || titan.definition() == null || data.bondedType(key) == null) return;
        final Bond bond = new Bond(owner, data, key, titan.definition(), titan);
        // The memory is stored once, and it syncs only when it is new, so repeat summons add
        // nothing.
        remember(bond, "first_summon");
        // Both the stored flag and the entity flag must be set. If applyOnSummon did not run
        // first, the entity flag is false and no effects play.
        if (!data.isPowerbonded(key) || !titan.isPowerbonded()) return;
        // True only the first time this event is stored for the bond, which picks the large or the
        // small effect below.
        final boolean added = BondingStore.remember(data.bondRecord(key), "first_powerbonded_summon", day(owner));
        if (added) sync(bond);
        if (!(titan.level() instanceof ServerLevel level)) return;
        final double x = titan.getX();
        final double y = titan.getY(0.5D);
        final double z = titan.getZ();
        // The spread scales with the Titan's width but never drops below 0.8. For example, a width
        // of 2.0 gives 1.8, and a width of 0.5 gives 0.8.
        final float size = Math.max(0.8F, titan.getBbWidth() * 0.9F);
        if (added) {
            // A bigger effect for the first powerbonded summon only.
            level.sendParticles(ParticleTypes.FLASH, x, y, z, 1, 0, 0, 0, 0.0D);
            level.sendParticles(ParticleTypes.END_ROD, x, y, z, 50, size * 0.6D,
                    titan.getBbHeight() * 0.5D, size * 0.6D, 0.15D);
            level.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, x, y, z, 40, size * 0.5D,
                    titan.getBbHeight() * 0.4D, size * 0.5D, 0.35D);
            // Places 32 sparks evenly on a ring of radius size just above the feet. With a count
            // of 0, the offset arguments act as an outward direction, scaled by the 0.35 speed.
            for (int i = 0; i < 32; i++) {
                final double a = Math.PI * 2D * i / 32D;
                level.sendParticles(ParticleTypes.ELECTRIC_SPARK, x + Math.cos(a) * size,
                        titan.getY() + 0.1D, z + Math.sin(a) * size, 0, Math.cos(a), 0.0D, Math.sin(a), 0.35D);
            }
            level.playSound(null, titan.blockPosition(), SoundEvents.BEACON_ACTIVATE,
                    SoundSource.PLAYERS, 1.0F, 1.2F);
            level.playSound(null, titan.blockPosition(), SoundEvents.AMETHYST_BLOCK_RESONATE,
                    SoundSource.PLAYERS, 1.2F, 0.7F);
        } else {
            level.sendParticles(ParticleTypes.END_ROD, x, y, z, 14, size * 0.5D,
                    titan.getBbHeight() * 0.4D, size * 0.5D, 0.05D);
            level.playSound(null, titan.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME,
                    SoundSource.PLAYERS, 0.9F, 1.1F);
        }
    }

    /** The bond stage, derived purely from progress/powerbond state. */
    public enum Stage {
        NEW_BOND, GROWING_BOND, DEEP_BOND, RESONANCE, POINTS_COMPLETE, POWERBONDED;

        public String langKey() {
            // Builds the key from the constant name. For example, POINTS_COMPLETE gives
            // "bond.huntik.stage.points_complete".
            return "bond.huntik.stage." + name().toLowerCase(Locale.ROOT);
        }

        /** Fixed English name; UI text is translated via {@link #langKey()}. */
        public String displayName() {
            return switch (this) {
                case NEW_BOND -> "New Bond";
                case GROWING_BOND -> "Growing Bond";
                case DEEP_BOND -> "Deep Bond";
                case RESONANCE -> "Resonance";
                case POINTS_COMPLETE -> "Bond Points Complete";
                case POWERBONDED -> "Powerbonded";
            };
        }
    }

    /** Pure stage derivation. */
    public static Stage stageFor(final long progress, final int required, final boolean powerbonded) {
        // Powerbonded overrides any progress value.
        if (powerbonded) return Stage.POWERBONDED;
        // Clamping to at least 1 means a zero or negative requirement still needs 1 point to count
        // as complete.
        final long req = Math.max(1, required);
        if (progress >= req) return Stage.POINTS_COMPLETE;
        // Cross-multiplying avoids integer-division rounding. With 500 required, 449 points is
        // DEEP_BOND (44900 < 45000), while 450 is RESONANCE. The other thresholds are 60% and 25%,
        // and 500 points is POINTS_COMPLETE.
        if (progress * 100 >= req * 90) return Stage.RESONANCE;
        if (progress * 100 >= req * 60) return Stage.DEEP_BOND;
        if (progress * 100 >= req * 25) return Stage.GROWING_BOND;
        return Stage.NEW_BOND;
    }

    public static Stage stage(final SeekerData data, final String key,
                              @Nullable final TitanDefinition titan) {
        // When no definition is passed, titanOf derives it from the stored bonded type.
        return stageFor(data.bondProgress(key), requirement(titanOf(data, key, titan)),
                data.isPowerbonded(key));
    }

    public static String stage(final SeekerData data, final String key) {
        return stage(data, key, null).displayName();
    }

    // ------------------------------------------------------------------
    // Gameplay progression (server only)
    // ------------------------------------------------------------------

    /** One bond's resolved context for a server-side gameplay event. */
    public record Bond(LivingEntity owner, SeekerData data, String key,
                       TitanDefinition titan, @Nullable TitanEntity entity) {
    }

    /** Resolves the bond for a live Titan, or null when unbondable. */
    @Nullable
    public static Bond bond(final TitanEntity titan) {
        // Returns null for ownerless, amulet-less or undefined Titans, and for owners with no
        // Seeker data.
        final LivingEntity owner = titan.getOwner();
        final SeekerData data = dataOf(owner);
        final String key = bondKey(titan);
        if (data == null || key == null || titan.definition() == null) return null;
        return new Bond(owner, data, key, titan.definition(), titan);
    }

    /** Adds Bond Points, then checks whether the Powerbond breakthrough is reached. */
    public static void addPoints(final Bond bond, final int amount) {
        // Non-positive amounts are ignored, and points stop mattering once Powerbonded.
        if (amount <= 0 || bond.data().isPowerbonded(bond.key())) return;
        final int required = requirement(bond.titan());
        final long before = bond.data().bondProgress(bond.key());
        // With points already full, adding more cannot change anything. The eligibility check
        // still runs so a pending breakthrough can land.
        if (before >= required) {
            // Already filled -- evaluate Powerbond immediately.
            evaluate(bond);
            return;
        }
        // Progress is added with the requirement passed as the cap. If nothing changed, no
        // message, evaluation or sync follows.
        final long after = bond.data().addBondProgress(bond.key(), amount, required);
        if (after == before) return;
        // Both stages are derived with powerbonded false, since a Powerbonded bond returned
        // earlier.
        final Stage oldStage = stageFor(before, required, false);
        final Stage newStage = stageFor(after, required, false);
        final BondRecord record = bond.data().bondRecord(bond.key());
        final boolean extrasDone = newStage == Stage.POINTS_COMPLETE
                && record.masteryDone() && record.trustDone();
        // When the points and both qualitative trials land on the same add, the breakthrough
        // message (sent inside evaluate) is the one that matters -- never bury it.
        if (newStage != oldStage && !extrasDone) {
            notify(bond, newStage == Stage.POINTS_COMPLETE
                    ? Component.translatable("bond.huntik.msg.points_complete", bond.titan().displayName())
                    : Component.translatable("bond.huntik.msg.stage", bond.titan().displayName(),
                            Component.translatable(newStage.langKey())));
        }
        // If evaluate triggers a breakthrough, that path syncs too. The sync below still covers
        // plain point gains.
        evaluate(bond);
        sync(bond);
    }

    /** Records mastery/trust pursuit progress for the bond's entry and type. */
    public static void featProgress(final Bond bond, final FeatType type, final int amount) {
        // Zero passes this guard; only negative amounts are rejected.
        if (amount < 0 || bond.data().isPowerbonded(bond.key())) return;
        final BondingProfile profile = BondingRegistry.profile(bond.titan());
        // Feats are matched by type, and mastery is checked first. A type matching neither feat is
        // ignored.
        final BondingFeat feat = profile.mastery().type() == type ? profile.mastery()
                : profile.trust().type() == type ? profile.trust() : null;
        if (feat == null) return;
        final BondRecord record = bond.data().bondRecord(bond.key());
        // The record is aligned with the current profile before its progress is read or changed.
        BondingStore.align(record, profile);
        final int before = BondingStore.progress(record, feat);
        // A true result from addFeat triggers the completion message, the feat memory and a
        // breakthrough check.
        if (BondingStore.addFeat(record, feat, amount)) {
            notify(bond, Component.translatable(feat.mastery() ? "bond.huntik.msg.mastery_done"
                    : "bond.huntik.msg.trust_done", bond.titan().displayName(), feat.name())
                    .withStyle(ChatFormatting.GOLD));
            BondingStore.remember(record, feat.mastery() ? "feat_mastery" : "feat_trust", day(bond.owner()));
            evaluate(bond);
        }
        // Sync happens only when this call actually moved the feat's progress.
        if (BondingStore.progress(record, feat) != before) sync(bond);
    }

    /** Records a memorable event for the bond, syncing when it is new. */
    public static void remember(final Bond bond, final String event) {
        if (BondingStore.remember(bond.data().bondRecord(bond.key()), event, day(bond.owner()))) sync(bond);
    }

    /** A stable in-world day anchor for memorable events; never a wall-clock value. */
    public static long day(final LivingEntity owner) {
        // A Minecraft day is 24000 ticks, and days are numbered from 1. Game time 0 to 23999 is
        // day 1, and 48000 is day 3. A null owner gives 0.
        return owner == null ? 0L : owner.level().getGameTime() / 24_000L + 1L;
    }

    private static void evaluate(final Bond bond) {
        final SeekerData data = bond.data();
        // This guard keeps the breakthrough from firing twice.
        if (data.isPowerbonded(bond.key())) return;
        final BondRecord record = data.bondRecord(bond.key());
        // Alignment must happen before masteryDone and trustDone are read.
        BondingStore.align(record, BondingRegistry.profile(bond.titan()));
        if (!eligible(data.bondProgress(bond.key()), requirement(bond.titan()),
                record.masteryDone(), record.trustDone())) return;
        breakthrough(bond);
    }

    /** Pure decision point: points alone never transform without both qualitative trials. */
    public static boolean eligible(final long progress, final int required,
            final boolean masteryDone, final boolean trustDone) {
        // For example, 500 of 500 points with mastery done but trust not done returns false.
        return progress >= required && masteryDone && trustDone;
    }

    @Nullable
    private static TitanDefinition titanOf(final SeekerData data, final String key,
                                           @Nullable final TitanDefinition titan) {
        // An explicit definition wins. An unknown or missing type id gives null, and requirement
        // then falls back to the config value.
        if (titan != null) return titan;
        final String type = data.bondedType(key);
        return type == null ? null : TitanDefinition.byId(type).orElse(null);
    }

    private static void breakthrough(final Bond bond) {
        // The flag is set first, so any later evaluate, addPoints or featProgress on this bond
        // returns early.
        bond.data().setPowerbonded(bond.key(), true);
        BondingStore.remember(bond.data().bondRecord(bond.key()), "breakthrough", day(bond.owner()));
        // Effects play on the live Titan when there is one; otherwise they play on the owner.
        final LivingEntity focus = bond.entity() != null && bond.entity().isAlive()
                ? bond.entity() : bond.owner();
        if (focus.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.END_ROD, focus.getX(), focus.getY(0.5D), focus.getZ(),
                    60, 0.9D, 1.2D, 0.9D, 0.12D);
            level.sendParticles(ParticleTypes.FLASH, focus.getX(), focus.getY(0.5D), focus.getZ(),
                    1, 0, 0, 0, 0.0D);
            level.playSound(null, focus.blockPosition(), SoundEvents.BEACON_POWER_SELECT,
                    SoundSource.PLAYERS, 1.0F, 1.3F);
            level.playSound(null, focus.blockPosition(), SoundEvents.AMETHYST_BLOCK_RESONATE,
                    SoundSource.PLAYERS, 1.0F, 0.8F);
        }
        // The message names both the Titan and its owner.
        notify(bond, Component.translatable("bond.huntik.msg.breakthrough",
                bond.titan().displayName(), bond.owner().getName()).withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD));
        sync(bond);
    }

    private static void notify(final Bond bond, final Component message) {
        // Players get the message directly. Seeker NPCs relay it to their human owner, prefixed
        // with the NPC's name. Other owners get nothing.
        if (bond.owner() instanceof ServerPlayer player) {
            player.displayClientMessage(message, false);
        } else if (bond.owner() instanceof SeekerNpcEntity npc) {
            final ServerPlayer human = CompanionService.ownerPlayer(npc);
            if (human != null) human.displayClientMessage(Component.literal(npc.getName().getString() + ": ")
                    .append(message), false);
        }
    }

    private static void sync(final Bond bond) {
        // Only player owners are synced here; NPC-owned bond data is not pushed by this method.
        if (bond.owner() instanceof ServerPlayer player) SeekerManager.sync(player);
    }
}
