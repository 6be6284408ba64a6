// Stand-in for Minecraft 1.20.1: not the real EntityDataSerializers; declares only what the mod uses.
package net.minecraft.network.syncher;

import java.util.Optional;
import java.util.UUID;

public class EntityDataSerializers {
    /** FLOAT */
    public static final EntityDataSerializer<Float> f_135029_ = () -> "float";
    /** STRING */
    public static final EntityDataSerializer<String> f_135030_ = () -> "string";
    /** BOOLEAN */
    public static final EntityDataSerializer<Boolean> f_135035_ = () -> "boolean";
    /** OPTIONAL_UUID */
    public static final EntityDataSerializer<Optional<UUID>> f_135041_ = () -> "optional_uuid";
    /** INT */
    public static final EntityDataSerializer<Integer> f_135028_ = () -> "int";
    /** BYTE */
    public static final EntityDataSerializer<Byte> f_135027_ = () -> "byte";
}
