/*
 * On enable, builds a BukkitUpdater for this plugin, then calls useCmd, noticeJoin and dailyCheck
 * on it, in that order.
 */
package example;

import org.bukkit.plugin.java.JavaPlugin;

import yuan.plugins.serverDo.updater.bukkit.BukkitUpdater;

/** 示例插件: 插件作者这样使用更新器 */
public class ExamplePlugin extends JavaPlugin {
    @Override
    public void onEnable() {
        BukkitUpdater updater = new BukkitUpdater(this);
        updater.useCmd();
        updater.noticeJoin();
        updater.dailyCheck();
    }
}
