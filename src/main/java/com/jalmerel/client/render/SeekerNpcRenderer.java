/*
 * Renders seeker NPCs on a player-style model in normal or slim arms, with a fixed stack of
 * equipment and effect layers. The skin is chosen per entity from a priority chain. A synced human
 * skin index is checked first, then a long run of named flags, then a random-looking but stable
 * pick for group variants based on the UUID. The last step is a per-faction variant table. Downed
 * seekers that are not sleeping are laid on their side by an extra rotation after the normal
 * setup.
 */
package com.jalmerel.client.render;

import com.jalmerel.client.ArmorforgeShieldLayer;
import com.jalmerel.client.HyperstrideLegLayer;
import com.jalmerel.client.OvermodeVeinLayer;
import com.jalmerel.client.fx.CatalogBodyLayer;
import com.jalmerel.npc.SeekerFaction;
import com.jalmerel.npc.SeekerNpcEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.resources.ResourceLocation;

public class SeekerNpcRenderer extends MobRenderer<SeekerNpcEntity, PlayerModel<SeekerNpcEntity>> {
    /**
     * Every seeker texture below sits under this folder in the same fixed namespace. Human skins
     * use a separate folder built in getTextureLocation.
     */
    private static final String ROOT = "textures/entity/seeker/";
    private static final ResourceLocation SOPHIE_TEXTURE = ResourceLocation.fromNamespaceAndPath("huntik", ROOT + "sophie_casterwill.png");
    private static final ResourceLocation RASSIMOV_TEXTURE = ResourceLocation.fromNamespaceAndPath("huntik", ROOT + "rassimov.png");
    private static final ResourceLocation ORGANIZATION_SUIT_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("huntik", ROOT + "organization_suit.png");
    private static final ResourceLocation ENFORCER_SUIT_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("huntik", ROOT + "organization_enforcer_suit.png");
    private static final ResourceLocation DESERT_SEEKER_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("huntik", ROOT + "organization_desert_seeker.png");
    private static final ResourceLocation PHARAOH_SUIT_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("huntik", ROOT + "organization_pharaoh_suit.png");
    private static final ResourceLocation CASTERWILL_HUNTER_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("huntik", ROOT + "casterwill_hunter.png");
    private static final ResourceLocation TANTRAS_TEXTURE = ResourceLocation.fromNamespaceAndPath("huntik", ROOT + "tantras.png");
    private static final ResourceLocation KIEL_TEXTURE = ResourceLocation.fromNamespaceAndPath("huntik", ROOT + "kiel.png");
    private static final ResourceLocation HIPPOLYTA_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("huntik", ROOT + "hippolyta.png");
    private static final ResourceLocation THOR_ELDER_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("huntik", ROOT + "thor_elder.png");
    private static final ResourceLocation THOR_SUIT_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("huntik", ROOT + "thor_suit012.png");
    /**
     * Guardians pick one of these three by UUID hash, so a given entity keeps the same look across
     * reloads and clients.
     */
    private static final ResourceLocation[] THOR_GUARDIAN_TEXTURES = {
            ResourceLocation.fromNamespaceAndPath("huntik", ROOT + "thor_guardian_0.png"),
            ResourceLocation.fromNamespaceAndPath("huntik", ROOT + "thor_guardian_1.png"),
            ResourceLocation.fromNamespaceAndPath("huntik", ROOT + "thor_guardian_2.png")
    };
    private static final ResourceLocation[] AMAZON_TEXTURES = {
            ResourceLocation.fromNamespaceAndPath("huntik", ROOT + "amazon_warrior_0.png"),
            ResourceLocation.fromNamespaceAndPath("huntik", ROOT + "amazon_warrior_1.png"),
            ResourceLocation.fromNamespaceAndPath("huntik", ROOT + "amazon_warrior_2.png")
    };
    private static final ResourceLocation GRIER_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("huntik", ROOT + "grier.png");
    private static final ResourceLocation KLAUS_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("huntik", ROOT + "klaus.png");
    private static final ResourceLocation PROFESSOR_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("huntik", ROOT + "professor.png");
    private static final ResourceLocation ZALIA_MOON_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("huntik", ROOT + "zalia_moon.png");
    private static final ResourceLocation DEN_FEARS_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("huntik", ROOT + "den_fears.png");
    private static final ResourceLocation LOK_LAMBERT_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("huntik", ROOT + "lok_lambert.png");
    private static final ResourceLocation HARRISON_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("huntik", ROOT + "harrison_fears.png");
    private static final ResourceLocation WIND_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("huntik", ROOT + "wind.png");
    private static final ResourceLocation SHAUNA_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("huntik", ROOT + "shauna.png");
    private static final ResourceLocation SCARLET_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("huntik", ROOT + "scarlet_byrne.png");
    /**
     * Maps each faction to its variant textures, and the last fallback in getTextureLocation
     * indexes into these arrays. A faction needs an entry here for that lookup to return an array.
     */
    private static final Map<SeekerFaction, ResourceLocation[]> TEXTURES = new EnumMap<>(SeekerFaction.class);
    static {
        TEXTURES.put(SeekerFaction.BLOOD_SPIRAL, new ResourceLocation[] {
                ResourceLocation.fromNamespaceAndPath("huntik", ROOT + "blood_spiral_seeker.png") });
        // The only faction with two variants besides CASTERWILL. Variant 0 selects the first, and
        // any higher variant selects the second.
        TEXTURES.put(SeekerFaction.ORGANIZATION, new ResourceLocation[] {
                ResourceLocation.fromNamespaceAndPath("huntik", ROOT + "organization_redcap.png"),
                ResourceLocation.fromNamespaceAndPath("huntik", ROOT + "organization_strix.png") });
        // Independent seekers always use Lok's texture, whatever their variant.
        TEXTURES.put(SeekerFaction.INDEPENDENT, new ResourceLocation[] { LOK_LAMBERT_TEXTURE });
        TEXTURES.put(SeekerFaction.CASTERWILL, new ResourceLocation[] {
                ResourceLocation.fromNamespaceAndPath("huntik", ROOT + "casterwill_sabriel.png"),
                ResourceLocation.fromNamespaceAndPath("huntik", ROOT + "casterwill_icarus.png") });
        TEXTURES.put(SeekerFaction.DANTE, new ResourceLocation[] {
                ResourceLocation.fromNamespaceAndPath("huntik", ROOT + "dante_vale.png") });
        TEXTURES.put(SeekerFaction.PROFESSOR_CASTLE_GUARD, new ResourceLocation[] {
                ResourceLocation.fromNamespaceAndPath("huntik", ROOT + "professor_castle_guard.png") });
    }

    public SeekerNpcRenderer(EntityRendererProvider.Context context) { this(context, false); }
    /**
     * slim selects the slim-arm player layer, and the same flag is passed on to
     * CeremonyPlayerModel.
     */
    public SeekerNpcRenderer(EntityRendererProvider.Context context, boolean slim) {
        super(context, new CeremonyPlayerModel(context.bakeLayer(slim
                ? ModelLayers.PLAYER_SLIM
                : ModelLayers.PLAYER), slim), 0.5f);
        // Layers render in the order they are added here, so the held item comes first and the
        // cloak last. A later layer is drawn over an earlier one where they overlap.
        addLayer(new ItemInHandLayer<>(this, context.getItemInHandRenderer()));
        addLayer(new CeremonialArmorLayer(this, context)); addLayer(new HyperstrideLegLayer<>(this));
        addLayer(new OvermodeVeinLayer<>(this));
        addLayer(new ArmorforgeShieldLayer<>(this));
        addLayer(new CatalogBodyLayer<>(this));
        addLayer(new ThorCloakLayer(this));
    }

    /**
     * The pose is applied after the standard rotations, so it stacks on the body yaw and any
     * built-in death or sleep handling.
     */
    @Override protected void setupRotations(SeekerNpcEntity entity, PoseStack pose, float age, float yaw, float partial, float scale) {
        super.setupRotations(entity, pose, age, yaw, partial, scale);
        // Sleeping seekers are skipped, so the sleep pose is not rotated a second time.
        if (entity.isDownedSynced() && !entity.isSleeping()) {
            // The lift is scaled with the entity so that larger or smaller seekers stay at ground
            // level. The 90° yaw and -85° roll then lay the body almost flat on its side.
            pose.translate(0f, 0.15f * scale, 0f);
            pose.mulPose(Axis.YP.rotationDegrees(90f));
            pose.mulPose(Axis.ZP.rotationDegrees(-85f));
        }
    }


    @Override public void render(SeekerNpcEntity entity, float yaw, float partial, PoseStack pose, MultiBufferSource buffers, int light) {
        // Visibility is reset on every frame before the base renderer runs, so any model part
        // hidden earlier is drawn again for this entity.
        this.model.setAllVisible(true);
        super.render(entity, yaw, partial, pose, buffers, light);
    }

    /**
     * The first matching check wins, so the order sets priority. A seeker flagged both as a named
     * character and as a suit wearer gets whichever check comes earlier. A human skin index of 3
     * gives the path "textures/entity/human/skin_3.png".
     */
    @Override public ResourceLocation getTextureLocation(SeekerNpcEntity seeker) {
        // A synced skin index (civilian-origin companions and humans) is worn before any flag.
        if (seeker.humanSkin() >= 0) return ResourceLocation.fromNamespaceAndPath("huntik",
                "textures/entity/human/skin_" + seeker.humanSkin() + ".png");
        if (seeker.isSophie()) return SOPHIE_TEXTURE;
        if (seeker.isRassimov()) return RASSIMOV_TEXTURE;
        if (seeker.isOrganizationSuit()) return ORGANIZATION_SUIT_TEXTURE;
        if (seeker.isEnforcerSuit()) return ENFORCER_SUIT_TEXTURE;
        if (seeker.isDesertSeeker()) return DESERT_SEEKER_TEXTURE;
        // Two different flags share one texture.
        if (seeker.isPharaohSuit() || seeker.isBonelasherSuit()) return PHARAOH_SUIT_TEXTURE;
        if (seeker.isCasterwillHunter()) return CASTERWILL_HUNTER_TEXTURE;
        if (seeker.isTantras()) return TANTRAS_TEXTURE;
        if (seeker.isKiel()) return KIEL_TEXTURE;
        if (seeker.isGrier()) return GRIER_TEXTURE;
        if (seeker.isKlaus()) return KLAUS_TEXTURE;
        if (seeker.isProfessor()) return PROFESSOR_TEXTURE;
        if (seeker.isZaliaMoon()) return ZALIA_MOON_TEXTURE;
        if (seeker.isDenFears()) return DEN_FEARS_TEXTURE;
        if (seeker.isLokLambert()) return LOK_LAMBERT_TEXTURE;
        if (seeker.isScarlet()) return SCARLET_TEXTURE;
        if (seeker.isShauna()) return SHAUNA_TEXTURE;
        if (seeker.isWind()) return WIND_TEXTURE;
        if (seeker.isHarrison()) return HARRISON_TEXTURE;
        if (seeker.isHippolyta()) return HIPPOLYTA_TEXTURE;
        // floorMod keeps the index non-negative for negative hash codes: a hash of -7 with 3
        // textures gives index 2, where % would give -1.
        if (seeker.isAmazon()) return AMAZON_TEXTURES[Math.floorMod(seeker.getUUID().hashCode(), AMAZON_TEXTURES.length)];
        if (seeker.isThorElder()) return THOR_ELDER_TEXTURE;
        if (seeker.isThorSuit()) return THOR_SUIT_TEXTURE;
        // Uses the same UUID-hash selection as the amazon variants, over the three guardian
        // textures.
        if (seeker.isThorGuardian()) return THOR_GUARDIAN_TEXTURES[Math.floorMod(seeker.getUUID().hashCode(),
                THOR_GUARDIAN_TEXTURES.length)];
        // Reached only when no human skin and no named flag applies. From here on the texture
        // depends on faction and variant alone.
        ResourceLocation[] variants = TEXTURES.get(seeker.faction());
        // Single-entry factions ignore the variant. Otherwise a variant above the table's end is
        // clamped down: variant 5 with two textures selects index 1.
        return variants.length == 1 || seeker.variant() == 0 ? variants[0]
                : variants[Math.min(seeker.variant(), variants.length - 1)];
    }
}
