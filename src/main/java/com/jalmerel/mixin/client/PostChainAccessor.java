/*
 * Exposes the private ordered pass list of a loaded PostChain, so code can reach each
 * post-processing pass.
 */
package com.jalmerel.mixin.client;

import java.util.List;

import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.PostPass;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(PostChain.class)
public interface PostChainAccessor {

    /** The ordered passes of a loaded post-chain. */
    @Accessor("passes")
    List<PostPass> huntik$getPasses();
}
