/*
 * Keeps each Seeker's progression and ability state on the player's SEEKER_DATA attachment and
 * exposes it through static methods. Calls that change state edit that attachment and then call
 * sync, so the client copy follows; when a call leaves the data unchanged, it usually skips the
 * sync. Requests to add something check capacity and Willpower first, send an action-bar message
 * when they refuse, and return false. The LivingEntity "Generic" variants hand a ServerPlayer to
 * the player path and otherwise edit the entity's attachment directly, with no messages or
 * syncing. tick is the per-tick driver: it reconciles attack speed, expires timed effects and
 * cooldowns, and regenerates energy, while XP_NOTICE is the one piece of state shared across all
 * seekers.
 */
package com.jalmerel.seeker;

import com.jalmerel.advancement.HuntikCriteria;
import com.jalmerel.entity.TitanEntity;
import com.jalmerel.registry.ModAttachments;
import com.jalmerel.registry.ModItems;
import com.jalmerel.spell.HonorguardManager;
import com.jalmerel.spell.SpellCastAnimations;
import com.jalmerel.spell.SpellDefinition;
import com.jalmerel.spell.SpellEffects;
import com.jalmerel.titan.TitanDefinition;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

/** Server-side gameplay hub for one Seeker's progression and capability state. */
public final class SeekerManager {
    /**
     * Durations are in game ticks at 20 per second, so Honorguard and Featherdrop last 100 ticks
     * and Hyperstride lasts 160.
     */
    public static final int HONORGUARD_DURATION_TICKS = 5 * 20;
    public static final int FEATHERDROP_DURATION_TICKS = 5 * 20;
    public static final int HYPERSTRIDE_DURATION_TICKS = 8 * 20;
    /**
     * applyMaxHealth removes and re-adds the modifier under this single id, so a player never
     * carries more than one Seeker health bonus.
     */
    private static final ResourceLocation MAX_HEALTH_MODIFIER_ID = ResourceLocation.fromNamespaceAndPath("huntik", "seeker_max_health");
    /** Owned attack-speed scaling for titans that add their own attack-speed ability. */
    private static final ResourceLocation ATTACK_SPEED_MODIFIER_ID = ResourceLocation.fromNamespaceAndPath("huntik", "titan_attack_speed");
    /** +50% attack speed per active attack-speed titan (metagolem, undergolem, brahe,
     * pendragon). */
    public static final double ATTACK_SPEED_BONUS_PER_TITAN = 0.5;
    /**
     * applyAttackSpeed counts how many of these four titans are currently active and scales its
     * bonus by that count.
     */
    private static final EnumSet<TitanDefinition> ATTACK_SPEED_TITANS = EnumSet.of(
            TitanDefinition.METAGOLEM, TitanDefinition.UNDERGOLEM,
            TitanDefinition.BRAHE, TitanDefinition.PENDRAGON);

    /**
     * These translatable messages are shown on the action bar when a request is refused: too
     * little energy, full bond, spell or active-titan capacity, too little Willpower, an unbonded
     * titan, or a titan still recovering.
     */
    private static final Component NOT_ENOUGH_ENERGY = Component.translatable("message.huntik.not_enough_energy");
    private static final Component BOND_CAPACITY_FULL = Component.translatable("message.huntik.bond_capacity_full");
    private static final Component WILLPOWER_FULL = Component.translatable("message.huntik.willpower_full");
    private static final Component SPELL_CAPACITY_FULL = Component.translatable("message.huntik.spell_capacity_full");
    private static final Component ACTIVE_CAPACITY_FULL = Component.translatable("message.huntik.active_titan_capacity_full");
    private static final Component TITAN_NOT_BONDED = Component.translatable("message.huntik.titan_not_bonded");
    private static final Component TITAN_RECOVERING = Component.translatable("message.huntik.titan_recovering");
    private SeekerManager() {
    }

    /**
     * Every accessor reads through this call, so all of them see the same attachment instance for
     * the player.
     */
    public static SeekerData data(Player player) {
        return player.getData(ModAttachments.SEEKER_DATA);
    }

    public static int level(Player player) { return data(player).level(); }
    public static long seekerXp(Player player) { return data(player).seekerXp(); }
    public static double energy(Player player) { return data(player).energy(); }
    public static int maxEnergy(Player player) { return data(player).maxEnergy(); }
    public static int maxHealth(Player player) { return data(player).maxHealth(); }
    /**
     * With unlimited titans the limit becomes Integer.MAX_VALUE, so a bond-count comparison
     * against it can never refuse.
     */
    public static int maxTitanBonds(Player player) { return hasUnlimitedTitans(player) ? Integer.MAX_VALUE : data(player).maxTitanBonds(); }
    public static int maxLearnedSpells(Player player) { return data(player).maxLearnedSpells(); }
    public static int maxActiveTitans(Player player) { return hasUnlimitedTitans(player) ? Integer.MAX_VALUE : data(player).maxActiveTitans(); }
    public static boolean hasUnlimitedTitans(Player player) { return data(player).hasUnlimitedTitans(); }
    public static void setUnlimitedTitans(ServerPlayer player, boolean enabled) {
        // The flag is only written, and sync only sent, when it actually changes; repeating the
        // same value does nothing.
        SeekerData data = data(player);
        if (data.hasUnlimitedTitans() != enabled) {
            data.setUnlimitedTitans(enabled);
            sync(player);
        }
    }
    public static boolean hasUnlimitedSpells(Player player) { return data(player).hasUnlimitedSpells(); }
    public static void setUnlimitedSpells(ServerPlayer player, boolean enabled) {
        SeekerData data = data(player);
        if (data.hasUnlimitedSpells() != enabled) {
            data.setUnlimitedSpells(enabled);
            // Only the switch to enabled clears cooldowns; switching off leaves whatever cooldowns
            // exist, which is none if the mode had been on.
            if (enabled) {
                // Enabling the mode clears all pending spell cooldowns.
                data.clearSpellCooldowns();
                // Item cooldowns are removed for every spell item so the hotbar overlay matches
                // the cleared data rather than counting down on its own.
                for (SpellDefinition spell : SpellDefinition.values()) {
                    player.getCooldowns().removeCooldown(ModItems.spell(spell));
                }
            }
            sync(player);
        }
    }
    public static int bondedTitanCount(Player player) { return data(player).bondedTitans().size(); }
    public static int learnedSpellCount(Player player) { return data(player).learnedSpells().size(); }
    public static int activeTitanCount(Player player) { return data(player).activeTitans().size(); }

    /**
     * Set.copyOf hands out an unmodifiable snapshot, so callers cannot change the attachment's
     * collections through these results.
     */
    public static Set<String> bondedTitanIds(Player player) { return Set.copyOf(data(player).bondedTitans()); }
    public static Set<String> learnedSpellIds(Player player) { return Set.copyOf(data(player).learnedSpells()); }
    public static Set<String> activeTitanIds(Player player) { return Set.copyOf(data(player).activeTitans().keySet()); }

    public static Map<String, UUID> activeTitans(Player player) { return Map.copyOf(data(player).activeTitans()); }

    public static long titanRecallEpoch(Player player) { return data(player).titanRecallEpoch(); }

    /**
     * This matches entity UUIDs, the values of the active map, not its titan or amulet keys; a
     * null id is never active.
     */
    public static boolean isActiveTitan(Player player, UUID entityId) {
        return entityId != null && data(player).activeTitans().containsValue(entityId);
    }

    public static long invalidateActiveTitans(ServerPlayer player) {
        // The epoch is advanced before the active map is cleared, and one sync covers both; the
        // caller gets back whatever advanceTitanRecallEpoch returned.
        SeekerData data = data(player);
        long epoch = data.advanceTitanRecallEpoch();
        data.clearActiveTitans();
        sync(player);
        return epoch;
    }
    public static Map<String, Long> titanCooldowns(Player player) { return Map.copyOf(data(player).titanCooldowns()); }
    public static Map<String, Long> spellCooldowns(Player player) { return Map.copyOf(data(player).spellCooldowns()); }

    public static void addSeekerXp(ServerPlayer player, int amount) {
        // The int amount widens to long, with no reason attached.
        awardSeekerXp(player, amount);
    }

    /** One coalesced action-bar notice per seeker: tick, running total and reason. */
    private static final java.util.Map<java.util.UUID, Object[]> XP_NOTICE = new java.util.HashMap<>();
    /**
     * 40 ticks, two seconds: gains that arrive within this gap of the previous notice are added to
     * its total.
     */
    private static final long XP_NOTICE_MERGE_TICKS = 40L;

    /**
     * Removes a seeker's entry so the static map does not hold it any longer.
     */
    static void forgetXpNotice(java.util.UUID seekerId) { XP_NOTICE.remove(seekerId); }

    public static void awardSeekerXp(ServerPlayer player, long amount) {
        awardSeekerXp(player, amount, null);
    }

    /** {@code reason} names the activity behind the XP and is shown with the amount. */
    public static void awardSeekerXp(ServerPlayer player, long amount, @Nullable Component reason) {
        // Flow: clamp and store the new XP, handle any level-up, merge the on-screen notice, then
        // show it and sync.
        SeekerData data = data(player);
        // A zero or negative amount, or a seeker already at level 100, returns without any change,
        // notice or sync.
        if (amount <= 0L || data.level() >= 100) {
            return;
        }
        long previousXp = data.seekerXp();
        int previousLevel = data.level();
        // XP is capped at maximumSeekerXp; if the seeker is already at the cap, nextXp equals
        // previousXp and the method returns before showing a notice.
        long nextXp = Math.min(SeekerProgression.maximumSeekerXp(), previousXp + amount);
        if (nextXp == previousXp) {
            return;
        }
        // The level is derived from the stored XP, so reading it before and after the write
        // detects crossings, including several levels gained at once.
        data.setSeekerXp(nextXp);
        int newLevel = data.level();
        if (newLevel > previousLevel) {
            // restoreFull is false here, so a player at full health stays full under the new cap
            // and a wounded player keeps their current health.
            applyMaxHealth(player, false);
            announceLevelUp(player, previousLevel, newLevel);
            fireSeekerLevelMilestones(player, previousLevel, newLevel);
        }
        // Coalesce rapid gains into one running total while the previous notice
        // is recent; differing reasons drop the reason.
        long tick = player.level().getGameTime();
        Object[] prev = XP_NOTICE.get(player.getUUID());
        // The notice shows the XP actually added after the cap, not the requested amount.
        long total = nextXp - previousXp;
        // Example: a notice at tick 1000 with total 30, then a gain of 20 at tick 1030, displays
        // 50; a gain at tick 1041 starts a fresh total. The tick >= prev check refuses merging
        // when the stored tick lies ahead of the current one.
        if (prev != null && tick - (long) prev[0] <= XP_NOTICE_MERGE_TICKS
                && tick >= (long) prev[0]) {
            total += (long) prev[1];
            // A mismatch stores null as the reason, so later gains within the window also mismatch
            // and keep the plain form until the window lapses.
            if (!java.util.Objects.equals(prev[2], reason)) {
                reason = null; // mixed reasons collapse into the plain forms
            }
        }
        // The entry is replaced on every award, so the merge window is measured from the latest
        // gain, not the first.
        XP_NOTICE.put(player.getUUID(), new Object[]{tick, total, reason});
        var total_component = Component.translatable("message.huntik.seeker_xp.amount", total);
        if (reason != null) {
            total_component = Component.translatable("message.huntik.seeker_xp.reason", total_component, reason);
        }
        // At level 100 only the amount is shown; below it the notice adds progress within the
        // level, the XP needed, and percent().
        actionBar(player, (newLevel >= 100
                ? Component.translatable("message.huntik.seeker_xp_max", total_component)
                : Component.translatable("message.huntik.seeker_xp", total_component,
                        data.xpIntoLevel(), data.xpRequired(), percent(data.seekerXp()))));
        // The sync comes last so the client receives the XP, level and health changes together.
        sync(player);
    }

    /** Level progress to 0.1%, rounded down. */
    public static String percent(long seekerXp) {
        // Example: a fraction of 0.12349 becomes 123.49, floors to 123, divides to 12.3 and prints
        // "12.3"; Locale.ROOT keeps the dot as the decimal separator.
        double floored = Math.floor(SeekerProgression.progressFraction(seekerXp) * 1000.0) / 10.0;
        return String.format(java.util.Locale.ROOT, "%.1f", floored);
    }

    private static void announceLevelUp(ServerPlayer player, int previousLevel, int newLevel) {
        // false sends the level-up line to chat rather than the action bar, in gold bold.
        player.displayClientMessage(Component.translatable("message.huntik.seeker_level_up",
                previousLevel, newLevel).withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD), false);
        List<Component> unlocks = new ArrayList<>();
        // Each gain is the difference between the capacity at the new level and at the old one, so
        // a multi-level jump reports the summed increase; addUnlock drops zero or negative
        // differences.
        addUnlock(unlocks, "bonds", SeekerProgression.maxTitanBonds(newLevel) - SeekerProgression.maxTitanBonds(previousLevel));
        addUnlock(unlocks, "active", SeekerProgression.maxActiveTitans(newLevel) - SeekerProgression.maxActiveTitans(previousLevel));
        addUnlock(unlocks, "spells", SeekerProgression.maxLearnedSpells(newLevel) - SeekerProgression.maxLearnedSpells(previousLevel));
        addUnlock(unlocks, "willpower", SeekerProgression.maxWillpower(newLevel) - SeekerProgression.maxWillpower(previousLevel));
        for (Component unlock : unlocks) {
            player.displayClientMessage(unlock.copy().withStyle(ChatFormatting.AQUA), false);
        }
        // Stat points are computed the same way, as the cumulative earned total at the new level
        // minus that at the old level.
        int pointsEarned = SeekerProgression.statPointsEarned(newLevel) - SeekerProgression.statPointsEarned(previousLevel);
        if (pointsEarned > 0) {
            player.displayClientMessage(Component.translatable("message.huntik.stat_points_gained", pointsEarned), false);
        }
        if (newLevel >= 100) {
            player.displayClientMessage(Component.translatable("message.huntik.seeker_level_max")
                    .withStyle(ChatFormatting.GOLD), false);
        }
        // A null player argument plays the level-up sound for everyone nearby, including the
        // seeker, at volume 0.8 and pitch 1.2.
        player.level().playSound(null, player.blockPosition(), SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.8F, 1.2F);
    }

    private static void addUnlock(List<Component> messages, String key, int gained) {
        if (gained > 0) {
            // The key selects the message, for example "message.huntik.seeker_unlock.bonds", with
            // the gained amount as its argument.
            messages.add(Component.translatable("message.huntik.seeker_unlock." + key, gained));
        }
    }

    /** Fires each level milestone crossed by this level-up. */
    private static void fireSeekerLevelMilestones(ServerPlayer player, int previousLevel, int newLevel) {
        // A jump from level 8 to 55 fires both 10 and 50 in one call; a milestone already reached
        // before this award does not fire again.
        for (int milestone : new int[] {10, 50, 100}) {
            if (previousLevel < milestone && newLevel >= milestone) {
                com.jalmerel.advancement.HuntikCriteria.fire(player, "seeker_level_" + milestone);
            }
        }
    }

    public static boolean consumeEnergy(ServerPlayer player, int cost) {
        // Refuses a negative cost outright rather than treating it as a refund.
        if (cost < 0) {
            throw new IllegalArgumentException("Energy cost cannot be negative");
        }
        // A zero cost or the unlimited-spells mode succeeds without touching the data, delaying
        // regeneration or syncing.
        if (cost == 0 || hasUnlimitedSpells(player)) {
            return true;
        }
        SeekerData data = data(player);
        // The 1e-7 tolerance absorbs floating error from fractional regeneration, so 4.99999999
        // energy still pays a cost of 5.
        double epsilon = 1.0E-7D;
        if (data.energy() + epsilon < cost) {
            player.displayClientMessage(NOT_ENOUGH_ENERGY, true);
            return false;
        }
        data.setEnergy(data.energy() - cost);
        // Stamping the use tick holds off regeneration for the next 100 ticks, in both tick and
        // tickEnergy.
        data.markEnergyUsed(player.level().getGameTime());
        sync(player);
        return true;
    }

    /** True for anyone with progression: Seeker XP, a bond, or a learned spell. */
    public static boolean isSeeker(Player player) {
        SeekerData data = data(player);
        // Any one of the three counts; a player with zero XP, no bonds and no spells is not a
        // Seeker.
        return data.seekerXp() > 0 || !data.bondedTitans().isEmpty() || !data.learnedSpells().isEmpty();
    }

    /** True when the living entity can pay a spell cost (Players share the seeker pool). */
    public static boolean hasEnergy(LivingEntity entity, int cost) {
        if (cost < 0) {
            throw new IllegalArgumentException("Energy cost cannot be negative");
        }
        // Only players are checked against the pool, using the same tolerance and unlimited bypass
        // as consumeEnergy; any other living entity can always pay.
        if (entity instanceof Player player) {
            if (hasUnlimitedSpells(player)) return true;
            return entity.getData(ModAttachments.SEEKER_DATA).energy() + 1.0E-7D >= cost;
        }
        return true;
    }

    /** Spends energy from a player caster's attachment; non-player casters always succeed. */
    public static boolean consumeEnergy(LivingEntity entity, int cost) {
        // A ServerPlayer takes the full path, with the message and sync.
        if (entity instanceof ServerPlayer player) return consumeEnergy(player, cost);
        if (cost < 0) throw new IllegalArgumentException("Energy cost cannot be negative");
        if (cost == 0) return true;
        // Non-player casters return here without spending anything.
        if (!(entity instanceof Player)) return true;
        // Only a Player that is not a ServerPlayer reaches this point; it spends from its
        // attachment without a message or sync.
        SeekerData data = entity.getData(ModAttachments.SEEKER_DATA);
        if (data.energy() + 1.0E-7D < cost) return false;
        data.setEnergy(data.energy() - cost);
        data.markEnergyUsed(entity.level().getGameTime());
        return true;
    }

    /** Small generic regen tick for any living caster (fractional energy per second). */
    public static boolean tickEnergy(LivingEntity entity) {
        // Applies the same rule as tick, full energy or a use within the last 100 ticks means no
        // regeneration, but never syncs; it returns whether regenerateEnergy reported a change.
        SeekerData data = entity.getData(ModAttachments.SEEKER_DATA);
        long now = entity.level().getGameTime();
        if (data.energy() >= data.maxEnergy() || data.lastEnergyUseTick() > now - 100) return false;
        // The per-second rate is split evenly over 20 ticks, so 2.0 per second adds 0.1 each tick.
        double perTick = com.jalmerel.seeker.SeekerProgression.energyRegenPerSecond(data.level()) / 20.0D;
        return data.regenerateEnergy(perTick);
    }

    /** Direct energy grant for any caster. */
    public static void restoreEnergyDirect(LivingEntity entity, double amount) {
        // Players go through restoreEnergy, which ignores non-positive amounts and syncs on
        // change; other entities only regenerate for a positive amount.
        if (entity instanceof ServerPlayer player) {
            restoreEnergy(player, amount);
        } else if (amount > 0.0D) {
            entity.getData(ModAttachments.SEEKER_DATA).regenerateEnergy(amount);
        }
    }

    /**
     * Award XP to ANY living caster — players use the normal sync path; other
     * entities mutate their attachment directly. Returns levels gained.
     */
    public static int awardSeekerXpGeneric(LivingEntity entity, long amount) {
        // For players, the levels gained are measured around the normal award, so the notice,
        // level-up effects and health update all still happen.
        if (entity instanceof ServerPlayer player) {
            int before = level(player);
            awardSeekerXp(player, amount);
            return level(player) - before;
        }
        SeekerData data = entity.getData(ModAttachments.SEEKER_DATA);
        // Other entities get the same zero-or-less and level-100 guards and the same XP cap, but
        // no health change, notice or milestones.
        if (amount <= 0L || data.level() >= 100) return 0;
        int before = data.level();
        data.setSeekerXp(Math.min(SeekerProgression.maximumSeekerXp(), data.seekerXp() + amount));
        return data.level() - before;
    }

    /** Remaining cooldown for any caster; players keep their Unlimited-Spells bypass. */
    public static long remainingSpellCooldownGeneric(LivingEntity entity, SpellDefinition spell) {
        // A player is sent to remainingSpellCooldown, which reports 0 in unlimited-spells mode.
        if (entity instanceof Player player) return remainingSpellCooldown(player, spell);
        // For non-players the result is the stored end tick minus the current game time, floored
        // at 0.
        return Math.max(0L, entity.getData(ModAttachments.SEEKER_DATA).spellCooldownEnd(spell.id())
                - entity.level().getGameTime());
    }

    /** Cooldown stamp for any caster (players also get the item cooldown). */
    public static void startSpellCooldownGeneric(LivingEntity entity, SpellDefinition spell) {
        if (entity instanceof ServerPlayer player) {
            startSpellCooldown(player, spell);
            return;
        }
        // Non-player casters store only the end tick, the current time plus the spell's
        // cooldownTicks; there is no item cooldown to set.
        entity.getData(ModAttachments.SEEKER_DATA).putSpellCooldown(spell.id(),
                entity.level().getGameTime() + spell.cooldownTicks());
    }

    /** Stat point spend for any caster. */
    public static boolean spendStatPointGeneric(LivingEntity entity, SeekerStat stat) {
        if (entity instanceof ServerPlayer player) return spendStatPoint(player, stat);
        // A null stat returns false here, just as it does on the player path.
        return stat != null && entity.getData(ModAttachments.SEEKER_DATA).spendStatPoint(stat);
    }

    /** Spell teaching for any caster (non-players: attachment only). */
    public static boolean tryLearnSpellGeneric(LivingEntity entity, SpellDefinition spell) {
        if (entity instanceof ServerPlayer player) return tryLearnSpell(player, spell);
        // For non-players an already known spell counts as success; otherwise the capacity limit
        // applies, with no message or milestones.
        SeekerData data = entity.getData(ModAttachments.SEEKER_DATA);
        if (data.hasLearnedSpell(spell.id())) return true;
        if (data.learnedSpells().size() >= data.maxLearnedSpells()) return false;
        return data.addLearnedSpell(spell.id());
    }

    /** Restores fractional energy. */
    public static void restoreEnergy(ServerPlayer player, double amount) {
        // Zero or negative amounts are ignored.
        if (amount <= 0.0D) {
            return;
        }
        SeekerData data = data(player);
        // Syncs only when regenerateEnergy reports a change, so restoring into a full pool sends
        // nothing.
        boolean changed = data.regenerateEnergy(amount);
        if (changed) {
            sync(player);
        }
    }

    public static boolean tryBondTitan(ServerPlayer player, TitanDefinition definition) {
        return tryBondTitan(player, definition.id());
    }

    public static boolean tryBondTitan(ServerPlayer player, String titanId) {
        // Bond ids are trimmed and lowercased, so " Metagolem" and "metagolem" name the same bond.
        String id = normalizeId(titanId);
        SeekerData data = data(player);
        // An existing bond returns true before any capacity or Willpower check, so calling again
        // is harmless.
        if (data.isBondedTo(id)) return true;
        if (data.bondedTitans().size() >= maxTitanBonds(player)) {
            player.displayClientMessage(BOND_CAPACITY_FULL, true);
            return false;
        }
        // Bonds are also limited by free Willpower.
        if (!hasWillpowerFor(player, TitanDefinition.byId(id).orElse(null))) {
            player.displayClientMessage(WILLPOWER_FULL, true);
            return false;
        }
        data.addBondedTitan(id);
        sync(player);
        return true;
    }

    public static boolean tryBondAmulet(ServerPlayer player, UUID amuletId, TitanDefinition definition) {
        Objects.requireNonNull(amuletId, "amuletId");
        // The existing-bond path returns true without capacity or Willpower checks; it only
        // records the titan type if none was stored.
        SeekerData data = data(player);
        if (data.isBondedToAmulet(amuletId)) {
            // Backfill a missing type on an existing bond.
            if (!data.hasBondedType(amuletId.toString())) {
                data.setBondedType(amuletId.toString(), definition.id());
                sync(player);
            }
            return true;
        }
        // Capacity is compared against the size of bondedTitans, the same count tryBondTitan uses.
        if (data.bondedTitans().size() >= maxTitanBonds(player)) {
            player.displayClientMessage(BOND_CAPACITY_FULL, true);
            return false;
        }
        if (!hasWillpowerFor(player, definition)) {
            player.displayClientMessage(WILLPOWER_FULL, true);
            return false;
        }
        // The amulet bond and its type are written together and covered by a single sync.
        data.addBondedAmulet(amuletId);
        data.setBondedType(amuletId.toString(), definition.id());
        sync(player);
        return true;
    }

    /** Stamp a titan type onto an already-held amulet bond that has none. */
    public static void recordBondType(ServerPlayer player, UUID amuletId, TitanDefinition definition) {
        // Nothing happens unless the amulet is bonded and untyped, so an existing type is never
        // overwritten.
        SeekerData data = data(player);
        if (data.isBondedToAmulet(amuletId) && !data.hasBondedType(amuletId.toString())) {
            data.setBondedType(amuletId.toString(), definition.id());
            sync(player);
        }
    }

    // --- Willpower -------------------------------------------------------

    public static int maxWillpower(Player player) {
        return data(player).maxWillpower();
    }

    public static int willpowerUsed(Player player) {
        return data(player).willpowerUsed();
    }

    public static int willpowerAvailable(Player player) {
        // Floored at 0, so spending beyond the maximum reports no free Willpower rather than a
        // negative amount.
        return Math.max(0, maxWillpower(player) - willpowerUsed(player));
    }

    /** True if the player has enough free Willpower for this titan's cost. */
    public static boolean hasWillpowerFor(Player player, TitanDefinition definition) {
        // Example: with a maximum of 10 and 7 used, a titan costing 3 is allowed and one costing 4
        // is refused.
        return definition == null || hasUnlimitedTitans(player)
                || definition.willpowerCost() <= willpowerAvailable(player);
    }

    public static boolean spendStatPoint(ServerPlayer player, SeekerStat stat) {
        // The data decides whether a point can be spent; the result is false when it cannot.
        if (stat == null || !data(player).spendStatPoint(stat)) return false;
        // Vitality is the only stat that leads here to a max-health recompute from the updated
        // data.
        if (stat == SeekerStat.VITALITY) applyMaxHealth(player, false);
        sync(player);
        return true;
    }

    public static void setSeekerXpAdmin(ServerPlayer player, long xp) {
        // The XP is written directly, without the cap, level-up messages or milestones of
        // awardSeekerXp.
        SeekerData data = data(player);
        data.setSeekerXp(xp);
        // Stats are reconciled before the health recompute, so the new max health reflects the
        // adjusted stats.
        data.reconcileStatsWithLevel();
        applyMaxHealth(player, false);
        sync(player);
    }

    public static void setLevelAdmin(ServerPlayer player, int level) {
        // Converts the level to its XP threshold with xpForLevel and reuses the XP setter.
        setSeekerXpAdmin(player, SeekerProgression.xpForLevel(level));
    }

    public static void setStatPointsAdmin(ServerPlayer player, int points) {
        data(player).setAvailableStatPoints(points);
        sync(player);
    }

    public static void resetStatsAdmin(ServerPlayer player) {
        // Resetting stats can change max health, so the modifier is recomputed before the sync.
        data(player).resetStats();
        applyMaxHealth(player, false);
        sync(player);
    }

    public static boolean tryBondAmulet(ServerPlayer player, UUID amuletId) {
        // This overload checks only bond capacity; it records no titan type and checks no
        // Willpower.
        Objects.requireNonNull(amuletId, "amuletId");
        SeekerData data = data(player);
        if (data.isBondedToAmulet(amuletId)) {
            return true;
        }
        if (data.bondedTitans().size() >= maxTitanBonds(player)) {
            player.displayClientMessage(BOND_CAPACITY_FULL, true);
            return false;
        }
        data.addBondedAmulet(amuletId);
        sync(player);
        return true;
    }

    public static boolean isBondedTitan(Player player, TitanDefinition definition) {
        return isBondedTitan(player, definition.id());
    }

    public static boolean isBondedTitan(Player player, String titanId) {
        // The id is normalized before either lookup.
        String id = normalizeId(titanId);
        // A bond by id counts, and so does an amulet bond of the same type.
        return data(player).isBondedTo(id) || data(player).hasBondOfType(id);
    }

    public static Set<String> bondedTitanTypes(Player player) {
        return Set.copyOf(data(player).bondedTitanTypeIds());
    }

    public static boolean isBondedAmulet(Player player, UUID amuletId) {
        return data(player).isBondedToAmulet(amuletId);
    }

    public static boolean removeBondedAmulet(ServerPlayer player, UUID amuletId) {
        // As with the other removals, the sync happens only when something was actually removed.
        boolean removed = data(player).removeBondedAmulet(amuletId);
        if (removed) {
            sync(player);
        }
        return removed;
    }

    public static boolean removeBondedTitan(ServerPlayer player, TitanDefinition definition) {
        return removeBondedTitan(player, definition.id());
    }

    public static boolean removeBondedTitan(ServerPlayer player, String titanId) {
        boolean removed = data(player).removeBondedTitan(normalizeId(titanId));
        if (removed) {
            sync(player);
        }
        return removed;
    }

    public static boolean tryLearnSpell(ServerPlayer player, SpellDefinition spell) {
        return tryLearnSpell(player, spell.id());
    }

    /**
     * Unlike {@link #tryLearnSpell(ServerPlayer, SpellDefinition)}, this does not
     * award the first-spell milestone.
     */
    public static boolean grantSpellForTesting(ServerPlayer player, SpellDefinition spell) {
        // learnSpell is called with award set to false.
        return learnSpell(player, spell.id(), false);
    }

    public static boolean tryLearnSpell(ServerPlayer player, String spellId) {
        return learnSpell(player, spellId, true);
    }

    private static boolean learnSpell(ServerPlayer player, String spellId, boolean award) {
        // The id is normalized, and an already learned spell returns true before the capacity
        // check.
        String id = normalizeId(spellId);
        SeekerData data = data(player);
        if (data.hasLearnedSpell(id)) return true;
        // The limit is read from data.maxLearnedSpells; the unlimited-spells flag is not consulted
        // here.
        if (data.learnedSpells().size() >= data.maxLearnedSpells()) {
            player.displayClientMessage(SPELL_CAPACITY_FULL, true);
            return false;
        }
        data.addLearnedSpell(id);
        sync(player);
        // The first-spell milestone is awarded after the sync.
        if (award) {
            SeekerMilestones.award(player, "first_spell");
        }
        // Milestones for the number of known spells.
        int known = data.learnedSpells().size();
        // The count grows by one per learned spell, so these milestones fire each time the count
        // reaches exactly 5 or 20.
        for (int milestone : new int[] {5, 20}) {
            if (known == milestone) {
                HuntikCriteria.fire(player, "spells_" + milestone);
            }
        }
        return true;
    }

    public static boolean knowsSpell(Player player, SpellDefinition spell) {
        return knowsSpell(player, spell.id());
    }

    public static boolean knowsSpell(Player player, String spellId) {
        return data(player).hasLearnedSpell(normalizeId(spellId));
    }

    public static boolean removeLearnedSpell(ServerPlayer player, SpellDefinition spell) {
        return removeLearnedSpell(player, spell.id());
    }

    public static boolean removeLearnedSpell(ServerPlayer player, String spellId) {
        boolean removed = data(player).removeLearnedSpell(normalizeId(spellId));
        if (removed) {
            sync(player);
        }
        return removed;
    }

    public static int activeTitanSlotsUsed(Player player) {
        SeekerData data = data(player);
        // Example: two ordinary titans and one legendary titan use 1 + 1 + 2 = 4 slots; a titan
        // whose type cannot be resolved costs 1.
        int slots = 0;
        for (var active : data.activeTitans().entrySet()) {
            String id = active.getKey();
            // Keys containing "#wing-" are skipped and occupy no slot.
            if (id.contains("#wing-")) {
                continue;
            }
            // Prefer the recorded type, then the live entity, then the key itself.
            String recordedType = data.activeTitanType(id);
            TitanDefinition def = recordedType != null
                    ? com.jalmerel.titan.TitanDefinition.byId(recordedType).orElse(null) : null;
            // The live entity is consulted only on a ServerLevel and only when the recorded type
            // is missing or unknown.
            if (def == null && player.level() instanceof ServerLevel level) {
                UUID titanUuid = active.getValue();
                if (titanUuid != null && level.getEntity(titanUuid) instanceof TitanEntity titan) {
                    def = titan.definition();
                }
            }
            if (def == null) {
                def = com.jalmerel.titan.TitanDefinition.byId(id).orElse(null);
            }
            slots += def != null && def.isLegendary() ? 2 : 1;
        }
        return slots;
    }

    public static boolean canActivateTitan(Player player) {
        return canActivateTitan(player, 1);
    }

    public static boolean canActivateTitan(Player player, int requestedSlots) {
        // Example: with a maximum of 4 and 3 slots used, requesting a legendary titan gives 3 + 2
        // = 5, which is refused.
        return activeTitanSlotsUsed(player) + requestedSlots <= maxActiveTitans(player);
    }

    public static boolean canActivateTitan(Player player, UUID amuletId) {
        // An amulet that is already active is counted in the used slots, so it passes without
        // needing a new one; otherwise one slot is assumed.
        if (data(player).isAmuletActive(amuletId)) {
            return true;
        }
        return canActivateTitan(player, 1);
    }

    /**
     * Capacity check by spawn identity: an already-active amulet needs no new
     * slot, otherwise the definition's slot cost applies.
     */
    public static boolean canActivateTitan(Player player, UUID amuletId, TitanDefinition definition) {
        SeekerData data = data(player);
        // The cost is 2 for a legendary definition and 1 otherwise, including a null definition.
        int required = definition != null && definition.isLegendary() ? 2 : 1;
        if (data.isAmuletActive(amuletId)) return true;
        return canActivateTitan(player, required);
    }

    public static boolean canActivateTitan(Player player, TitanDefinition definition) {
        int required = definition != null && definition.isLegendary() ? 2 : 1;
        return canActivateTitan(player, required);
    }

    public static boolean canActivateTitan(Player player, String titanId) {
        // An id that matches no definition costs one slot.
        TitanDefinition definition = com.jalmerel.titan.TitanDefinition.byId(normalizeId(titanId)).orElse(null);
        int required = definition != null && definition.isLegendary() ? 2 : 1;
        return canActivateTitan(player, required);
    }

    public static boolean registerActiveTitan(ServerPlayer player, TitanDefinition definition, UUID entityId) {
        return registerActiveTitan(player, definition.id(), definition, entityId);
    }

    public static boolean registerActiveTitan(ServerPlayer player, UUID amuletId, UUID entityId) {
        // An amulet UUID becomes its string form as the key, with no definition, so slot cost
        // falls back to 1.
        return registerActiveTitan(player, Objects.requireNonNull(amuletId, "amuletId").toString(), null, entityId);
    }

    public static boolean registerActiveTitan(ServerPlayer player, UUID amuletId, TitanDefinition definition, UUID entityId) {
        return registerActiveTitan(player, Objects.requireNonNull(amuletId, "amuletId").toString(), definition, entityId);
    }

    public static boolean registerActiveTitan(ServerPlayer player, String titanId, UUID entityId) {
        // The definition is looked up from the normalized id, but the raw id is passed on; it is
        // normalized again inside.
        TitanDefinition definition = com.jalmerel.titan.TitanDefinition.byId(normalizeId(titanId)).orElse(null);
        return registerActiveTitan(player, titanId, definition, entityId);
    }

    public static boolean registerActiveTitan(ServerPlayer player, String titanId, TitanDefinition definition, UUID entityId) {
        // Checks run in order: bond, recovery cooldown, then slots, and each refusal sends its own
        // message.
        String id = normalizeId(titanId);
        Objects.requireNonNull(entityId, "entityUuid");
        SeekerData data = data(player);
        if (!data.isBondedTo(id)) {
            player.displayClientMessage(TITAN_NOT_BONDED, true);
            return false;
        }
        if (remainingTitanCooldown(player, id) > 0L) {
            player.displayClientMessage(TITAN_RECOVERING, true);
            return false;
        }
        int required = definition != null && definition.isLegendary() ? 2 : 1;
        // A key that is already active skips the slot check, since its slots are already counted;
        // it is stored again with the new entity UUID.
        if (!data.activeTitans().containsKey(id) && activeTitanSlotsUsed(player) + required > maxActiveTitans(player)) {
            player.displayClientMessage(ACTIVE_CAPACITY_FULL, true);
            return false;
        }
        // The recorded type is the definition id when there is one, otherwise the normalized key,
        // and activeTitanSlotsUsed later reads it.
        data.putActiveTitan(id, entityId, definition != null ? definition.id() : normalizeId(titanId));
        sync(player);
        return true;
    }

    public static Optional<UUID> activeTitan(Player player, TitanDefinition definition) {
        return activeTitan(player, definition.id());
    }

    public static Optional<UUID> activeTitan(Player player, UUID amuletId) {
        return activeTitan(player, Objects.requireNonNull(amuletId, "amuletId").toString());
    }

    public static Optional<UUID> activeTitan(Player player, String titanId) {
        // Looks up by normalized key; an amulet's UUID string is its key.
        return data(player).activeTitanUuid(normalizeId(titanId));
    }

    public static boolean removeActiveTitan(ServerPlayer player, TitanDefinition definition) {
        return removeActiveTitan(player, definition.id());
    }

    public static boolean removeActiveTitan(ServerPlayer player, String titanId) {
        // removeActiveTitan(String) on the data returns the removed entry or null, which is turned
        // into a flag here.
        boolean removed = data(player).removeActiveTitan(normalizeId(titanId)) != null;
        if (removed) {
            sync(player);
        }
        return removed;
    }

    public static boolean removeActiveTitan(ServerPlayer player, UUID amuletId) {
        Objects.requireNonNull(amuletId, "amuletId");
        SeekerData data = data(player);
        // Release by amulet key first, then fall back to an entry holding this uuid.
        boolean removed = data.removeActiveTitanByAmulet(amuletId) != null;
        if (!removed) {
            removed = data.removeActiveTitan(amuletId);
        }
        if (removed) {
            sync(player);
        }
        return removed;
    }

    public static boolean removeActiveTitan(ServerPlayer player, TitanEntity titan) {
        Objects.requireNonNull(titan, "titan");
        // This removes the entry whose value is the titan entity's UUID, whatever key it was
        // stored under.
        boolean removed = data(player).removeActiveTitan(titan.getUUID());
        if (removed) {
            sync(player);
        }
        return removed;
    }

    public static void startTitanCooldown(ServerPlayer player, TitanDefinition definition, long durationTicks) {
        startTitanCooldown(player, definition.id(), durationTicks);
    }

    public static void startTitanCooldown(ServerPlayer player, UUID amuletId, long durationTicks) {
        startTitanCooldown(player, Objects.requireNonNull(amuletId, "amuletId").toString(), durationTicks);
    }

    public static void startTitanCooldown(ServerPlayer player, String titanId, long durationTicks) {
        // A negative duration throws; zero gives an end tick of now, which setTitanCooldownEnd
        // treats as clearing the cooldown.
        if (durationTicks < 0L) {
            throw new IllegalArgumentException("Cooldown duration cannot be negative");
        }
        setTitanCooldownEnd(player, titanId, player.level().getGameTime() + durationTicks);
    }

    public static void setTitanCooldownEnd(ServerPlayer player, TitanDefinition definition, long endTick) {
        setTitanCooldownEnd(player, definition.id(), endTick);
    }

    public static void setTitanCooldownEnd(ServerPlayer player, String titanId, long endTick) {
        String id = normalizeId(titanId);
        SeekerData data = data(player);
        // An end tick at or before now removes the entry instead of storing it; the sync is sent
        // in either case.
        if (endTick <= player.level().getGameTime()) {
            data.removeTitanCooldown(id);
        } else {
            data.putTitanCooldown(id, endTick);
        }
        sync(player);
    }

    public static long remainingTitanCooldown(Player player, TitanDefinition definition) {
        return remainingTitanCooldown(player, definition.id());
    }

    public static long remainingTitanCooldown(Player player, UUID amuletId) {
        return remainingTitanCooldown(player, Objects.requireNonNull(amuletId, "amuletId").toString());
    }

    public static long remainingTitanCooldown(Player player, String titanId) {
        // The result is floored at 0, so expired but still stored entries read as no cooldown.
        return Math.max(0L, data(player).titanCooldownEnd(normalizeId(titanId)) - player.level().getGameTime());
    }

    public static boolean removeTitanCooldown(ServerPlayer player, TitanDefinition definition) {
        return removeTitanCooldown(player, definition.id());
    }

    public static boolean removeTitanCooldown(ServerPlayer player, UUID amuletId) {
        return removeTitanCooldown(player, Objects.requireNonNull(amuletId, "amuletId").toString());
    }

    public static boolean removeTitanCooldown(ServerPlayer player, String titanId) {
        boolean removed = data(player).removeTitanCooldown(normalizeId(titanId));
        if (removed) {
            sync(player);
        }
        return removed;
    }

    public static boolean clearExpiredCooldowns(ServerPlayer player) {
        // Uses the current game time to decide what has expired, and syncs only when something was
        // removed.
        boolean removed = data(player).clearExpiredCooldowns(player.level().getGameTime());
        if (removed) {
            sync(player);
        }
        return removed;
    }

    public static long remainingSpellCooldown(Player player, SpellDefinition spell) {
        // Unlimited-spells mode reports 0 regardless of any stored end tick.
        if (hasUnlimitedSpells(player)) {
            return 0L;
        }
        return Math.max(0L, data(player).spellCooldownEnd(spell.id()) - player.level().getGameTime());
    }

    public static void startSpellCooldown(ServerPlayer player, SpellDefinition spell) {
        if (hasUnlimitedSpells(player)) {
            return;
        }
        // The data end tick and the item cooldown are set from the same cooldownTicks, so the
        // hotbar overlay runs out when the data says it should.
        long end = player.level().getGameTime() + spell.cooldownTicks();
        data(player).putSpellCooldown(spell.id(), end);
        player.getCooldowns().addCooldown(ModItems.spell(spell), spell.cooldownTicks());
        sync(player);
    }

    public static void refreshSpellCooldownIndicators(ServerPlayer player) {
        // Rebuilds the item-cooldown overlays from the stored end ticks; spells with nothing
        // remaining, or all spells in unlimited mode, get none.
        for (SpellDefinition spell : SpellDefinition.values()) {
            long remaining = remainingSpellCooldown(player, spell);
            if (remaining > 0L) {
                // The remaining ticks are clamped to the int range that addCooldown takes.
                player.getCooldowns().addCooldown(ModItems.spell(spell), (int) Math.min(Integer.MAX_VALUE, remaining));
            }
        }
    }

    public static Optional<String> relevantTitanCooldown(Player player) {
        long now = player.level().getGameTime();
        // Of the cooldowns still running, the one ending latest is returned; the result is empty
        // when none is running.
        return data(player).titanCooldowns().entrySet().stream()
                .filter(entry -> entry.getValue() > now)
                .max(java.util.Map.Entry.comparingByValue())
                .map(java.util.Map.Entry::getKey);
    }

    /** Clears a running titan cooldown along with its amulet item cooldown. */
    public static boolean clearRelevantTitanCooldown(ServerPlayer player, String titanId) {
        // A titan with no running cooldown returns false before anything is removed.
        if (remainingTitanCooldown(player, titanId) <= 0L) return false;
        if (!data(player).removeTitanCooldown(normalizeId(titanId))) return false;
        // The amulet item cooldown is cleared only when the id names a TitanDefinition; amulet
        // UUID keys match none, so only the data entry is removed for them.
        com.jalmerel.titan.TitanDefinition.byId(titanId)
                .ifPresent(definition -> player.getCooldowns().removeCooldown(ModItems.amulet(definition)));
        sync(player);
        return true;
    }

    public static void activateEverfight(ServerPlayer player) {
        SeekerData data = data(player);
        // The Regeneration effect in place is recorded before Everfight replaces it: amplifier -1
        // means none, and the end is stored as an absolute game tick because the effect's own
        // duration counts down.
        MobEffectInstance previous = player.getEffect(MobEffects.REGENERATION);
        int previousAmplifier = previous == null ? -1 : previous.getAmplifier();
        boolean previousInfinite = previous != null && previous.isInfiniteDuration();
        long previousEndTick = previous == null || previousInfinite
                ? 0L : player.level().getGameTime() + previous.getDuration();
        boolean previousAmbient = previous != null && previous.isAmbient();
        boolean previousVisible = previous != null && previous.isVisible();
        boolean previousIcon = previous != null && previous.showIcon();
        player.removeEffect(MobEffects.REGENERATION);
        data.activateEverfight(previousAmplifier, previousEndTick, previousInfinite,
                previousAmbient, previousVisible, previousIcon);
        // Amplifier 2 is Regeneration III, with infinite duration until Everfight is deactivated
        // or discarded.
        player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, MobEffectInstance.INFINITE_DURATION, 2));
        sync(player);
    }

    /**
     * Removes Everfight's infinite Regeneration III and restores the Regeneration
     * effect it replaced, if that one has time left.
     */
    public static boolean deactivateEverfight(ServerPlayer player) {
        SeekerData data = data(player);
        // Returns false and changes nothing when Everfight is not active.
        if (!data.isEverfightActive()) return false;
        MobEffectInstance current = player.getEffect(MobEffects.REGENERATION);
        // The effect is removed only if it still looks like Everfight's (amplifier 2, infinite),
        // so a different Regeneration applied since is kept.
        if (current != null && current.getAmplifier() == 2 && current.isInfiniteDuration()) {
            player.removeEffect(MobEffects.REGENERATION);
        }

        int previousAmplifier = data.everfightPreviousRegenAmplifier();
        long previousEndTick = data.everfightPreviousRegenEndTick();
        boolean previousInfinite = data.everfightPreviousRegenInfinite();
        boolean previousAmbient = data.everfightPreviousRegenAmbient();
        boolean previousVisible = data.everfightPreviousRegenVisible();
        boolean previousIcon = data.everfightPreviousRegenIcon();
        data.clearEverfight();
        // Example: a snapshot ending at tick 1200, restored at tick 1000, brings back 200 ticks at
        // the old amplifier; an effect that has already run out is not restored.
        long remaining = previousEndTick - player.level().getGameTime();
        if (previousAmplifier >= 0 && (previousInfinite || remaining > 0L)) {
            // The remaining ticks are clamped to the int range the effect constructor takes.
            int duration = previousInfinite ? MobEffectInstance.INFINITE_DURATION
                    : (int) Math.min(Integer.MAX_VALUE, remaining);
            player.addEffect(new MobEffectInstance(
                    MobEffects.REGENERATION, duration, previousAmplifier,
                    previousAmbient, previousVisible, previousIcon));
        }
        sync(player);
        return true;
    }

    /** Drops Everfight and its Regeneration III without restoring the replaced effect. */
    public static void discardEverfight(ServerPlayer player) {
        SeekerData data = data(player);
        // Does nothing when Everfight is not active.
        if (!data.isEverfightActive()) return;
        MobEffectInstance current = player.getEffect(MobEffects.REGENERATION);
        if (current != null && current.getAmplifier() == 2 && current.isInfiniteDuration()) {
            player.removeEffect(MobEffects.REGENERATION);
        }
        data.clearEverfight();
        sync(player);
    }

    public static boolean isFriendfaceActive(Player player) {
        return data(player).isFriendfaceActive(player.level().getGameTime());
    }

    public static boolean hasFriendfaceRecord(Player player) {
        // A stored target name counts as a record even after the disguise's time has run out.
        return !data(player).disguiseTargetName().isEmpty();
    }

    public static void activateFriendface(ServerPlayer player, String target,
            String skinValue, String skinSignature, int durationTicks) {
        // effectEndTick turns the duration into an absolute end tick and throws for zero or
        // negative durations.
        data(player).activateFriendface(target, skinValue, skinSignature, effectEndTick(player, durationTicks));
        sync(player);
    }

    /** Renews the disguise for the given target and duration, keeping the stored skin. */
    public static void refreshFriendfaceTarget(ServerPlayer player, String target, int durationTicks) {
        SeekerData data = data(player);
        // The target and end tick are replaced while the skin value and signature already stored
        // are kept.
        data.activateFriendface(target, data.disguiseSkinValue(),
                data.disguiseSkinSignature(), effectEndTick(player, durationTicks));
        sync(player);
    }

    /** Clears the disguise. */
    public static void clearFriendface(ServerPlayer player) {
        data(player).clearFriendface();
        sync(player);
    }

    public static void armDragonfist(ServerPlayer player) {
        // The default arming window is 600 ticks, 30 seconds.
        armDragonfist(player, 600);
    }

    /** Opens the Dragonfist arming window for {@code durationTicks}. */
    public static void armDragonfist(ServerPlayer player, int durationTicks) {
        SeekerData data = data(player);
        // The end tick is stored and synced before the charge animation starts.
        data.setDragonfistUntilTick(effectEndTick(player, durationTicks));
        sync(player);
        // Start the charge animation for the arming window.
        SpellCastAnimations.charge(player, SpellDefinition.DRAGONFIST, durationTicks);
    }

    public static boolean isDragonfistArmed(Player player) {
        return data(player).isDragonfistArmed(player.level().getGameTime());
    }

    /** Clears an armed Dragonfist; returns false if it was not armed. */
    public static boolean consumeDragonfist(ServerPlayer player) {
        SeekerData data = data(player);
        // An arming window that has already lapsed counts as not armed and returns false without
        // touching the data.
        if (!data.isDragonfistArmed(player.level().getGameTime())) return false;
        // An end tick of 0 disarms it.
        data.setDragonfistUntilTick(0L);
        sync(player);
        // Ends the caster's charge animation.
        SpellCastAnimations.chargeEnd(player, SpellDefinition.DRAGONFIST);
        return true;
    }

    public static void activateHonorguard(ServerPlayer player) {
        activateHonorguard(player, HONORGUARD_DURATION_TICKS);
    }

    /** A duration of 0 ends Honorguard at once, as breaking a player's shields does. */
    public static void activateHonorguard(ServerPlayer player, int durationTicks) {
        // Zero bypasses effectEndTick, which would throw for it; a negative duration still throws.
        // HonorguardManager.sync runs after the attachment sync.
        data(player).setHonorguardUntilTick(durationTicks == 0 ? 0L : effectEndTick(player, durationTicks));
        sync(player);
        HonorguardManager.sync(player);
    }

    /** Absolute expiry game-time of Honorguard. */
    public static long honorguardEndTick(Player player) {
        // Returns the stored absolute tick, which may already lie in the past.
        return data(player).honorguardUntilTick();
    }

    public static boolean isHonorguardActive(Player player) {
        return data(player).isHonorguardActive(player.level().getGameTime());
    }

    /** Returns the spell damage left after Honorguard's reduction. */
    public static float applyHonorguardSpellReduction(Player player, float damage, SpellDefinition spell) {
        // The reduction itself is done entirely by SpellEffects.guardedSpellDamage.
        return SpellEffects.guardedSpellDamage(player, damage, spell);
    }

    public static void activateFeatherdrop(ServerPlayer player) {
        activateFeatherdrop(player, FEATHERDROP_DURATION_TICKS);
    }

    public static void activateFeatherdrop(ServerPlayer player, int durationTicks) {
        // Any running Featherdrop is replaced with an end tick counted from now.
        data(player).setFeatherdropUntilTick(effectEndTick(player, durationTicks));
        sync(player);
    }

    public static boolean isFeatherdropActive(Player player) {
        return data(player).isFeatherdropActive(player.level().getGameTime());
    }

    public static void activateHyperstride(ServerPlayer player) {
        activateHyperstride(player, HYPERSTRIDE_DURATION_TICKS);
    }

    public static void activateHyperstride(ServerPlayer player, int durationTicks) {
        // Any running Hyperstride is replaced with an end tick counted from now.
        data(player).setHyperstrideUntilTick(effectEndTick(player, durationTicks));
        sync(player);
    }

    public static boolean isHyperstrideActive(Player player) {
        return data(player).isHyperstrideActive(player.level().getGameTime());
    }

    public static void applyMaxHealth(ServerPlayer player, boolean restoreFull) {
        AttributeInstance attribute = player.getAttribute(Attributes.MAX_HEALTH);
        if (attribute == null) {
            return;
        }
        // Snapshot fullness from the CURRENT effective max BEFORE mutating the
        // modifier. A full player stays full; otherwise health is only clamped
        // to the new cap unless a full restore is requested.
        float oldMax = player.getMaxHealth();
        // The 0.0001 tolerance treats health within rounding of the maximum as full.
        boolean wasFull = player.getHealth() >= oldMax - 0.0001F;
        attribute.removeModifier(MAX_HEALTH_MODIFIER_ID);
        // The bonus is the seeker maximum above the base of 20; example: 26 gives +6 added as a
        // flat value, and a maximum of 20 or less adds no modifier.
        double bonus = data(player).maxHealth() - 20.0D;
        if (bonus > 0.0D) {
            // A transient modifier is not saved with the player, so it has to be applied again
            // whenever max health is recomputed.
            attribute.addTransientModifier(new AttributeModifier(
                    MAX_HEALTH_MODIFIER_ID, bonus, AttributeModifier.Operation.ADD_VALUE));
        }
        // Example: at 20/20 health and a new cap of 26 the player goes to 26; at 18/20 they stay
        // at 18; a lowered cap clamps health down to it.
        if (restoreFull || wasFull) {
            player.setHealth(player.getMaxHealth());
        } else if (player.getHealth() > player.getMaxHealth()) {
            player.setHealth(player.getMaxHealth());
        }
    }

    /**
     * Reconcile the +50%/titan attack-speed bonus to the current active set —
     * called from {@link #tick}.
     */
    public static void applyAttackSpeed(ServerPlayer player) {
        AttributeInstance attack = player.getAttribute(Attributes.ATTACK_SPEED);
        if (attack == null) return;
        // Counts active titans by definition id, so one of these titans keyed only by an amulet
        // UUID is not counted.
        int active = 0;
        for (TitanDefinition def : ATTACK_SPEED_TITANS) {
            if (activeTitan(player, def).isPresent()) active++;
        }
        // ADD_MULTIPLIED_TOTAL multiplies the final value by one plus the bonus, so two active
        // titans give ×2.0.
        double bonus = ATTACK_SPEED_BONUS_PER_TITAN * active;
        AttributeModifier current = attack.getModifier(ATTACK_SPEED_MODIFIER_ID);
        double currentBonus = current != null ? current.amount() : 0.0D;
        // If the bonus already matches, the method returns early, so the modifier is not removed
        // and re-added every tick.
        if (Math.abs(bonus - currentBonus) < 1.0E-9) return; // already right
        attack.removeModifier(ATTACK_SPEED_MODIFIER_ID);
        if (bonus > 0.0D) {
            attack.addTransientModifier(new AttributeModifier(
                    ATTACK_SPEED_MODIFIER_ID, bonus, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    public static void sync(ServerPlayer player) {
        // Sends the player's SEEKER_DATA attachment to the client.
        player.syncData(ModAttachments.SEEKER_DATA);
    }

    /**
     * Expires timed buffs and cooldowns and runs passive recharge, then returns
     * whether any state changed. Syncs when the displayed energy changes and
     * every 10 ticks while regenerating.
     */
    static boolean tick(ServerPlayer player) {
        SeekerData data = data(player);
        // Attack speed is reconciled on every tick, before expiry, but its change is not part of
        // the returned result.
        applyAttackSpeed(player);
        long now = player.level().getGameTime();
        boolean cleared = data.clearExpiredEffects(now);
        boolean expiredCooldowns = data.clearExpiredCooldowns(now);
        int oldDisplayedEnergy = data.displayedEnergy();
        boolean regenerated = false;
        // Regeneration waits 100 ticks after the last energy use and stops once the pool is full.
        if (data.energy() < data.maxEnergy() && data.lastEnergyUseTick() <= now - 100L) {
            double perTick = com.jalmerel.seeker.SeekerProgression.energyRegenPerSecond(data.level()) / 20.0D;
            regenerated = data.regenerateEnergy(perTick);
        }
        boolean energyDisplayChanged = data.displayedEnergy() != oldDisplayedEnergy;
        // While regenerating, a sync is forced on every tenth tick of the player's tickCount, even
        // when the displayed energy has not changed.
        boolean regenerationSyncTick = regenerated && player.tickCount % 10 == 0;
        if (cleared || expiredCooldowns || energyDisplayChanged || regenerationSyncTick) {
            sync(player);
        }
        return cleared || expiredCooldowns || regenerated;
    }

    private static long effectEndTick(ServerPlayer player, int durationTicks) {
        // Zero or negative durations throw, so every timed effect started through here has a
        // future end tick.
        if (durationTicks <= 0) {
            throw new IllegalArgumentException("Effect duration must be positive");
        }
        return player.level().getGameTime() + durationTicks;
    }
    private static void actionBar(ServerPlayer player, Component message) {
        // true shows the message on the action bar rather than in chat.
        player.displayClientMessage(message, true);
    }

    private static String normalizeId(String value) {
        // A null id throws NullPointerException naming "id"; trimming and lowercasing with
        // Locale.ROOT turns " Metagolem " into "metagolem" whatever the server locale.
        String id = Objects.requireNonNull(value, "id").trim().toLowerCase(Locale.ROOT);
        if (id.isEmpty()) {
            // A blank id, or one made only of spaces, is refused after trimming.
            throw new IllegalArgumentException("ID cannot be blank");
        }
        return id;
    }
}
