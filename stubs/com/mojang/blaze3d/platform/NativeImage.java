// Stand-in for Blaze3D: not the real NativeImage; declares only what the mod uses.
package com.mojang.blaze3d.platform;

public final class NativeImage implements AutoCloseable {
    // AutoCloseable asks for close(): the mod opens a NativeImage in try-with-resources.
    @Override
    public void close() {
    }
}
