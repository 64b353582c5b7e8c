/*
 * Supplies the combat profile each seeker NPC fights with: either a fixed, hand-built profile or
 * one assembled from a randomly chosen loadout family. named() matches the named seekers, checking
 * faction before role. Everyone else follows a chain. familyPrefix picks a role id or id prefix,
 * rollRole draws a concrete family by weight from the static ROLES registry, rollSpells draws that
 * family's kit, and resolve copies the family template with the drawn kit as its known set. ROLES
 * is filled once by the static block at class load, and the public methods only read it
 * afterwards.
 */
package com.jalmerel.npc.ai;

import com.jalmerel.npc.SeekerFaction;
import com.jalmerel.npc.SeekerNpcEntity;
import com.jalmerel.spell.SpellDefinition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.util.RandomSource;

/**
 * Hand-authored {@link SeekerCombatProfile}s, plus the resolution bridge that
 * gives a live {@link SeekerNpcEntity} its brain at runtime:
 * <ul>
 *   <li>{@link #named} - the <b>named</b> seekers, matched by faction or
 *       role, each with a fixed profile.</li>
 *   <li>{@link #resolve} - everyone else, matched by a weighted
 *       {@link Role}: {@link #rollRole} picks a loadout family by
 *       faction/role, {@link #rollSpells} draws the actual kit from that
 *       role's pool, and the role's tuning template is rebuilt around that
 *       kit.</li>
 * </ul>
 */
public final class SeekerProfiles {

    /**
     * Private so the class cannot be instantiated; every member is static, and every seeker shares
     * the same profile and role instances.
     */
    private SeekerProfiles() {}

    // ── Named seekers ──────────────────────────────────────────────────────────

    /** DANTE VALE - master tier, broad kit, Dragonfist and Stoneglove up close. */
    public static final SeekerCombatProfile DANTE_VALE = SeekerCombatProfile.builder(
            "dante", SeekerCombatProfile.SkillTier.MASTER, 60)
            .knows(SpellDefinition.ARMORBRAND, SpellDefinition.AUGERFROST, SpellDefinition.BOLTFLARE, SpellDefinition.BRISTLEBIND,
                    SpellDefinition.BUBBLELIFT, SpellDefinition.CHILLSKIN, SpellDefinition.CLATTERBANG, SpellDefinition.COPYKIND,
                    SpellDefinition.DARKFOG, SpellDefinition.DOUBLESPELL, SpellDefinition.DRAGONFIST, SpellDefinition.EVERFIGHT,
                    SpellDefinition.FARSLIP, SpellDefinition.FEATHERDROP, SpellDefinition.HONORGUARD, SpellDefinition.HYPERSTRIDE,
                    SpellDefinition.KINDLESTRIKE, SpellDefinition.LOGOSBOOK, SpellDefinition.NIMBLEFIRE, SpellDefinition.OVERSHIELD,
                    SpellDefinition.OVERSIGHT, SpellDefinition.RAYPULSE, SpellDefinition.ROPETRICK, SpellDefinition.SIMPLEMIND,
                    SpellDefinition.SLIPSNARE, SpellDefinition.SORROWBOND, SpellDefinition.SPIDERTOUCH, SpellDefinition.STONEGLOVE,
                    SpellDefinition.STOPGLUE, SpellDefinition.TOUCHRAM)
            .style(9, 0.7, 0.55, 0.6, 0.6, 0.5)
            .energy(0.25).titans(0.5).retreatAt(0.2)
            .w(1.4, SpellDefinition.DRAGONFIST).w(1.25, SpellDefinition.STONEGLOVE, SpellDefinition.RAYPULSE,
                    SpellDefinition.COPYKIND, SpellDefinition.SORROWBOND)
            .w(1.2, SpellDefinition.BRISTLEBIND, SpellDefinition.HONORGUARD, SpellDefinition.OVERSHIELD, SpellDefinition.CHILLSKIN)
            .w(1.1, SpellDefinition.AUGERFROST, SpellDefinition.BOLTFLARE, SpellDefinition.STOPGLUE, SpellDefinition.ARMORBRAND,
                    SpellDefinition.KINDLESTRIKE)
            .w(0.85, SpellDefinition.SLIPSNARE, SpellDefinition.CLATTERBANG, SpellDefinition.SIMPLEMIND, SpellDefinition.OVERSIGHT)
            .w(0.7, SpellDefinition.DARKFOG)
            // Hyperstride, then Dragonfist
            .combo(SpellDefinition.HYPERSTRIDE, SpellDefinition.DRAGONFIST, 6.0, 60)
            .meleeCombo(SpellDefinition.DRAGONFIST, 100)
            .meleeCombo(SpellDefinition.STONEGLOVE, 100)
            .combo(SpellDefinition.STOPGLUE, SpellDefinition.BRISTLEBIND, 4.0, 80)
            .combo(SpellDefinition.STOPGLUE, SpellDefinition.AUGERFROST, 5.0, 60)
            .meleeCombo(SpellDefinition.BRISTLEBIND, 60)
            .combo(SpellDefinition.DOUBLESPELL, SpellDefinition.RAYPULSE, 12.0, 80)
            .combo(SpellDefinition.DOUBLESPELL, SpellDefinition.BOLTFLARE, 10.0, 80)
            .meleeCombo(SpellDefinition.SPIDERTOUCH, 60)
            .build();

    /** LOK LAMBERT - restless close-range brawler. */
    public static final SeekerCombatProfile LOK = SeekerCombatProfile.builder(
            "lok", SeekerCombatProfile.SkillTier.TRAINED, 40)
            .knows(SpellDefinition.ARMORBRAND, SpellDefinition.AUGERFROST, SpellDefinition.BOLTFLARE, SpellDefinition.BRISTLEBIND,
                    SpellDefinition.BUBBLELIFT, SpellDefinition.CLATTERBANG, SpellDefinition.DARKFOG, SpellDefinition.DRAGONFIST,
                    SpellDefinition.EVERFIGHT, SpellDefinition.FARSLIP, SpellDefinition.FEATHERDROP, SpellDefinition.HYPERSTRIDE,
                    SpellDefinition.HONORGUARD, SpellDefinition.NIMBLEFIRE, SpellDefinition.OVERSLAM, SpellDefinition.POWERSTRIDE,
                    SpellDefinition.ROPETRICK, SpellDefinition.RAYPULSE, SpellDefinition.REARVIEW, SpellDefinition.SPIDERTOUCH,
                    SpellDefinition.STONEGLOVE, SpellDefinition.TOUCHRAM)
            .style(8, 0.7, 0.7, 0.45, 0.5, 0.3)
            .energy(0.15).titans(0.5).retreatAt(0.18).rules(SeekerCombatProfile.Rule.RESTLESS)
            .w(1.4, SpellDefinition.HYPERSTRIDE, SpellDefinition.DRAGONFIST)
            .w(1.3, SpellDefinition.POWERSTRIDE, SpellDefinition.NIMBLEFIRE, SpellDefinition.SPIDERTOUCH,
                    SpellDefinition.OVERSLAM, SpellDefinition.STONEGLOVE)
            .w(1.1, SpellDefinition.RAYPULSE, SpellDefinition.TOUCHRAM)
            .w(0.8, SpellDefinition.DARKFOG, SpellDefinition.CLATTERBANG)
            .combo(SpellDefinition.POWERSTRIDE, SpellDefinition.DRAGONFIST, 6.0, 60)
            .combo(SpellDefinition.POWERSTRIDE, SpellDefinition.STONEGLOVE, 5.0, 60)
            .combo(SpellDefinition.HYPERSTRIDE, SpellDefinition.OVERSLAM, 6.0, 60)
            .combo(SpellDefinition.BRISTLEBIND, SpellDefinition.RAYPULSE, 5.0, 60)
            .meleeCombo(SpellDefinition.DRAGONFIST, 100)
            .meleeCombo(SpellDefinition.STONEGLOVE, 100)
            .meleeCombo(SpellDefinition.SPIDERTOUCH, 60)
            .build();

    /** SOPHIE - the cautious defender, fighting from range. */
    public static final SeekerCombatProfile SOPHIE = SeekerCombatProfile.builder(
            "sophie", SeekerCombatProfile.SkillTier.EXPERT, 50)
            .knows(SpellDefinition.ARMORBRAND, SpellDefinition.AUGERFROST, SpellDefinition.BANEBOUND, SpellDefinition.BOLTFLARE,
                    SpellDefinition.BREAKSPELL, SpellDefinition.BUBBLELIFT, SpellDefinition.CHILLSKIN, SpellDefinition.CYPHERCALL,
                    SpellDefinition.CYPHERSUMMON, SpellDefinition.DOUBLESPELL, SpellDefinition.EVERFIGHT, SpellDefinition.FEATHERDROP,
                    SpellDefinition.FINDSHAPE, SpellDefinition.HEADCAGE, SpellDefinition.HONORGUARD, SpellDefinition.HYPERSTRIDE,
                    SpellDefinition.KINDLESTRIKE, SpellDefinition.LIGHTBURST, SpellDefinition.LIGHTCOAT, SpellDefinition.NEWLIFE,
                    SpellDefinition.NIMBLEFIRE, SpellDefinition.POWERSCAN, SpellDefinition.RAYPULSE, SpellDefinition.SHIELDBREAKER,
                    SpellDefinition.SOULBURN, SpellDefinition.STOPGLUE, SpellDefinition.TOUCHRAM)
            .style(12, 0.15, 0.35, 0.9, 0.85, 0.7)
            .energy(0.3).titans(0.6).retreatAt(0.3)
            .w(1.5, SpellDefinition.NEWLIFE).w(1.4, SpellDefinition.SHIELDBREAKER)
            .w(1.3, SpellDefinition.HONORGUARD, SpellDefinition.BUBBLELIFT, SpellDefinition.STOPGLUE)
            .w(1.2, SpellDefinition.ARMORBRAND, SpellDefinition.LIGHTCOAT, SpellDefinition.HEADCAGE,
                    SpellDefinition.BANEBOUND, SpellDefinition.BREAKSPELL)
            .w(1.1, SpellDefinition.CHILLSKIN, SpellDefinition.KINDLESTRIKE)
            .w(0.85, SpellDefinition.AUGERFROST, SpellDefinition.BOLTFLARE, SpellDefinition.DOUBLESPELL)
            .w(0.6, SpellDefinition.SOULBURN)
            .combo(SpellDefinition.SHIELDBREAKER, SpellDefinition.RAYPULSE, 8.0, 60)
            .combo(SpellDefinition.SHIELDBREAKER, SpellDefinition.AUGERFROST, 6.0, 60)
            .combo(SpellDefinition.BUBBLELIFT, SpellDefinition.KINDLESTRIKE, 4.0, 60)
            .combo(SpellDefinition.STOPGLUE, SpellDefinition.AUGERFROST, 7.0, 60)
            .combo(SpellDefinition.DOUBLESPELL, SpellDefinition.RAYPULSE, 10.0, 80)
            .build();

    /** ZALIA - the restless assassin: shadow movement, Darksleep and Venomhand. */
    public static final SeekerCombatProfile ZALIA = SeekerCombatProfile.builder(
            "zalia", SeekerCombatProfile.SkillTier.EXPERT, 50)
            .knows(SpellDefinition.ARMORBRAND, SpellDefinition.AUGERFROST, SpellDefinition.BOLTFLARE, SpellDefinition.BREAKSPELL,
                    SpellDefinition.BUBBLELIFT, SpellDefinition.CLONEMASK, SpellDefinition.DARKFOG, SpellDefinition.DARKSLEEP,
                    SpellDefinition.EARTHTIDE, SpellDefinition.EVERFIGHT, SpellDefinition.FARSLIP, SpellDefinition.HEADCAGE,
                    SpellDefinition.HYPERSTRIDE, SpellDefinition.LOGOSBOOK, SpellDefinition.MINDSIGHT, SpellDefinition.NULLCURSE,
                    SpellDefinition.POISONFANG, SpellDefinition.RAYPULSE, SpellDefinition.SHADOWPOINT, SpellDefinition.SHADOWSPEED,
                    SpellDefinition.SIMPLEMIND, SpellDefinition.THOUGHTSPECTER, SpellDefinition.TOUCHRAM, SpellDefinition.VENOMHAND)
            .style(10, 0.6, 0.6, 0.5, 0.8, 0.2)
            .energy(0.2).titans(0.5).retreatAt(0.25).rules(SeekerCombatProfile.Rule.RESTLESS)
            .w(1.5, SpellDefinition.VENOMHAND)
            .w(1.3, SpellDefinition.SHADOWPOINT, SpellDefinition.SHADOWSPEED, SpellDefinition.DARKSLEEP)
            .w(1.2, SpellDefinition.POISONFANG, SpellDefinition.DARKFOG)
            .w(1.1, SpellDefinition.HYPERSTRIDE, SpellDefinition.SIMPLEMIND, SpellDefinition.HEADCAGE, SpellDefinition.THOUGHTSPECTER)
            .w(0.8, SpellDefinition.EARTHTIDE, SpellDefinition.BOLTFLARE)
            .combo(SpellDefinition.DARKFOG, SpellDefinition.SHADOWSPEED, 6.0, 60) // vanish, then pounce
            .combo(SpellDefinition.SHADOWSPEED, SpellDefinition.VENOMHAND, 6.0, 80) // poison the first strike
            .meleeCombo(SpellDefinition.VENOMHAND, 100)
            .combo(SpellDefinition.DARKSLEEP, SpellDefinition.SHADOWPOINT, 7.0, 60)
            .combo(SpellDefinition.THOUGHTSPECTER, SpellDefinition.VENOMHAND, 4.0, 80)
            .combo(SpellDefinition.SIMPLEMIND, SpellDefinition.SHADOWPOINT, 4.0, 60)
            .build();

    /** DEN - restless melee charger built around Dragonfist. */
    public static final SeekerCombatProfile DEN = SeekerCombatProfile.builder(
            "den", SeekerCombatProfile.SkillTier.TRAINED, 32)
            .knows(SpellDefinition.AUGERFROST, SpellDefinition.BOLTFLARE, SpellDefinition.BUBBLELIFT, SpellDefinition.CAMOFORGE,
                    SpellDefinition.DRAGONFIST, SpellDefinition.FARSLIP, SpellDefinition.HIDESIGHT, SpellDefinition.HYPERSTRIDE,
                    SpellDefinition.NIMBLEFIRE, SpellDefinition.RAYPULSE, SpellDefinition.SPIDERTOUCH)
            .style(8, 0.75, 0.75, 0.35, 0.4, 0.2)
            .energy(0.15).titans(0.55).retreatAt(0.15).rules(SeekerCombatProfile.Rule.RESTLESS)
            .w(1.5, SpellDefinition.DRAGONFIST)
            .w(1.4, SpellDefinition.HYPERSTRIDE)
            .w(1.3, SpellDefinition.NIMBLEFIRE, SpellDefinition.SPIDERTOUCH)
            .w(1.1, SpellDefinition.RAYPULSE, SpellDefinition.BOLTFLARE)
            .w(0.9, SpellDefinition.BUBBLELIFT, SpellDefinition.CAMOFORGE, SpellDefinition.HIDESIGHT)
            .combo(SpellDefinition.HYPERSTRIDE, SpellDefinition.DRAGONFIST, 6.0, 60)
            .meleeCombo(SpellDefinition.DRAGONFIST, 100)
            .meleeCombo(SpellDefinition.SPIDERTOUCH, 60)
            .combo(SpellDefinition.CAMOFORGE, SpellDefinition.DRAGONFIST, 5.0, 80)
            .combo(SpellDefinition.HIDESIGHT, SpellDefinition.RAYPULSE, 5.0, 80)
            .build();

    /** PROFESSOR - Rippleburst and Skingrip combos; Titans are scripted. */
    public static final SeekerCombatProfile PROFESSOR = SeekerCombatProfile.builder(
            "professor", SeekerCombatProfile.SkillTier.MASTER, 65)
            .knows(SpellDefinition.ARMORBRAND, SpellDefinition.BOLTFLARE, SpellDefinition.BREAKSPELL, SpellDefinition.CHILLSKIN,
                    SpellDefinition.ENDERFLAME, SpellDefinition.EVERFIGHT, SpellDefinition.FARSLIP, SpellDefinition.HYPERSTRIDE,
                    SpellDefinition.POISONFANG, SpellDefinition.RAYPULSE, SpellDefinition.RIPPLEBURST, SpellDefinition.SKINGRIP,
                    SpellDefinition.SLIPSTREAM)
            .style(11, 0.45, 0.65, 0.6, 0.6, 0.3)
            .energy(0.2).titans(1.0).retreatAt(0.25).rules(SeekerCombatProfile.Rule.SCRIPTED_TITANS)
            .w(1.3, SpellDefinition.RIPPLEBURST)
            .w(1.2, SpellDefinition.ENDERFLAME, SpellDefinition.SKINGRIP)
            .w(1.1, SpellDefinition.RAYPULSE, SpellDefinition.POISONFANG, SpellDefinition.ARMORBRAND)
            .combo(SpellDefinition.SKINGRIP, SpellDefinition.RIPPLEBURST, 6.0, 60)
            .combo(SpellDefinition.SKINGRIP, SpellDefinition.ENDERFLAME, 4.0, 60)
            .combo(SpellDefinition.SKINGRIP, SpellDefinition.POISONFANG, 3.0, 60)
            .build();

    /** KLAUS - Strikemode/Overmode with Stopglue setups; keeps a Titan buffer. */
    public static final SeekerCombatProfile KLAUS = SeekerCombatProfile.builder(
            "klaus", SeekerCombatProfile.SkillTier.MASTER, 60)
            .knows(SpellDefinition.AUGERFROST, SpellDefinition.CLONEMASK, SpellDefinition.HEXKILL, SpellDefinition.HYPERSTRIDE,
                    SpellDefinition.LASTEDGE, SpellDefinition.NEVERLOST, SpellDefinition.OVERMODE, SpellDefinition.POISONFANG,
                    SpellDefinition.RAYPULSE, SpellDefinition.STOPGLUE, SpellDefinition.STRIKEMODE, SpellDefinition.VENOMHAND)
            .style(11, 0.4, 0.45, 0.6, 0.8, 0.7)
            .energy(0.3).titans(0.85).retreatAt(0.3).rules(SeekerCombatProfile.Rule.TITAN_BUFFER)
            .w(1.5, SpellDefinition.STRIKEMODE)
            .w(1.3, SpellDefinition.STOPGLUE, SpellDefinition.VENOMHAND)
            .w(1.2, SpellDefinition.OVERMODE, SpellDefinition.HEXKILL, SpellDefinition.POISONFANG)
            .w(1.1, SpellDefinition.LASTEDGE)
            .w(0.9, SpellDefinition.HYPERSTRIDE)
            .combo(SpellDefinition.STOPGLUE, SpellDefinition.POISONFANG, 6.0, 60)
            .combo(SpellDefinition.STOPGLUE, SpellDefinition.AUGERFROST, 5.0, 60)
            .combo(SpellDefinition.HEXKILL, SpellDefinition.RAYPULSE, 5.0, 60)
            .meleeCombo(SpellDefinition.OVERMODE, 120)
            .meleeCombo(SpellDefinition.VENOMHAND, 100)
            .build();

    // ── Blood Spiral leaders and other named fighters ─────────────────────────

    /** RASSIMOV - aggressive master kit; Titans scripted, never retreats. */
    public static final SeekerCombatProfile RASSIMOV = SeekerCombatProfile.builder(
            "rassimov", SeekerCombatProfile.SkillTier.MASTER, 70)
            .knows(SpellDefinition.ACIDHEART, SpellDefinition.AUGERFROST, SpellDefinition.AURAFORCE, SpellDefinition.BLADESTORM,
                    SpellDefinition.BLADEWAVE, SpellDefinition.CUTRACE, SpellDefinition.DARKVOID, SpellDefinition.DARKWAVE,
                    SpellDefinition.DOUBLESPELL, SpellDefinition.DRYBITE, SpellDefinition.EARTHRIFT, SpellDefinition.FIREBRAND,
                    SpellDefinition.FIRESWARM, SpellDefinition.HEXKILL, SpellDefinition.HOPESHATTER, SpellDefinition.NULLCURSE,
                    SpellDefinition.RAYPULSE, SpellDefinition.SANDSTORM, SpellDefinition.SHADOWSPEED, SpellDefinition.SKINGRIP,
                    SpellDefinition.STORMFLARE, SpellDefinition.STORMSHIELD, SpellDefinition.THUNDERCUT)
            .style(9, 0.6, 0.9, 0.35, 0.6, 0.1)
            .energy(0.1).titans(1.0).retreatAt(0.0)
            .rules(SeekerCombatProfile.Rule.SCRIPTED_TITANS, SeekerCombatProfile.Rule.NO_RETREAT)
            .w(1.4, SpellDefinition.DARKWAVE)
            .w(1.3, SpellDefinition.BLADEWAVE)
            .w(1.2, SpellDefinition.DRYBITE, SpellDefinition.THUNDERCUT, SpellDefinition.SKINGRIP)
            .w(1.1, SpellDefinition.RAYPULSE, SpellDefinition.ACIDHEART, SpellDefinition.BLADESTORM, SpellDefinition.FIRESWARM,
                    SpellDefinition.EARTHRIFT, SpellDefinition.HOPESHATTER, SpellDefinition.STORMSHIELD, SpellDefinition.NULLCURSE,
                    SpellDefinition.FIREBRAND, SpellDefinition.STORMFLARE)
            .w(0.9, SpellDefinition.CUTRACE, SpellDefinition.HEXKILL)
            .combo(SpellDefinition.SANDSTORM, SpellDefinition.EARTHRIFT, 6.0, 60)
            .combo(SpellDefinition.SKINGRIP, SpellDefinition.DARKWAVE, 9.0, 80)
            .combo(SpellDefinition.DOUBLESPELL, SpellDefinition.BLADEWAVE, 10.0, 80)
            .combo(SpellDefinition.DOUBLESPELL, SpellDefinition.RAYPULSE, 8.0, 80)
            .combo(SpellDefinition.STORMSHIELD, SpellDefinition.BLADEWAVE, 4.0, 60)
            .meleeCombo(SpellDefinition.FIREBRAND, 100)
            .build();

    /** SHAUNA - Rassimov's kit without Titans; never retreats. */
    public static final SeekerCombatProfile SHAUNA = SeekerCombatProfile.builder(
            "shauna", SeekerCombatProfile.SkillTier.MASTER, 70)
            .knows(SpellDefinition.ACIDHEART, SpellDefinition.AUGERFROST, SpellDefinition.AURAFORCE, SpellDefinition.BLADESTORM,
                    SpellDefinition.BLADEWAVE, SpellDefinition.CUTRACE, SpellDefinition.DARKVOID, SpellDefinition.DARKWAVE,
                    SpellDefinition.DOUBLESPELL, SpellDefinition.DRYBITE, SpellDefinition.EARTHRIFT, SpellDefinition.FIREBRAND,
                    SpellDefinition.FIRESWARM, SpellDefinition.HEXKILL, SpellDefinition.HOPESHATTER, SpellDefinition.NULLCURSE,
                    SpellDefinition.RAYPULSE, SpellDefinition.SANDSTORM, SpellDefinition.SHADOWSPEED, SpellDefinition.SKINGRIP,
                    SpellDefinition.STORMFLARE, SpellDefinition.STORMSHIELD, SpellDefinition.THUNDERCUT)
            .style(9, 0.6, 0.9, 0.35, 0.6, 0.1)
            .energy(0.1).titans(0.0).retreatAt(0.0)
            .rules(SeekerCombatProfile.Rule.NO_RETREAT)
            .w(1.4, SpellDefinition.DARKWAVE)
            .w(1.3, SpellDefinition.BLADEWAVE)
            .w(1.2, SpellDefinition.DRYBITE, SpellDefinition.THUNDERCUT, SpellDefinition.SKINGRIP)
            .w(1.1, SpellDefinition.RAYPULSE, SpellDefinition.ACIDHEART, SpellDefinition.BLADESTORM, SpellDefinition.FIRESWARM,
                    SpellDefinition.EARTHRIFT, SpellDefinition.HOPESHATTER, SpellDefinition.STORMSHIELD, SpellDefinition.NULLCURSE,
                    SpellDefinition.FIREBRAND, SpellDefinition.STORMFLARE)
            .w(0.9, SpellDefinition.CUTRACE, SpellDefinition.HEXKILL)
            .combo(SpellDefinition.SANDSTORM, SpellDefinition.EARTHRIFT, 6.0, 60)
            .combo(SpellDefinition.SKINGRIP, SpellDefinition.DARKWAVE, 9.0, 80)
            .combo(SpellDefinition.DOUBLESPELL, SpellDefinition.BLADEWAVE, 10.0, 80)
            .combo(SpellDefinition.DOUBLESPELL, SpellDefinition.RAYPULSE, 8.0, 80)
            .combo(SpellDefinition.STORMSHIELD, SpellDefinition.BLADEWAVE, 4.0, 60)
            .meleeCombo(SpellDefinition.FIREBRAND, 100)
            .build();

    /** WIND - the same kit with free Titan use; never retreats. */
    public static final SeekerCombatProfile WIND = SeekerCombatProfile.builder(
            "wind", SeekerCombatProfile.SkillTier.MASTER, 70)
            .knows(SpellDefinition.ACIDHEART, SpellDefinition.AUGERFROST, SpellDefinition.AURAFORCE, SpellDefinition.BLADESTORM,
                    SpellDefinition.BLADEWAVE, SpellDefinition.CUTRACE, SpellDefinition.DARKVOID, SpellDefinition.DARKWAVE,
                    SpellDefinition.DOUBLESPELL, SpellDefinition.DRYBITE, SpellDefinition.EARTHRIFT, SpellDefinition.FIREBRAND,
                    SpellDefinition.FIRESWARM, SpellDefinition.HEXKILL, SpellDefinition.HOPESHATTER, SpellDefinition.NULLCURSE,
                    SpellDefinition.RAYPULSE, SpellDefinition.SANDSTORM, SpellDefinition.SHADOWSPEED, SpellDefinition.SKINGRIP,
                    SpellDefinition.STORMFLARE, SpellDefinition.STORMSHIELD, SpellDefinition.THUNDERCUT)
            .style(9, 0.6, 0.9, 0.35, 0.6, 0.1)
            .energy(0.1).titans(1.0).retreatAt(0.0)
            .rules(SeekerCombatProfile.Rule.NO_RETREAT)
            .w(1.4, SpellDefinition.DARKWAVE)
            .w(1.3, SpellDefinition.BLADEWAVE)
            .w(1.2, SpellDefinition.DRYBITE, SpellDefinition.THUNDERCUT, SpellDefinition.SKINGRIP)
            .w(1.1, SpellDefinition.RAYPULSE, SpellDefinition.ACIDHEART, SpellDefinition.BLADESTORM, SpellDefinition.FIRESWARM,
                    SpellDefinition.EARTHRIFT, SpellDefinition.HOPESHATTER, SpellDefinition.STORMSHIELD, SpellDefinition.NULLCURSE,
                    SpellDefinition.FIREBRAND, SpellDefinition.STORMFLARE)
            .w(0.9, SpellDefinition.CUTRACE, SpellDefinition.HEXKILL)
            .combo(SpellDefinition.SANDSTORM, SpellDefinition.EARTHRIFT, 6.0, 60)
            .combo(SpellDefinition.SKINGRIP, SpellDefinition.DARKWAVE, 9.0, 80)
            .combo(SpellDefinition.DOUBLESPELL, SpellDefinition.BLADEWAVE, 10.0, 80)
            .combo(SpellDefinition.DOUBLESPELL, SpellDefinition.RAYPULSE, 8.0, 80)
            .combo(SpellDefinition.STORMSHIELD, SpellDefinition.BLADEWAVE, 4.0, 60)
            .meleeCombo(SpellDefinition.FIREBRAND, 100)
            .build();

    /** HARRISON FEARS - long-range fear and fog caster; avoids melee and
     *  fights from behind. */
    public static final SeekerCombatProfile HARRISON = SeekerCombatProfile.builder(
            "harrison_fears", SeekerCombatProfile.SkillTier.MASTER, 60)
            .knows(SpellDefinition.ACIDHEART, SpellDefinition.AURAFORCE, SpellDefinition.BLADEWAVE, SpellDefinition.BOLTFLARE,
                    SpellDefinition.DARKFOG, SpellDefinition.DRYBITE, SpellDefinition.FOG_MONSTER, SpellDefinition.NULLCURSE,
                    SpellDefinition.POISONFANG, SpellDefinition.RUNAMOK, SpellDefinition.SKINGRIP, SpellDefinition.STORMSHIELD,
                    SpellDefinition.TERRORSIGHT, SpellDefinition.THUNDERCUT, SpellDefinition.UNDERFEAR, SpellDefinition.VENOMHAND)
            .style(13, 0.15, 0.5, 0.5, 0.9, 0.3)
            .energy(0.2).titans(0.8).retreatAt(0.3)
            .rules(SeekerCombatProfile.Rule.AVOIDS_MELEE, SeekerCombatProfile.Rule.FIGHTS_FROM_BEHIND)
            .w(1.4, SpellDefinition.TERRORSIGHT, SpellDefinition.UNDERFEAR)
            .w(1.3, SpellDefinition.SKINGRIP, SpellDefinition.FOG_MONSTER)
            .w(1.2, SpellDefinition.DARKFOG, SpellDefinition.RUNAMOK)
            .w(1.1, SpellDefinition.BLADEWAVE, SpellDefinition.DRYBITE, SpellDefinition.POISONFANG, SpellDefinition.STORMSHIELD)
            .w(0.9, SpellDefinition.BOLTFLARE, SpellDefinition.VENOMHAND)
            .w(0.8, SpellDefinition.THUNDERCUT)
            .combo(SpellDefinition.TERRORSIGHT, SpellDefinition.SKINGRIP, 6.0, 60)
            .combo(SpellDefinition.UNDERFEAR, SpellDefinition.SKINGRIP, 5.0, 60)
            .combo(SpellDefinition.UNDERFEAR, SpellDefinition.BLADEWAVE, 5.0, 60)
            .combo(SpellDefinition.DARKFOG, SpellDefinition.POISONFANG, 5.0, 60)
            .combo(SpellDefinition.SKINGRIP, SpellDefinition.BLADEWAVE, 6.0, 60)
            .combo(SpellDefinition.FOG_MONSTER, SpellDefinition.BLADEWAVE, 3.0, 80)
            .build();

    /** TANTRAS - the same kit and tuning as Harrison. */
    public static final SeekerCombatProfile TANTRAS = SeekerCombatProfile.builder(
            "tantras", SeekerCombatProfile.SkillTier.MASTER, 60)
            .knows(SpellDefinition.ACIDHEART, SpellDefinition.AURAFORCE, SpellDefinition.BLADEWAVE, SpellDefinition.BOLTFLARE,
                    SpellDefinition.DARKFOG, SpellDefinition.DRYBITE, SpellDefinition.FOG_MONSTER, SpellDefinition.NULLCURSE,
                    SpellDefinition.POISONFANG, SpellDefinition.RUNAMOK, SpellDefinition.SKINGRIP, SpellDefinition.STORMSHIELD,
                    SpellDefinition.TERRORSIGHT, SpellDefinition.THUNDERCUT, SpellDefinition.UNDERFEAR, SpellDefinition.VENOMHAND)
            .style(13, 0.15, 0.5, 0.5, 0.9, 0.3)
            .energy(0.2).titans(0.8).retreatAt(0.3)
            .rules(SeekerCombatProfile.Rule.AVOIDS_MELEE, SeekerCombatProfile.Rule.FIGHTS_FROM_BEHIND)
            .w(1.4, SpellDefinition.TERRORSIGHT, SpellDefinition.UNDERFEAR)
            .w(1.3, SpellDefinition.SKINGRIP, SpellDefinition.FOG_MONSTER)
            .w(1.2, SpellDefinition.DARKFOG, SpellDefinition.RUNAMOK)
            .w(1.1, SpellDefinition.BLADEWAVE, SpellDefinition.DRYBITE, SpellDefinition.POISONFANG, SpellDefinition.STORMSHIELD)
            .w(0.9, SpellDefinition.BOLTFLARE, SpellDefinition.VENOMHAND)
            .w(0.8, SpellDefinition.THUNDERCUT)
            .combo(SpellDefinition.TERRORSIGHT, SpellDefinition.SKINGRIP, 6.0, 60)
            .combo(SpellDefinition.UNDERFEAR, SpellDefinition.SKINGRIP, 5.0, 60)
            .combo(SpellDefinition.UNDERFEAR, SpellDefinition.BLADEWAVE, 5.0, 60)
            .combo(SpellDefinition.DARKFOG, SpellDefinition.POISONFANG, 5.0, 60)
            .combo(SpellDefinition.SKINGRIP, SpellDefinition.BLADEWAVE, 6.0, 60)
            .combo(SpellDefinition.FOG_MONSTER, SpellDefinition.BLADEWAVE, 3.0, 80)
            .build();

    /** KIEL - aggressive fire caster led by Fireswarm and Armorburn; never
     *  retreats. */
    public static final SeekerCombatProfile KIEL = SeekerCombatProfile.builder(
            "kiel", SeekerCombatProfile.SkillTier.MASTER, 65)
            .knows(SpellDefinition.ARMORBURN, SpellDefinition.FIRESWARM, SpellDefinition.FIRESTORM, SpellDefinition.ENDERFLAME,
                    SpellDefinition.STORMFLARE, SpellDefinition.HOPESHATTER, SpellDefinition.AURAFORCE, SpellDefinition.RIPPLEBURST,
                    SpellDefinition.CUTRACE, SpellDefinition.DOUBLESPELL, SpellDefinition.NULLCURSE)
            .style(8, 0.7, 0.95, 0.3, 0.3, 0.1)
            .energy(0.1).titans(1.0).retreatAt(0.0)
            .rules(SeekerCombatProfile.Rule.NO_RETREAT)
            .w(1.5, SpellDefinition.FIRESWARM)
            .w(1.4, SpellDefinition.ARMORBURN)
            .w(1.3, SpellDefinition.STORMFLARE)
            .w(1.2, SpellDefinition.ENDERFLAME, SpellDefinition.RIPPLEBURST)
            .w(1.1, SpellDefinition.FIRESTORM)
            .w(1.0, SpellDefinition.AURAFORCE, SpellDefinition.CUTRACE, SpellDefinition.HOPESHATTER)
            .w(0.9, SpellDefinition.DOUBLESPELL)
            .w(0.8, SpellDefinition.NULLCURSE)
            .meleeCombo(SpellDefinition.ARMORBURN, 120)
            .combo(SpellDefinition.CUTRACE, SpellDefinition.ENDERFLAME, 5.0, 60)
            .combo(SpellDefinition.DOUBLESPELL, SpellDefinition.STORMFLARE, 9.0, 80)
            .combo(SpellDefinition.DOUBLESPELL, SpellDefinition.FIRESWARM, 8.0, 80)
            .combo(SpellDefinition.AURAFORCE, SpellDefinition.FIRESWARM, 4.0, 60)
            .combo(SpellDefinition.NULLCURSE, SpellDefinition.STORMFLARE, 5.0, 60)
            .combo(SpellDefinition.HOPESHATTER, SpellDefinition.RIPPLEBURST, 5.0, 60)
            .build();

    /** GRIER - close-range melee fighter built around Dragonfist and
     *  Shadowspeed; never retreats. */
    public static final SeekerCombatProfile GRIER = SeekerCombatProfile.builder(
            "grier", SeekerCombatProfile.SkillTier.MASTER, 60)
            .knows(SpellDefinition.DRAGONFIST, SpellDefinition.FLASHBULB, SpellDefinition.HYPERSTRIDE,
                    SpellDefinition.MINDSIGHT, SpellDefinition.RAYPULSE, SpellDefinition.SHADOWSPEED, SpellDefinition.STONEBLADE)
            .style(6, 0.85, 0.7, 0.8, 0.4, 0.2)
            .energy(0.2).titans(0.55).retreatAt(0.0)
            .rules(SeekerCombatProfile.Rule.NO_RETREAT)
            .w(1.5, SpellDefinition.DRAGONFIST)
            .w(1.3, SpellDefinition.SHADOWSPEED)
            .w(1.2, SpellDefinition.MINDSIGHT)
            .w(1.0, SpellDefinition.HYPERSTRIDE, SpellDefinition.STONEBLADE)
            .w(0.9, SpellDefinition.RAYPULSE, SpellDefinition.FLASHBULB)
            .meleeCombo(SpellDefinition.DRAGONFIST, 100)
            .combo(SpellDefinition.SHADOWSPEED, SpellDefinition.DRAGONFIST, 6.0, 60)
            .meleeCombo(SpellDefinition.SHADOWSPEED, 60)
            .combo(SpellDefinition.FLASHBULB, SpellDefinition.DRAGONFIST, 5.0, 60)
            .combo(SpellDefinition.STONEBLADE, SpellDefinition.SHADOWSPEED, 3.0, 40)
            .combo(SpellDefinition.MINDSIGHT, SpellDefinition.DRAGONFIST, 3.0, 80)
            .build();

    // ── specials ───────────────────────────────────────────────────────────

    /** AMAZON WARRIOR - close-range Raypulse fighter; never retreats. */
    public static final SeekerCombatProfile AMAZON_WARRIOR = SeekerCombatProfile.builder(
            "amazon_warrior", SeekerCombatProfile.SkillTier.TRAINED, 25)
            .knows(SpellDefinition.RAYPULSE).style(5, 0.85, 0.7, 0.4, 0.2, 0.1)
            .energy(0.3).titans(0.0).retreatAt(0.0)
            .rules(SeekerCombatProfile.Rule.SCRIPTED_TITANS, SeekerCombatProfile.Rule.NO_RETREAT)
            .w(1.0, SpellDefinition.RAYPULSE).build();

    /** HIPPOLYTA - master-tier Raypulse fighter; never retreats. */
    public static final SeekerCombatProfile HIPPOLYTA = SeekerCombatProfile.builder(
            "hippolyta", SeekerCombatProfile.SkillTier.MASTER, 50)
            .knows(SpellDefinition.RAYPULSE).style(5, 0.8, 0.75, 0.5, 0.2, 0.1)
            .energy(0.2).titans(0.6).retreatAt(0.0)
            .rules(SeekerCombatProfile.Rule.NO_RETREAT)
            .w(1.2, SpellDefinition.RAYPULSE).build();

    /** THOR'S GUARDIAN - knows only Thundercut. */
    public static final SeekerCombatProfile THOR_GUARDIAN = SeekerCombatProfile.builder(
            "thor_guardian", SeekerCombatProfile.SkillTier.TRAINED, 30)
            .knows(SpellDefinition.THUNDERCUT).style(6, 0.55, 0.7, 0.5, 0.3, 0.1)
            .energy(0.2).titans(0.0).retreatAt(0.0)
            .rules(SeekerCombatProfile.Rule.SCRIPTED_TITANS, SeekerCombatProfile.Rule.NO_RETREAT)
            .w(1.3, SpellDefinition.THUNDERCUT).build();

    /** THOR'S ELDER - Thundercut, also as a melee follow-up. */
    public static final SeekerCombatProfile THOR_ELDER = SeekerCombatProfile.builder(
            "thor_elder", SeekerCombatProfile.SkillTier.EXPERT, 45)
            .knows(SpellDefinition.THUNDERCUT).style(4, 0.8, 0.75, 0.6, 0.3, 0.1)
            .energy(0.2).titans(0.0).retreatAt(0.0)
            .rules(SeekerCombatProfile.Rule.SCRIPTED_TITANS, SeekerCombatProfile.Rule.NO_RETREAT)
            .w(1.4, SpellDefinition.THUNDERCUT)
            .meleeCombo(SpellDefinition.THUNDERCUT, 100).build();

    /** THOR'S SUIT - Augerfrost, Raypulse and Armorbrand. */
    public static final SeekerCombatProfile THOR_SUIT = SeekerCombatProfile.builder(
            "thor_suit", SeekerCombatProfile.SkillTier.TRAINED, 35)
            .knows(SpellDefinition.AUGERFROST, SpellDefinition.RAYPULSE, SpellDefinition.ARMORBRAND)
            .style(9, 0.5, 0.6, 0.6, 0.4, 0.2)
            .energy(0.2).titans(0.0).retreatAt(0.0)
            .rules(SeekerCombatProfile.Rule.SCRIPTED_TITANS, SeekerCombatProfile.Rule.NO_RETREAT)
            .w(1.2, SpellDefinition.AUGERFROST).w(1.1, SpellDefinition.RAYPULSE)
            .w(0.8, SpellDefinition.ARMORBRAND).build();

    /** CASTLE GUARD - favours Honorguard; Ironhand/Stoneblade up close. */
    public static final SeekerCombatProfile CASTLE_GUARD = SeekerCombatProfile.builder(
            "castle_guard", SeekerCombatProfile.SkillTier.TRAINED, 35)
            .knows(SpellDefinition.HONORGUARD, SpellDefinition.ARMORBRAND, SpellDefinition.RAYPULSE,
                    SpellDefinition.AUGERFROST, SpellDefinition.STONEBLADE, SpellDefinition.IRONHAND)
            .style(8, 0.6, 0.6, 0.7, 0.4, 0.2)
            .energy(0.2).titans(0.8).retreatAt(0.15)
            .w(1.3, SpellDefinition.HONORGUARD).w(1.1, SpellDefinition.IRONHAND, SpellDefinition.STONEBLADE)
            .meleeCombo(SpellDefinition.IRONHAND, 100).build();

    /**
     * The named profile for a named seeker, chosen by faction first and then
     * by role, or {@code null} for everyone else.
     */
    public static @Nullable SeekerCombatProfile named(SeekerNpcEntity seeker) {
        // Faction is checked before role, so any seeker in the DANTE faction gets DANTE_VALE
        // whatever npcRole() returns, and the role switch below is never consulted for it.
        if (seeker.faction() == SeekerFaction.DANTE) {
            return DANTE_VALE;
        }
        // Likewise, every PROFESSOR_CASTLE_GUARD seeker gets CASTLE_GUARD before the role switch
        // runs. Within that faction, a PROFESSOR role therefore resolves to CASTLE_GUARD, not to
        // the PROFESSOR profile.
        if (seeker.faction() == SeekerFaction.PROFESSOR_CASTLE_GUARD) {
            return CASTLE_GUARD;
        }
        // Role mapping for all remaining factions. Each case returns one of the static profile
        // instances, so every seeker with the same role holds the very same profile object.
        return switch (seeker.npcRole()) {
            case SOPHIE -> SOPHIE;
            case ZALIA_MOON -> ZALIA;
            // Two roles share one profile here: a SCARLET_BYRNE seeker fights exactly like LOK,
            // with the same kit, weights, combos and rules.
            case LOK_LAMBERT, SCARLET_BYRNE -> LOK;
            case DEN_FEARS -> DEN;
            case PROFESSOR -> PROFESSOR;
            case KLAUS -> KLAUS;
            case RASSIMOV -> RASSIMOV;
            case SHAUNA -> SHAUNA;
            case WIND -> WIND;
            case HARRISON_FEARS -> HARRISON;
            case TANTRAS -> TANTRAS;
            case KIEL -> KIEL;
            case GRIER -> GRIER;
            case AMAZON_WARRIOR -> AMAZON_WARRIOR;
            case HIPPOLYTA -> HIPPOLYTA;
            case THOR_GUARDIAN -> THOR_GUARDIAN;
            case THOR_ELDER -> THOR_ELDER;
            case THOR_SUIT -> THOR_SUIT;
            // Any unlisted role gives null, including STANDARD and the generic suit and hunter
            // roles. resolve() treats null as not named and falls through to the generated-loadout
            // path.
            default -> null;
        };
    }

    // ── generated loadouts ─────────────────────────────────────────────────────

    /**
     * One loadout family: a tuning template, the pool spells are drawn from,
     * the {@link #always} spells every member is granted, the {@code min..max}
     * total kit size and the family's roll weight.
     */
    public record Role(String id, SeekerCombatProfile template, List<SpellDefinition> pool,
                       List<SpellDefinition> always, int min, int max, int weight) {}

    /**
     * Registry of loadout families keyed by id. LinkedHashMap keeps insertion order, which fixes
     * both the order in which rollRole subtracts weights and the order roles() reports. The field
     * is declared above the static block, and static initializers run top to bottom, so the map
     * exists before role(...) writes into it. Declared below the block, the put in role(...) would
     * find the field still null.
     */
    private static final Map<String, Role> ROLES = new LinkedHashMap<>();

    // ── organization family ──────────────────────────────────────────────────

    static {
        // Registration order inside this block is also the draw order. org_basic carries weight 5
        // of the org_ total of 11 (5+3+2+1), so an org_ draw lands here for picks 0 to 4. Its kit
        // holds 2 to 4 spells counting the always-granted Augerfrost, so 1 to 3 of the four pool
        // spells are added.
        role("org_basic", 5, 2, 4, List.of(SpellDefinition.AUGERFROST),
                List.of(SpellDefinition.RAYPULSE, SpellDefinition.BOLTFLARE, SpellDefinition.HYPERSTRIDE, SpellDefinition.TOUCHRAM),
                t("org_basic", SeekerCombatProfile.SkillTier.NORMAL, 15)
                        .style(11, 0.35, 0.5, 0.4, 0.3, 0.2).energy(0.2).titans(0.45));
        // Weight 3 covers org_ picks 5 to 7. A kit of 3 to 5 with Augerfrost fixed means 2 to 4 of
        // the five pool spells. The 1.2 weights sit on the template, and resolve copies the
        // template's weights into every seeker of this family, whatever was drawn.
        role("org_assault", 3, 3, 5, List.of(SpellDefinition.AUGERFROST),
                List.of(SpellDefinition.BOLTFLARE, SpellDefinition.RAYPULSE, SpellDefinition.POISONFANG, SpellDefinition.THUNDERCUT, SpellDefinition.HYPERSTRIDE),
                t("org_assault", SeekerCombatProfile.SkillTier.NORMAL, 20)
                        .style(9, 0.5, 0.75, 0.3, 0.3, 0.1).energy(0.15).titans(0.5)
                        .w(1.2, SpellDefinition.THUNDERCUT, SpellDefinition.POISONFANG));
        // Weight 2 covers org_ picks 8 and 9. Raypulse is the always spell, so the
        // Targetfind-then-Raypulse combo always has its follow-up in the kit. Targetfind itself
        // appears only when one of the 2 to 4 pool draws selects it.
        role("org_support", 2, 3, 5, List.of(SpellDefinition.RAYPULSE),
                List.of(SpellDefinition.ARMORBRAND, SpellDefinition.BLASTEATER, SpellDefinition.MINDSIGHT, SpellDefinition.TARGETFIND, SpellDefinition.STRIKEMODE),
                t("org_support", SeekerCombatProfile.SkillTier.NORMAL, 20)
                        .style(12, 0.2, 0.35, 0.7, 0.4, 0.8).energy(0.25).titans(0.6)
                        .w(1.3, SpellDefinition.STRIKEMODE, SpellDefinition.ARMORBRAND)
                        .combo(SpellDefinition.TARGETFIND, SpellDefinition.RAYPULSE, 8.0, 60));
        // Weight 1 makes this only org_ pick 10. However, familyPrefix also names org_elite
        // outright for ORGANIZATION_SUIT, and rollRole returns an exact id without drawing. Kits
        // run 5 to 8, so 4 to 7 of the eleven pool spells join Augerfrost. Both combos start from
        // Targetfind, which comes from the pool rather than being granted.
        role("org_elite", 1, 5, 8, List.of(SpellDefinition.AUGERFROST),
                List.of(SpellDefinition.BOLTFLARE, SpellDefinition.RAYPULSE, SpellDefinition.POISONFANG, SpellDefinition.MINDSIGHT,
                        SpellDefinition.FIRESWARM, SpellDefinition.THUNDERCUT, SpellDefinition.ARMORBRAND, SpellDefinition.SHADOWSPEED,
                        SpellDefinition.TARGETFIND, SpellDefinition.STONEBLADE, SpellDefinition.BLASTEATER),
                t("org_elite", SeekerCombatProfile.SkillTier.TRAINED, 32)
                        .style(10, 0.45, 0.6, 0.5, 0.4, 0.3).energy(0.2).titans(0.6)
                        .combo(SpellDefinition.TARGETFIND, SpellDefinition.RAYPULSE, 8.0, 60)
                        .combo(SpellDefinition.TARGETFIND, SpellDefinition.BOLTFLARE, 7.0, 60));

        // ── blood spiral family ─────────────────────────────────────────────
        role("bs_soldier", 5, 2, 4, List.of(SpellDefinition.NULLCURSE),
                List.of(SpellDefinition.BOLTFLARE, SpellDefinition.AUGERFROST, SpellDefinition.POISONFANG, SpellDefinition.BLADEWAVE),
                t("bs_soldier", SeekerCombatProfile.SkillTier.NORMAL, 15)
                        .style(10, 0.5, 0.65, 0.3, 0.3, 0.1).energy(0.15).titans(0.5));
        // Blood spiral weights are 5 for bs_soldier above, then 2, 3 and 1 here, for a total of
        // 11; bs_mental takes bs_ picks 5 and 6. Both combos end on Nullcurse, which every bs_
        // family grants. Two or three of the four pool spells join it, for a kit of 3 or 4.
        role("bs_mental", 2, 3, 4, List.of(SpellDefinition.NULLCURSE),
                List.of(SpellDefinition.TERRORSIGHT, SpellDefinition.UNDERFEAR, SpellDefinition.DARKFOG, SpellDefinition.SKINGRIP),
                t("bs_mental", SeekerCombatProfile.SkillTier.NORMAL, 18)
                        .style(12, 0.25, 0.5, 0.4, 0.8, 0.1).energy(0.2).titans(0.5)
                        .combo(SpellDefinition.TERRORSIGHT, SpellDefinition.NULLCURSE, 5.0, 60)
                        .combo(SpellDefinition.SKINGRIP, SpellDefinition.NULLCURSE, 5.0, 60));
        // Picks 7 to 9 of the bs_ draw. A kit of 3 or 4 adds 2 or 3 of the five pool spells to
        // Nullcurse, so Venomhand, the melee combo spell, turns up in only some kits.
        role("bs_assault", 3, 3, 4, List.of(SpellDefinition.NULLCURSE),
                List.of(SpellDefinition.THUNDERCUT, SpellDefinition.VENOMHAND, SpellDefinition.DRYBITE, SpellDefinition.BLADEWAVE, SpellDefinition.CUTRACE),
                t("bs_assault", SeekerCombatProfile.SkillTier.NORMAL, 20)
                        .style(7, 0.7, 0.8, 0.25, 0.3, 0.1).energy(0.15).titans(0.5)
                        .meleeCombo(SpellDefinition.VENOMHAND, 100));
        // Pick 10 of the bs_ draw, and the only bs_ family at TRAINED tier. Its eighteen-spell
        // pool yields 4 to 6 spells beside Nullcurse. Since Nullcurse is always present, the
        // Doublespell combo only needs Doublespell itself to be drawn.
        role("bs_elite", 1, 5, 7, List.of(SpellDefinition.NULLCURSE),
                List.of(SpellDefinition.ABYSSALFALL, SpellDefinition.ACIDHEART, SpellDefinition.AUGERFROST, SpellDefinition.AURAFORCE,
                        SpellDefinition.BLADEWAVE, SpellDefinition.BOLTFLARE, SpellDefinition.CUTRACE, SpellDefinition.DARKFOG,
                        SpellDefinition.DOUBLESPELL, SpellDefinition.DRYBITE, SpellDefinition.FIRESWARM, SpellDefinition.NEWFURY,
                        SpellDefinition.POISONFANG, SpellDefinition.STORMSHIELD, SpellDefinition.TERRORSIGHT, SpellDefinition.THUNDERCUT,
                        SpellDefinition.UNDERFEAR, SpellDefinition.VENOMHAND),
                t("bs_elite", SeekerCombatProfile.SkillTier.TRAINED, 32)
                        .style(9, 0.5, 0.75, 0.4, 0.5, 0.1).energy(0.15).titans(0.6)
                        .combo(SpellDefinition.DOUBLESPELL, SpellDefinition.NULLCURSE, 9.0, 80)
                        .meleeCombo(SpellDefinition.VENOMHAND, 100));

        // ── casterwill family ───────────────────────────────────────────────
        role("cw_defender", 3, 4, 5, List.of(SpellDefinition.RAYPULSE, SpellDefinition.HYPERSTRIDE, SpellDefinition.HONORGUARD),
                List.of(SpellDefinition.ARMORBRAND, SpellDefinition.LIGHTCOAT, SpellDefinition.HEADCAGE),
                t("cw_defender", SeekerCombatProfile.SkillTier.NORMAL, 18)
                        .style(9, 0.2, 0.4, 0.8, 0.4, 0.5).energy(0.25).titans(0.55)
                        .w(1.2, SpellDefinition.HONORGUARD));
        // Casterwill weights are 3 for cw_defender above, then 2 and 2, for a total of 7: picks 0
        // to 2 give defender, 3 and 4 antimagic, 5 and 6 support. Every cw_ family grants the same
        // three spells, and they count toward the kit size. So a 4 to 6 kit here draws only 1 to 3
        // of the four pool spells, and cw_defender's 4 or 5 kit draws 1 or 2 of its three.
        role("cw_antimagic", 2, 4, 6, List.of(SpellDefinition.RAYPULSE, SpellDefinition.HYPERSTRIDE, SpellDefinition.HONORGUARD),
                List.of(SpellDefinition.BREAKSPELL, SpellDefinition.BANEBOUND, SpellDefinition.SHIELDBREAKER, SpellDefinition.AUGERFROST),
                t("cw_antimagic", SeekerCombatProfile.SkillTier.NORMAL, 20)
                        .style(10, 0.2, 0.45, 0.6, 0.7, 0.4).energy(0.25).titans(0.55)
                        .combo(SpellDefinition.SHIELDBREAKER, SpellDefinition.RAYPULSE, 8.0, 60));
        // A 4 or 5 kit adds 1 or 2 of Newlife, Bubblelift and Lightcoat to the three granted
        // spells. The 1.3 Newlife weight is still copied into profiles whose kit did not draw
        // Newlife.
        role("cw_support", 2, 4, 5, List.of(SpellDefinition.RAYPULSE, SpellDefinition.HYPERSTRIDE, SpellDefinition.HONORGUARD),
                List.of(SpellDefinition.NEWLIFE, SpellDefinition.BUBBLELIFT, SpellDefinition.LIGHTCOAT),
                t("cw_support", SeekerCombatProfile.SkillTier.NORMAL, 18)
                        .style(11, 0.15, 0.35, 0.7, 0.5, 0.8).energy(0.3).titans(0.6)
                        .w(1.3, SpellDefinition.NEWLIFE));
    }

    /** Register a loadout family; its template knows the whole pool plus the
     *  {@code always} spells. */
    private static Role role(String id, int weight, int min, int max,
                             List<SpellDefinition> always, List<SpellDefinition> pool,
                             SeekerCombatProfile.Builder template) {
        // The template is built once at class load and shared by every seeker of this family. Its
        // known set is the whole pool plus the always spells, and that is what resolve falls back
        // to when handed an empty kit.
        SeekerCombatProfile profile = template.knows(pool).knows(always).build();
        // The record keeps the raw pool and always lists beside the built template, because
        // rollSpells draws from these lists and not from the template's known set.
        Role role = new Role(id, profile, pool, always, min, max, weight);
        // Registering the same id again would replace the earlier Role but keep its original slot
        // in iteration order, since LinkedHashMap does not reorder a key on re-insertion.
        ROLES.put(id, role);
        return role;
    }

    // (alias keeps the catalogue readable)
    private static SeekerCombatProfile.Builder t(String id, SeekerCombatProfile.SkillTier tier, int level) {
        // Shorthand for SeekerCombatProfile.builder that keeps each registration line short; it
        // adds no settings of its own.
        return SeekerCombatProfile.builder(id, tier, level);
    }

    /** The registered family by id, or {@code null} if there is none. */
    public static Role role(String id) {
        // Public lookup overload of the private registering role(...). An id that was never
        // registered gives null; this includes a bare prefix such as "org_", which is not a key.
        return ROLES.get(id);
    }

    /** Which loadout family a seeker's faction/role selects, or {@code null}
     *  when it has no generated loadout at all. */
    public static @Nullable String familyPrefix(SeekerNpcEntity seeker) {
        // The first matching check wins, top to bottom. ORGANIZATION_SUIT returns the full id
        // "org_elite", which rollRole recognizes as a registered family and returns without a
        // weighted draw. Casterwill hunters take "bs_". The enforcer, desert, pharaoh and
        // bonelasher roles take "org_" whatever their faction, so several families share each
        // prefix.
        if (seeker.npcRole() == SeekerNpcEntity.NpcRole.ORGANIZATION_SUIT) return "org_elite";
        // casterwill hunters draw from the blood spiral families
        if (seeker.npcRole() == SeekerNpcEntity.NpcRole.CASTERWILL_HUNTER) return "bs_";
        // these roles use the organization families regardless of faction
        if (seeker.npcRole() == SeekerNpcEntity.NpcRole.ENFORCER_SUIT
                || seeker.npcRole() == SeekerNpcEntity.NpcRole.DESERT_SEEKER
                || seeker.npcRole() == SeekerNpcEntity.NpcRole.PHARAOH_SUIT
                || seeker.npcRole() == SeekerNpcEntity.NpcRole.BONELASHER_SUIT) return "org_";
        // After the special roles above, any role other than STANDARD has no generated loadout.
        // Every role that named() maps to a fixed profile falls into this case, so those seekers
        // always get "" from rollRole.
        if (seeker.npcRole() != SeekerNpcEntity.NpcRole.STANDARD) return null;
        // STANDARD seekers split by faction. Organization and blood spiral map to their prefixes,
        // and casterwill maps to cw_ unless isSophie() is true.
        return switch (seeker.faction()) {
            // Organization seekers draw among all four org_ families here, so org_elite appears
            // only by its weight of 1 out of 11.
            case ORGANIZATION -> "org_";
            // Blood spiral STANDARD seekers share the same four bs_ families and weights as the
            // casterwill hunters handled above.
            case BLOOD_SPIRAL -> "bs_";
            // Sophie is a named profile; every OTHER casterwill seeker is a cw_
            case CASTERWILL -> seeker.isSophie() ? null : "cw_";
            // Every other faction, DANTE and PROFESSOR_CASTLE_GUARD included, gets no generated
            // loadout; named() already gives both a fixed profile on faction alone.
            default -> null; // PROFESSOR_CASTLE_GUARD is a named profile too
        };
    }

    /** Weighted-random loadout family for this seeker, or {@code ""} when it
     *  has no generated loadout (see {@link #familyPrefix}). A prefix that is
     *  itself a registered role returns that id; otherwise every family under
     *  the prefix is drawn by weight. */
    public static String rollRole(SeekerNpcEntity seeker, RandomSource random) {
        // The result is meant for role(id) and rollSpells, then for resolve with the same id. The
        // empty string is not a registered id, so resolve returns null for it unless the seeker is
        // named.
        String prefix = familyPrefix(seeker);
        // A null prefix becomes "" so that callers always receive a non-null string.
        if (prefix == null) return "";
        // An exact id skips the draw. Without this line, "org_elite" would still be its own only
        // match and win with pick 0, but that path would consume a value from the seeker's
        // RandomSource; returning here leaves the random stream untouched.
        if (ROLES.containsKey(prefix)) return prefix; // already a concrete family
        List<Role> matching = new ArrayList<>();
        int total = 0;
        // Collects every family whose id starts with the prefix, in registration order, summing
        // their weights; for "org_" that is 5+3+2+1 = 11, and for "cw_" it is 3+2+2 = 7.
        for (Role role : ROLES.values()) {
            if (role.id().startsWith(prefix)) {
                matching.add(role);
                total += role.weight();
            }
        }
        // pick is uniform in 0..total-1. Math.max keeps the bound at least 1 when nothing matched,
        // since a bound of 0 is no valid range for nextInt. The loop below then has nothing to
        // walk.
        int pick = random.nextInt(Math.max(1, total));
        for (Role role : matching) {
            // Walks the cumulative weights: each family subtracts its weight and wins once pick
            // drops below zero. With bs_ weights 5, 2, 3, 1 and pick 6: 6-5 = 1 continues, then
            // 1-2 = -1 returns bs_mental. Pick 10 leaves 0 after 5, 2 and 3, and the final 1
            // returns bs_elite.
            if ((pick -= role.weight()) < 0) return role.id();
        }
        // The draw ends here when no family matched, giving "". It also ends here when every
        // matching weight is zero: pick is then 0, no subtraction takes it below zero, and the
        // first match in registration order is returned.
        return matching.isEmpty() ? "" : matching.get(0).id();
    }

    /** Draw a kit for {@code role}: every always-spell plus a shuffled slice
     *  of the role's pool, stopping once the kit holds a rolled
     *  {@code min..max} number of spells or the pool runs out. */
    public static Set<SpellDefinition> rollSpells(Role role, RandomSource random) {
        // EnumSet keeps one entry per spell, so a pool spell that was already granted does not
        // raise the count. The returned set iterates in enum declaration order, not in draw order.
        EnumSet<SpellDefinition> kit = EnumSet.noneOf(SpellDefinition.class);
        // Always spells go in first and count toward the size target. A family whose always list
        // meets or exceeds the rolled size therefore gets no pool spells at all.
        kit.addAll(role.always());
        // The shuffle works on a copy. The registered pools come from List.of, which rejects
        // in-place shuffling, and shuffling the shared Role list would change it for every later
        // roll.
        List<SpellDefinition> pool = new ArrayList<>(role.pool());
        // Collections.shuffle takes a java.util.Random, so one is seeded from the RandomSource.
        // This keeps the shuffle tied to the seeker's random stream and consumes exactly one long
        // from it.
        Collections.shuffle(pool, new Random(random.nextLong()));
        // The target size is uniform over min..max inclusive, and needs max >= min for a positive
        // bound. For cw_defender (min 4, max 5) it is 4 or 5; with three always spells, that
        // leaves room for 1 or 2 pool spells.
        int draws = role.min() + random.nextInt(role.max() - role.min() + 1);
        for (SpellDefinition spell : pool) {
            // The size check runs before each add, so the kit stops exactly at the target. If the
            // pool runs out first, the kit ends smaller than the target. For org_basic with a
            // target of 3, the kit is Augerfrost plus the first two shuffled pool spells.
            if (kit.size() >= draws) break;
            kit.add(spell);
        }
        // The returned EnumSet is mutable; resolve copies a non-empty kit before putting it into a
        // profile.
        return kit;
    }

    /**
     * The runtime brain for a concrete seeker: named seekers get their fixed
     * profile; everyone else fights from the family's weights/combos with
     * their actual {@code kit} as the known-set. An unknown {@code roleId}
     * gives {@code null}.
     *
     * @param kit the drawn loadout; when empty the template's known-set is used
     */
    public static SeekerCombatProfile resolve(SeekerNpcEntity seeker, String roleId, Set<SpellDefinition> kit) {
        // Named seekers return before roleId is even looked up, so their fixed profile wins even
        // when a generated role id and kit are passed for them.
        SeekerCombatProfile named = named(seeker);
        if (named != null) return named;
        Role role = ROLES.get(roleId);
        // Covers the "" from rollRole and any id not in ROLES. There is no default family, so
        // callers receive null here.
        if (role == null) return null;
        SeekerCombatProfile base = role.template();
        // An empty kit falls back to the template's known set, which covers the whole pool plus
        // the always spells. The empty check also keeps EnumSet.copyOf away from an empty
        // collection, which it rejects unless the argument is itself an EnumSet. A non-empty kit
        // is copied into a fresh EnumSet and wrapped unmodifiable, so later changes to the
        // caller's set do not reach the profile.
        Set<SpellDefinition> known = kit.isEmpty() ? base.known() : Collections.unmodifiableSet(EnumSet.copyOf(kit));
        // Every tuning field, weights and combos included, comes unchanged from the template; only
        // the known set differs. Two seekers of one family share tuning but can know different
        // spells, and the copied weights and combos may name spells absent from the drawn kit.
        return new SeekerCombatProfile(base.id(), base.tier(), base.seekerLevel(), known, base.weights(),
                base.preferredRange(), base.meleePreference(), base.aggression(), base.defensiveBias(),
                base.controlBias(), base.supportBias(), base.energyReserve(), base.titanUsageBias(),
                base.retreatThreshold(), base.combos(), base.rules());
    }

    /** All registered families, in registration order. */
    public static Collection<Role> roles() {
        // Live view of the registry's values in registration order, the same order rollRole walks
        // when drawing.
        return ROLES.values();
    }
}
