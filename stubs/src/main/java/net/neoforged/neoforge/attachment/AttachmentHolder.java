// Stand-in for NeoForge's AttachmentHolder: a base class holding the attachment map.
package net.neoforged.neoforge.attachment;

import java.util.HashMap;
import java.util.Map;

public abstract class AttachmentHolder implements IAttachmentHolder {
    private final Map<AttachmentType<?>, Object> attachments = new HashMap<>();

    @Override
    public Map<AttachmentType<?>, Object> attachmentMap() {
        return attachments;
    }
}
