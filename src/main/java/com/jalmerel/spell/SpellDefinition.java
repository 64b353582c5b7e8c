/*
 * Holds the fixed table of spells. Each constant carries a display name, an energy cost, a base
 * projectile damage, a description and a cooldown in ticks; the cooldown is 20 when the constant
 * gives only four arguments. byId turns user text into a constant: it lower-cases and trims the
 * text, applies ALIASES, then matches against id(). The id also builds the aura and effect
 * translation keys. Category, colour, target type, NPC use, range and the offensive or defensive
 * checks are answered by SpellCatalog. isProjectile decides some spells locally and sends the rest
 * to SpellCatalog.
 */
package com.jalmerel.spell;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * Declaration order matters. isProjectile compares each ordinal with TARGETFIND's, so inserting,
 * removing or moving constants around TARGETFIND changes which spells use the local damage-based
 * projectile rule and which ask SpellCatalog.
 */
public enum SpellDefinition {
    /**
     * The arguments are display name, energy cost, base projectile damage and description. An
     * optional fifth gives the cooldown in ticks. BOLTFLARE has four, so it gets 20 ticks.
     * isProjectile treats it as a projectile because it sits before TARGETFIND and its damage of
     * 25 is above zero.
     */
    BOLTFLARE("Boltflare", 8, 25.0f, "Fast magical projectile; 25 damage."),
    /**
     * With 0 damage and an ordinal before TARGETFIND, isProjectile is false for this constant. The
     * same holds for every zero-damage constant up to TARGETFIND.
     */
    DRAGONFIST("Dragonfist", 10, 0.0f, "The next successful sword or axe hit deals double damage."),
    HYPERSTRIDE("Hyperstride", 7, 0.0f, "Run faster, step over one-block obstacles, and jump up to 10 blocks for 8 seconds."),
    /**
     * The 180-tick cooldown equals the 9 seconds in the description at Minecraft's 20 ticks per
     * second. What the guard does to incoming spells is computed in
     * SpellEffects.guardedSpellDamage and honorguardBlocksEffects.
     */
    HONORGUARD("Honorguard", 15, 0.0f, "Blocks spell damage and effects for 5 seconds; Nullcurse penetrates for 50%, while Darkwave bypasses it. 9s cooldown.", 180),
    RAYPULSE("Raypulse", 7, 22.0f, "Fast magical projectile; 22 damage and Knockback I."),
    AUGERFROST("Augerfrost", 9, 18.0f, "Fast frost projectile; 18 damage and Slowness II for 4 seconds."),
    /**
     * SpellEffects names this constant directly. Its damage through an active guard is halved, and
     * the guard does not block its effects.
     */
    NULLCURSE("Nullcurse", 18, 40.0f, "Fast dark projectile; 40 damage and penetrates Honorguard for 50%."),
    FEATHERDROP("Featherdrop", 3, 0.0f, "Complete fall-damage immunity for 5 seconds."),
    NEWLIFE("Newlife", 20, 0.0f, "Immediately clears the recovery countdown of one Titan.", 3600),
    EVERFIGHT("Everfight", 20, 0.0f, "Grants Regeneration III until the caster takes damage.", 3600),
    TELEKINESIS("Telekinesis", 12, 0.0f, "Telekinetically grasp and launch entities or blocks, or hover in the air."),
    FARSLIP("Farslip", 3, 0.0f, "Slips magical locks open: removes Lock tags and unlocks doors and trapdoors."),
    FRIENDFACE("Friendface", 14, 0.0f, "Take on the appearance of a targeted player to infiltrate or confuse.", 2400),
    HIDESIGHT("Hidesight", 10, 0.0f, "Turn yourself or your target invisible — works on Titans.", 1800),
    BREAKSPELL("Breakspell", 8, 0.0f, "Dispel negative effects from yourself or your target.", 600),
    POWERSCAN("Powerscan", 6, 0.0f, "Reveal nearby entities with a glowing outline.", 400),
    TOUCHRAM("Touchram", 9, 0.0f, "Dash forward, ramming entities in your path.", 300),
    DARKVOID("Darkvoid", 11, 16.0f, "Void projectile; 16 damage and drags victims inward.", 100),
    /**
     * This is the only constant for which bypassesHonorguard is true. Its damage and effects pass
     * through Honorguard unchanged.
     */
    DARKWAVE("Darkwave", 25, 35.0f, "Fast wave of dark energy; 35 damage, Knockback III, and bypasses Honorguard. 8s cooldown.", 160),
    POWERSTRIDE("Powerstride", 12, 0.0f, "Magical leap forward and upward, usable even in mid-air.", 80),
    STRIKEMODE("Strikemode", 15, 0.0f, "Temporarily empowers a target: +25% melee damage, faster attacks, steadier footing.", 300),
    OVERMODE("Overmode", 25, 0.0f, "Experimental transformation: a Seeker grows 30% larger and much stronger for 30 seconds.", 1200),
    BLADEWAVE("Bladewave", 18, 10.0f, "Fan of five dark energy blades; 10 damage each, one blade per target.", 60),
    /**
     * This spell has 28 damage and sits before TARGETFIND, so the damage rule alone would make it
     * a projectile. isProjectile therefore excludes it by name.
     */
    EARTHRIFT("Earthrift", 20, 28.0f, "Ruptures the ground in a line; 28 damage to grounded targets.", 100),
    BRISTLEBIND("Bristlebind", 15, 0.0f, "Thorned vines root a target and prick it for a few seconds.", 160),
    BUBBLELIFT("Bubblelift", 15, 0.0f, "Traps a target in a floating bubble for 5 seconds; any hit pops it.", 160),
    ARMORBRAND("Armorbrand", 18, 0.0f, "Indigo barrier that absorbs 40 damage or lasts 20 seconds.", 400),
    ARMORFORGE("Armorforge", 18, 0.0f, "Empowers your shield, or conjures a temporary one, for 30 seconds.", 400),
    /**
     * This is the last constant decided by the local rule in isProjectile. Every constant declared
     * after it gets its projectile status from SpellCatalog.isProjectileSpell, whatever its
     * damage.
     */
    TARGETFIND("Targetfind", 10, 0.0f, "Locks a target by sight; your next projectile curves toward it.", 120),
    ABYSSALFALL("Abyssalfall", 25, 0.0f, "Opens a red abyss beneath a target that drags it down for heavy damage.", 400),
    ACIDHEART("Acidheart", 18, 26.0f, "Green bolt: 26 damage, Weakness and Nausea. Titans resist the toxin.", 120),
    ARMORBURN("Armorburn", 15, 0.0f, "Burning aura for 15s: fire resistance, anything touching you is burned.", 300),
    AURAFORCE("Auraforce", 15, 18.0f, "Cone of magical force: 18 damage and very strong knockback.", 100),
    BANEBOUND("Banebound", 18, 0.0f, "Seals a target's magic: dispels its spells and silences it for 15s.", 240),
    BATTLEFORGE("Battleforge", 18, 0.0f, "Conjures a temporary energy sword for yourself or an ally (30s).", 400),
    BLADESTORM("Bladestorm", 22, 12.0f, "Ten floating blades launch in rapid succession (hit cap per target).", 160),
    BLASTEATER("Blasteater", 15, 0.0f, "A green energy maw in front of you consumes incoming projectiles (4s).", 200),
    BLOODRANK("Bloodrank", 25, 0.0f, "Sacrifice allied Titans to massively empower another Titan for 30s.", 1200),
    CAMOFORGE("Camoforge", 15, 0.0f, "Become magically invisible for 15s; attacking reveals you.", 400),
    CHANNELMIGHT("Channelmight", 14, 0.0f, "Channel healing energy into an ally for up to 3s (12 HP).", 200),
    CHILLSKIN("Chillskin", 15, 0.0f, "Icy coat for 15s: fire resistance, melee attackers are slowed by cold.", 300),
    CLATTERBANG("Clatterbang", 10, 0.0f, "Disorienting sonic pulse: Nausea, Slowness and a small knockback.", 160),
    CLONEMASK("Clonemask", 15, 0.0f, "Wear a magical mask of a targeted Seeker's face for 60s.", 600),
    COPYKIND("Copykind", 25, 0.0f, "Copy an allied Titan's own power for 25s and use it with the Titan ability key.", 1200),
    CUTRACE("Cutrace", 12, 0.0f, "Explosive 5s combat sprint, much faster than Hyperstride.", 120),
    CYPHERCALL("Cyphercall", 5, 0.0f, "Summons your Cypherdex to read the Titans and Seekers around you.", 200),
    CYPHERSUMMON("Cyphersummon", 5, 0.0f, "Casterwill form of Cyphercall: summons your Cypherdex.", 200),
    DARKFOG("Darkfog", 14, 0.0f, "A cloud of dark fog blinds everyone inside it but you for 8s.", 240),
    DARKSLEEP("Darksleep", 15, 0.0f, "Violet mist knocks a target out briefly. Titans strongly resist.", 240),
    DOPPLEMORPH("Dopplemorph", 16, 0.0f, "Take on a targeted Seeker's whole appearance for 45s.", 600),
    DOUBLESPELL("Doublespell", 10, 0.0f, "Your next offensive projectile spell fires twice (+50% of its cost).", 400),
    DRYBITE("Drybite", 20, 42.0f, "Concentrated violet stream: 42 damage and heavy hit-stun.", 120),
    EARTHBAND("Earthband", 16, 0.0f, "A curved barrier in front of you blocks and deflects projectiles.", 300),
    EARTHTIDE("Earthtide", 18, 24.0f, "A surging ridge of earth: 24 damage and a strong upward throw.", 160),
    ENDERFLAME("Enderflame", 22, 45.0f, "1s magical flamethrower: heavy fire damage, ignites and repels.", 140),
    EVERHEAL("Everheal", 18, 0.0f, "Heals another Seeker or Titan for about 12 HP over a few seconds.", 400),
    FINDSHAPE("Findshape", 10, 0.0f, "Repairs the item in your hand by half of its durability.", 200),
    FIREBRAND("Firebrand", 12, 14.0f, "Your next melee hit deals +14 damage and sets the target ablaze.", 80),
    FIREPORT("Fireport", 18, 0.0f, "Teleport through a ring of fire to a safe spot up to 20 blocks away.", 160),
    FIRESTORM("Firestorm", 22, 0.0f, "A swirling storm of flame burns an area for 5s.", 200),
    FIRESWARM("Fireswarm", 18, 8.0f, "Seven violet fire motes swarm your target (damage capped).", 140),
    FLASHBULB("Flashbulb", 8, 0.0f, "A bright flash blinds enemies looking at you.", 120),
    FOG_MONSTER("Fog Monster", 20, 0.0f, "Conjures a monster of magical fog that fights for you for 30s.", 600),
    GHOSTWALK("Ghostwalk", 18, 0.0f, "Open a passage through a wall or floor up to 4 blocks thick.", 200),
    HEADCAGE("Headcage", 12, 0.0f, "Protects your mind from mental spells for 15s.", 400),
    HEXKILL("Hexkill", 18, 0.0f, "Destroys one active spell effect, binding or construct on a target.", 200),
    HOPESHATTER("Hopeshatter", 30, 70.0f, "Devastating beam: 70 damage; can force weakened Titans back to their amulets.", 600),
    HYDROLASH("Hydrolash", 12, 20.0f, "A whip of water: 20 damage, strong push, and puts out fire.", 80),
    IRONHAND("Ironhand", 10, 16.0f, "Your next melee hit deals +16 damage and heavy knockback.", 80),
    KINDLESTRIKE("Kindlestrike", 15, 32.0f, "A precise blue ray: 32 damage with almost no knockback.", 80),
    KNOWLEDGELOCK("Knowledgelock", 8, 0.0f, "Seals the book in your hand or a container you look at to you alone.", 100),
    LASTEDGE("Lastedge", 18, 0.0f, "A spined yellow lattice: melee attackers are hurt, blinded, poisoned.", 400),
    LIGHTBURST("Lightburst", 10, 0.0f, "A dazzling burst of sparks blinds enemies in a wide area.", 160),
    LIGHTCOAT("Lightcoat", 14, 0.0f, "Coats you, an ally or a Titan in pink light: Resistance for 15s.", 300),
    LIGHTEDGE("Lightedge", 16, 0.0f, "Your melee weapon hits 30% harder and harder-pushing for 15s.", 400),
    LOGOSBOOK("Logosbook", 5, 0.0f, "Manifests a glowing Logosbook that records your Seeker knowledge.", 200),
    MAGICNET("Magicnet", 18, 0.0f, "Ensnares a target in a blue net and drags it toward you for 5s.", 200),
    MINDSIGHT("Mindsight", 12, 0.0f, "For 8s you see who is about to strike you and move a little faster.", 300),
    NEVERLOST("Neverlost", 10, 0.0f, "Senses the magical energy of hidden Titan amulets within 48 blocks, even through stone.", 300),
    /**
     * The energy cost here is zero, as it is for SOULBURN.
     */
    NEWFURY("Newfury", 0, 0.0f, "Restores 10 Energy, grants speed and breaks a weak restraint.", 900),
    NIMBLEFIRE("Nimblefire", 10, 0.0f, "Rapid dodging agility: +60% speed for 8s.", 160),
    OATHMAKER("Oathmaker", 12, 0.0f, "Forces a Seeker NPC to reveal the truth about itself.", 300),
    OCEANKIND("Oceankind", 15, 0.0f, "Aquatic form while submerged: water breathing, fast swimming, sea sight.", 300),
    OVERSHIELD("Overshield", 25, 0.0f, "A large dome shields you and allies from outside attacks for 8s.", 500),
    OVERSIGHT("Oversight", 15, 0.0f, "The target cannot see or target you for 6s.", 240),
    OVERSLAM("Overslam", 15, 20.0f, "Charge 8 blocks behind a force shell: 20 damage and huge knockback.", 120),
    POISONFANG("Poisonfang", 15, 22.0f, "Stream of green acid: 22 damage and strong Poison.", 100),
    POISONHEAT("Poisonheat", 16, 22.0f, "Hot toxic energy: 22 damage, Poison and burning.", 120),
    POWERDRAIN("Powerdrain", 12, 0.0f, "Drains 10 Energy from a Seeker and returns half to you.", 200),
    POWERLOCK("Powerlock", 20, 0.0f, "Sacrifice one of your Titans to become far stronger for 20s.", 1200),
    POWERMARK("Powermark", 15, 0.0f, "You or an ally deal +20% melee and +15% spell damage for 20s.", 400),
    REARVIEW("Rearview", 8, 0.0f, "Threats behind you are marked for 15s.", 300),
    RIPPLEBURST("Rippleburst", 22, 45.0f, "A wide yellow blast: 45 damage and strong knockback.", 160),
    RIPTIDE("Riptide", 16, 24.0f, "A pressurised water jet that pushes, damages and douses fire.", 120),
    ROCKFORCE("Rockforce", 20, 15.0f, "Rains orange meteor bolts on an area (damage capped per target).", 200),
    ROPETRICK("Ropetrick", 10, 0.0f, "Needs a lead or string: binds a target, grapples to an anchor, breaks falls.", 100),
    RUNAMOK("Runamok", 12, 6.0f, "Crackling light and sound: Blindness, Nausea and Slowness nearby.", 160),
    SACROBLADE("Sacroblade", 18, 38.0f, "A great blue cutting arc: 38 damage to everything in front of you.", 120),
    SANDSTORM("Sandstorm", 20, 0.0f, "A storm of sand slows, blinds and scours everything inside for 8s.", 300),
    SEASHIFT("Seashift", 10, 0.0f, "Creates a magical current that pushes and carries in water.", 100),
    SHADOWKNIFE("Shadowknife", 10, 20.0f, "Throws a fast violet knife: 20 damage.", 40),
    SHADOWLOCK("Shadowlock", 15, 0.0f, "Binds a target to its own shadow for 3.5s.", 200),
    SHADOWPOINT("Shadowpoint", 12, 26.0f, "A piercing indigo spike: 26 damage, very fast.", 60),
    SHADOWSPEED("Shadowspeed", 12, 0.0f, "Extreme running speed for 6s. Less jump power than Hyperstride.", 160),
    SHIELDBREAKER("Shieldbreaker", 20, 12.0f, "A bolt that shatters magical shields and barriers on its target.", 300),
    SHOCKLASH("Shocklash", 25, 55.0f, "A crackling red lash: 55 damage and strong knockback.", 240),
    SIMPLEMIND("Simplemind", 14, 0.0f, "Confuses a target: NPCs forget their target, players reel for 4s.", 240),
    SKINGRIP("Skingrip", 15, 0.0f, "Binds a target in tight magical bands for 3.5s.", 200),
    SLAMCANNON("Slamcannon", 20, 38.0f, "Charged cannon blast: 38 damage and enormous knockback.", 140),
    SLIPSNARE("Slipsnare", 10, 0.0f, "Sets an invisible rope trap that binds the first enemy to cross it.", 160),
    SLIPSTREAM("Slipstream", 15, 0.0f, "Shift instantly to a spot in sight up to 24 blocks away.", 160),
    SLITHERFOOT("Slitherfoot", 10, 0.0f, "Slippery, agile footwork: +70% speed for 8s.", 160),
    SORROWBOND("Sorrowbond", 25, 0.0f, "Severs an enemy Titan from its Seeker's control for 10s. Bonds return after.", 1200),
    SOULBURN("Soulburn", 0, 0.0f, "Burn 10 health to recover 20 Energy (never below 1 health).", 400),
    SPIDERTOUCH("Spidertouch", 10, 0.0f, "Web strands: grapple and cling to walls, stop falls, entangle or pull.", 60),
    STONEBLADE("Stoneblade", 16, 32.0f, "A blade of stone erupts under a target: 32 damage and a launch.", 120),
    STONEGLOVE("Stoneglove", 12, 9.0f, "Rock encases your fist for 10s: +9 melee damage and knockback.", 200),
    STOPGLUE("Stopglue", 12, 0.0f, "Glues a target in place for 4s (longer if frozen by Augerfrost).", 160),
    STOPSCAN("Stopscan", 12, 0.0f, "For 15s magical scans and target locks cannot find you.", 400),
    STORMFLARE("Stormflare", 20, 45.0f, "A concentrated orange blast: 45 damage and strong knockback.", 140),
    STORMSHIELD("Stormshield", 20, 0.0f, "A violet storm sphere for 8s that redirects incoming projectiles.", 400),
    SUNLOCK("Sunlock", 15, 0.0f, "Golden rings bind a target for 3s and slow its attacks.", 200),
    TERRORSIGHT("Terrorsight", 16, 0.0f, "Shows a target its nightmares: NPCs flee, players are slowed and shaken.", 300),
    THORNSTAFF("Thornstaff", 18, 0.0f, "Conjures a thorned staff for 30s: heavy melee and a thorn pulse.", 500),
    THOUGHTSPECTER("Thoughtspecter", 15, 0.0f, "Creates two phantom copies of you that draw enemies away.", 300),
    THUNDERCUT("Thundercut", 14, 30.0f, "Electrified strike or short bolt: 30 damage and a brief stun.", 80),
    TRAPCAGE("Trapcage", 18, 0.0f, "Locks a target inside a cage of orange energy for 5s.", 240),
    TYPHOONBIND("Typhoonbind", 16, 0.0f, "A pink vortex lifts and spins a target, locking it for 3s.", 200),
    UNDERFEAR("Underfear", 14, 0.0f, "Fills a target with dread: Weakness, Slowness and less aggression.", 240),
    VENOMHAND("Venomhand", 18, 26.0f, "Your next melee hit deals +26 damage and Poison III.", 160),
    WEAKENSHADE("Weakenshade", 15, 0.0f, "Weakens a target's attacks, spells and speed for 10s.", 240),
    /**
     * The damage is only 1.0, but the ordinal is after TARGETFIND, so projectileDamage alone does
     * not decide isProjectile. SpellEffects.spawnProjectile would still scale this base of 1.0 by
     * its multipliers.
     */
    WINDRUSH("Windrush", 10, 1.0f, "A gale from your hand: huge push, deflects light projectiles, carries items.", 80);

    private final String displayName;
    private final int energyCost;
    /**
     * This is the base damage before scaling. SpellEffects.spawnProjectile multiplies it by the
     * caller's multiplier and by SeekerStats.spellDamageMultiplier.
     */
    private final float projectileDamage;
    private final String description;
    /**
     * The cooldown is counted in ticks, not seconds. A value of 400 is 20 seconds at 20 ticks per
     * second.
     */
    private final int cooldownTicks;
    /**
     * Keys must already be lower-case and trimmed, because byId normalises the input before the
     * lookup. Values must equal an id(). For example, "fogmonster" maps to "fog_monster", the id
     * of FOG_MONSTER. Map.of gives an unmodifiable map and throws at class initialisation if a key
     * repeats.
     */
    private static final Map<String, String> ALIASES = Map.of(
            "sacredblade", "sacroblade",
            "rearvision", "rearview",
            "thoughtspectre", "thoughtspecter",
            "fogmonster", "fog_monster"
    );

    /**
     * The four-argument form passes everything to the full constructor with a cooldown of 20
     * ticks.
     */
    SpellDefinition(String displayName, int energyCost, float projectileDamage, String description) { this(displayName, energyCost, projectileDamage, description, 20); }
    SpellDefinition(String displayName, int energyCost, float projectileDamage, String description, int cooldownTicks) {
        this.displayName = displayName;
        this.energyCost = energyCost;
        this.projectileDamage = projectileDamage;
        this.description = description;
        this.cooldownTicks = cooldownTicks;
    }
    /**
     * The id is the constant name lower-cased with Locale.ROOT. This keeps it the same under any
     * default locale; in a Turkish locale, for example, 'I' would otherwise become a dotless i.
     * FOG_MONSTER gives "fog_monster".
     */
    public String id() { return name().toLowerCase(Locale.ROOT); }
    public String displayName() { return displayName; }
    public int energyCost() { return energyCost; }
    public float projectileDamage() { return projectileDamage; }
    public String description() { return description; }
    /**
     * NEVERLOST is the only constant without a spell book.
     */
    public boolean hasSpellBook() { return this != NEVERLOST; }
    /**
     * Builds a new array on each call, in declaration order, with NEVERLOST left out.
     */
    public static SpellDefinition[] withSpellBooks() { return Arrays.stream(values()).filter(SpellDefinition::hasSpellBook).toArray(SpellDefinition[]::new); }
    public int cooldownTicks() { return cooldownTicks; }
    /**
     * Produces keys such as "spell.huntik.boltflare.aura", built from id().
     */
    public String auraKey() { return "spell.huntik." + id() + ".aura"; }
    /**
     * The index is not checked. For RAYPULSE, effectKey(0) gives "spell.huntik.raypulse.effect.0",
     * and negative numbers are inserted as written.
     */
    public String effectKey(int index) { return "spell.huntik." + id() + ".effect." + index; }
    /**
     * The rule depends on the ordinal. Up to and including TARGETFIND, a spell is a projectile
     * when its damage is above zero and it is not EARTHRIFT: AUGERFROST is, HYPERSTRIDE is not.
     * Later constants ask SpellCatalog.
     */
    public boolean isProjectile() { return ordinal() <= TARGETFIND.ordinal() ? projectileDamage > 0.0f && this != EARTHRIFT : SpellCatalog.isProjectileSpell(this); }
    /**
     * This getter and the ones that follow pass the constant to SpellCatalog and keep no state of
     * their own.
     */
    public com.jalmerel.spell.SpellCategory category() { return SpellCatalog.category(this); }
    public int auraColor() { return SpellCatalog.color(this); }
    public SpellCatalog.TargetType targetType() { return SpellCatalog.targetType(this); }
    public boolean canNpcCast() { return SpellCatalog.canNpcCast(this); }
    public double preferredRange() { return SpellCatalog.preferredRange(this); }
    /**
     * selfCast and allyCast compare the catalog's target type. For any one spell, at most one of
     * them can be true.
     */
    public boolean selfCast() { return SpellCatalog.targetType(this) == SpellCatalog.TargetType.SELF; }
    public boolean allyCast() { return SpellCatalog.targetType(this) == SpellCatalog.TargetType.ALLY; }
    public boolean offensive() { return SpellCatalog.offensive(this); }
    public boolean defensive() { return SpellCatalog.defensive(this); }
    /**
     * Utility is true only when SpellCatalog reports the spell as neither offensive nor defensive.
     * A spell that is both is not utility either.
     */
    public boolean utility() { return !SpellCatalog.offensive(this) && !SpellCatalog.defensive(this); }
    public boolean bypassesHonorguard() { return this == DARKWAVE; }
    /**
     * Null input gives empty. The input is lower-cased, then trimmed, then passed through ALIASES,
     * then compared with each id() in declaration order. " FogMonster " becomes "fogmonster" and
     * maps to FOG_MONSTER. The display name "Fog Monster" becomes "fog monster", matches no id and
     * gives empty.
     */
    public static Optional<SpellDefinition> byId(String id) { if (id == null) return Optional.empty(); String value = id.toLowerCase(Locale.ROOT).trim(); String mapped = ALIASES.getOrDefault(value, value); return Arrays.stream(values()).filter(s -> s.id().equals(mapped)).findFirst(); }
}
