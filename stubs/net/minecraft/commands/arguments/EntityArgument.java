// Stand-in for Minecraft 1.20.1: not the real EntityArgument; only what the mod uses.
package net.minecraft.commands.arguments;

import java.util.List;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** A player named by name, @s (the source) or @p (the nearest player). */
public class EntityArgument implements ArgumentType<String> {
    private static final SimpleCommandExceptionType NO_PLAYERS = new SimpleCommandExceptionType(Component.m_237115_("argument.entity.notfound.player"));

    private EntityArgument() {
    }

    /** player */
    public static EntityArgument m_91466_() {
        return new EntityArgument();
    }

    @Override
    public String parse(StringReader reader) {
        // Reads one unquoted word, unlike Minecraft, which parses a whole entity selector,
        // including arguments in brackets.
        return reader.readUnquotedString();
    }

    /** getPlayer */
    public static ServerPlayer m_91474_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        String selector = context.getArgument(name, String.class);
        CommandSourceStack source = context.getSource();
        List<ServerPlayer> players = source.m_81377_().m_6846_().m_11314_();
        ServerPlayer found = switch (selector) {
            case "@s" -> source.m_230896_();
            case "@p" -> players.stream().min(java.util.Comparator.comparingDouble(p -> p.m_20182_().m_82557_(source.m_81371_()))).orElse(null);
            // Names match case-sensitively here, unlike Minecraft's player-list lookup, which
            // ignores case.
            default -> players.stream().filter(p -> p.getScoreboardName().equals(selector)).findFirst().orElse(null);
        };
        if (found == null) {
            throw NO_PLAYERS.create();
        }
        return found;
    }
}
