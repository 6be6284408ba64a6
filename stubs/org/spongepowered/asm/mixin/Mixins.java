// Stand-in for Mixin: not the real Mixins; a small applier for the stand-in host, no bytecode weaving of targets.
package org.spongepowered.asm.mixin;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The mixin configs named by the class path's manifests (MixinConfigs, as Forge reads them), and
 * their HEAD injections. The stand-in's host classes call {@link #callHead} at the start of each
 * method a mixin targets. Each @Inject handler is copied (with ASM) into a static method whose first
 * argument stands for the handler's {@code this}, so the handler's own code runs on the target.
 */
public final class Mixins {
    private static final Set<String> CONFIGS = new LinkedHashSet<>();
    private static final List<Handler> HANDLERS = new ArrayList<>();
    private static boolean scanned;

    private Mixins() {
    }

    /** One HEAD injection: the target type, the method name it names, and the copied handler. */
    private record Handler(Class<?> target, Set<String> methods, boolean cancellable, Method call) {
    }

    /** Loads a mixin config from the class path (its package, and its common and side mixins). */
    public static synchronized void addConfiguration(String configFile) {
        if (!CONFIGS.add(configFile)) {
            return;
        }
        String json;
        try (InputStream in = resource(configFile)) {
            if (in == null) {
                throw new IllegalStateException("Mixin config " + configFile + " was not found on the class path");
            }
            json = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("Mixin config " + configFile + " could not be read", e);
        }
        String pkg = stringField(json, "package");
        // The config is read with regular expressions for its package, its mixins list and the
        // current side's list only; other config keys, such as priority, refmap or required, are
        // ignored in this stub, whereas the real Mixin applies them.
        List<String> names = new ArrayList<>(arrayField(json, "mixins"));
        names.addAll(arrayField(json, FMLEnvironment.dist == Dist.CLIENT ? "client" : "server"));
        for (String name : names) {
            load(pkg + "." + name);
        }
    }

    /** The configs loaded so far. */
    public static synchronized Set<String> getConfigs() {
        scan();
        return Collections.unmodifiableSet(CONFIGS);
    }

    /**
     * Runs the HEAD injections into a target method, in config order, and answers the callback:
     * cancelled with a return value when a handler set one.
     */
    public static <R> CallbackInfoReturnable<R> callHead(Object target, String method, Object... args) {
        List<Handler> handlers;
        synchronized (Mixins.class) {
            scan();
            handlers = List.copyOf(HANDLERS);
        }
        // Handlers run in the order their configs and mixins were loaded, with no ordering by
        // mixin priority as in the real Mixin; the first handler that cancels ends the run.
        for (Handler handler : handlers) {
            if (!handler.target().isInstance(target) || !handler.methods().contains(method)) {
                continue;
            }
            CallbackInfoReturnable<R> info = new CallbackInfoReturnable<>(method, handler.cancellable());
            Object[] callArgs = new Object[args.length + 2];
            callArgs[0] = target;
            System.arraycopy(args, 0, callArgs, 1, args.length);
            callArgs[args.length + 1] = info;
            try {
                handler.call().invoke(null, callArgs);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Mixin handler for " + method + " failed", e.getCause() != null ? e.getCause() : e);
            }
            if (info.isCancelled()) {
                return info;
            }
        }
        return new CallbackInfoReturnable<>(method, false);
    }

    private static void scan() {
        if (scanned) {
            return;
        }
        scanned = true;
        try {
            Enumeration<URL> manifests = loader().getResources("META-INF/MANIFEST.MF");
            while (manifests.hasMoreElements()) {
                try (InputStream in = manifests.nextElement().openStream()) {
                    String configs = new Manifest(in).getMainAttributes().getValue("MixinConfigs");
                    if (configs != null) {
                        for (String config : configs.split(",")) {
                            if (!config.isBlank()) {
                                addConfiguration(config.trim());
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Reading the class path's manifests failed", e);
        }
    }

    private static void load(String mixinName) {
        Class<?> mixin;
        byte[] bytes;
        try {
            mixin = Class.forName(mixinName, false, loader());
            try (InputStream in = resource(mixinName.replace('.', '/') + ".class")) {
                bytes = in.readAllBytes();
            }
        } catch (ClassNotFoundException | IOException e) {
            throw new IllegalStateException("Mixin " + mixinName + " could not be loaded", e);
        }
        Mixin annotation = mixin.getAnnotation(Mixin.class);
        if (annotation == null) {
            throw new IllegalStateException(mixinName + " is not annotated @Mixin");
        }
        for (Method method : mixin.getDeclaredMethods()) {
            Inject inject = method.getAnnotation(Inject.class);
            if (inject == null) {
                continue;
            }
            for (At at : inject.at()) {
                if (!"HEAD".equals(at.value())) {
                    throw new UnsupportedOperationException("The stand-in applies HEAD injections only: " + mixinName + "." + method.getName());
                }
            }
            Method copy = copyAsStatic(mixin, bytes, method);
            for (Class<?> target : annotation.value()) {
                // Method selectors are kept exactly as written, and callHead compares them with a
                // bare method name, so a selector that carries a descriptor or a wildcard, which
                // the real Mixin resolves, never matches here.
                HANDLERS.add(new Handler(target, Set.of(inject.method()), inject.cancellable(), copy));
            }
        }
    }

    /** Copies one handler into a new class as a public static method taking the target first. */
    private static Method copyAsStatic(Class<?> mixin, byte[] bytes, Method handler) {
        String mixinInternal = mixin.getName().replace('.', '/');
        String copyInternal = mixinInternal + "$$StandInHandler$" + handler.getName().replace('$', '_');
        String descriptor = org.objectweb.asm.Type.getMethodDescriptor(handler);
        String staticDescriptor = "(Ljava/lang/Object;" + descriptor.substring(1);
        ClassLoader parent = mixin.getClassLoader();
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES | ClassWriter.COMPUTE_MAXS) {
            @Override
            protected ClassLoader getClassLoader() {
                return parent;
            }
        };
        writer.visit(Opcodes.V17, Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL | Opcodes.ACC_SUPER, copyInternal, null, "java/lang/Object", null);
        new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
                if (!name.equals(handler.getName()) || !desc.equals(descriptor)) {
                    return null;
                }
                MethodVisitor out = writer.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, name, staticDescriptor, null, exceptions);
                return new MethodVisitor(Opcodes.ASM9, out) {
                    @Override
                    public void visitLocalVariable(String n, String d, String s, org.objectweb.asm.Label start, org.objectweb.asm.Label end, int index) {
                        // Debug names only; "this" no longer has the mixin's type.
                    }

                    @Override
                    public void visitFieldInsn(int opcode, String owner, String name, String desc) {
                        // A @Shadow field of the mixin is the target's own field: read it from the target.
                        if (opcode == Opcodes.GETFIELD && owner.equals(mixinInternal) && desc.startsWith("L")) {
                            super.visitLdcInsn(name);
                            super.visitMethodInsn(Opcodes.INVOKESTATIC, "org/spongepowered/asm/mixin/Mixins", "shadowField",
                                    "(Ljava/lang/Object;Ljava/lang/String;)Ljava/lang/Object;", false);
                            super.visitTypeInsn(Opcodes.CHECKCAST, desc.substring(1, desc.length() - 1));
                            return;
                        }
                        super.visitFieldInsn(opcode, owner, name, desc);
                    }
                };
            }
        }, ClassReader.SKIP_FRAMES);
        writer.visitEnd();
        byte[] copyBytes = writer.toByteArray();
        Class<?> copy = new ClassLoader(parent) {
            Class<?> define() {
                return defineClass(copyInternal.replace('/', '.'), copyBytes, 0, copyBytes.length);
            }
        }.define();
        Class<?>[] params = new Class<?>[handler.getParameterCount() + 1];
        params[0] = Object.class;
        System.arraycopy(handler.getParameterTypes(), 0, params, 1, handler.getParameterCount());
        try {
            return copy.getMethod(handler.getName(), params);
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }

    private static ClassLoader loader() {
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        return context != null ? context : Mixins.class.getClassLoader();
    }

    private static InputStream resource(String path) {
        return loader().getResourceAsStream(path);
    }

    private static String stringField(String json, String key) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        if (!m.find()) {
            throw new IllegalStateException("Mixin config has no \"" + key + "\"");
        }
        return m.group(1);
    }

    private static List<String> arrayField(String json, String key) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\\[([^\\]]*)\\]").matcher(json);
        List<String> values = new ArrayList<>();
        if (m.find()) {
            Matcher item = Pattern.compile("\"([^\"]*)\"").matcher(m.group(1));
            while (item.find()) {
                values.add(item.group(1));
            }
        }
        return values;
    }

    /** The value of a target's field that a mixin shadows, found by name up the target's classes. */
    public static Object shadowField(Object target, String name) {
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                java.lang.reflect.Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException e) {
                // look further up
            } catch (IllegalAccessException e) {
                throw new IllegalStateException("Shadowed field " + name + " could not be read", e);
            }
        }
        throw new IllegalStateException("Shadowed field " + name + " is not on " + target.getClass().getName());
    }
}
