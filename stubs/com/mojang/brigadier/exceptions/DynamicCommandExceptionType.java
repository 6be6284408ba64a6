// Stand-in for Brigadier: not the real DynamicCommandExceptionType; only what the mod uses.
package com.mojang.brigadier.exceptions;

import java.util.function.Function;

import com.mojang.brigadier.Message;
import com.mojang.brigadier.StringReader;

public class DynamicCommandExceptionType {
    private final Function<Object, Message> function;

    public DynamicCommandExceptionType(Function<Object, Message> function) {
        this.function = function;
    }

    public CommandSyntaxException create(Object argument) {
        return new CommandSyntaxException(function.apply(argument));
    }

    public CommandSyntaxException createWithContext(StringReader reader, Object argument) {
        return new CommandSyntaxException(function.apply(argument), reader.getString(), reader.getCursor());
    }
}
