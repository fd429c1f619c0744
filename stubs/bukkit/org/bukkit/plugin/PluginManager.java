// Bukkit API 的替身 (stand-in): 注册监听器, 触发事件时调用匹配的 @EventHandler 方法
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        // The plugin argument is ignored.
        listeners.add(listener);
    }

    /**
     * Handler errors propagate here; Bukkit logs them and continues.
     */
    public void callEvent(Object event) throws ReflectiveOperationException {
        for (Listener l : listeners) {
            for (Method m : l.getClass().getMethods()) {
                if (m.isAnnotationPresent(EventHandler.class) && m.getParameterCount() == 1
                        && m.getParameterTypes()[0].isInstance(event)) {
                    m.setAccessible(true);
                    m.invoke(l, event);
                }
            }
        }
    }
}
