/*
 * A single render-thread buffer source in which each render type gets its own ByteBufferBuilder,
 * kept across batches, and a BufferBuilder that stays open once requested. Several types can take
 * vertices in any order without flushing each other. endBatch builds each open type in
 * first-request order, sorts it when the type asks for it, and draws it. endLastBatch does
 * nothing, so nothing is drawn before endBatch.
 */
package com.jalmerel.client.fx;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

/**
 * A render-thread-only buffer source that gives every render type its own
 * memory and keeps each type's buffer open until {@link #endBatch()}.
 */
public final class FxBufferSource extends MultiBufferSource.BufferSource {
    /**
     * Created on the first get call.
     */
    private static FxBufferSource instance;

    /**
     * Kept across batches so each type's memory is reused; open is emptied by every endBatch.
     */
    private final Map<RenderType, ByteBufferBuilder> memory = new HashMap<>();
    /**
     * Insertion order is the draw order.
     */
    private final LinkedHashMap<RenderType, BufferBuilder> open = new LinkedHashMap<>();

    private FxBufferSource() {
        super(new ByteBufferBuilder(256), new LinkedHashMap<>());
    }

    public static FxBufferSource get() {
        RenderSystem.assertOnRenderThread();
        if (instance == null) {
            instance = new FxBufferSource();
        }
        return instance;
    }

    @Override
    public VertexConsumer getBuffer(final RenderType type) {
        BufferBuilder builder = this.open.get(type);
        if (builder == null) {
            // Capacity is the type's bufferSize, or 256 bytes if that is smaller.
            ByteBufferBuilder memory = this.memory.computeIfAbsent(
                    type, key -> new ByteBufferBuilder(Math.max(256, key.bufferSize())));
            builder = new BufferBuilder(memory, type.mode(), type.format());
            this.open.put(type, builder);
        }
        return builder;
    }

    public void endLastBatch() {
        // Intentionally empty: buffers are only flushed by endBatch.
    }

    @Override
    public void endBatch() {
        // Copying the keys is required because endBatch(type) removes entries from open while this
        // loop runs.
        for (final RenderType type : new ArrayList<>(this.open.keySet())) {
            endBatch(type);
        }
    }

    @Override
    public void endBatch(final RenderType type) {
        // Removing first means each builder is built and drawn at most once per batch; types not
        // open are ignored.
        final BufferBuilder builder = this.open.remove(type);
        if (builder == null) {
            return;
        }
        final MeshData mesh;
        // An IllegalStateException or a null mesh skips the draw for this type.
        try {
            mesh = builder.build();
        } catch (final IllegalStateException empty) {
            return;
        }
        if (mesh == null) {
            return;
        }
        // Sorting reuses this type's own memory and the current vertex sorting.
        if (type.sortOnUpload()) {
            mesh.sortQuads(this.memory.get(type), RenderSystem.getVertexSorting());
        }
        type.draw(mesh);
    }
}
