package com.nortevia.ritual;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;

/**
 * 工具类：
 * 所有颜色的形状识别规则
 * 所有颜色的隔离规则
 * 用于检测显影法阵中是否存在特定颜色的特定尺寸形状，供[RitualScanner]使用。
 *
 * Detects provisional ritual shapes by scanning for the purpose of the ritual gui
 */
public class RitualShapeValidator {
    // 支持的粉笔颜色
    private static final String[] SUPPORTED_GLYPH_COLORS = {
            "white", "purple", "cyan", "yellow", "red", "black"
    };
    // 闭合形状
    private static final RitualShape[] CLOSED_RITUAL_SHAPES = {
            RitualShape.SQUARE, RitualShape.CIRCLE, RitualShape.PENTAGRAM
    };

    /**
     * Checks whether a specific color has any shape of the requested type.
     *
     * @param context scanned ritual context
     * @param requiredColor glyph color to test
     * @param shape requested shape family
     * @return {@code true} when at least one size of the shape is present
     */
    public static boolean hasShape(RitualContext context,
                                   String requiredColor,
                                   RitualShape shape) {

        return detectLargestShape(context, requiredColor, shape).isPresent();
    }

    /**
     * Finds the largest valid shape of a given color,
     * but returns only shapes that also pass isolation checks.
     *
     * @param context scanned ritual context
     * @param requiredColor glyph color to test
     * @param shape requested shape family
     * @return largest isolated shape, or empty if none exists
     */
    public static Optional<DetectedRitualShape> detectLargestShape(RitualContext context,
                                                                   String requiredColor,
                                                                   RitualShape shape) {

        // Isolation filtering runs on all sizes together, so a smaller and a larger shape sharing
        // glyphs cancel each other and neither is returned.
        return filterIsolatedShapes(context, detectAllRawShapes(context, requiredColor, shape))
                .stream()
                .max(Comparator.comparingInt(DetectedRitualShape::getSize));
    }

    /**
     * Finds all valid shapes of a given color,
     * but keeps only shapes that also pass isolation checks.
     *
     * @param context scanned ritual context
     * @param requiredColor glyph color to test
     * @param shape requested shape family
     * @return isolated shapes for one color/shape request
     */
    public static List<DetectedRitualShape> detectAllShapes(RitualContext context,
                                                            String requiredColor,
                                                            RitualShape shape) {

        return filterIsolatedShapes(context, detectAllRawShapes(context, requiredColor, shape));
    }

    /**
     * Checks for a valid square around the origin.
     *
     * @param context scanned ritual context
     * @param requiredColor glyph color to test
     * @return {@code true} when any square size is present
     */
    public static boolean hasSquareAroundOrigin(RitualContext context,
                                                String requiredColor) {

        return hasShape(context, requiredColor, RitualShape.SQUARE);
    }

    /**
     * Checks for a valid diamond around the origin.
     *
     * @param context scanned ritual context
     * @param requiredColor glyph color to test
     * @return {@code true} when any diamond size is present
     */
    public static boolean hasDiamondAroundOrigin(RitualContext context,
                                                 String requiredColor) {

        return hasShape(context, requiredColor, RitualShape.DIAMOND);
    }

    /**
     * Checks for a valid circle around the origin.
     *
     * @param context scanned ritual context
     * @param requiredColor glyph color to test
     * @return {@code true} when any circle size is present
     */
    public static boolean hasCircleAroundOrigin(RitualContext context,
                                                String requiredColor) {

        return hasShape(context, requiredColor, RitualShape.CIRCLE);
    }

    /**
     * Checks for a valid pentagram around the origin.
     *
     * @param context scanned ritual context
     * @param requiredColor glyph color to test
     * @return {@code true} when any pentagram size is present
     */
    public static boolean hasPentagramAroundOrigin(RitualContext context,
                                                   String requiredColor) {

        return hasShape(context, requiredColor, RitualShape.PENTAGRAM);
    }

    /**
     * Checks for a valid cross around the origin.
     *
     * @param context scanned ritual context
     * @param requiredColor glyph color to test
     * @return {@code true} when any cross size is present
     */
    public static boolean hasCrossAroundOrigin(RitualContext context,
                                               String requiredColor) {

        return hasShape(context, requiredColor, RitualShape.CROSS);
    }

    /**
     * Scans all chalk colors for all closed geometric shapes (and cross),
     * converts them into concrete used positions,
     * and removes duplicate shapes that occupy the same set.
     *
     * 所有颜色寻找所有正方形、圆形、五芒星、十字形，并且去重
     *
     * @param context scanned ritual context
     * @return de-duplicated shape list across supported colors
     */
    private static List<DetectedRitualShape> detectAllRawShapes(RitualContext context) {
        // 储存最终结果
        List<DetectedRitualShape> detectedShapes = new ArrayList<>();
        // 用字符串辅助去重（用字符串比较）
        Set<String> signatures = new HashSet<>();
        // Color and shape are part of the signature, so deduplication here only drops repeats of
        // the same color, shape, size and glyph set.
        for (String color : SUPPORTED_GLYPH_COLORS) { // 遍历所有支持的颜色
            for (RitualShape shape : CLOSED_RITUAL_SHAPES) { // 正方形、圆形、五芒星
                // 寻找单色单形状的所有符合条件的形状并加入最终列表
                addUnique(detectedShapes, signatures, detectAllRawShapes(context, color, shape));
            }
            // 寻找单色十字形并加入最终列表
            addUnique(detectedShapes, signatures, detectAllRawShapes(context, color, RitualShape.CROSS));
        }
        // 返回结果
        return detectedShapes;
    }

    /**
     * Appends shapes from [input] to [output] only when their use-position
     * signatures have not already been added.
     */
    private static void addUnique(List<DetectedRitualShape> output,
                                  Set<String> signatures,
                                  List<DetectedRitualShape> input) {

        for (DetectedRitualShape shape : input) {
            // Set.add returns false for a signature already seen, which keeps the first occurrence
            // and its order.
            if (signatures.add(createDetectedShapeSignature(shape))) {
                output.add(shape);
            }
        }
    }

    /**
     * Finds every valid shape of a given color and shape,
     * even when several sizes overlap.
     *
     * 同一种颜色和形态，可能会存在多个尺寸的形状
     *
     * @param context scanned ritual context
     * @param requiredColor glyph color to test
     * @param shape requested shape family
     * @return raw detected shapes before isolation filtering
     */
    private static List<DetectedRitualShape> detectAllRawShapes(RitualContext context,
                                                                String requiredColor,
                                                                RitualShape shape) {

        // 最终检测的列表
        List<DetectedRitualShape> detectedShapes = new ArrayList<>();
        // 辅助去重
        Set<String> signatures = new HashSet<>();
        // 收集某个颜色某个形状（圆形 菱形等等）所有尺寸的结构
        // 遍历对应可允许的尺寸
        for (int size : getAllowedSizes(shape)) {
            // 检测这个颜色、这个形状、这个尺寸是否存在
            List<DetectedRitualShape> matchesAtSize = detectAllRawShapesAtSize(
                    context,
                    requiredColor,
                    shape,
                    size
            );
            // 去重后加入
            addUnique(detectedShapes, signatures, matchesAtSize);
        }
        return detectedShapes;
    }

    /**
     * 只检测单个颜色单个形状单个尺寸的祭坛结构
     * Detects all possible rotations for one color/shape/size request.
     *
     * Each rotation returns the concrete positions that satisfy that rotation.
     *
     * @param context scanned ritual context
     * @param requiredColor glyph color to test
     * @param shape requested shape family
     * @param size requested pattern size
     * @return raw detected shape candidates
     */
    private static List<DetectedRitualShape> detectAllRawShapesAtSize(RitualContext context,
                                                                      String requiredColor,
                                                                      RitualShape shape,
                                                                      int size) {

        // 创建列表
        List<DetectedRitualShape> detectedShapes = new ArrayList<>();
        // 辅助去重的临时列表
        Set<String> signatures = new HashSet<>();

        // 如果是五芒星，返回可用五芒星列表
        if (shape == RitualShape.PENTAGRAM) {
            // 检查尺寸是否正确
            if (size != 9) {
                // Only size 9 exists for pentagrams; any other size yields no result rather than
                // an error.
                return detectedShapes;
            }
            // 解析检测五芒星
            Optional<PentagramPattern.Layout> layout = PentagramPattern.resolveLayout(
                    context,
                    context.getOriginBrazierPos(),
                    requiredColor
            );
            // 加入可用列表
            if (layout.isPresent()) {
                // The size is recorded as 9 and the used positions come from the resolved layout,
                // not from the rotation path below.
                detectedShapes.add(new DetectedRitualShape(
                        requiredColor,
                        RitualShape.PENTAGRAM,
                        9,
                        PentagramPattern.usedGlyphPositions(layout.get())
                ));
            }
            return detectedShapes;
        }

        // 如果不是五芒星，根据所选形状来寻找
        // 根据形状和尺寸获得基础偏移
        List<Offset> baseOffsets = createOffsetsForShape(shape, size);
        // 检查基础偏移是否为空
        if (baseOffsets.isEmpty()) {
            // An empty template would otherwise match trivially, since every required offset would
            // be present.
            return detectedShapes;
        }
        // 记录后续可用的偏移列表（十字形不旋转）
        List<List<Offset>> candidates = shape == RitualShape.CROSS
                ? List.of(baseOffsets)
                : List.of(
                baseOffsets,
                rotate90(baseOffsets),
                rotate180(baseOffsets),
                rotate270(baseOffsets)
        );

        // 遍历可用的列表
        for (List<Offset> candidateOffsets : candidates) {
            // 检测需要的偏移量是否存在
            Optional<DetectedRitualShape> detected = detectRequiredOffsets(
                    context,
                    requiredColor,
                    shape,
                    size,
                    candidateOffsets
            );
            // 加入可用列表，不行就没了
            if (detected.isPresent() && signatures.add(createDetectedShapeSignature(detected.get()))) {
                // Symmetric templates produce the same glyph set under several rotations; the
                // signature stops them being added twice.
                detectedShapes.add(detected.get());
            }
        }

        return detectedShapes;
    }

    // 隔离、重叠规则检查

    /**
     * Removes duplicate shapes, then drops every shape that is not isolated
     * and every pair of shapes that share a glyph position.
     *
     * A shape is invalid when:
     * 1. any glyph not used by it lies within one block (horizontally) of one of its used positions, or
     * 2. its used positions overlap with another detected shape's used positions.
     */
    private static List<DetectedRitualShape> filterIsolatedShapes(RitualContext context,
                                                                  List<DetectedRitualShape> rawShapes) {

        // 去重
        List<DetectedRitualShape> uniqueShapes = removeDuplicateShapes(rawShapes);

        // 不合法的列表（仅仅是临时储存，最后再删，用于接管冲突等的处理）
        Set<String> invalid = new HashSet<>();

        // 测试隔离状态
        for (DetectedRitualShape shape : uniqueShapes) {
            // 违反隔离要求，这个形状无效
            if (!isShapeIsolatedFromAllGlyphs(context, shape)) {
                // 加入临时的不合法列表的时候采用的是字符串版
                invalid.add(createDetectedShapeSignature(shape));
            }
        }

        // 检查交叠状态
        for (int i = 0; i < uniqueShapes.size(); i++) {
            // 法阵0
            DetectedRitualShape first = uniqueShapes.get(i);

            // Starting at i + 1 tests each pair once; a shape is never compared with itself, which
            // would always conflict.
            for (int j = i + 1; j < uniqueShapes.size(); j++) {
                // 法阵1
                DetectedRitualShape second = uniqueShapes.get(j);

                // 有任意交叠都无效
                if (shapesConflict(first, second)) {
                    // 两个都无效
                    invalid.add(createDetectedShapeSignature(first));
                    // Both sides are invalidated, so overlapping shapes never win by order;
                    // neither survives.
                    invalid.add(createDetectedShapeSignature(second));
                }
            }
        }

        // 清理非法列表
        List<DetectedRitualShape> valid = new ArrayList<>();
        for (DetectedRitualShape shape : uniqueShapes) {
            if (!invalid.contains(createDetectedShapeSignature(shape))) {
                valid.add(shape);
            }
        }
        return valid;
    }

    /**
     * Checks whether [shape] is fully isolated by 3x3-local no-third-glyph rule and used-position separation.
     */
    private static boolean isShapeIsolatedFromAllGlyphs(RitualContext context, DetectedRitualShape shape) {
        // 储存使用过的方块
        Set<String> used = new HashSet<>();
        // 遍历使用过的方块列表，逐个添加（临时列表）
        for (BlockPos usedPos : shape.getUsedGlyphPositions()) {
            // Keys include y, so glyphs at different heights are treated as distinct positions
            // here.
            used.add(toPositionKey(usedPos));
        }

        // 检查每个使用过的方块
        for (BlockPos shapePos : shape.getUsedGlyphPositions()) {
            // 遍历所有法阵方块
            for (RitualGlyphData glyph : context.getGlyphs()) {
                BlockPos glyphPos = glyph.getPos();
                // 拿到方块位置
                String glyphKey = toPositionKey(glyphPos);

                // 跳过已使用过的方块，不需要判断颜色
                if (used.contains(glyphKey)) {
                    // Glyphs of any color belonging to the shape are skipped; any other glyph,
                    // whatever its color, breaks isolation if adjacent.
                    continue;
                }

                // 检查
                if (Math.abs(shapePos.m_123341_() - glyphPos.m_123341_()) <= 1
                        && Math.abs(shapePos.m_123343_() - glyphPos.m_123343_()) <= 1) {
                    // 说明这个形状不合法，终止循环
                    return false;
                }
            }
        }
        // 全遍历完都正常，这个形状合法
        return true;
    }

    // 删除重复的形状
    private static List<DetectedRitualShape> removeDuplicateShapes(List<DetectedRitualShape> rawShapes) {
        List<DetectedRitualShape> unique = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (DetectedRitualShape shape : rawShapes) {
            // 字符串版
            if (seen.add(createDetectedShapeSignature(shape))) {
                unique.add(shape);
            }
        }
        return unique;
    }

    /**
     * 检查两个法阵是否有重叠部分
     * Checks whether two shapes reuse any same glyph position.
     */
    private static boolean shapesConflict(DetectedRitualShape first, DetectedRitualShape second) {
        Set<String> firstPositions = new HashSet<>();
        for (BlockPos firstPos : first.getUsedGlyphPositions()) {
            firstPositions.add(toPositionKey(firstPos));
        }
        for (BlockPos secondPos : second.getUsedGlyphPositions()) {
            if (firstPositions.contains(toPositionKey(secondPos))) {
                // Returns on the first shared position; sharing even one glyph is a conflict.
                return true;
            }
        }
        return false;
    }

    // 函数就是检测某个已经确定好的匹配的方块够不够，并且把可用列表锁定成正对的绝对坐标，往下就只需要关注方块颜色和完整性了

    /**
     * Checks every required glyph offset for a specific candidate rotation.
     *
     * 检测给定的方块是否存在必要的法阵
     */
    private static Optional<DetectedRitualShape> detectRequiredOffsets(RitualContext context,
                                                                       String requiredColor,
                                                                       RitualShape shape,
                                                                       int size,
                                                                       List<Offset> requiredOffsets) {
        // 缓存原点
        BlockPos origin = context.getOriginBrazierPos();
        // 相对位置列表
        Set<String> matchingGlyphPositions = new HashSet<>();

        // 遍历所有法阵
        for (RitualGlyphData glyph : context.getGlyphs()) {
            // 跳过错误颜色
            if (!glyph.getChalkColor().equals(requiredColor)) {
                // Only glyphs of the requested color can satisfy the template; other colors are
                // handled later by isolation.
                continue;
            }

            BlockPos glyphPos = glyph.getPos();
            // 相对坐标字符串化
            matchingGlyphPositions.add(
                    (glyphPos.m_123341_() - origin.m_123341_())
                            + ","
                            + (glyphPos.m_123342_() - origin.m_123342_())
                            + ","
                            + (glyphPos.m_123343_() - origin.m_123343_())
            );
        }

        // 检测对应颜色是否存在对应位置
        List<BlockPos> usedPositions = new ArrayList<>();
        for (Offset offset : requiredOffsets) {
            // 缺少任一位置就失败
            if (!matchingGlyphPositions.contains(offset.x() + ",0," + offset.z())) {
                // A single missing offset rejects the whole rotation; partial matches are never
                // kept.
                return Optional.empty();
            }
            // 一个一个添加
            usedPositions.add(origin.m_7918_(offset.x(), 0, offset.z()));
        }

        // 返回形状记录
        return Optional.of(new DetectedRitualShape(requiredColor, shape, size, usedPositions));
    }

    // 不同形状可用的格子数
    private static List<Integer> getAllowedSizes(RitualShape shape) {
        return switch (shape) {
            case SQUARE -> RitualSquarePattern.allowedSizes();
            // 菱形没写pattern，手动写
            case DIAMOND -> List.of(3, 4, 5, 6, 7, 8, 9, 10);
            case CIRCLE -> RitualCirclePattern.allowedSizes();
            case PENTAGRAM -> List.of(9);
            case CROSS -> RitualCrossPattern.allowedSizes();
        };
    }

    // 根据形状和尺寸获得偏移量
    private static List<Offset> createOffsetsForShape(RitualShape shape,
                                                      int size) {
        return switch (shape) {
            // Each branch must return an empty list for a size it cannot build, which the caller
            // treats as no match.
            case SQUARE -> createSquareOffsets(size);
            case DIAMOND -> createDiamondOffsets(size);
            case CIRCLE -> createCircleOffsets(size);
            case PENTAGRAM -> createPentagramOffsets(size);
            case CROSS -> createCrossOffsets(size);
        };
    }

    // 方形，根据pattern提供数据
    private static List<Offset> createSquareOffsets(int size) {
        // 转化成新格式
        List<Offset> offsets = new ArrayList<>();
        for (BlockPos offset : RitualSquarePattern.offsets(size)) {
            offsets.add(new Offset(offset.m_123341_(), offset.m_123343_()));
        }
        return offsets;
    }

    // 菱形，手写方法
    private static List<Offset> createDiamondOffsets(int size) {
        Set<Offset> offsets = new HashSet<>();
        // Example for size 1: the loop keeps (1,0), (-1,0), (0,1) and (0,-1), four points.
        for (int x = -size; x <= size; x++) {
            for (int z = -size; z <= size; z++) {
                // 范数
                if (Math.abs(x) + Math.abs(z) == size) {
                    // 去重
                    offsets.add(new Offset(x, z));
                }
            }
        }
        // 返回列表
        return new ArrayList<>(offsets);
    }

    // 圆形，根据pattern提供数据
    private static List<Offset> createCircleOffsets(int size) {
        // 新格式列表
        List<Offset> offsets = new ArrayList<>();
        // 加入数据
        for (BlockPos offset : RitualCirclePattern.offsets(size)) {
            offsets.add(new Offset(offset.m_123341_(), offset.m_123343_()));
        }
        return offsets;
    }

    // 五芒星，使用偏移模板数据
    private static List<Offset> createPentagramOffsets(int size) {
        // Offsets built here are not used by detectAllRawShapesAtSize, which resolves pentagrams
        // through PentagramPattern before reaching this switch.
        int CANONICAL_PENTAGRAM_SIZE = 9;
        if (size != CANONICAL_PENTAGRAM_SIZE) {
            return List.of();
        }

        List<Offset> offsets = new ArrayList<>();
        for (BlockPos offset : PentagramPattern.glyphOffsets()) {
            offsets.add(new Offset(offset.m_123341_(), offset.m_123343_()));
        }
        return offsets;
    }

    // 遍历五芒星的焦点
    private static List<List<Offset>> createPentagramFocusCandidates(int size) {
        int CANONICAL_PENTAGRAM_SIZE = 9;
        // 五芒星的尺寸不对，返回空列表
        if (size != CANONICAL_PENTAGRAM_SIZE) {
            return List.of();
        }

        // 返回五芒星新数据列表
        List<List<Offset>> candidates = new ArrayList<>();
        for (List<BlockPos> focusRelativeOffsets : PentagramPattern.focusRelativeGlyphCandidates()) {
            List<Offset> converted = new ArrayList<>();
            for (BlockPos offset : focusRelativeOffsets) {
                converted.add(new Offset(offset.m_123341_(), offset.m_123343_()));
            }
            candidates.add(converted);
        }
        return candidates;
    }

    // 十字形，根据pattern提供数据
    private static List<Offset> createCrossOffsets(int size) {
        List<Offset> offsets = new ArrayList<>();
        for (BlockPos offset : RitualCrossPattern.offsets(size)) {
            offsets.add(new Offset(offset.m_123341_(), offset.m_123343_()));
        }
        return offsets;
    }

    // 创建线性偏移量
    private static Set<Offset> createLineOffsets(int x0,
                                                 int z0,
                                                 int x1,
                                                 int z1) {
        // Bresenham 线生成算法
        Set<Offset> result = new HashSet<>();
        // Example from (0,0) to (3,1): the line visits (0,0), (1,0), (2,1) and (3,1).
        int dx = Math.abs(x1 - x0);
        int dz = Math.abs(z1 - z0);
        int sx = x0 < x1 ? 1 : -1;
        int sz = z0 < z1 ? 1 : -1;
        int err = dx - dz;
        int x = x0;
        int z = z0;
        while (true) {
            result.add(new Offset(x, z));
            // The loop ends only when the end point is reached exactly; both axes step toward it,
            // so it always terminates.
            if (x == x1 && z == z1) {
                return result;
            }
            int e2 = 2 * err;
            if (e2 > -dz) {
                err -= dz;
                x += sx;
            }

            if (e2 < dx) {
                err += dx;
                z += sz;
            }
        }
    }

    private static List<Offset> rotate90(List<Offset> offsets) {
        List<Offset> r = new ArrayList<>();
        for (Offset o : offsets) {
            // Quarter turn: (x, z) becomes (-z, x), so (1,0) goes to (0,1).
            r.add(new Offset(-o.z(), o.x()));
        }
        return r;
    }

    private static List<Offset> rotate180(List<Offset> offsets) {
        List<Offset> r = new ArrayList<>();
        for (Offset o : offsets) {
            r.add(new Offset(-o.x(), -o.z()));
        }
        return r;
    }

    private static List<Offset> rotate270(List<Offset> offsets) {
        List<Offset> r = new ArrayList<>();
        for (Offset o : offsets) {
            // Three quarter turns: (x, z) becomes (z, -x), so (1,0) goes to (0,-1).
            r.add(new Offset(o.z(), -o.x()));
        }
        return r;
    }

    // 创建检测结果用于去重的字符串
    // 格式:颜色|形状|尺寸|各个方块的坐标（排序后以;连接）
    private static String createDetectedShapeSignature(DetectedRitualShape detectedShape) {
        List<String> positions = new ArrayList<>();

        for (BlockPos pos : detectedShape.getUsedGlyphPositions()) {
            positions.add(pos.m_123341_() + "," + pos.m_123342_() + "," + pos.m_123343_());
        }

        // Sorting makes the signature independent of list order, so rotations with the same glyph
        // set compare equal.
        positions.sort(String::compareTo);

        // Color, shape and size are included, so identical positions under another shape or size
        // are not treated as duplicates.
        return detectedShape.getColor() + "|" +
                detectedShape.getShape().name() + "|" +
                detectedShape.getSize() + "|" +
                String.join(";", positions);
    }

    private static String toPositionKey(BlockPos pos) {
        return pos.m_123341_() + "," + pos.m_123342_() + "," + pos.m_123343_();
    }

    /**
     * Offsets are horizontal only; y is always 0 when they are turned into block positions.
     */
    private record Offset(int x, int z) {
    }


    /**
     * The largest isolated shape of every chalk colour and shape family found in the context, as
     * the energy calculation ranks them. Colours follow the order the glyphs were scanned in.
     *
     * @param context scanned ritual context
     * @return one shape per colour and family that has any
     */
    public static List<DetectedRitualShape> detectAllLargestEnergyShapes(RitualContext context) {
        Set<String> colors = new java.util.LinkedHashSet<>();
        for (RitualGlyphData glyph : context.getGlyphs()) {
            colors.add(glyph.getChalkColor());
        }
        List<DetectedRitualShape> shapes = new ArrayList<>();
        for (String color : colors) {
            for (RitualShape shape : RitualShape.values()) {
                detectLargestShape(context, color, shape).ifPresent(shapes::add);
            }
        }
        return shapes;
    }
}
