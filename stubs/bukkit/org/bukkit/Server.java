// Bukkit API 的替身 (stand-in): 服务器本身不重写; main 加载类路径上的插件, 然后读取控制台命令直到 stop
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * A class with a constructor here; in Bukkit, Server is an interface.
 */
public class Server {
    private final File pluginsFolder;
    private final CommandMap commandMap = new CommandMap();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String... messages) {
            for (String m : messages) System.out.println(m);
        }

        @Override
        public boolean isOp() {
            return true;
        }
    };

    public Server(File pluginsFolder) {
        this.pluginsFolder = pluginsFolder;
    }

    public CommandMap getCommandMap() {
        return commandMap;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    public File getUpdateFolderFile() {
        return new File(pluginsFolder, "update");
    }

    /** 加载类路径上每个 plugin.yml (name, version, main) 描述的插件, 再逐个 onEnable */
    public List<JavaPlugin> loadPlugins() throws Exception {
        // Finds plugins through plugin.yml resources on the classpath and reads only flat key:
        // value lines, whereas Bukkit loads jars from the plugins folder and parses plugin.yml as
        // YAML.
        List<JavaPlugin> plugins = new ArrayList<>();
        Enumeration<URL> ymls = Server.class.getClassLoader().getResources("plugin.yml");
        while (ymls.hasMoreElements()) {
            Map<String, String> yml = new HashMap<>();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(ymls.nextElement().openStream(), StandardCharsets.UTF_8))) {
                in.lines().map(l -> l.split(":", 2)).filter(kv -> kv.length == 2).forEach(kv -> yml.put(kv[0].trim(), kv[1].trim()));
            }
            Class<?> main = Class.forName(yml.get("main"));
            JavaPlugin plugin = (JavaPlugin) main.getDeclaredConstructor().newInstance();
            plugin.init(new PluginDescriptionFile(yml.get("name"), yml.get("version")), new File(pluginsFolder, yml.get("name")),
                    new File(main.getProtectionDomain().getCodeSource().getLocation().toURI()));
            plugins.add(plugin);
        }
        plugins.forEach(JavaPlugin::onEnable);
        return plugins;
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("plugins"));
        Bukkit.setServer(server);
        server.loadPlugins();
        Map<String, Player> players = new HashMap<>();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            String[] w = line.trim().split(" ", 3);
            try {
                if (w[0].equals("join") && w.length > 1) {
                    Player p = new Player(w[1], w.length > 2 && w[2].equals("op"));
                    players.put(p.getName(), p);
                    server.getPluginManager().callEvent(new PlayerJoinEvent(p));
                } else if (w[0].equals("as") && w.length > 2 && players.containsKey(w[1])) {
                    if (!server.getCommandMap().dispatch(players.get(w[1]), w[2]))
                        players.get(w[1]).sendMessage("未知命令: " + w[2]);
                } else if (w[0].equals("tab")) {
                    System.out.println(server.getCommandMap().tabComplete(server.console, line.replaceFirst("^\\s*tab\\s+", "")));
                } else if (!line.trim().isEmpty() && !server.getCommandMap().dispatch(server.console, line)) {
                    System.out.println("未知命令: " + line);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        System.exit(0); // 不等后台任务
    }
}
