package com.jalmerel.artifact.piedpipe;

import com.jalmerel.entity.TitanEntity;
import com.jalmerel.titan.TitanType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;

/**
 * Decides how each Titan reacts to the Pied Pipe: responses registered by Titan
 * id come first, then entity and entity-type tags, then the Titan's tier and role.
 */
public final class PiedPipeResponses {
    /**
     * Titan ids matched against definition().id() in the per-Titan registry.
     */
    public static final String GREMLOW = "gremlow";
    public static final String CONQUISTADOR = "conquistador";

    /** Charmable Titans, regardless of tier or role. */
    public static final TagKey<EntityType<?>> CHARMABLE =
            tag("pied_pipe_charmable");
    /** Charmed only after long exposure. */
    public static final TagKey<EntityType<?>> RESISTANT =
            tag("pied_pipe_resistant");
    /** May not be charmed at all. */
    public static final TagKey<EntityType<?>> IMMUNE =
            tag("pied_pipe_immune");

    /**
     * Concurrent so register may be called from other threads or mods while responses are looked
     * up.
     */
    private static final Map<String, PiedPipeResponse> BY_TITAN = new ConcurrentHashMap<>();

    static {
        register(GREMLOW, PiedPipeResponse.GREMLOW_RECALL);
        register(CONQUISTADOR, PiedPipeResponse.CONQUISTADOR_GUARD_OVERRIDE);
    }

    private PiedPipeResponses() {
    }

    private static TagKey<EntityType<?>> tag(String name) {
        return TagKey.create(Registries.ENTITY_TYPE,
                ResourceLocation.fromNamespaceAndPath("huntik", name));
    }

    /** Gives one Titan its own character, beyond the generic tier rules. */
    public static void register(String titanId, PiedPipeResponse response) {
        BY_TITAN.put(titanId, response);
    }

    /** The code-level character of a Titan, if any was registered. */
    public static PiedPipeResponse configured(String titanId) {
        // Returns null when nothing is registered for the id.
        return BY_TITAN.get(titanId);
    }

    /** The one response that applies to this specific creature. */
    public static PiedPipeResponse responseFor(TitanEntity titan) {
        // Order matters: a registered id wins over tags, then immune beats resistant beats
        // charmable, and only untagged Titans fall back to tier and guardian role.
        PiedPipeResponse special = BY_TITAN.get(titan.definition().id());
        if (special != null) {
            // An owned Conquistador is charmed like any other Titan.
            if (special == PiedPipeResponse.CONQUISTADOR_GUARD_OVERRIDE && titan.getOwnerUUID() != null) {
                return PiedPipeResponse.DEFAULT_CHARM;
            }
            return special;
        }
        // A per-entity scoreboard tag works as well as the entity-type tag, so single spawned
        // Titans can be overridden.
        if (titan.getTags().contains("huntik.pied_pipe_immune") || titan.getType().is(IMMUNE)) {
            return PiedPipeResponse.IMMUNE;
        }
        if (titan.getTags().contains("huntik.pied_pipe_resistant") || titan.getType().is(RESISTANT)) {
            return PiedPipeResponse.RESISTANT;
        }
        if (titan.getTags().contains("huntik.pied_pipe_charmable") || titan.getType().is(CHARMABLE)) {
            return PiedPipeResponse.DEFAULT_CHARM;
        }
        if (titan.definition().titanType() == TitanType.LEGENDARY) {
            return PiedPipeResponse.IMMUNE;
        }
        if (titan.isLairGuardian() || titan.isAvalonGuardian() || titan.isCastleBoss()) {
            return PiedPipeResponse.IMMUNE;
        }
        return PiedPipeResponse.DEFAULT_CHARM;
    }

    /**
     * How readily a Titan falls for the pipe.
     */
    public static PiedPipeSusceptibility susceptibility(TitanEntity titan) {
        // HIGH is only reachable through DEFAULT_CHARM with a charmable tag; untagged default
        // Titans are NORMAL.
        return switch (responseFor(titan)) {
            case IMMUNE -> PiedPipeSusceptibility.IMMUNE;
            case GREMLOW_RECALL, CONQUISTADOR_GUARD_OVERRIDE -> PiedPipeSusceptibility.SPECIAL;
            case RESISTANT -> PiedPipeSusceptibility.LOW;
            case DEFAULT_CHARM -> titan.getTags().contains("huntik.pied_pipe_charmable")
                    || titan.getType().is(CHARMABLE)
                    ? PiedPipeSusceptibility.HIGH : PiedPipeSusceptibility.NORMAL;
        };
    }

    /**
     * Ticks of sustained exposure needed to charm a Titan, growing with its
     * defense for resistant and normal Titans.
     */
    public static int exposureTicks(TitanEntity titan) {
        // Defense is read once and used only by the RESISTANT and NORMAL formulas.
        int defense = titan.definition().defense();
        return switch (responseFor(titan)) {
            case GREMLOW_RECALL -> 5;
            case CONQUISTADOR_GUARD_OVERRIDE -> 20;
            // For example, defense 5 gives 40 + 30 = 70 ticks.
            case RESISTANT -> 40 + defense * 6;
            // MAX_VALUE stands for exposure that can never be reached.
            case IMMUNE -> Integer.MAX_VALUE;
            // Charmable-tagged Titans need a flat 10 ticks; others need 14 + 2 per defense, for
            // example 24 at defense 5.
            case DEFAULT_CHARM -> susceptibility(titan) == PiedPipeSusceptibility.HIGH ? 10 : 14 + defense * 2;
        };
    }
}
