// Stand-in for Minecraft 1.20.1: not the real Blocks; declares only what the mod uses.
package net.minecraft.world.level.block;

public class Blocks {
    /** a vanilla block */
    public static final Block f_152490_ = new Block().named("f_152490_");

    /** a vanilla block */
    public static final Block f_152497_ = new Block().named("f_152497_");

    /** a vanilla block */
    public static final Block f_152544_ = new Block().named("f_152544_");

    /** a vanilla block */
    public static final Block f_152549_ = new Block().named("f_152549_");

    /** a vanilla block */
    public static final Block f_152550_ = new Block().named("f_152550_");

    /** a vanilla block */
    public static final Block f_220831_ = new Block().named("f_220831_");

    /** a vanilla block */
    public static final Block f_220832_ = new Block().named("f_220832_");

    /** a vanilla block */
    public static final Block f_220838_ = new Block().named("f_220838_");

    /** a vanilla block */
    public static final Block f_271115_ = new Block().named("f_271115_");

    /** a vanilla block */
    public static final Block f_271170_ = new Block().named("f_271170_");

    /** a vanilla block */
    public static final Block f_271334_ = new Block().named("f_271334_");

    /** a vanilla block */
    public static final Block f_49990_ = new Block().named("f_49990_");

    /** a vanilla block */
    public static final Block f_49992_ = new Block().named("f_49992_");

    /** a vanilla block */
    public static final Block f_49993_ = new Block().named("f_49993_");

    /** a vanilla block */
    public static final Block f_49999_ = new Block().named("f_49999_");

    /** a vanilla block */
    public static final Block f_50000_ = new Block().named("f_50000_");

    /** a vanilla block */
    public static final Block f_50001_ = new Block().named("f_50001_");

    /** a vanilla block */
    public static final Block f_50002_ = new Block().named("f_50002_");

    /** a vanilla block */
    public static final Block f_50003_ = new Block().named("f_50003_");

    /** a vanilla block */
    public static final Block f_50004_ = new Block().named("f_50004_");

    /** AIR */
    public static final Block f_50016_ = new Block().named("air").air();

    /** a vanilla block */
    public static final Block f_50034_ = new Block().named("f_50034_");

    /** a vanilla block */
    public static final Block f_50035_ = new Block().named("f_50035_");

    /** a vanilla block */
    public static final Block f_50036_ = new Block().named("f_50036_");

    /** a vanilla block */
    public static final Block f_50037_ = new Block().named("f_50037_");

    /** a vanilla block */
    public static final Block f_50038_ = new Block().named("f_50038_");

    /** a vanilla block */
    public static final Block f_50050_ = new Block().named("f_50050_");

    /** a vanilla block */
    public static final Block f_50051_ = new Block().named("f_50051_");

    /** a vanilla block */
    public static final Block f_50052_ = new Block().named("f_50052_");

    /** a vanilla block */
    public static final Block f_50053_ = new Block().named("f_50053_");

    /** a vanilla block */
    public static final Block f_50054_ = new Block().named("f_50054_");

    /** a vanilla block */
    public static final Block f_50055_ = new Block().named("f_50055_");

    /** a vanilla block */
    public static final Block f_50058_ = new Block().named("f_50058_");

    /** a vanilla block */
    public static final Block f_50069_ = new Block().named("f_50069_");

    /** a vanilla block */
    public static final Block f_50080_ = new Block().named("f_50080_");

    /** a vanilla block */
    public static final Block f_50081_ = new Block().named("f_50081_");

    /** a vanilla block */
    public static final Block f_50083_ = new Block().named("f_50083_");

    /** a vanilla block */
    public static final Block f_50084_ = new Block().named("f_50084_");

    /** a vanilla block */
    public static final Block f_50126_ = new Block().named("f_50126_");

    /** a vanilla block */
    public static final Block f_50139_ = new Block().named("f_50139_");

    /** a vanilla block */
    public static final Block f_50141_ = new Block().named("f_50141_");

    /** a vanilla block */
    public static final Block f_50174_ = new Block().named("f_50174_");

    /** a vanilla block */
    public static final Block f_50195_ = new Block().named("f_50195_");

    /** a vanilla block */
    public static final Block f_50359_ = new Block().named("f_50359_");

    /** a vanilla block */
    public static final Block f_50360_ = new Block().named("f_50360_");

    /** GRASS_BLOCK */
    public static final Block f_50440_ = new Block().named("grass_block");

    /** a vanilla block */
    public static final Block f_50453_ = new Block().named("f_50453_");

    /** a vanilla block */
    public static final Block f_50493_ = new Block().named("f_50493_");

    /** a vanilla block */
    public static final Block f_50546_ = new Block().named("f_50546_");

    /** a vanilla block */
    public static final Block f_50599_ = new Block().named("f_50599_");

    /** a vanilla block */
    public static final Block f_50652_ = new Block().named("f_50652_");

    /** a vanilla block */
    public static final Block f_50681_ = new Block().named("f_50681_");

    /** a vanilla block */
    public static final Block f_50682_ = new Block().named("f_50682_");

    /** a vanilla block */
    public static final Block f_50747_ = new Block().named("f_50747_");

    /** a vanilla block */
    public static final Block f_50748_ = new Block().named("f_50748_");

    /** a vanilla block */
    public static final Block f_50749_ = new Block().named("f_50749_");

    /** a vanilla block */
    public static final Block f_50750_ = new Block().named("f_50750_");

    /** a vanilla block */
    public static final Block f_50751_ = new Block().named("f_50751_");
}
