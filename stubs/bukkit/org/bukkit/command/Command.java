// Bukkit API 的替身 (stand-in): 命令
package org.bukkit.command;

import java.util.List;

public abstract class Command {
    private final String name;
    private String permission;

    protected Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    public boolean testPermission(CommandSender target) {
        // Checks one permission string; Bukkit also accepts several separated by semicolons.
        if (permission == null || target.hasPermission(permission)) return true;
        target.sendMessage("§c你没有权限执行此命令: " + permission);
        return false;
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    public abstract List<String> tabComplete(CommandSender sender, String alias, String[] args) throws IllegalArgumentException;
}
