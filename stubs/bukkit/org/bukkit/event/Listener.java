// Bukkit API 的替身 (stand-in): 事件监听器
package org.bukkit.event;

public interface Listener {
}
