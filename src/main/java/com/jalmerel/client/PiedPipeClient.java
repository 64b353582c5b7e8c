package com.jalmerel.client;

import com.jalmerel.item.PiedPipeItem;
import com.jalmerel.registry.ModSounds;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

/**
 * Client-side presentation for the Pied Piper's Pipe: the raised arms, the faster movement while playing,
 * the looping sound, and the pipe held to the mouth.
 */
@EventBusSubscriber(modid = "huntik", value = Dist.CLIENT)
public final class PiedPipeClient {
    /** The playing sound of each player, by entity id. */
    private static final Map<Integer, PipeSound> SOUNDS = new HashMap<>();
    /**
     * This scale is applied in both third-person and first-person rendering by drawPipe.
     */
    private static final float PIPE_SCALE = 0.30f; // scale of the rendered pipe model

    private PiedPipeClient() {
    }

    public static IClientItemExtensions itemExtensions() {
        return new IClientItemExtensions() {
        };
    }

    // --- activation ---------------------------------------------------------------------------------------

    public static boolean raised(LivingEntity entity) {
        return entity.isUsingItem() && entity.getUseItem().getItem() instanceof PiedPipeItem;
    }

    /** 0 → down, 1 → fully raised, animated over the first 8 usage ticks. {@code partial} is the frame partial. */
    public static float raise(LivingEntity entity, float partial) {
        if (!raised(entity)) {
            return 0;
        }
        // For example, 4 ticks plus a partial of 0.5 gives 0.5625; after 8 ticks this stays at 1.
        return Mth.clamp((entity.getTicksUsingItem() + partial) / 8f, 0, 1);
    }

    // --- sound --------------------------------------------------------------------------------------------

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Leaving the world drops every tracked sound, so no entity ids carry over into the next
        // level.
        if (minecraft.level == null) {
            SOUNDS.clear();
            return;
        }
        // Stopped sounds are removed first, so the loop below can start a new sound for a player
        // who raises the pipe again.
        SOUNDS.values().removeIf(AbstractTickableSoundInstance::isStopped);
        for (Player player : minecraft.level.players()) {
            // The sound starts only once the raise animation has finished (8 ticks, matching
            // raise), and the map key keeps it to one sound per player.
            if (raised(player) && player.getTicksUsingItem() >= 8 && !SOUNDS.containsKey(player.getId())) {
                PipeSound sound = new PipeSound(player);
                SOUNDS.put(player.getId(), sound);
                minecraft.getSoundManager().play(sound);
            }
        }
    }

    private static final class PipeSound extends AbstractTickableSoundInstance {
        private final Player player;

        PipeSound(Player player) {
            super(ModSounds.PIED_PIPE.get(), SoundSource.PLAYERS, SoundInstance.createUnseededRandom());
            this.player = player;
            this.looping = true;
            this.delay = 0;
            this.volume = 1.0f;
            this.x = player.getX();
            this.y = player.getEyeY();
            this.z = player.getZ();
        }

        @Override
        public void tick() {
            // The sound stops itself once the player is gone or lowers the pipe; the client tick
            // then removes it from SOUNDS.
            if (player.isRemoved() || !player.isAlive() || !PiedPipeClient.raised(player)) {
                stop();
                return;
            }
            this.x = player.getX();
            this.y = player.getEyeY();
            this.z = player.getZ();
        }
    }

    // --- movement: 2.5x the controlled velocity -----------------------------------------------------------

    @SubscribeEvent
    public static void onMovementInput(MovementInputUpdateEvent event) {
        // no boost while riding
        if (raised(event.getEntity()) && !event.getEntity().isPassenger()) {
            // This scales the input impulse and not the velocity, so diagonal and strafing
            // movement are boosted by the same factor of 2.5.
            event.getInput().leftImpulse *= 2.5f;
            event.getInput().forwardImpulse *= 2.5f;
        }
    }

    // --- pose: both arms raised to the pipe ---------------------------------------------------------------

    /**
     * Raises both arms toward the head while the pipe is played, blended in by the raise progress. The right
     * arm swings further across the body than the left.
     */
    public static void applyPose(HumanoidModel<?> model, LivingEntity entity) {
        if (!raised(entity)) {
            return;
        }
        // The partial tick is read from the timer because this method receives no frame partial.
        float poseProgress = raise(entity, Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false));
        // The target angles are offsets from the head, so the arms follow when the player looks up
        // or down; the right arm is raised 0.3 rad more than the left.
        float armPitch = model.head.xRot - 1.15f;
        float left = model.head.xRot - 0.85f;
        model.rightArm.xRot = Mth.lerp(poseProgress, model.rightArm.xRot, armPitch);
        model.rightArm.yRot = Mth.lerp(poseProgress, model.rightArm.yRot, model.head.yRot - 0.38f);
        model.rightArm.zRot = Mth.lerp(poseProgress, model.rightArm.zRot, 0f);
        model.leftArm.xRot = Mth.lerp(poseProgress, model.leftArm.xRot, left);
        model.leftArm.yRot = Mth.lerp(poseProgress, model.leftArm.yRot, model.head.yRot + 0.42f);
        model.leftArm.zRot = Mth.lerp(poseProgress, model.leftArm.zRot, 0f);
    }

    // --- third person: orient the pipe to the head --------------------------------------------------------

    @SubscribeEvent
    public static void onRenderLiving(RenderLivingEvent.Post<?, ?> event) {
        LivingEntity entity = event.getEntity();
        if (!raised(entity) || !(event.getRenderer().getModel() instanceof HumanoidModel)) {
            return;
        }
        float partial = event.getPartialTick();
        PoseStack poseStack = event.getPoseStack();
        poseStack.pushPose();
        // The yaw uses rotLerp so that the value wraps across ±180° and does not spin the long way
        // round between frames.
        float yaw = Mth.rotLerp(partial, entity.yHeadRotO, entity.yHeadRot);
        float pitch = Mth.lerp(partial, entity.xRotO, entity.getXRot());
        float poseProgress = raise(entity, partial);
        // The order of steps matters here: the pivot is moved to head height before the yaw and
        // pitch are applied, so the pipe swings around the head instead of the feet.
        poseStack.translate(0, (entity.getEyeHeight() - 0.12f), 0); // just below eye level
        poseStack.mulPose(Axis.YP.rotationDegrees(-yaw));
        poseStack.mulPose(Axis.XP.rotationDegrees(pitch)); // follow the head's pitch
        // With progress 0 the pipe sits 0.25 below this point (0.05 - 0.30), and with progress 1
        // it sits 0.05 above, while staying 0.27 in front of the face.
        poseStack.translate(0, 0.05f - 0.30f * (1 - poseProgress), 0.27f); // in front of the face, lower while raising
        poseStack.mulPose(Axis.XP.rotationDegrees(-40));
        drawPipe(poseStack, event.getMultiBufferSource(), event.getPackedLight(), entity.getUseItem());
        poseStack.popPose();
    }

    // --- first person: hide hand+item, draw both full arms gripping the pipe ------------------------------

    /**
     * While the pipe is raised the vanilla hand rendering is cancelled for both hands; for the hand using the
     * pipe, both player arms and the pipe are drawn instead.
     */
    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent event) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null || !raised(player)) {
            return;
        }
        // Both hands are cancelled, which hides the vanilla item in the off hand as well; only the
        // using hand goes on to draw the pipe.
        event.setCanceled(true);
        if (event.getHand() != player.getUsedItemHand()) {
            return; // cancelled, but only one pipe is drawn
        }
        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource buffers = event.getMultiBufferSource();
        int light = event.getPackedLight();
        float poseProgress = raise(player, event.getPartialTick());

        // The arms are only drawn for a player renderer and a visible player; the pipe itself is
        // still drawn while invisible.
        if (Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(player) instanceof PlayerRenderer renderer
                && !player.isInvisible()) {
            arm(poseStack, buffers, light, player, renderer, true, poseProgress);
            arm(poseStack, buffers, light, player, renderer, false, poseProgress);
        }

        poseStack.pushPose();
        // This goes from 0.52 below the view at progress 0 to 0.17 below it at progress 1.
        poseStack.translate(0, -0.17f - 0.35f * (1 - poseProgress), -0.33f); // lower while raising
        poseStack.mulPose(Axis.XP.rotationDegrees(55));
        // If the hand's own stack is not the pipe, the player's use item is drawn instead, so a
        // pipe is always shown.
        drawPipe(poseStack, buffers, light, event.getItemStack().getItem() instanceof PiedPipeItem ? event.getItemStack() : player.getUseItem());
        poseStack.popPose();
    }

    /**
     * Draw one first-person player arm posed to grip the pipe; {@code right} selects the side, and the pose
     * is mirrored for the left arm.
     */
    private static void arm(PoseStack stack, MultiBufferSource buffers, int light, AbstractClientPlayer player,
                            PlayerRenderer renderer, boolean right, float poseProgress) {
        float side = right ? 1 : -1;
        stack.pushPose();
        // Hand-tuned offsets: the right arm sits at z -0.72 and the left at -0.86, so it reaches
        // further forward, and both drop 0.30 lower at the start of the raise.
        stack.translate(side * 0.36f, -0.66f - 0.30f * (1 - poseProgress), right ? -0.72f : -0.86f);
        stack.mulPose(Axis.YP.rotationDegrees(side * 35));
        // Applied after the yaw, this translate moves along the rotated axes, so the mirrored side
        // factor keeps both arms symmetric about the view.
        stack.translate(side * -1, 3.6f, 3.5f);
        stack.mulPose(Axis.ZP.rotationDegrees(side * 120));
        stack.mulPose(Axis.XP.rotationDegrees(200));
        stack.mulPose(Axis.YP.rotationDegrees(side * -135));
        stack.translate(side * 5.6f, 0, 0);
        if (right) {
            renderer.renderRightHand(stack, buffers, light, player);
        } else {
            renderer.renderLeftHand(stack, buffers, light, player);
        }
        stack.popPose();
    }

    /**
     * Render the pipe item at the current matrix, scaled by {@link #PIPE_SCALE} and then shifted down by 1.5.
     */
    private static void drawPipe(PoseStack stack, MultiBufferSource buffers, int light, ItemStack stackInUse) {
        // Scaling first means the -1.5 shift below is in scaled units, so the model ends up 0.45
        // blocks lower in view space (1.5 × 0.30).
        stack.scale(PIPE_SCALE, PIPE_SCALE, PIPE_SCALE);
        stack.translate(0, -1.5f, 0);
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.getItemRenderer().renderStatic(stackInUse, ItemDisplayContext.NONE, light, OverlayTexture.NO_OVERLAY, stack, buffers, minecraft.level, 0);
    }
}
