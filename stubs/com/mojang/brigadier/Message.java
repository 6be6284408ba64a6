// Stand-in for Brigadier: not the real Message; only what the mod uses.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
