// Stand-in for Minecraft 1.20.1: not the real Commands; only what the mod uses.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.network.chat.Component;

/** The server's command tree. */
public class Commands {
    public enum CommandSelection { ALL, DEDICATED, INTEGRATED }

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /** literal */
    public static LiteralArgumentBuilder<CommandSourceStack> m_82127_(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    /** argument */
    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> m_82129_(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    /** getDispatcher */
    public CommandDispatcher<CommandSourceStack> m_82094_() {
        return dispatcher;
    }

    /**
     * performPrefixedCommand: runs one line; a syntax error is reported to the source with the
     * place it was found, and any other failure as the host's generic message.
     */
    public int m_230957_(CommandSourceStack source, String line) {
        String command = line.startsWith("/") ? line.substring(1) : line;
        try {
            return dispatcher.execute(command, source);
        } catch (CommandSyntaxException error) {
            source.m_81352_(Component.m_237113_(error.getRawMessage().getString()));
            if (error.getInput() != null && error.getCursor() >= 0) {
                int cursor = Math.min(error.getInput().length(), error.getCursor());
                String before = error.getInput().substring(Math.max(0, cursor - 10), cursor);
                // Plain text here; Minecraft styles the rest red and adds a clickable, translated
                // marker.
                source.m_81352_(Component.m_237113_((cursor > 10 ? "..." : "") + before + error.getInput().substring(cursor) + "<--[HERE]"));
            }
        } catch (RuntimeException error) {
            // Minecraft sends the translatable command.failed message instead.
            source.m_81352_(Component.m_237113_("An unexpected error occurred trying to execute that command: " + error));
        }
        return 0;
    }
}
