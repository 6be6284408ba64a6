// Stand-in for Minecraft 1.20.1: not the real NonNullList; declares only what the mod uses.
package net.minecraft.core;

import java.util.ArrayList;

public class NonNullList<E> extends ArrayList<E> {
}
