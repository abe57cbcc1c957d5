// Stand-in for NeoForge's net.neoforged.neoforge.attachment.IAttachmentHolder: plain behaviour for the mod's calls, not NeoForge's code.
package net.neoforged.neoforge.attachment;

import java.util.function.Supplier;

/** Something that carries attached data, one value per attachment type. */
public interface IAttachmentHolder {
    /** The stored value, or the type's default, created and stored on first use. */
    <T> T getData(Supplier<AttachmentType<T>> type);

    /** Stores the value and returns the previous one, or null. */
    <T> T setData(Supplier<AttachmentType<T>> type, T data);
}
