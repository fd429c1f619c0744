// Bukkit API 的替身 (stand-in): 命令表, 命令以 name 和 fallbackPrefix:name 注册
package org.bukkit.command;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A class here; in Bukkit, CommandMap is an interface.
 */
public class CommandMap {
    private final Map<String, Command> commands = new HashMap<>();

    public boolean register(String fallbackPrefix, Command command) {
        String name = command.getName().toLowerCase();
        commands.putIfAbsent(fallbackPrefix.toLowerCase() + ":" + name, command);
        return commands.putIfAbsent(name, command) == null;
    }

    /** @return 命令是否存在 */
    public boolean dispatch(CommandSender sender, String commandLine) {
        String[] args = commandLine.trim().split(" ", -1);
        Command command = commands.get(args[0].toLowerCase());
        if (command == null) return false;
        command.execute(sender, args[0], Arrays.copyOfRange(args, 1, args.length));
        return true;
    }

    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] args = commandLine.split(" ", -1);
        Command command = commands.get(args[0].toLowerCase());
        if (command == null) return Collections.emptyList();
        return command.tabComplete(sender, args[0], Arrays.copyOfRange(args, 1, args.length));
    }
}
