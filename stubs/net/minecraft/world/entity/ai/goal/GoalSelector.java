// Stand-in for Minecraft 1.20.1: not the real GoalSelector; declares only what the mod uses.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

/**
 * A mob's goals by priority (lower runs first). Each tick it stops the running goals that can no
 * longer go on, starts the usable ones whose flags no running goal of equal or better priority
 * holds (interrupting worse ones), then ticks the running goals.
 */
public class GoalSelector {
    /** A goal with its priority and whether it runs. */
    public static final class WrappedGoal {
        private final int priority;
        private final Goal goal;
        private boolean running;

        WrappedGoal(int priority, Goal goal) {
            this.priority = priority;
            this.goal = goal;
        }

        /** getGoal */
        public Goal m_26015_() {
            return goal;
        }

        /** getPriority */
        public int m_26012_() {
            return priority;
        }

        /** isRunning */
        public boolean m_7620_() {
            return running;
        }

        void start() {
            running = true;
            goal.m_8056_();
        }

        void stop() {
            running = false;
            goal.m_8041_();
        }
    }

    private final List<WrappedGoal> goals = new ArrayList<>();

    public GoalSelector() {
    }

    /** addGoal */
    public void m_25352_(int priority, Goal goal) {
        goals.add(new WrappedGoal(priority, goal));
        // Kept sorted by priority here; Minecraft keeps the order goals were added in.
        goals.sort(Comparator.comparingInt(WrappedGoal::m_26012_));
    }

    /** removeGoal: stopped first if it runs */
    public void m_25363_(Goal goal) {
        for (WrappedGoal wrapped : List.copyOf(goals)) {
            if (wrapped.goal == goal) {
                if (wrapped.running) {
                    wrapped.stop();
                }
                goals.remove(wrapped);
            }
        }
    }

    /** removeAllGoals */
    public void m_262460_(Predicate<Goal> filter) {
        for (WrappedGoal wrapped : List.copyOf(goals)) {
            if (filter.test(wrapped.goal)) {
                m_25363_(wrapped.goal);
            }
        }
    }

    /** getAvailableGoals */
    public List<WrappedGoal> m_148105_() {
        return List.copyOf(goals);
    }

    /** getRunningGoals */
    public List<WrappedGoal> m_25386_() {
        return goals.stream().filter(WrappedGoal::m_7620_).toList();
    }

    /** tick */
    public void m_25373_() {
        for (WrappedGoal wrapped : List.copyOf(goals)) {
            if (wrapped.running && !wrapped.goal.m_8045_()) {
                wrapped.stop();
            }
        }
        for (WrappedGoal wrapped : List.copyOf(goals)) {
            if (wrapped.running || !canStartBeside(wrapped) || !wrapped.goal.m_8036_()) {
                continue;
            }
            for (WrappedGoal other : List.copyOf(goals)) {
                if (other.running && other != wrapped && sharesFlag(other, wrapped)) {
                    other.stop();
                }
            }
            wrapped.start();
        }
        for (WrappedGoal wrapped : List.copyOf(goals)) {
            if (wrapped.running) {
                wrapped.goal.m_8037_();
            }
        }
    }

    private boolean canStartBeside(WrappedGoal candidate) {
        for (WrappedGoal other : goals) {
            if (other.running && other != candidate && sharesFlag(other, candidate)
                    && (other.priority <= candidate.priority || !other.goal.m_6767_())) {
                return false;
            }
        }
        return true;
    }

    private static boolean sharesFlag(WrappedGoal a, WrappedGoal b) {
        for (Goal.Flag flag : a.goal.m_7684_()) {
            if (b.goal.m_7684_().contains(flag)) {
                return true;
            }
        }
        return false;
    }
}
