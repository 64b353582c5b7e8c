/*
 * Registers every custom network payload of the mod with NeoForge, each with its wire codec and
 * receiving handler. register attaches onRegisterPayloads to the mod event bus. When
 * RegisterPayloadHandlersEvent fires, one registrar, keyed by the VERSION string, takes each
 * payload's TYPE id, STREAM_CODEC and handle method. playToClient entries are sent by the server
 * and handled on the client; playToServer entries go the other way. VERSION is computed once, when
 * the class is initialised, from an optional classpath resource.
 */
package com.jalmerel.network;

import com.jalmerel.companion.CompanionActionPayload;
import com.jalmerel.companion.CompanionSyncPayload;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class ModNetwork {

    // Payload protocol version, suffixed with the build stamp from
    // /huntik_build.txt when that resource is present and non-empty; the
    // registrar compares it between client and server and refuses to pair
    // with a mismatched install.
    private static final String VERSION = buildStamp();

    /**
     * Builds the version string from the optional stamp resource. A file holding "  42\n" trims to
     * "42" and gives "1-42". A missing resource, a file with only whitespace, or an IOException
     * while reading all give the plain "1". Because a stamped build never equals "1", a stamped
     * install and an unstamped one produce different versions.
     */
    private static String buildStamp() {
        // The leading slash resolves the path from the classpath root, not from this class's
        // package. try-with-resources accepts a null resource and skips close for it, so the null
        // check below is the only handling a missing file needs.
        try (InputStream in = ModNetwork.class.getResourceAsStream("/huntik_build.txt")) {
            if (in != null) {
                // The whole file is read as UTF-8 and trimmed, so a trailing newline or
                // surrounding spaces never become part of the version.
                String n = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
                // An empty string after trimming is treated like a missing file, so the result is
                // never "1-" with nothing after it.
                if (!n.isEmpty()) return "1-" + n;
            }
        } catch (IOException ignored) {
            // fall through to the base version
        }
        return "1";
    }

    /**
     * Not instantiable; everything here is static and reached through register.
     */
    private ModNetwork() {}

    /**
     * Must be called with the mod's own event bus before the payload registration event is posted;
     * a listener added after that point never runs, and none of the payloads below would be
     * registered. The event type comes from the parameter type of onRegisterPayloads.
     */
    public static void register(IEventBus modBus) {
        modBus.addListener(ModNetwork::onRegisterPayloads);
    }

    /**
     * Each call pairs a payload's TYPE id with its STREAM_CODEC, which writes and reads the
     * fields, and its static handle, which runs on the receiving side. A payload sent but not
     * registered here has no codec or handler on either side.
     */
    private static void onRegisterPayloads(RegisterPayloadHandlersEvent event) {
        // All payloads below share this one registrar, so they all carry the same VERSION.
        PayloadRegistrar registrar = event.registrar(VERSION);
        // playToClient: the server builds and sends this payload, and the client decodes it and
        // runs handle. Several payloads in this file use this direction to hand data to client
        // classes such as NecklaceClient, NeverlostClient and ClientPayloadHandler.
        registrar.playToClient(
                TelekinesisSyncPayload.TYPE,
                TelekinesisSyncPayload.STREAM_CODEC,
                TelekinesisSyncPayload::handle
        );
        registrar.playToClient(
                OpenHolotomePayload.TYPE,
                OpenHolotomePayload.STREAM_CODEC,
                OpenHolotomePayload::handle
        );
        registrar.playToClient(
                LockedAreasPayload.TYPE,
                LockedAreasPayload.STREAM_CODEC,
                LockedAreasPayload::handle
        );
        registrar.playToClient(
                PlacedBlocksPayload.TYPE,
                PlacedBlocksPayload.STREAM_CODEC,
                PlacedBlocksPayload::handle
        );
        // playToServer: the client sends and the server runs handle with values the client chose.
        // NecklaceCommandPayload's handler, for example, checks that the player is a ServerPlayer
        // and that its index is in range before acting.
        registrar.playToServer(
                QuickAccessPayload.TYPE,
                QuickAccessPayload.STREAM_CODEC,
                QuickAccessPayload::handle
        );
        registrar.playToServer(
                QuickAccessCreativePayload.TYPE,
                QuickAccessCreativePayload.STREAM_CODEC,
                QuickAccessCreativePayload::handle
        );
        registrar.playToServer(
                TitanAbilityPayload.TYPE,
                TitanAbilityPayload.STREAM_CODEC,
                TitanAbilityPayload::handle
        );
        registrar.playToServer(
                KipperinFlightInputPayload.TYPE,
                KipperinFlightInputPayload.STREAM_CODEC,
                KipperinFlightInputPayload::handle
        );
        registrar.playToServer(
                SwordBlockPayload.TYPE,
                SwordBlockPayload.STREAM_CODEC,
                SwordBlockPayload::handle
        );
        registrar.playToServer(
                OpenWillbladePayload.TYPE,
                OpenWillbladePayload.STREAM_CODEC,
                OpenWillbladePayload::handle
        );
        registrar.playToClient(
                HolotomeSyncPayload.TYPE,
                HolotomeSyncPayload.STREAM_CODEC,
                HolotomeSyncPayload::handle
        );
        // This one's codec works over RegistryFriendlyByteBuf rather than a plain ByteBuf, because
        // its text component needs registry access to encode; the registrar accepts both kinds of
        // codec.
        registrar.playToClient(
                NpcQuestDialoguePayload.TYPE,
                NpcQuestDialoguePayload.STREAM_CODEC,
                NpcQuestDialoguePayload::handle
        );
        registrar.playToServer(
                HolotomeActionPayload.TYPE,
                HolotomeActionPayload.STREAM_CODEC,
                HolotomeActionPayload::handle
        );
        registrar.playToClient(
                DanteOfferPayload.TYPE,
                DanteOfferPayload.STREAM_CODEC,
                DanteOfferPayload::handle
        );
        registrar.playToServer(
                DanteAcceptPayload.TYPE,
                DanteAcceptPayload.STREAM_CODEC,
                DanteAcceptPayload::handle
        );
        registrar.playToClient(
                PetrifyPayload.TYPE,
                PetrifyPayload.STREAM_CODEC,
                PetrifyPayload::handle
        );
        registrar.playToClient(
                ScarletDialoguePayload.TYPE,
                ScarletDialoguePayload.STREAM_CODEC,
                ScarletDialoguePayload::handle
        );
        registrar.playToServer(
                ScarletActionPayload.TYPE,
                ScarletActionPayload.STREAM_CODEC,
                ScarletActionPayload::handle
        );
        registrar.playToServer(
                SpendStatPayload.TYPE,
                SpendStatPayload.STREAM_CODEC,
                SpendStatPayload::handle
        );
        registrar.playToClient(
                HyperstrideStatePayload.TYPE,
                HyperstrideStatePayload.STREAM_CODEC,
                HyperstrideStatePayload::handle
        );
        registrar.playToClient(
                HonorguardStatePayload.TYPE,
                HonorguardStatePayload.STREAM_CODEC,
                HonorguardStatePayload::handle
        );
        registrar.playToClient(
                HonorguardImpactPayload.TYPE,
                HonorguardImpactPayload.STREAM_CODEC,
                HonorguardImpactPayload::handle
        );
        registrar.playToClient(
                SpellAuraPayload.TYPE,
                SpellAuraPayload.STREAM_CODEC,
                SpellAuraPayload::handle
        );
        registrar.playToClient(
                SpellFxPayload.TYPE,
                SpellFxPayload.STREAM_CODEC,
                SpellFxPayload::handle
        );
        registrar.playToClient(
                SpellCastPayload.TYPE,
                SpellCastPayload.STREAM_CODEC,
                SpellCastPayload::handle
        );
        registrar.playToClient(
                SwordBlockStatePayload.TYPE,
                SwordBlockStatePayload.STREAM_CODEC,
                SwordBlockStatePayload::handle
        );
        // CompanionSyncPayload, like CompanionActionPayload at the end of this method, comes from
        // the companion package and is imported explicitly. All the other payloads live in this
        // package.
        registrar.playToClient(
                CompanionSyncPayload.TYPE,
                CompanionSyncPayload.STREAM_CODEC,
                CompanionSyncPayload::handle
        );
        registrar.playToClient(
                FactionSyncPayload.TYPE,
                FactionSyncPayload.STREAM_CODEC,
                FactionSyncPayload::handle
        );
        registrar.playToClient(
                FactionTagsPayload.TYPE,
                FactionTagsPayload.STREAM_CODEC,
                FactionTagsPayload::handle
        );
        registrar.playToServer(
                FactionActionPayload.TYPE,
                FactionActionPayload.STREAM_CODEC,
                FactionActionPayload::handle
        );
        registrar.playToClient(
                MindroneFeedStatePayload.TYPE,
                MindroneFeedStatePayload.STREAM_CODEC,
                MindroneFeedStatePayload::handle
        );
        registrar.playToClient(
                CastleMusicPayload.TYPE,
                CastleMusicPayload.STREAM_CODEC,
                CastleMusicPayload::handle
        );
        registrar.playToClient(
                HeartStatePayload.TYPE,
                HeartStatePayload.STREAM_CODEC,
                HeartStatePayload::handle
        );
        // The codec for these signals writes at most 16 entries and reads at most 16.
        registrar.playToClient(
                NeverlostSignalsPayload.TYPE,
                NeverlostSignalsPayload.STREAM_CODEC,
                NeverlostSignalsPayload::handle
        );
        registrar.playToServer(
                SceptreScanPayload.TYPE,
                SceptreScanPayload.STREAM_CODEC,
                SceptreScanPayload::handle
        );
        // The state payload for the necklace goes to the client. Its counterpart,
        // NecklaceCommandPayload, is registered further down with playToServer.
        registrar.playToClient(
                NecklaceStatePayload.TYPE,
                NecklaceStatePayload.STREAM_CODEC,
                NecklaceStatePayload::handle
        );
        registrar.playToClient(
                NullifierControlFxPayload.TYPE,
                NullifierControlFxPayload.STREAM_CODEC,
                NullifierControlFxPayload::handle
        );
        registrar.playToClient(
                JournalOpenPayload.TYPE,
                JournalOpenPayload.STREAM_CODEC,
                JournalOpenPayload::handle
        );
        registrar.playToServer(
                JournalActionPayload.TYPE,
                JournalActionPayload.STREAM_CODEC,
                JournalActionPayload::handle
        );
        registrar.playToClient(
                MjolnirStatePayload.TYPE,
                MjolnirStatePayload.STREAM_CODEC,
                MjolnirStatePayload::handle
        );
        registrar.playToClient(
                MjolnirShakePayload.TYPE,
                MjolnirShakePayload.STREAM_CODEC,
                MjolnirShakePayload::handle
        );
        registrar.playToClient(
                JumpscarePayload.TYPE,
                JumpscarePayload.STREAM_CODEC,
                JumpscarePayload::handle
        );
        registrar.playToClient(
                ScryingViewPayload.TYPE,
                ScryingViewPayload.STREAM_CODEC,
                ScryingViewPayload::handle
        );
        registrar.playToClient(
                ProphecySyncPayload.TYPE,
                ProphecySyncPayload.STREAM_CODEC,
                ProphecySyncPayload::handle
        );
        // Client-chosen Dominion command: an index into NullifierDominion.Command, or END.
        registrar.playToServer(
                NecklaceCommandPayload.TYPE,
                NecklaceCommandPayload.STREAM_CODEC,
                NecklaceCommandPayload::handle
        );
        registrar.playToServer(
                MindroneActionPayload.TYPE,
                MindroneActionPayload.STREAM_CODEC,
                MindroneActionPayload::handle
        );
        registrar.playToClient(
                EarthshakerFxPayload.TYPE,
                EarthshakerFxPayload.STREAM_CODEC,
                EarthshakerFxPayload::handle
        );
        registrar.playToClient(
                TaoFxPayload.TYPE,
                TaoFxPayload.STREAM_CODEC,
                TaoFxPayload::handle
        );
        registrar.playToClient(
                ThornVinePayload.TYPE,
                ThornVinePayload.STREAM_CODEC,
                ThornVinePayload::handle
        );
        registrar.playToClient(
                GleipnirRopePayload.TYPE,
                GleipnirRopePayload.STREAM_CODEC,
                GleipnirRopePayload::handle
        );
        registrar.playToClient(
                KopeshFxPayload.TYPE,
                KopeshFxPayload.STREAM_CODEC,
                KopeshFxPayload::handle
        );
        registrar.playToClient(
                PsikofenFxPayload.TYPE,
                PsikofenFxPayload.STREAM_CODEC,
                PsikofenFxPayload::handle
        );
        registrar.playToClient(
                DarkPharaohFxPayload.TYPE,
                DarkPharaohFxPayload.STREAM_CODEC,
                DarkPharaohFxPayload::handle
        );
        registrar.playToClient(
                LusiadasOpenPayload.TYPE,
                LusiadasOpenPayload.STREAM_CODEC,
                LusiadasOpenPayload::handle
        );
        registrar.playToServer(
                LusiadasActionPayload.TYPE,
                LusiadasActionPayload.STREAM_CODEC,
                LusiadasActionPayload::handle
        );
        registrar.playToClient(
                GuardianAnchorStatePayload.TYPE,
                GuardianAnchorStatePayload.STREAM_CODEC,
                GuardianAnchorStatePayload::handle
        );
        registrar.playToServer(
                GuardianAnchorActionPayload.TYPE,
                GuardianAnchorActionPayload.STREAM_CODEC,
                GuardianAnchorActionPayload::handle
        );
        registrar.playToClient(
                GuardianRadiusPayload.TYPE,
                GuardianRadiusPayload.STREAM_CODEC,
                GuardianRadiusPayload::handle
        );
        registrar.playToClient(
                GuardianOverviewPayload.TYPE,
                GuardianOverviewPayload.STREAM_CODEC,
                GuardianOverviewPayload::handle
        );
        // The last registration. A new payload needs its own entry in this method, in the
        // direction it travels, before it can be sent.
        registrar.playToServer(
                CompanionActionPayload.TYPE,
                CompanionActionPayload.STREAM_CODEC,
                CompanionActionPayload::handle
        );
    }
}
