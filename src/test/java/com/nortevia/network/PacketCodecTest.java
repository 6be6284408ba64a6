/*
 * Finds the packet classes by listing the packet source folder. For each top-level record with a
 * public static encode(type, FriendlyByteBuf), it writes a sample into a fresh buffer, reads it
 * back with decode and compares the two as text. Samples come from value(), which gives each
 * component a non-default value that depends on its position, so two same-typed fields swapped on
 * the wire produce different text. describe() turns records, lists and spell definitions into
 * comparable strings, and AS_SENT replaces the sample for messages built as their senders build
 * them.
 */
package com.nortevia.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.RecordComponent;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.nortevia.IModeTestServer;
import com.nortevia.network.packet.UpdateMagicLecternDraftC2SPacket;
import com.nortevia.spell.SpellDefinition;
import com.nortevia.spell.unified.UnifiedSpellDefinition;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/**
 * Every message the channel registers decodes to what was encoded: the same fields, in the same
 * order, with nothing left over on the wire.
 */
class PacketCodecTest {
    /**
     * The field is never read; its initializer starts the server before any packet sample is
     * built.
     */
    private final IModeTestServer game = IModeTestServer.start();

    /** Messages whose wire form carries only some fields, built as their senders build them. */
    private static final Map<Class<?>, Object> AS_SENT = Map.of(
            UpdateMagicLecternDraftC2SPacket.class, UpdateMagicLecternDraftC2SPacket.canvasPan(new BlockPos(1, 2, 3), 40, 60));

    @Test
    void everyRegisteredRecordMessageRoundTrips() throws Exception {
        // The path is relative to the working directory, so the test must run from the project
        // root; elsewhere folder.list() returns null and the loop throws.
        File folder = new File("src/main/java/com/nortevia/network/packet");
        List<String> checked = new ArrayList<>();
        for (String file : folder.list()) {
            // Each file name minus .java is loaded as a class of the package, so a file in the
            // folder without a matching class makes Class.forName throw.
            Class<?> type = Class.forName("com.nortevia.network.packet." + file.replace(".java", ""));
            // Only records are checked, so a message that is not a record is skipped and never
            // covered here.
            if (!type.isRecord() || type.getName().contains("$")) {
                continue;
            }
            Method encode;
            try {
                // getMethod finds only public methods, so a record whose encode is not public
                // counts as not a message and is skipped.
                encode = type.getMethod("encode", type, FriendlyByteBuf.class);
            } catch (NoSuchMethodException notAMessage) {
                continue;
            }
            Object sent = AS_SENT.containsKey(type) ? AS_SENT.get(type) : sample(type);
            FriendlyByteBuf buffer = new FriendlyByteBuf();
            // encode is invoked with a null receiver, so it must be static; decode below is called
            // the same way.
            encode.invoke(null, sent, buffer);
            Object received = type.getMethod("decode", FriendlyByteBuf.class).invoke(null, buffer);

            assertEquals(describe(sent), describe(received), type.getSimpleName());
            // Zero readable bytes means decode consumed exactly what encode wrote, so a field
            // written but never read fails here even when the values match.
            assertEquals(0, buffer.readableBytes(), type.getSimpleName() + " left bytes unread");
            checked.add(type.getSimpleName());
        }
        // More than 70 checked messages guards against the folder lookup finding few or none of
        // them while every check still passes.
        assertTrue(checked.size() > 70, checked::toString);
    }

    /** A message's fields as text, down through records and lists; a spell definition by its saved form. */
    private static String describe(Object value) throws Exception {
        if (value instanceof UnifiedSpellDefinition definition) {
            // Spell definitions are compared by their save() output, so two distinct objects with
            // the same saved form match.
            return definition.save().toString();
        }
        if (value instanceof List<?> list) {
            List<String> items = new ArrayList<>();
            for (Object item : list) {
                items.add(describe(item));
            }
            return items.toString();
        }
        // Records are expanded field by field through their accessors; for a record Foo(int a,
        // String b) holding 3 and imode1 the text is Foo[a=3, b=imode1]. Other values fall back to
        // String.valueOf.
        if (value != null && value.getClass().isRecord()) {
            List<String> fields = new ArrayList<>();
            for (RecordComponent component : value.getClass().getRecordComponents()) {
                fields.add(component.getName() + "=" + describe(component.getAccessor().invoke(value)));
            }
            return value.getClass().getSimpleName() + fields;
        }
        return String.valueOf(value);
    }

    private static Object sample(Class<?> type) throws Exception {
        RecordComponent[] components = type.getRecordComponents();
        Object[] values = new Object[components.length];
        Class<?>[] types = new Class<?>[components.length];
        for (int i = 0; i < components.length; i++) {
            types[i] = components[i].getType();
            // The position i is passed along so that components of the same type get different
            // values.
            values[i] = value(components[i].getGenericType(), i);
        }
        // The constructor is looked up by the component types in declaration order, which is the
        // record's canonical constructor.
        return type.getDeclaredConstructor(types).newInstance(values);
    }

    /** A value of the given type that is not its default, varying with the field's position. */
    private static Object value(Type generic, int i) throws Exception {
        Class<?> raw = generic instanceof ParameterizedType p ? (Class<?>) p.getRawType() : (Class<?>) generic;
        // For components (int, int, long) the values are 3, 4 and 7, because each base value is
        // offset by the position 0, 1 and 2.
        if (raw == int.class) return 3 + i;
        if (raw == long.class) return 5L + i;
        if (raw == double.class) return 1.5 + i;
        if (raw == float.class) return 0.25F + i;
        // Booleans alternate: true at even positions and false at odd ones.
        if (raw == boolean.class) return i % 2 == 0;
        if (raw == String.class) return "imode" + i;
        if (raw == BlockPos.class) return new BlockPos(1 + i, 64, -3 - i);
        if (raw == Vec3.class) return new Vec3(1.5 + i, 64.25, -2.75 - i);
        if (raw == UUID.class) return new UUID(42L, i);
        if (raw == Component.class) return Component.m_237113_("text" + i);
        if (raw == CompoundTag.class) {
            CompoundTag tag = new CompoundTag();
            tag.m_128405_("k", i);
            return tag;
        }
        if (raw.isEnum()) {
            Object[] constants = raw.getEnumConstants();
            // The last constant is used, which differs from ordinal 0 whenever the enum has more
            // than one constant.
            return constants[constants.length - 1];
        }
        if (raw == List.class) {
            Type element = ((ParameterizedType) generic).getActualTypeArguments()[0];
            // A list gets two elements built at positions i and i + 1, for example [5, 6] for a
            // List<Integer> at position 2, so element order is checked too.
            return List.of(value(element, i), value(element, i + 1));
        }
        // SpellDefinition.values()[i] throws when a spell-definition field sits at a position
        // beyond the number of definitions.
        if (raw == UnifiedSpellDefinition.class) return UnifiedSpellDefinition.builtIn(SpellDefinition.values()[i]);
        if (raw.isRecord()) {
            // Nested records are sampled recursively, so positions inside them start again at 0.
            return sample(raw);
        }
        // A component type not handled above stops the test and names the type, so a new field
        // type needs its own branch here.
        throw new IllegalArgumentException("No sample for " + generic);
    }
}
