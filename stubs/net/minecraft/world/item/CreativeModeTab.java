// Stand-in for Minecraft 1.20.1: not the real CreativeModeTab; declares only what the mod uses.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ItemLike;

/** A creative tab: its title, icon and the stacks its generator lists, in order. */
public class CreativeModeTab {
    private final Component title;
    private final Supplier<ItemStack> iconGenerator;
    private final DisplayItemsGenerator displayItemsGenerator;

    private CreativeModeTab(Component title, Supplier<ItemStack> iconGenerator, DisplayItemsGenerator displayItemsGenerator) {
        this.title = title;
        this.iconGenerator = iconGenerator;
        this.displayItemsGenerator = displayItemsGenerator;
    }

    /** Forge: a builder for a tab in the normal row. */
    public static Builder builder() {
        return new Builder();
    }

    /** The tab's title. */
    public Component title() {
        return title;
    }

    /** The tab's icon. */
    public ItemStack icon() {
        // Vanilla makes the icon once and keeps it.
        return iconGenerator.get();
    }

    /** The stacks the tab lists, made by running its generator now. */
    public List<ItemStack> displayItems() {
        List<ItemStack> items = new ArrayList<>();
        if (displayItemsGenerator != null) {
            displayItemsGenerator.m_257865_(new ItemDisplayParameters(), new Output() {
                @Override
                public void m_246267_(ItemStack stack, TabVisibility visibility) {
                    // Visibility is ignored, so search-only stacks are listed too; vanilla also
                    // throws on a count other than 1.
                    items.add(stack);
                }
            });
        }
        return Collections.unmodifiableList(items);
    }

    public static class Builder {
        private Component title = Component.m_237119_();
        private Supplier<ItemStack> iconGenerator = () -> ItemStack.f_41583_;
        private DisplayItemsGenerator displayItemsGenerator;

        /** title */
        public Builder m_257941_(Component title) {
            this.title = title;
            return this;
        }

        /** icon */
        public Builder m_257737_(Supplier<ItemStack> icon) {
            this.iconGenerator = icon;
            return this;
        }

        /** displayItems */
        public Builder m_257501_(DisplayItemsGenerator generator) {
            this.displayItemsGenerator = generator;
            return this;
        }

        /** build */
        public CreativeModeTab m_257652_() {
            return new CreativeModeTab(title, iconGenerator, displayItemsGenerator);
        }
    }

    /** What a tab's generator is told (enabled features, operator rights); nothing in the stand-in. */
    public static class ItemDisplayParameters {
    }

    public enum TabVisibility {
        PARENT_AND_SEARCH_TABS,
        PARENT_TAB_ONLY,
        SEARCH_TAB_ONLY
    }

    @FunctionalInterface
    public interface DisplayItemsGenerator {
        /** accept */
        void m_257865_(ItemDisplayParameters parameters, Output output);
    }

    public interface Output {
        /** accept, with visibility */
        void m_246267_(ItemStack stack, TabVisibility visibility);

        /** accept */
        default void m_246342_(ItemStack stack) {
            m_246267_(stack, TabVisibility.PARENT_AND_SEARCH_TABS);
        }

        /** accept */
        default void m_246326_(ItemLike item) {
            m_246342_(new ItemStack(item));
        }
    }
}
