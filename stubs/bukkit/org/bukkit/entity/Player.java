// Bukkit API 的替身 (stand-in): 玩家, 收到的消息打印为 [名字] 消息
package org.bukkit.entity;

import org.bukkit.command.CommandSender;

/**
 * A plain class here; Bukkit's Player is an interface.
 */
public class Player implements CommandSender {
    private final String name;
    private final boolean op;

    public Player(String name, boolean op) {
        this.name = name;
        this.op = op;
    }

    public String getName() {
        return name;
    }

    @Override
    public void sendMessage(String... messages) {
        for (String m : messages) System.out.println("[" + name + "] " + m);
    }

    @Override
    public boolean isOp() {
        return op;
    }
}
