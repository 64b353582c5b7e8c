// Stand-in for NeoForge's AttachmentSyncHandler: writes and reads an attachment for syncing.
package net.neoforged.neoforge.attachment;

import javax.annotation.Nullable;
import net.minecraft.network.RegistryFriendlyByteBuf;

public interface AttachmentSyncHandler<T> {
    void write(RegistryFriendlyByteBuf buffer, T attachment, boolean initialSync);

    @Nullable
    T read(IAttachmentHolder holder, RegistryFriendlyByteBuf buffer, @Nullable T previousValue);
}
