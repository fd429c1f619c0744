// Bukkit API 的替身 (stand-in): 命令发送者; op 拥有所有权限, 其他人没有
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String... messages);

    boolean isOp();

    default boolean hasPermission(String name) {
        return isOp();
    }
}
