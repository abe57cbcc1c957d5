// Stand-in for NeoForge's net.neoforged.neoforge.registries.DeferredRegister: plain behaviour for the mod's calls, not NeoForge's code.
package net.neoforged.neoforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;

/** Entries of one mod for one registry; they are built and added to the registry by register(IEventBus). */
public class DeferredRegister<R> {
    private final Registry<R> registry;
    private final String namespace;
    private final Map<DeferredHolder<R, ? extends R>, Supplier<? extends R>> entries = new LinkedHashMap<>();

    private DeferredRegister(Registry<R> registry, String namespace) {
        this.registry = registry;
        this.namespace = namespace;
    }

    public static <R> DeferredRegister<R> create(Registry<R> registry, String namespace) {
        return new DeferredRegister<>(registry, namespace);
    }

    public <I extends R> DeferredHolder<R, I> register(String name, Supplier<? extends I> factory) {
        DeferredHolder<R, I> holder = new DeferredHolder<>(ResourceLocation.fromNamespaceAndPath(namespace, name));
        entries.put(holder, factory);
        return holder;
    }

    /** The game has no registry event to wait for, so the entries are built and registered right away. */
    public void register(IEventBus modEventBus) {
        entries.forEach(this::bind);
    }

    @SuppressWarnings("unchecked")
    private <I extends R> void bind(DeferredHolder<R, I> holder, Supplier<? extends R> factory) {
        I value = (I) factory.get();
        registry.register(holder.getId(), value);
        holder.bind(value);
    }
}
