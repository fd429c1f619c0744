/*
 * Checks for and downloads plugin updates on a Bukkit server. A per-plugin config is read from
 * y-updater.json, filled with defaults from the plugin description and saved back. Then load
 * fetches version info and picks a version, loadAssets resolves that version's files, and update
 * downloads one of them. The fields versions, version and assets are shared between the server
 * thread and async tasks. load calls notifyAll on the object monitor, and loadAssets and notice
 * wait on it up to 60 seconds for versions. Entry points are tryUpdate, the constructors,
 * dailyCheck, noticeJoin and the command registered by useCmd.
 */
package yuan.plugins.serverDo.updater.bukkit;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.logging.Level;

import lombok.NonNull;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

import yuan.plugins.serverDo.updater.Updater;

public class BukkitUpdater extends Updater {
    /**
     * Owning plugin, used for the data folder, logger, scheduler tasks, names and command
     * registration.
     */
    private final JavaPlugin plugin;

    /**
     * Result of the last successful load; stays null until one succeeds, and waiters block up to
     * 60 s on it.
     */
    private VersionInfo versions;
    /**
     * Currently selected version, set by load and by loadAssets and compared by identity to decide
     * whether assets must be refetched.
     */
    private SimpleVersion version;
    /**
     * Files of the selected version; load resets it to null so the next loadAssets fetches it
     * again.
     */
    private Assets assets;

    /**
     * Only fields still null are filled, so values from the saved file override the defaults; e.g.
     * a file holding only a name keeps that name and gets type "mc-bukkit", the description's
     * version and the server update folder.
     */
    private static Conf buildConf(JavaPlugin plugin, Conf conf) {
        if (plugin == null) throw new NullPointerException("JavaPlugin cannot be null.");
        if (conf == null) conf = new Conf();
        return touchPluginConf(plugin, conf, (p, c) -> {
            PluginDescriptionFile d = p.getDescription();
            if (c.getType() == null)
                c.setType("mc-bukkit");
            if (c.getName() == null)
                c.setName(p.getName());
            if (c.getNowVersion() == null)
                c.setNowVersion(d.getVersion());
            if (c.getTmpDir() == null)
                c.setTmpDir(Bukkit.getUpdateFolderFile());
        });
    }

    /**
     * If the file parses, the parsed object replaces the passed conf entirely; otherwise the clone
     * of the passed conf is used. The initializer then runs and the result is written back, so
     * filled-in defaults persist. Read, init and save failures are logged, not thrown, and a conf
     * is always returned.
     */
    private static Conf touchPluginConf(JavaPlugin plugin, Conf conf, BiConsumer<JavaPlugin, Conf> initializer) {
        //读取文件
        plugin.getDataFolder().mkdirs();
        File conf_f = new File(plugin.getDataFolder(), "y-updater.json");
        if (conf_f.exists()) {
            // The supplier is evaluated only if INFO is logged, and reports the file's read, write
            // and execute flags.
            plugin.getLogger().info(() -> {
                char r = conf_f.canRead() ? 'r' : '-';
                char w = conf_f.canWrite() ? 'w' : '-';
                char x = conf_f.canExecute() ? 'x' : '-';
                return "[DEBUG] 文件: " + conf_f + ", rwx: " + r + w + x;
            });
            try (FileInputStream in = new FileInputStream(conf_f)) {
                Conf read = JSON.parseObject(in, Conf.class);
                // A null parse result is turned into an exception so it takes the backup path; the
                // message notes when the file has zero length.
                if (read == null)
                    throw new NullPointerException("Null conf"
                            + (conf_f.length() > 0 ? "" : ": Empty File"));
                conf = read;
            } catch (Exception e) {
                plugin.getLogger().log(Level.WARNING, e,
                        () -> String.format("无法读取插件 %s 的更新配置文件: %s", plugin.getName(), conf_f));
                // The unreadable file is renamed with a millisecond timestamp and .bak suffix, so
                // the save below writes a fresh file instead of discarding the broken content.
                conf = conf.clone();
                //把error的备份
                conf_f.renameTo(new File(conf_f.getParentFile(), conf_f.getName() + "." + System.currentTimeMillis() + ".bak"));
            }
        } else {
            conf = conf.clone();
        }
        try {
            // Throwable is caught so a failing initializer still lets the config be saved and
            // returned.
            initializer.accept(plugin, conf);
        } catch (Throwable e) {
            plugin.getLogger().log(Level.SEVERE, e,
                    () -> String.format("无法初始化插件 %s 的更新配置: ", plugin.getName()));
        }
        //保存配置文件
        try (FileWriter writer = new FileWriter(conf_f, false)) {
            // The writer opens with append false, so the whole file is replaced by the
            // pretty-printed config.
            JSON.writeJSONString(writer, conf, SerializerFeature.PrettyFormat);
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, e,
                    () -> String.format("无法保存插件 %s 的更新配置文件: %s", plugin.getName(), conf_f));
        }
        return conf;
    }

    /**
     * Runs synchronously: the private constructor calls load on the calling thread, then auto
     * downloads; true only when a file was returned.
     */
    public static boolean tryUpdate(JavaPlugin plugin) {
        return new BukkitUpdater(plugin, true).auto();
    }

    private BukkitUpdater(@NonNull JavaPlugin plugin, boolean auto) {
        // Unlike the public constructors, load runs here on the calling thread and blocks until
        // version info is fetched or fails.
        super(buildConf(plugin, null));
        this.plugin = plugin;
        //初始化检查
        load();
    }

    public BukkitUpdater(@NonNull JavaPlugin plugin) {
        this(plugin, null);
    }

    public BukkitUpdater(@NonNull JavaPlugin plugin, Conf conf) {
        // load and auto are scheduled as separate async tasks; if auto runs first, loadAssets
        // waits on the monitor until load notifies or 60 s pass.
        super(buildConf(plugin, conf));
        this.plugin = plugin;
        //异步检查
        Bukkit.getScheduler().runTaskAsynchronously(plugin, this::load);
        if (this.conf.isAutoUpdate())
            Bukkit.getScheduler().runTaskAsynchronously(plugin, this::auto);
    }

    /**
     * @return is file update
     * 自动更新
     */
    public boolean auto() {
        try {
            // pre null means the version is chosen from conf; with several files the chooser takes
            // the first key from the key set's iterator. Only IOException is caught, in which case
            // false is returned.
            return update(null, x -> x.iterator().next()) != null;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 自己添加事件监听器
     * 每天检查更新
     *
     * @see #noticeJoin()
     */
    public void dailyCheck() {
        //启动时检查
        notice(Bukkit.getConsoleSender(), true);
        //每隔 1 days 检查 (单位: tick)
        Bukkit.getScheduler().runTaskTimer(plugin, () -> //repeating task
                Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> { //每轮async
                    //再加载一次
                    load();
                    // The timer runs on the main thread with delay and period 24*3600*20 =
                    // 1,728,000 ticks, one day at 20 ticks per second; each firing moves load and
                    // the forced console notice to an async task.
                    notice(Bukkit.getConsoleSender(), true);
                }), 24L * 3600 * 20, 24L * 3600 * 20);
    }

    private File download(@NonNull String name) throws IOException {
        // Returns null when assets has no data; a name absent from the map gives a null link to
        // super.download.
        if (assets == null)
            throw new NullPointerException("assets not load!");
        if (assets.getData() == null) return null;
        String link = assets.getData().get(name);
        return super.download(link, name);
    }

    @SuppressWarnings("JavadocReference")
    File getPluginFile() {//In JavaPlugin.
        if (plugin == null) return null;
        try {
            Method method = JavaPlugin.class.getDeclaredMethod("getFile");
            method.setAccessible(true);
            return (File) method.invoke(plugin);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not get plugin file", e);
        }
    }

    /**
     * just get version info
     * no any file out.
     */
    private synchronized void load() {
        // Synchronized with loadAssets so the fields change as one unit; notifyAll wakes threads
        // waiting for versions. On IOException nothing is notified and the previous versions value
        // stays, so waiters run out their 60 s timeout.
        sendMsg(Bukkit.getConsoleSender(), "开始检查更新: " + plugin.getDescription().getFullName());
        try {
            versions = getNewVersion();
            version = versions.select(conf);
            assets = null;//版本已重新加载, assets 需重新获取
            notifyAll();
        } catch (IOException e) {
            plugin.getLogger().warning("无法获取更新: " + e);
            e.printStackTrace();
        }
    }

    /**
     * Waits once, up to 60000 ms, when versions is null. pre true or false picks prerelease or
     * normal, and null defers to conf. Assets are fetched only when the chosen version object
     * differs from the current one or assets is null; e.g. right after load assets is null, so the
     * first call always fetches.
     */
    private synchronized void loadAssets(CommandSender sender, Boolean pre) throws IOException {
        //Check
        if (versions == null) {
            try {
                wait(60000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (versions == null) {
            sendMsg(sender, "§c查询新版本失败...");
            return;
        }
        //choose
        SimpleVersion v;
        if (pre != null)
            v = pre ? versions.getPrerelease() : versions.getNormal();
        else
            v = versions.select(conf);
        //load
        boolean change = version != v;//需要重新加载 assets
        version = v;
        // A null version means no release of the requested kind exists; assets is cleared so later
        // downloads and tab completion see nothing.
        if (v == null) {//unsupported
            sendMsg(sender, "插件 §6" + plugin.getName() + "§a 暂无更新.");
            assets = null;
            return;
        }
        //获取新的assets
        if (change || assets == null)
            assets = getAssets(v);
    }

    /**
     * Default hook: only operators receive non-forced notices; subclasses may override it.
     */
    protected boolean noNotice(@NonNull CommandSender sender) {
        return !sender.isOp();
    }

    public void notice(@NonNull CommandSender sender, boolean force) {
        // force skips the noNotice filter, as dailyCheck does for the console.
        if (!force && noNotice(sender)) return;
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            //Get versions sync
            synchronized (this) {
                if (versions == null) {
                    try {
                        wait(60000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (versions == null || !versions.hasNew()) return;
            String v_nor = null, v_pre = null;
            if (versions.getNormal() != null)
                v_nor = versions.getNormal().info() + (version == versions.getNormal() ? "§e(选定)" : "");
            if (versions.getPrerelease() != null)
                v_pre = versions.getPrerelease().info() + (version == versions.getPrerelease() ? "§e(选定)" : "");
            // Lines passed as null are dropped by sendMsg, so a missing normal or prerelease
            // version or an unregistered command just omits that line.
            sendMsg(sender, "========================",
                    "插件: §6" + plugin.getName() + "§a 有更新!",
                    "当前版本: §b" + plugin.getDescription().getVersion(),
                    v_nor == null ? null : "最新稳定版: §b" + v_nor,
                    v_pre == null ? null : "最新预览版: §b" + v_pre,
                    cmd == null ? null : "使用命令: §6/" + cmd.getName() + "§a 更新插件",
                    "========================");
        });
    }

    public void noticeJoin() {
        // Join notices are not forced, so noNotice decides which players see them.
        Bukkit.getServer().getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void onJoin(PlayerJoinEvent e) {
                notice(e.getPlayer(), false);
            }
        }, plugin);
    }

    private void sendMsg(CommandSender sender, String... msgs) {
        // A null sender silently drops the messages, which is the case for the public update path.
        if (sender == null) return;
        // Non-null lines are prefixed and packed to the front, then copied into an exact-size
        // array; e.g. ["a", null, "b"] sends two lines.
        int c = 0;
        String[] s = new String[msgs.length];
        for (int i = 0; i < msgs.length; i++) {
            if (msgs[i] != null)
                s[c++] = "§b[自动更新]§a" + msgs[i];
        }
        msgs = new String[c];
        System.arraycopy(s, 0, msgs, 0, c);
        sender.sendMessage(msgs);
    }

    public File update(Boolean pre, Function<Set<String>, String> chooseAsset) throws IOException {
        // No sender is given, so progress and error messages from loadAssets are discarded.
        loadAssets(null, pre);
        if (assets == null || assets.getData() == null)
            return null;
        //val检查
        int amount = assets.getData().size();
        if (amount == 0)
            return null;
        String select;
        // With exactly one file it is taken directly; with several, the chooser picks from the key
        // set, or no name is chosen if it is null.
        if (amount > 1)
            select = chooseAsset == null ? null : chooseAsset.apply(assets.getData().keySet());
        else
            select = assets.getData().firstKey();
        return download(select);
    }

    /**
     * @param sender command sender
     * @param pre    prerelease
     * @param select nonnull: 为了控制台不能使用tab
     * @return updater file
     * <p>
     * UDP: user define process
     */
    @SuppressWarnings("JavadocReference")
    private File update(CommandSender sender, Boolean pre, String select) {//同步
        // Runs on an async task for the command; every failure is reported to the sender and
        // yields null instead of an exception.
        try {
            loadAssets(sender, pre);
            if (assets == null) return null;
        } catch (IOException e) {
            e.printStackTrace();
            sendMsg(sender, "§c检查时发生IO错误", "§c" + e);
            return null;
        }
        //val检查
        int amount = assets.getData() != null ? assets.getData().size() : 0;
        if (amount == 0) {
            sendMsg(sender, "未检测到对应的资源文件, 请手动更新!");
            return null;
        }
        //前置检查（select）
        if (amount > 1 && select == null) {
            ArrayList<String> msgs = new ArrayList<>(amount + 2);
            msgs.add("检测到多个匹配的资源文件");
            msgs.add("使用命令: §6/" + cmd.getName() + " use < file>§a 更新插件:");
            assets.getData().keySet().forEach(msgs::add);
            sendMsg(sender, msgs.toArray(new String[msgs.size()]));
            return null;
        }
        //select
        String url;
        // With a single file, that file is used even if another name was given.
        if (amount == 1) {
            Map.Entry<String, String> e = assets.getData().firstEntry();
            url = e.getValue();
            select = e.getKey();
        } else {
            url = assets.getData().get(select);
            if (url == null) {
                sendMsg(sender, "§c找不到指定的资源文件: " + select);
                return null;
            }
        }
        String full = plugin.getDescription().getFullName();
        sendMsg(sender, "准备开始更新", "当前插件: §6" + full, "新文件: §6" + select, "地址: §6" + url);
        //开始更新
        try {
            File f = download(select);
            if (f == null) {
                sendMsg(sender, "下载 §6" + full + " §a时出现未知错误. 更新失败!");
            } else {
                sendMsg(sender, "已下载好更新文件: §6" + f.getPath() + "§a for §e" + full);
            }
            return f;
        } catch (IOException e) {
            e.printStackTrace();
            sendMsg(sender, "§c下载时发生IO错误", "§c" + e);
            return null;
        }
    }

    /**
     * Set only after the command map accepts the registration; messages read its name.
     */
    private Command cmd;

    public boolean useCmd() {
        return useCmd(null, null);
    }

    public boolean useCmd(String cmdName, String cmdPermission) {
        // Defaults derive from the plugin name; for a plugin "Foo" the command is /update-Foo with
        // permission update.Foo.
        String name = cmdName == null ? "update-" + plugin.getName() : cmdName;
        String permission = cmdPermission == null ? "update." + plugin.getName() : cmdPermission;
        Command cmd = new Command(name) {
            final List<String> TAB = Arrays.asList("normal", "prerelease", "default", "use");

            @Override
            public boolean execute(CommandSender sender, String commandLabel, String[] args) {
                // testPermission handles the denied case, and returning true stops a usage message
                // from being shown.
                if (!this.testPermission(sender)) return true;
                Boolean pre = null;
                String select = null;
                if (args.length > 0) {
                    // Only the first letter is checked, so "n", "nor" and "normal" all mean
                    // normal.
                    String s = args[0].toLowerCase();
                    if (s.startsWith("n"))//normal
                        pre = false;
                    else if (s.startsWith("p"))//prerelease
                        pre = true;
                    else if (s.startsWith("d"))//default
                        pre = null;
                    else if (s.startsWith("u")) {//user define: 在当前选定的版本中选文件
                        // "use" keeps the kind of the currently selected version so loadAssets
                        // does not switch versions; with no selection it defers to conf.
                        pre = version == null ? null : version.isPre();
                        if (args.length <= 1) {
                            sendMsg(sender, "使用命令: §6/" + BukkitUpdater.this.cmd.getName() + " use < file>§a 指定更新文件");
                            return true;
                        }
                        select = args[1];
                    } else
                        return help(sender);
                    //执行
                    Boolean finalPre = pre;
                    String finalSelect = select;
                    Bukkit.getScheduler().runTaskAsynchronously(BukkitUpdater.this.plugin,
                            () -> BukkitUpdater.this.update(sender, finalPre, finalSelect));
                    return true;
                }
                return help(sender);
            }

            private List<String> getList(String startBy, Collection<String> c) {
                // Case-insensitive prefix filter that keeps the candidates' original spelling.
                startBy = startBy.toLowerCase();
                ArrayList<String> list = new ArrayList<>(c.size());
                for (String str : c) {
                    if (str.toLowerCase().startsWith(startBy))
                        list.add(str);
                }
                return list;
            }

            private boolean help(CommandSender sender) {
                String cmd = "/" + BukkitUpdater.this.cmd.getName();
                sendMsg(sender, cmd + " <nor/pre/def> §6更新稳定/预览/默认版本",
                        cmd + " use < file> §6指定更新文件");
                return true;
            }

            @Override
            public List<String> tabComplete(CommandSender sender, String alias, String[] args) throws IllegalArgumentException {
                // First argument completes subcommands; second completes file names from assets,
                // empty until assets have been loaded.
                if (args.length == 1) {
                    return getList(args[0], TAB);
                } else if (args.length == 2) {
                    return assets == null || assets.getData() == null ? Collections.emptyList() : getList(args[1], assets.getData().keySet());
                } else
                    return Collections.emptyList();
            }
        };
        cmd.setPermission(permission);
        try {
            // getCommandMap is called reflectively on the server's runtime class, and the plugin
            // name is given as the fallback prefix.
            Method method = Bukkit.getServer().getClass().getMethod("getCommandMap");
            CommandMap commandMap = (CommandMap) method.invoke(Bukkit.getServer());
            boolean r = commandMap.register(plugin.getName(), cmd);
            if (r)
                this.cmd = cmd;
            return r;
        } catch (Exception e) {
            System.err.println("CAN NOT REGISTER COMMAND: " + e.toString());
            plugin.getLogger().warning("CAN NOT REGISTER COMMAND: " + e.toString());
            return false;
        }
    }

    /**
     * Getters return the shared fields without locking; each may be null before load or after a
     * failed selection.
     */
    public VersionInfo getVersions() {
        return versions;
    }

    public SimpleVersion getVersion() {
        return version;
    }

    public Assets getAssets() {
        return assets;
    }
}
