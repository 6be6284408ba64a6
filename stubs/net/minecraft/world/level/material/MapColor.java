// Stand-in for Minecraft 1.20.1: not the real MapColor; declares only what the mod uses.
package net.minecraft.world.level.material;

/** A colour on maps; the stand-in draws no maps and keeps only an index. */
public class MapColor {
    /** The colour's index. */
    public final int id;

    /**
     * Public here; Minecraft's constructor is private and also takes an RGB colour.
     */
    public MapColor(int id) {
        this.id = id;
    }

    /** a map colour the mod's blocks use */
    public static final MapColor f_283744_ = new MapColor(1);

    /** a map colour the mod's blocks use */
    public static final MapColor f_283761_ = new MapColor(2);

    /** a map colour the mod's blocks use */
    public static final MapColor f_283762_ = new MapColor(3);

    /** a map colour the mod's blocks use */
    public static final MapColor f_283772_ = new MapColor(4);

    /** a map colour the mod's blocks use */
    public static final MapColor f_283811_ = new MapColor(5);

    /** a map colour the mod's blocks use */
    public static final MapColor f_283820_ = new MapColor(6);

    /** a map colour the mod's blocks use */
    public static final MapColor f_283825_ = new MapColor(7);

    /** a map colour the mod's blocks use */
    public static final MapColor f_283832_ = new MapColor(8);

    /** a map colour the mod's blocks use */
    public static final MapColor f_283869_ = new MapColor(9);

    /** a map colour the mod's blocks use */
    public static final MapColor f_283875_ = new MapColor(10);

    /** a map colour the mod's blocks use */
    public static final MapColor f_283889_ = new MapColor(11);

    /** a map colour the mod's blocks use */
    public static final MapColor f_283906_ = new MapColor(12);

    /** a map colour the mod's blocks use */
    public static final MapColor f_283913_ = new MapColor(13);

    /** a map colour the mod's blocks use */
    public static final MapColor f_283915_ = new MapColor(14);

    /** a map colour the mod's blocks use */
    public static final MapColor f_283927_ = new MapColor(15);

    /** a map colour the mod's blocks use */
    public static final MapColor f_283947_ = new MapColor(16);
}
