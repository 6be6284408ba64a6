package com.nortevia.ritual;

import com.nortevia.block.RitualBrazierBlock;
import com.nortevia.block.entity.OfferingTrayBlockEntity;
import com.nortevia.block.entity.RitualBrazierBlockEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * RitualContext 聚合器。
 *
 * 本类只负责从世界中收集数据和生成 RitualContext。
 * 具体形状识别、叠加关系处理和功率公式等内部逻辑交给更小的支持类处理。
 *
 * Reads the surrounding world and produces a RitualContext without deciding
 * which ritual, if any, is currently runnable.
 */
public class RitualScanner {
    /**
     * Default scan radius around the origin brazier.
     *
     * 原点显影炉周围的默认扫描半径。
     */
    private static final int DEFAULT_RADIUS = 2;

    /**
     * Scans the default 5x5 ritual area around a brazier origin.
     *
     * @param level ritual world
     * @param originBrazierPos brazier that drives the scan
     * @return scanned ritual context
     */
    public static RitualContext scan(Level level, BlockPos originBrazierPos) {
        // Radius 2 gives a 5x5 horizontal footprint, three blocks tall, since the vertical span is
        // fixed at one below and one above the origin.
        return scan(level, originBrazierPos, DEFAULT_RADIUS);
    }

    /**
     * Scans a square area around the origin brazier, from one block below to one block above its y level.
     *
     * @param level ritual world
     * @param originBrazierPos brazier that defines the scan origin
     * @param radius horizontal radius in blocks
     * @return scanned ritual context
     */
    public static RitualContext scan(Level level, BlockPos originBrazierPos, int radius) {
        // 采集容器。都是方块实体状态的快照。
        // 保存所有扫描到的祭坛托盘位置
        List<BlockPos> scannedTrayPositions = new ArrayList<>();
        // 保存所有扫描到的正在燃烧的显影炉位置
        List<BlockPos> scannedLitBrazierPositions = new ArrayList<>();
        // 已放入托盘的所有物品的副本
        List<ItemStack> scannedOfferingItems = new ArrayList<>();
        // 已点燃的显影炉的提供总燃料值
        int scannedBrazierFuelPower = 0;

        // 扫描范围内的托盘和燃烧中的显影炉
        for (BlockPos checkPos : BlockPos.m_121940_(
                originBrazierPos.m_7918_(-radius, -1, -radius),
                originBrazierPos.m_7918_(radius, 1, radius))) {
            // 读扫描范围内的方块实体
            BlockEntity blockEntity = level.m_7702_(checkPos);

            // Tray positions are kept even when the tray is empty, so an empty tray still counts
            // toward the tray cap and can push a loaded tray past the limit.
            if (blockEntity instanceof OfferingTrayBlockEntity tray) {
                // 把扫描到的托盘添加到列表
                scannedTrayPositions.add(checkPos.m_7949_());
                // 检查托盘是否有物品
                if (tray.hasStoredItem()) {
                    // 将物品添加到列表
                    scannedOfferingItems.add(tray.getStoredItem().m_41777_());
                }
                // 每个位置,要么是托盘,要么是燃炉,要么都不是
                continue;
            }

            // 只有燃烧中的显影炉提供功率，避免熄灭的炉子伪装成仪式输入。
            // 最关键的门槛就在这里：没有点燃就完全不进入 litBraziers，也不贡献任何仪式功率。
            BlockState checkedState = level.m_8055_(checkPos);
            // 世界里的当前位置的方块不是燃炉或者未点燃，跳过
            if (!(checkedState.m_60734_() instanceof RitualBrazierBlock) || !checkedState.m_61138_(RitualBrazierBlock.LIT) || !checkedState.m_61143_(RitualBrazierBlock.LIT)) {
                // Three checks are needed: the block must be a brazier, the state must have the
                // LIT property at all, and it must be true; reading LIT without the presence check
                // would fail on a state lacking it.
                continue;
            }

            // 到达这里说明方块是已点燃的燃炉，还需方块实体正在燃烧
            if (blockEntity instanceof RitualBrazierBlockEntity brazierEntity && brazierEntity.isBurning()) {
                // 将位置加入列表
                scannedLitBrazierPositions.add(checkPos.m_7949_());
                // 加入功率
                scannedBrazierFuelPower += brazierEntity.getRitualFuelPower();
            }
        }

        // 法阵和锚点分别扫描，不读取显影炉数据。
        // 扫描法阵
        List<RitualGlyphData> glyphs = RitualGlyphScanner.scanGlyphs(level, originBrazierPos, radius);
        // 扫描锚点
        List<RitualAnchorData> scannedAnchors = RitualAnchorScanner.scanAnchors(level, originBrazierPos, radius);
        // 按优先级检测法阵形状
        RitualShape detectedShape = detectBestShape(glyphs, originBrazierPos);
        // 根据形状确定容量（同时也就确定了嵌套范围）
        RitualShapeCapacity capacity = RitualShapeCapacity.forShape(detectedShape);

        // 从中间开始算嵌套规则允许的托盘数量
        List<BlockPos> limitedTrayPositions = RitualScanLimiter.limitByDistance(
                scannedTrayPositions,
                originBrazierPos,
                capacity.getMaxTrays(),
                pos -> pos
        );
        //从中间开始算嵌套规则允许的炉子数量
        List<BlockPos> limitedLitBrazierPositions = RitualScanLimiter.limitByDistance(
                scannedLitBrazierPositions,
                originBrazierPos,
                capacity.getMaxBraziers(),
                pos -> pos
        );
        // 只算限制后的炉子的总功率
        int limitedBrazierFuelPower = calculateFuelPowerFromLimitedBraziers(level, limitedLitBrazierPositions);
        // 从中心开始算嵌套规则允许的锚点数量
        List<RitualAnchorData> limitedAnchors = RitualScanLimiter.limitByDistance(
                scannedAnchors,
                originBrazierPos,
                capacity.getMaxAnchors(),
                RitualAnchorData::getPos
        );
        // 只收集限制后托盘上的物品
        List<ItemStack> limitedOfferingItems = collectOfferingsFromLimitedTrays(level, limitedTrayPositions);

        // 缓存“最后一次扫描到的托盘和炉子位置”。
        BlockEntity originBlockEntity = level.m_7702_(originBrazierPos);
        // The origin brazier caches only the limited positions, so anything it renders or reuses
        // matches what the context actually counts, not everything in range.
        if (originBlockEntity instanceof RitualBrazierBlockEntity brazierEntity) {
            // This runs before the context is built, so the cache is updated even when no ritual
            // ends up runnable.
            brazierEntity.setScannedPositions(limitedTrayPositions, limitedLitBrazierPositions);
        }
        // 创建仪式上下文
        RitualContext context = new RitualContext(
                originBrazierPos,
                // 使用的托盘,不包括被丢弃的托盘
                limitedTrayPositions,
                // 使用的炉子
                limitedLitBrazierPositions,
                glyphs,
                // 可使用的锚点
                limitedAnchors,
                limitedOfferingItems,
                limitedBrazierFuelPower
        );
        // 记录形状、容量和功率，然后返回 context。
        context.setDetectedShape(detectedShape);
        // Capacity is stored alongside the shape so later consumers see the same limits that
        // trimmed the trays, braziers and anchors.
        context.setShapeCapacity(capacity);
        // Power is computed last because the calculator reads the finished context, including
        // shape and capacity set just above.
        context.setPowerData(RitualPowerCalculator.calculate(context));
        return context;
    }

    /**
     * 计算范围内的功率（调用的是经过限制的炉子的列表）
     *
     * Calculates ritual power from the limited list of lit brazier positions.
     * Extinguished braziers are already excluded when the positions were scanned.
     *
     * @param level current level
     * @param brazierPositions already filtered positions of lit brazier block entities
     * @return total fuel power contributed by those braziers
     */
    private static int calculateFuelPowerFromLimitedBraziers(Level level, List<BlockPos> brazierPositions) {
        // 功率清零
        int fuelPower = 0;
        // 遍历待计算的炉子
        for (BlockPos brazierPos : brazierPositions) {
            // 读方块实体
            BlockEntity blockEntity = level.m_7702_(brazierPos);
            // 方块实体是显影炉，而且已点燃
            if (blockEntity instanceof RitualBrazierBlockEntity brazier && brazier.isBurning()) {
                // 累加功率
                fuelPower += brazier.getRitualFuelPower();
            }
        }
        // 返回功率
        return fuelPower;
    }

    /**
     * Collects item copies in the same order as the limited tray positions.
     *
     * 按照调用的位置返回物品列表
     */
    private static List<ItemStack> collectOfferingsFromLimitedTrays(Level level, List<BlockPos> trayPositions) {
        // 创建物品列表
        List<ItemStack> offeringItems = new ArrayList<>();
        // 遍历位置列表（不包括丢弃的托盘）
        for (BlockPos trayPos : trayPositions) {
            // 读方块实体
            BlockEntity blockEntity = level.m_7702_(trayPos);
            // 如果是托盘
            if (blockEntity instanceof OfferingTrayBlockEntity tray && tray.hasStoredItem()) {
                // 添加存储好的物品
                offeringItems.add(tray.getStoredItem().m_41777_());
            }
        }
        // Order follows the limited tray positions, and empty trays add nothing, so the item list
        // can be shorter than the tray list and indexes do not line up with it.
        return offeringItems;
    }

    /**
     * Selects the highest-priority shape that is matched by at least one chalk color.
     *
     * @param glyphs scanned glyphs
     * @param originPos scan origin
     * @return best known ritual shape; falls back to SQUARE for invalid/no-shape contexts
     */
    private static RitualShape detectBestShape(List<RitualGlyphData> glyphs, BlockPos originPos) {
        // 临时参数，用于形状检测
        RitualContext temporaryContext = new RitualContext(
                originPos,
                List.of(),
                List.of(),
                glyphs,
                List.of(),
                List.of()
        );

        // 优先级：五芒星 > 圆形 > 菱形 > 十字形 > 方形。
        //    无形状：降级到 SQUARE。
        if (hasAnyColorShape(temporaryContext, RitualShape.PENTAGRAM)) {
            // The checks run from richest to plainest shape; reordering them changes which
            // capacity a layout receives when several shapes are drawn at once.
            return RitualShape.PENTAGRAM;
        }
        if (hasAnyColorShape(temporaryContext, RitualShape.CIRCLE)) {
            return RitualShape.CIRCLE;
        }
        if (hasAnyColorShape(temporaryContext, RitualShape.DIAMOND)) {
            return RitualShape.DIAMOND;
        }
        if (hasAnyColorShape(temporaryContext, RitualShape.CROSS)) {
            return RitualShape.CROSS;
        }
        if (hasAnyColorShape(temporaryContext, RitualShape.SQUARE)) {
            return RitualShape.SQUARE;
        }
        // With no glyphs or no valid shape this still yields SQUARE, so a bare brazier gets the
        // square capacity of 5 trays, 8 braziers and 1 anchor rather than defaultCapacity.
        return RitualShape.SQUARE;
    }

    /**
     * 判断任意颜色的法阵里是否有该形状
     *
     * Checks whether any currently supported chalk color has a specific shape.
     */
    private static boolean hasAnyColorShape(RitualContext context,
                                            RitualShape shape) {
        // Short-circuits on the first color that matches; which color matched is not reported,
        // only that one did.
        return RitualShapeValidator.hasShape(context, "white", shape)
                || RitualShapeValidator.hasShape(context, "purple", shape)
                || RitualShapeValidator.hasShape(context, "yellow", shape)
                || RitualShapeValidator.hasShape(context, "cyan", shape)
                || RitualShapeValidator.hasShape(context, "black", shape)
                || RitualShapeValidator.hasShape(context, "red", shape);
    }
}
