/*
 * Picks one of four drawing paths for each spell projectile frame, chosen in order by energy
 * style, Bladewave, enum position past TARGETFIND, and then a SpellBolts attempt. Only when
 * SpellBolts declines or fails is the carried item drawn as a camera-facing model. Each drawing
 * path ends by calling the base EntityRenderer.render. The newer spells are built in
 * renderCatalogue from FxGeometry primitives, which work in local space around the projectile and
 * use the clock made from tickCount plus partialTick.
 */
package com.jalmerel.client.render;

import com.jalmerel.client.BladewaveBladeRenderer;
import com.jalmerel.client.fx.FxGeometry;
import com.jalmerel.entity.SpellProjectileEntity;
import com.jalmerel.item.SpellItem;
import com.jalmerel.spell.SpellDefinition;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/**
 * Draws a spell projectile in flight. Bladewave uses its own blade renderer, the spells past
 * {@code TARGETFIND} get hand-built glow geometry, and the rest are drawn by {@link SpellBolts}
 * or, failing that, as a camera-facing item model.
 */
public final class SpellProjectileRenderer extends EntityRenderer<SpellProjectileEntity> {

    /**
     * Shared stack shown when the projectile carries no item, so the fallback never draws an empty
     * stack.
     */
    private static final ItemStack PLACEHOLDER_ITEM = new ItemStack(Items.AMETHYST_SHARD);

    private final ItemRenderer itemRenderer;

    public SpellProjectileRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.itemRenderer = context.getItemRenderer();
        // Radius of the shadow the entity renderer casts under the projectile.
        this.shadowRadius = 0.15F;
    }

    @Override
    public void render(SpellProjectileEntity projectile, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // Only the default energy style is drawn by this renderer.
        if (projectile.energyStyle() != 0) {
            // This return also skips super.render, so a projectile with another style gets nothing
            // from this renderer at all.
            return;
        }
        if (projectile.spell() == SpellDefinition.BLADEWAVE) {
            BladewaveBladeRenderer.render(projectile, partialTick, poseStack, buffer);
            super.render(projectile, entityYaw, partialTick, poseStack, buffer, packedLight);
            return;
        }
        // The newer spells are drawn from hand-built geometry.
        if (projectile.spell().ordinal() > SpellDefinition.TARGETFIND.ordinal()) {
            renderCatalogue(projectile, partialTick, poseStack, buffer, packedLight);
            super.render(projectile, entityYaw, partialTick, poseStack, buffer, packedLight);
            return;
        }
        // SpellBolts draws the projectile when it carries no item or a spell item; any other
        // item, or a failed draw, falls back to the item model below.
        ItemStack carried = projectile.getItem();
        // The && short-circuits, so SpellBolts.draw is not called for a projectile carrying some
        // other item; its boolean result decides whether the fallback runs.
        if ((carried.isEmpty() || carried.getItem() instanceof SpellItem)
                && SpellBolts.draw(projectile, partialTick, poseStack, buffer,
                    this.entityRenderDispatcher.camera.getPosition())) {
            super.render(projectile, entityYaw, partialTick, poseStack, buffer, packedLight);
            return;
        }
        poseStack.pushPose();
        // Per-spell item size; for example a DARKWAVE projectile's model is drawn at 0.48 of its
        // normal size.
        float scale = switch (projectile.spell()) {
            case AUGERFROST -> 0.32F;
            case NULLCURSE -> 0.38F;
            case DARKWAVE -> 0.48F;
            case BOLTFLARE -> 0.28F;
            case RAYPULSE -> 0.24F;
            default -> 0.28F;
        };
        poseStack.scale(scale, scale, scale);
        // Rotating by the camera orientation after scaling turns the item model to face the
        // viewer.
        poseStack.mulPose(this.entityRenderDispatcher.cameraOrientation());
        ItemStack shown = projectile.getItem();
        if (shown.isEmpty()) {
            shown = PLACEHOLDER_ITEM;
        }
        // The item is lit at full brightness regardless of packedLight, and the entity id is
        // passed as the model's seed.
        this.itemRenderer.renderStatic(shown, ItemDisplayContext.GROUND, FxGeometry.FULL_BRIGHT,
            OverlayTexture.NO_OVERLAY, poseStack, buffer, projectile.level(), projectile.getId());
        // Popping before super.render keeps the scale and camera rotation off the base render.
        poseStack.popPose();
        super.render(projectile, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    /**
     * Hand-built geometry for the newer spells, in local space around the projectile; only the
     * tumbling block moves the pose.
     */
    private void renderCatalogue(SpellProjectileEntity projectile, float partialTick,
                                 PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        SpellDefinition spell = projectile.spell();
        int core = spell.auraColor();
        Vec3 velocity = projectile.getDeltaMovement();
        // A near-zero velocity (squared length under 1.0E-6) would make normalize unreliable, so a
        // resting projectile points along +Z instead.
        Vec3 dir = velocity.lengthSqr() < 1.0E-6 ? new Vec3(0, 0, 1) : velocity.normalize();
        // Ticks plus the frame fraction give a smooth time value that drives every spin, pulse and
        // streak below.
        float clock = projectile.tickCount + partialTick;
        VertexConsumer glow = buffer.getBuffer(FxGeometry.glow());
        // The pose is already at the projectile, so local geometry is built around the zero
        // vector.
        Vec3 origin = Vec3.ZERO;

        switch (spell) {
            // ---- A blade shard along the flight direction, with a glow shell and a trailing
            //      streak. The shadow spells use the dark pass for the blade. ----
            case BLADESTORM, SHADOWKNIFE, SHADOWPOINT -> {
                PoseStack.Pose pose = poseStack.last();
                boolean dark = spell != SpellDefinition.BLADESTORM;
                double len = spell == SpellDefinition.SHADOWPOINT ? 0.9 : 0.65;
                // The blade spans exactly len, split 60/40 about the centre; for len 0.65 the tip
                // sits 0.39 ahead and the tail 0.26 behind.
                Vec3 tip = dir.scale(len * 0.6);
                Vec3 tail = dir.scale(-len * 0.4);
                VertexConsumer bladeBuf = dark ? buffer.getBuffer(FxGeometry.dark()) : glow;
                int bladeArgb = dark ? FxGeometry.argb(0xEB, 0x0C0614) : FxGeometry.scaled(core, 1.0F);
                FxGeometry.shard(bladeBuf, pose, tail, tip, 0.09, bladeArgb, FxGeometry.FULL_BRIGHT);
                VertexConsumer luminous = buffer.getBuffer(FxGeometry.glow());
                // The glow shell is slightly longer at both ends and wider (0.13 against 0.09), so
                // it encloses the blade drawn just before.
                FxGeometry.shard(luminous, pose, tail.scale(1.05), tip.scale(1.08), 0.13,
                    FxGeometry.scaled(core, 0.55F), FxGeometry.FULL_BRIGHT);
                // The streak runs 0.9 back from the tail, and its last argument is derived from
                // the clock so it animates over time.
                FxGeometry.line(luminous, pose, tail, tail.subtract(dir.scale(0.9)),
                    0.12F, FxGeometry.scaled(core, 0.35F), 3, -clock * 0.1F);
            }
            // ---- A tumbling magma block with a glowing trail. ----
            case ROCKFORCE -> {
                poseStack.pushPose();
                poseStack.mulPose(Axis.YP.rotationDegrees(clock * 17.0F));
                poseStack.mulPose(Axis.XP.rotationDegrees(clock * 11.0F));
                poseStack.scale(0.7F, 0.7F, 0.7F);
                // renderSingleBlock draws a block from 0 to 1 on each axis, so shifting by half
                // centres it on the projectile and the tumble spins it about its middle.
                poseStack.translate(-0.5F, -0.5F, -0.5F);
                Minecraft.getInstance().getBlockRenderer().renderSingleBlock(
                    Blocks.MAGMA_BLOCK.defaultBlockState(),
                    poseStack, buffer, FxGeometry.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
                // Popping here keeps the spin and scale off the trail, which follows the flight
                // direction.
                poseStack.popPose();
                PoseStack.Pose pose = poseStack.last();
                FxGeometry.line(buffer.getBuffer(FxGeometry.glow()), pose, origin,
                    dir.scale(-1.6), 0.6F, FxGeometry.scaled(0xFF6A1A, 0.5F), 4, -clock * 0.08F);
            }
            // ---- A pulsing swirl disc facing the camera, a bright core and a short trail. ----
            default -> {
                PoseStack.Pose pose = poseStack.last();
                // The sine keeps pulse between 0.7 and 1.0, so the swirl radius below swings
                // between 0.224 and 0.32.
                float pulse = 0.85F + 0.15F * Mth.sin(clock * 0.6F);
                // clock minus tickCount is just partialTick, so this is the interpolated position
                // seen from the camera, used to turn both discs toward the viewer.
                Vec3 fromCamera = projectile.getPosition(clock - projectile.tickCount)
                    .subtract(this.entityRenderDispatcher.camera.getPosition());
                FxGeometry.disc(buffer.getBuffer(FxGeometry.swirl()), pose, origin, fromCamera,
                    0.32 * pulse, FxGeometry.scaled(core, 1.0F), FxGeometry.scaled(core, 0.0F),
                    clock * 0.3F, 2);
                VertexConsumer luminous = buffer.getBuffer(FxGeometry.glow());
                FxGeometry.disc(luminous, pose, origin, fromCamera, 0.14,
                    FxGeometry.scaled(0xFFFFFF, 0.9F), FxGeometry.scaled(core, 0.4F), 0.0F, 1);
                FxGeometry.line(luminous, pose, origin, dir.scale(-0.9), 0.22F,
                    FxGeometry.scaled(core, 0.4F), 3, -clock * 0.1F);
            }
        }
    }

    @Override
    public ResourceLocation getTextureLocation(SpellProjectileEntity entity) {
        // The block atlas is returned for every projectile.
        return InventoryMenu.BLOCK_ATLAS;
    }
}
