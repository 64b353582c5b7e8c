package com.jalmerel.client.render;

import com.jalmerel.titan.gaze.Petrification;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.player.Input;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;

/**
 * Petrification, client side: petrified entities are re-rendered with a stone texture and a
 * {@link Grey grey} tint, and a petrified local player loses all movement input.
 */
@EventBusSubscriber(modid = "huntik", value = Dist.CLIENT)
public final class StoneRender {

    private StoneRender() {
    }

    private static final ResourceLocation STONE =
        ResourceLocation.withDefaultNamespace("textures/block/stone.png");

    /**
     * Set while this class re-renders a petrified entity, so the Pre event that render fires again
     * is let through rather than cancelled once more.
     */
    private static boolean drawing;

    /** Is this one of our statues. */
    public static boolean petrified(LivingEntity entity) {
        return Petrification.isPetrified(entity);
    }

    /**
     * Reroutes every entity-format quad buffer, except glint and outline passes, to the stone
     * texture with a grey tint; everything else passes through unchanged.
     */
    public static MultiBufferSource stone(MultiBufferSource original) {
        // Glint and outline passes keep their own buffers, so enchantment shimmer and glowing
        // outlines still show over the stone.
        return renderType -> {
            VertexFormat.Mode mode = renderType.mode();
            if (renderType.format() == DefaultVertexFormat.NEW_ENTITY
                && mode == VertexFormat.Mode.QUADS
                && !renderType.toString().contains("glint")
                && !renderType.toString().contains("outline")) {
                // entityCutoutNoCull keeps the cutout transparency of the entity's own texture
                // layout while sampling stone at the same UVs.
                return new Grey(original.getBuffer(RenderType.entityCutoutNoCull(STONE)));
            }
            return original.getBuffer(renderType);
        };
    }

    /** Statues don't last reconnects. */
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Both maps are cleared together; a start time left behind would alter the grow-in of a
        // later petrification of a reused entity id.
        Petrification.CLIENT.clear();
        Petrification.CLIENT_START.clear();
    }

    /** Every movement input of a petrified player is cleared. */
    @SubscribeEvent
    public static void onInput(MovementInputUpdateEvent event) {
        // Only a petrified player is affected; otherwise input passes unchanged.
        if (!petrified(event.getEntity())) {
            return;
        }
        Input input = event.getInput();
        input.forwardImpulse = 0;
        input.leftImpulse = 0;
        // Both the impulses and the key flags are cleared, since the flags drive other behaviour
        // such as sprinting and sneaking.
        input.right = false;
        input.left = false;
        input.down = false;
        input.up = false;
        input.jumping = false;
        input.shiftKeyDown = false;
    }

    /** Cancels the normal render of a petrified entity and renders it again in stone. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onRender(RenderLivingEvent.Pre event) {
        if (drawing) {
            return; // our own nested render
        }
        if (petrified(event.getEntity())) {
            // Cancelled before re-rendering so the normal textured draw never happens.
            event.setCanceled(true);
            drawing = true;
            try {
                LivingEntity e = event.getEntity();
                event.getRenderer().render(e, e.getYRot(), event.getPartialTick(),
                    event.getPoseStack(), stone(event.getMultiBufferSource()),
                    event.getPackedLight());
            } finally {
                // Reset in finally so an exception in the nested render cannot leave the flag on
                // and let every later petrified entity draw normally.
                drawing = false;
            }
        }
    }

    /**
     * Forces the stone colour while delegating everything else — position, UV, overlay, light
     * and normal — to the buffer underneath.
     */
    private record Grey(VertexConsumer delegate) implements VertexConsumer {
        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            this.delegate.addVertex(x, y, z);
            return this;
        }

        /** The grey, keeping only the alpha. */
        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            // The incoming colour is dropped, so every vertex gets the same tint whatever the
            // model supplied.
            this.delegate.setColor(0xC4, 0xC4, 0xBE, alpha);
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            this.delegate.setUv(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            this.delegate.setUv1(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            this.delegate.setUv2(u, v);
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            this.delegate.setNormal(x, y, z);
            return this;
        }
    }
}
