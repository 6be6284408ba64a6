/*
 * Tells the ritual renderer whether Iris is drawing its shadow pass, and answers false when Iris
 * is absent or a check fails. The lookup is resolved once into a probe, trying the public API
 * first, then the implementation class's INSTANCE field, and otherwise using a probe that always
 * answers false.
 */
package com.nortevia.client.effect;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Detects Iris shadow passes through reflection, so effects are not drawn into shadow maps.
 */
final class ShaderRenderPassCompat {
    /**
     * Built once when the class loads; later calls only invoke the cached method.
     */
    private static final ShadowPassProbe SHADOW_PASS_PROBE = createProbe();

    private ShaderRenderPassCompat() {
    }

    static boolean isRenderingShadowPass() {
        try {
            return SHADOW_PASS_PROBE.isRenderingShadowPass();
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static ShadowPassProbe createProbe() {
        ShadowPassProbe publicApi = createPublicApiProbe();
        if (publicApi != null) {
            return publicApi;
        }

        ShadowPassProbe implementation = createImplementationProbe();
        if (implementation != null) {
            return implementation;
        }

        return () -> false;
    }

    private static ShadowPassProbe createPublicApiProbe() {
        try {
            ClassLoader loader = ShaderRenderPassCompat.class.getClassLoader();
            // Loads the class without initializing it; a missing class or method returns null so
            // the next option is tried.
            Class<?> apiClass = Class.forName("net.irisshaders.iris.api.v0.IrisApi", false, loader);
            Method getInstance = apiClass.getMethod("getInstance");
            Object api = getInstance.invoke(null);
            Method isShadowPass = apiClass.getMethod("isRenderingShadowPass");
            // Anything other than Boolean.TRUE, including null, counts as false.
            return () -> Boolean.TRUE.equals(isShadowPass.invoke(api));
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return null;
        }
    }

    private static ShadowPassProbe createImplementationProbe() {
        try {
            ClassLoader loader = ShaderRenderPassCompat.class.getClassLoader();
            Class<?> implementationClass = Class.forName("net.irisshaders.iris.apiimpl.IrisApiV0Impl", false, loader);
            Field instanceField = implementationClass.getField("INSTANCE");
            Object api = instanceField.get(null);
            Method isShadowPass = implementationClass.getMethod("isRenderingShadowPass");
            return () -> Boolean.TRUE.equals(isShadowPass.invoke(api));
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return null;
        }
    }

    @FunctionalInterface
    private interface ShadowPassProbe {
        /**
         * Declares the checked reflection exception so probes can call invoke directly; the static
         * isRenderingShadowPass method catches it.
         */
        boolean isRenderingShadowPass() throws ReflectiveOperationException;
    }
}
