// Stand-in for Forge: not the real IConfigSpec; only what the mod uses.
package net.minecraftforge.fml.config;

import com.electronwill.nightconfig.core.CommentedConfig;

public interface IConfigSpec<T extends IConfigSpec<T>> {
    /** Puts the values of a loaded file into the spec, correcting those that are missing or invalid. */
    void acceptConfig(CommentedConfig data);
}
