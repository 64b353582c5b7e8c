package com.jalmerel.client;

import com.google.gson.JsonSyntaxException;
import com.jalmerel.mixin.client.PostChainAccessor;
import com.jalmerel.network.TelekinesisSyncPayload;
import com.jalmerel.registry.ModAttachments;
import com.jalmerel.seeker.SeekerData;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.PostPass;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.slf4j.Logger;

@EventBusSubscriber(modid = "huntik", value = Dist.CLIENT)
public final class SpellPostFx {

    // ---------------- Spell → shader mapping ----------------
    private static final Logger LOGGER =
            LogUtils.getLogger();

    // Hyperstride speed overlay: streaks, motion blur and chromatic offset.
    public static final ResourceLocation SHADER_HYPERSTRIDE =
            ResourceLocation.fromNamespaceAndPath("huntik", "shaders/post/hyperstride.json");

    /** Cached chains; each chain holds GL resources → MUST be closed on teardown. */
    private static final Map<ResourceLocation,
            PostChain> CHAINS = new HashMap<>();
    /**
     * This is the last size seen by any chain. A size change resizes only the chain being fetched,
     * and the new size is recorded for all.
     */
    private static int lastW, lastH;

    private SpellPostFx() {}

    // ============================================================
    // Lifecycle: client tick, telekinesis hold sync
    // ============================================================

    /** Client-side copy of a caster's telekinesis hold state. */
    public record TelekinesisClientHold(int targetEntityId, boolean holding, boolean selfFlight, float holdDistance) {}

    private static final Int2ObjectMap<TelekinesisClientHold> CLIENT_HOLDS =
            new Int2ObjectOpenHashMap<>();

    public static TelekinesisClientHold clientHold(int playerId) {
        return CLIENT_HOLDS.get(playerId);
    }

    public static void handleTelekinesisSync(TelekinesisSyncPayload p) {
        if (p.holding()) {
            CLIENT_HOLDS.put(p.casterId(), new TelekinesisClientHold(
                    p.targetEntityId(), true, p.targetEntityId() == p.casterId(), p.holdDistance()));
        } else {
            CLIENT_HOLDS.remove(p.casterId());
        }
    }

    // Close all chains when the world is gone or a GUI screen is open
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Closing whenever a screen is open frees the GL targets. They are rebuilt on the next
        // frame with no screen.
        if (mc.level == null || mc.screen != null) closeAll();
        // Drop holds whose caster is no longer in the level.
        if (mc.level != null) {
            // A hold whose sync-off packet was missed would otherwise stay in the map forever.
            CLIENT_HOLDS.keySet().removeIf(id -> mc.level.getEntity(id) == null);
        }
    }

    // ============================================================
    // Render hook: after level → blend shaders based on state
    // ============================================================

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Only run at the very end of the world pass.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;

        Minecraft mc = Minecraft.getInstance();
        if (mc.screen != null) return; // don't overlay UI

        LocalPlayer me = mc.player;
        if (me == null || mc.level == null || me.isSpectator()) return;

        float pt = event.getPartialTick().getGameTimeDeltaTicks();

        // Shader time: wall-clock seconds, wrapped.
        final long wallMs = System.currentTimeMillis();
        // Wrapping every 1,000 seconds keeps float precision for the shader time uniform.
        float t = (wallMs % 1_000_000L) / 1000f;

        // Hyperstride: self-only speed overlay scaled by horizontal speed.
        SeekerData sd = me.getData(ModAttachments.SEEKER_DATA);
        long now = mc.level.getGameTime();
        if (sd.isHyperstrideActive(now)) {
            double horizontalSpeed = me.getDeltaMovement().horizontalDistance();
            // Below 0.10 blocks per tick there is no effect, and the effect is capped at 1.2. For
            // example, 0.5 gives (0.4)*1.4 = 0.56.
            float boost = (float) Math.min(1.2, Math.max(0.0, (horizontalSpeed - 0.10) * 1.4));
            if (boost > 0.01f) {
                PostChain chain = getOrCreateChain(mc, SHADER_HYPERSTRIDE);
                if (chain != null) {
                    setUniform(chain, "SpeedIntensity", boost);
                    setUniform(chain, "MotionBlur", boost * 0.75f);
                    setUniform(chain, "ChromaticOffset", boost * 0.65f);
                    setUniform(chain, "Time", t);
                    runChain(mc, chain, pt);
                }
            }
        }
    }

    // ============================================================
    // Chain management
    // ============================================================

    private static PostChain getOrCreateChain(
            Minecraft mc, ResourceLocation shader) {

        int w = mc.getWindow().getWidth();
        int h = mc.getWindow().getHeight();

        PostChain chain = CHAINS.get(shader);
        if (chain == null) {
            try {
                chain = new PostChain(
                        mc.getTextureManager(),
                        mc.getResourceManager(),
                        mc.getMainRenderTarget(),
                        shader
                );
                // Resize and cache
                chain.resize(w, h);
                CHAINS.put(shader, chain);
            } catch (IOException | JsonSyntaxException ex) {
                LOGGER.warn("Failed to load post-chain {}", shader, ex);
                // Null is not cached, so a broken shader is retried and warned about each frame
                // while active.
                return null;
            }
        } else {
            if (w != lastW || h != lastH) {
                chain.resize(w, h);
            }
        }
        lastW = w; lastH = h;
        return chain;
    }

    private static void setUniform(PostChain chain, String name, float v) {
        // The chain's passes are reached through the accessor mixin.
        if (chain instanceof PostChainAccessor a) {
            for (PostPass pass : a.huntik$getPasses()) {
                Uniform uniform = pass.getEffect().getUniform(name);
                // Passes without the uniform are skipped, so one name may drive several passes.
                if (uniform != null) uniform.set(v);
            }
        }
    }

    private static void runChain(Minecraft mc, PostChain chain, float partialTicks) {
        // Keep GL state predictable for post FX
        RenderSystem.disableBlend();
        RenderSystem.disableDepthTest();
        RenderSystem.resetTextureMatrix();

        chain.process(partialTicks);
        // process leaves another target bound. Rebinding the main one keeps later rendering in the
        // right place.
        mc.getMainRenderTarget().bindWrite(false); // restore target
    }

    /** Closes all cached chains and forgets them. Safe to call repeatedly. */
    public static void closeAll() {
        for (PostChain c : CHAINS.values()) {
            // The null guard makes repeat calls harmless, and clear() stops a closed chain from
            // being reused.
            if (c != null) c.close();
        }
        CHAINS.clear();
    }
}
