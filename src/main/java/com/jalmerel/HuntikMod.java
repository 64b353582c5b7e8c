/*
 * Wires the mod up while NeoForge constructs it. The constructor first registers one client config
 * and a run of server configs with the mod container, each server spec in its own file. It then
 * passes the same mod event bus to each content registrar, in the listed sequence. No state is
 * kept beyond the two static fields, which other classes read for the mod's namespace and for
 * logging.
 */
package com.jalmerel;

import com.jalmerel.advancement.HuntikCriteria;
import com.jalmerel.amazon.AmazonRegistry;
import com.jalmerel.artifact.nullifier.NecklaceConfig;
import com.jalmerel.atlantis.AtlantisRegistry;
import com.jalmerel.batalha.BatalhaRegistry;
import com.jalmerel.client.HuntikClientConfig;
import com.jalmerel.companion.CompanionConfig;
import com.jalmerel.cottage.CottageBlocks;
import com.jalmerel.faction.FactionConfig;
import com.jalmerel.joanina.JoaninaRegistry;
import com.jalmerel.klaus.KlausRegistry;
import com.jalmerel.lancelot.LancelotRegistry;
import com.jalmerel.nefertiti.NefertitiRegistry;
import com.jalmerel.network.ModNetwork;
import com.jalmerel.newgrange.NewgrangeRegistry;
import com.jalmerel.nostradamus.NostradamusRegistry;
import com.jalmerel.npc.FoundationTradeConfig;
import com.jalmerel.npc.ai.SeekerAiConfig;
import com.jalmerel.poseidon.PoseidonRegistry;
import com.jalmerel.quest.QuestConfig;
import com.jalmerel.registry.ModAttachments;
import com.jalmerel.registry.ModBlockEntities;
import com.jalmerel.registry.ModBlocks;
import com.jalmerel.registry.ModCreativeTabs;
import com.jalmerel.registry.ModEffects;
import com.jalmerel.registry.ModEntities;
import com.jalmerel.registry.ModItems;
import com.jalmerel.registry.ModMenuTypes;
import com.jalmerel.registry.ModNpcEntities;
import com.jalmerel.registry.ModSounds;
import com.jalmerel.registry.ModVillagers;
import com.jalmerel.registry.ModWorldgen;
import com.jalmerel.seeker.XpConfig;
import com.jalmerel.thor.ThorRegistry;
import com.jalmerel.titan.AntedeluvianConfig;
import com.jalmerel.titan.AnubianConfig;
import com.jalmerel.titan.AraknosConfig;
import com.jalmerel.titan.DendrasConfig;
import com.jalmerel.titan.EnforcerConfig;
import com.jalmerel.titan.IcarusConfig;
import com.jalmerel.titan.PendragonConfig;
import com.jalmerel.titan.SabrielConfig;
import com.jalmerel.titan.guardian.GuardianConfig;
import com.jalmerel.titan.ymir.YmirConfig;
import com.mojang.logging.LogUtils;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;

import org.slf4j.Logger;

/**
 * Mod entry point. Registers the configs and delegates each piece of content
 * to its own registrar on the mod event bus during construction.
 */
@Mod(HuntikMod.MOD_ID)
public final class HuntikMod {

    public static final String MOD_ID = "huntik";

    /**
     * Shared logger; LogUtils.getLogger names it after the calling class, which is HuntikMod here.
     */
    public static final Logger LOGGER = LogUtils.getLogger();

    public HuntikMod(IEventBus modBus, ModContainer container) {
        // CLIENT configs are loaded only on the physical client, so this file never affects
        // server-side behaviour.
        container.registerConfig(ModConfig.Type.CLIENT, HuntikClientConfig.SPEC, "huntik-client.toml");
        // Only this spec omits a file name, so it takes the container's default server file name.
        // Every other server spec below gives its own distinct name, which keeps two specs of the
        // same type from resolving to the same file.
        container.registerConfig(ModConfig.Type.SERVER, DendrasConfig.SPEC);
        container.registerConfig(ModConfig.Type.SERVER, AntedeluvianConfig.SPEC, "huntik-antedeluvian-server.toml");
        container.registerConfig(ModConfig.Type.SERVER, AnubianConfig.SPEC, "huntik-anubian-server.toml");
        container.registerConfig(ModConfig.Type.SERVER, SabrielConfig.SPEC, "huntik-sabriel-server.toml");
        container.registerConfig(ModConfig.Type.SERVER, AraknosConfig.SPEC, "huntik-araknos-server.toml");
        container.registerConfig(ModConfig.Type.SERVER, PendragonConfig.SPEC, "huntik-pendragon-server.toml");
        container.registerConfig(ModConfig.Type.SERVER, GuardianConfig.SPEC, "huntik-guardian-server.toml");
        container.registerConfig(ModConfig.Type.SERVER, EnforcerConfig.SPEC, "huntik-enforcer-server.toml");
        container.registerConfig(ModConfig.Type.SERVER, IcarusConfig.SPEC, "huntik-icarus-server.toml");
        container.registerConfig(ModConfig.Type.SERVER, YmirConfig.SPEC, "huntik-ymir-server.toml");
        container.registerConfig(ModConfig.Type.SERVER, NecklaceConfig.SPEC, "huntik-necklace-server.toml");
        container.registerConfig(ModConfig.Type.SERVER, QuestConfig.SPEC, "huntik-quests-server.toml");
        container.registerConfig(ModConfig.Type.SERVER, XpConfig.SPEC, "huntik-xp-server.toml");
        container.registerConfig(ModConfig.Type.SERVER, CompanionConfig.SPEC, "huntik-companions-server.toml");
        container.registerConfig(ModConfig.Type.SERVER, FactionConfig.SPEC, "huntik-factions-server.toml");
        container.registerConfig(ModConfig.Type.SERVER, SeekerAiConfig.SPEC, "huntik-seekerai-server.toml");
        container.registerConfig(ModConfig.Type.SERVER, FoundationTradeConfig.SPEC, "huntik-foundation-trade-server.toml");

        // Each registrar receives the same bus and attaches its own deferred entries there. Those
        // entries are created later, in the registry phase, not inside this constructor.
        ModAttachments.register(modBus);
        ModBlocks.register(modBus);
        ModBlockEntities.register(modBus);
        ModNetwork.register(modBus);
        ModItems.register(modBus);
        ModMenuTypes.register(modBus);
        ModEntities.register(modBus);
        ModSounds.register(modBus);
        ModVillagers.register(modBus);
        ModEffects.register(modBus);
        ModNpcEntities.register(modBus);
        ModWorldgen.register(modBus);
        PoseidonRegistry.register(modBus);
        CottageBlocks.register(modBus);
        AtlantisRegistry.register(modBus);
        NefertitiRegistry.register(modBus);
        LancelotRegistry.register(modBus);
        BatalhaRegistry.register(modBus);
        JoaninaRegistry.register(modBus);
        AmazonRegistry.register(modBus);
        ThorRegistry.register(modBus);
        KlausRegistry.register(modBus);
        NostradamusRegistry.register(modBus);
        NewgrangeRegistry.register(modBus);
        // HuntikCriteria.register attaches the register holding the "flag" advancement trigger.
        // Without it, every HuntikCriteria.fire call made by the advancement tracker would fail
        // when it resolves FLAG.
        ModCreativeTabs.register(modBus);
        HuntikCriteria.register(modBus);
    }
}
