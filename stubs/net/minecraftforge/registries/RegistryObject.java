// Stand-in for Forge: not the real RegistryObject; only what the mod uses.
package net.minecraftforge.registries;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

/** A registry entry that is filled once the register phase has run. */
public final class RegistryObject<T> implements Supplier<T> {
    private final ResourceLocation id;
    private T value;

    RegistryObject(ResourceLocation id) {
        this.id = id;
    }

    void fill(T value) {
        this.value = value;
    }

    @Override
    public T get() {
        if (value == null) {
            throw new NullPointerException("Registry Object not present: " + id);
        }
        return value;
    }

    public boolean isPresent() {
        return value != null;
    }

    public Optional<T> getOptional() {
        return Optional.ofNullable(value);
    }

    public ResourceLocation getId() {
        return id;
    }

    /** An entry of the host itself, present from the start (Forge's own attributes and the like). */
    public static <T> RegistryObject<T> ofValue(ResourceLocation id, T value) {
        RegistryObject<T> object = new RegistryObject<>(id);
        object.fill(value);
        return object;
    }
}
