/*
 * Keeps at most two short-lived scan animations on the client, each with a center, a clamped
 * radius and a lifetime in ticks. start accepts at most one request per game tick, replaces any
 * scan whose center is close to the new one, and evicts the oldest when the list is full. The
 * client tick ages scans and removes finished ones, and activeFrames gives the drawing code a
 * read-only snapshot.
 */
package com.nortevia.effect.FluxScanArea;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "imode", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FluxScanAreaEffect {
    private static final int MAX_ACTIVE_SCANS = 2;
    private static final List<ActiveScan> ACTIVE = new ArrayList<>();
    /**
     * With no level loaded the tick value is also Long.MIN_VALUE, so it matches this initial value
     * and every such request is rejected.
     */
    private static long lastAcceptedGameTick = Long.MIN_VALUE;

    private FluxScanAreaEffect() {}

    public static void start(BlockPos center, int range) {
        if (center == null) return;
        Minecraft minecraft = Minecraft.m_91087_();
        long gameTick = minecraft.f_91073_ == null ? Long.MIN_VALUE : minecraft.f_91073_.m_46467_();
        // 过滤同一游戏 tick 内的重复扫描请求。
        if (gameTick == lastAcceptedGameTick) {
            return;
        }
        lastAcceptedGameTick = gameTick;

        // Range is clamped to 1 through 25; range 9 gives a duration of 8 ticks, range 25 gives 13
        // and range 1 gives 6.
        int safeRange = Math.max(1, Math.min(25, range));
        // 半径越大持续时间越长；同一中心或紧邻中心的旧扫描会被替换。
        int duration = Math.max(6, Math.min(14, 5 + safeRange / 3));
        ACTIVE.removeIf(scan -> scan.center.m_123331_(center) <= 1.0D);
        while (ACTIVE.size() >= MAX_ACTIVE_SCANS) ACTIVE.remove(0);
        ACTIVE.add(new ActiveScan(center.m_7949_(), safeRange, duration));
    }

    public static List<ScanFrame> activeFrames() {
        List<ScanFrame> frames = new ArrayList<>(ACTIVE.size());
        for (ActiveScan scan : ACTIVE) {
            frames.add(new ScanFrame(scan.center, scan.radius, scan.age, scan.durationTicks));
        }
        return List.copyOf(frames);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Ageing is skipped in the start phase and while m_91104_ is true, so scans freeze rather
        // than expire then.
        if (event.phase != TickEvent.Phase.END || Minecraft.m_91087_().m_91104_()) return;
        Iterator<ActiveScan> iterator = ACTIVE.iterator();
        while (iterator.hasNext()) {
            ActiveScan scan = iterator.next();
            // The first tick after a scan starts only clears this flag, so age 0 lasts a full
            // tick; a scan with a duration of 8 is seen at ages 0 through 7 and is removed on its
            // ninth tick.
            if (scan.firstTick) { scan.firstTick = false; continue; }
            scan.age++;
            if (scan.age >= scan.durationTicks) iterator.remove();
        }
    }

    /**
     * center, radius and duration are fixed at start; only the tick handler changes age and
     * firstTick.
     */
    private static final class ActiveScan {
        private final BlockPos center;
        private final int radius;
        private final int durationTicks;
        private int age;
        private boolean firstTick = true;

        private ActiveScan(BlockPos center, int radius, int durationTicks) {
            this.center = center;
            this.radius = radius;
            this.durationTicks = durationTicks;
        }
    }

    public record ScanFrame(BlockPos center, int radius, int age, int durationTicks) {}
}
