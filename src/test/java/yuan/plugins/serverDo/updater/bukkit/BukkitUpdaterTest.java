/*
 * Runs ExamplePlugin inside the stub Bukkit server against a local UpdateServer and checks the
 * updater end to end. It covers creating, keeping and backing up y-updater.json, downloading the
 * normal release, auto update at start, the update command with its permission check and tab
 * completion, switching to a newer release after a reload, and notices to ops on join. Each test
 * has a temp dir whose plugins folder holds the plugin data and whose update folder is the
 * download target. Results produced on scheduler threads are awaited by polling.
 */
package yuan.plugins.serverDo.updater.bukkit;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import updateserver.UpdateServer;

import static org.junit.jupiter.api.Assertions.*;

class BukkitUpdaterTest {
    /**
     * Shared by every test except dailyReloadUpdatesToNewerVersion, which serves its own data.
     */
    static HttpServer updates;
    @TempDir
    File dir;
    Server server;

    @BeforeAll
    static void startUpdates() throws IOException {
        updates = UpdateServer.start(0, Paths.get("example/updates"));
    }

    @AfterAll
    static void stopUpdates() {
        updates.stop(0);
    }

    /** 像替身服务器的 main 一样启动, conf 为 null 时不预先写 y-updater.json */
    private List<JavaPlugin> start(String conf) throws Exception {
        // The config must be on disk before loadPlugins enables the plugin. A new Server on each
        // call lets one test restart the plugin, and Bukkit.setServer comes before loadPlugins so
        // that static Bukkit calls made during onEnable reach this server.
        if (conf != null) {
            confFile().getParentFile().mkdirs();
            Files.write(confFile().toPath(), conf.getBytes(StandardCharsets.UTF_8));
        }
        server = new Server(new File(dir, "plugins"));
        Bukkit.setServer(server);
        return server.loadPlugins();
    }

    private File confFile() {
        return new File(dir, "plugins/ExamplePlugin/y-updater.json");
    }

    private JSONObject readConf() throws IOException {
        return JSON.parseObject(new String(Files.readAllBytes(confFile().toPath()), StandardCharsets.UTF_8));
    }

    private String conf(String more) {
        return conf(updates, more);
    }

    private String conf(HttpServer source, String more) {
        // more is pasted just before the closing brace, so it must be empty or start with a comma,
        // e.g. , "autoUpdate": true.
        return String.format("{\"baseUrl\": \"http://127.0.0.1:%d/\", \"tmpDir\": \"%s\"%s}", source.getAddress().getPort(), tmp(), more);
    }

    /**
     * With no argument this gives dir/update, the tmpDir written into every config; with a name it
     * gives that file inside it.
     */
    private File tmp(String... name) {
        return new File(dir, "update" + (name.length > 0 ? "/" + name[0] : ""));
    }

    /**
     * Polls every 100 ms up to 100 times, about 10 seconds, then asserts once more so that a
     * timeout fails the test.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(done.getAsBoolean());
    }

    static class Recorder extends Player {
        /**
         * Copy-on-write because messages can arrive from scheduler threads while the test thread
         * reads them.
         */
        final List<String> messages = new CopyOnWriteArrayList<>();

        Recorder(boolean op) {
            super(op ? "Steve" : "Alex", op);
        }

        @Override
        public void sendMessage(String... m) {
            messages.addAll(Arrays.asList(m));
        }

        boolean got(String part) {
            return messages.stream().anyMatch(m -> m.contains(part));
        }
    }

    @Test
    void confFileWrittenReadAndBackedUp() throws Exception {
        start(null);
        JSONObject written = readConf();
        assertEquals("mc-bukkit", written.getString("type"));
        assertEquals("ExamplePlugin", written.getString("name"));
        assertFalse(written.getBooleanValue("usePrerelease"));

        written.put("usePrerelease", true);
        start(written.toJSONString());
        assertTrue(readConf().getBooleanValue("usePrerelease"));

        // An unparsable file is moved to exactly one y-updater.json.*.bak holding its original
        // text, and a default config is written in its place.
        start("not json");
        File[] bak = confFile().getParentFile().listFiles((d, n) -> n.startsWith("y-updater.json.") && n.endsWith(".bak"));
        assertEquals(1, bak.length);
        assertEquals("not json", new String(Files.readAllBytes(bak[0].toPath()), StandardCharsets.UTF_8));
        JSONObject defaults = readConf();
        assertEquals("ExamplePlugin", defaults.getString("name"));
        assertFalse(defaults.getBooleanValue("usePrerelease"));
    }

    @Test
    void tryUpdateDownloadsNormal() throws Exception {
        JavaPlugin plugin = start(conf("")).get(0);
        // The downloaded 1.1 jar lands in tmpDir with the served content, ExamplePlugin 1.1
        // followed by a newline.
        assertTrue(BukkitUpdater.tryUpdate(plugin));
        assertEquals("ExamplePlugin 1.1\n", new String(Files.readAllBytes(tmp("ExamplePlugin-1.1.jar").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    void autoUpdateAtStart() throws Exception {
        start(conf(", \"autoUpdate\": true"));
        // There is no explicit call here: autoUpdate in the config alone makes startup fetch 1.1
        // in the background, hence the await.
        await(tmp("ExamplePlugin-1.1.jar")::exists);
    }

    @Test
    void command() throws Exception {
        start(conf(""));
        Recorder op = new Recorder(true), user = new Recorder(false);
        String cmd = "update-ExamplePlugin ";
        // Before any version is chosen, use offers no candidates.
        assertEquals(Collections.emptyList(), server.getCommandMap().tabComplete(op, cmd + "use "));
        assertTrue(server.getCommandMap().dispatch(op, cmd + "normal"));
        await(tmp("ExamplePlugin-1.1.jar")::exists);

        // The prerelease has two matching assets, so nothing is downloaded. The op is told about
        // the conflict and shown both names, and tmpDir still holds only the 1.1 jar.
        server.getCommandMap().dispatch(op, cmd + "prerelease");
        await(() -> op.got("ExamplePlugin-1.2-beta-lite.jar"));
        assertTrue(op.got("检测到多个匹配的资源文件"));
        assertEquals(Arrays.asList("ExamplePlugin-1.1.jar"), Arrays.asList(tmp().list()));
        assertEquals(Arrays.asList("prerelease"), server.getCommandMap().tabComplete(op, cmd + "p"));
        assertEquals(Arrays.asList("ExamplePlugin-1.2-beta-lite.jar", "ExamplePlugin-1.2-beta.jar"),
                server.getCommandMap().tabComplete(op, cmd + "use "));

        // Naming one candidate downloads only that file.
        server.getCommandMap().dispatch(op, cmd + "use ExamplePlugin-1.2-beta.jar");
        await(tmp("ExamplePlugin-1.2-beta.jar")::exists);
        assertFalse(tmp("ExamplePlugin-1.2-beta-lite.jar").exists());

        op.messages.clear();
        // A missing file name and an unknown subcommand each answer with usage text.
        server.getCommandMap().dispatch(op, cmd + "use");
        assertTrue(op.got(" use < file>§a 指定更新文件"));
        server.getCommandMap().dispatch(op, cmd + "what");
        assertTrue(op.got("<nor/pre/def>"));

        // A non-op is refused, since in the stub only ops hold permissions.
        server.getCommandMap().dispatch(user, cmd + "normal");
        assertTrue(user.got("没有权限"));
    }

    /** 每天的检查找到更新的版本后, 更新下载的是新版本的文件 */
    @Test
    void dailyReloadUpdatesToNewerVersion() throws Exception {
        Path data = dir.toPath().resolve("updates/mc-bukkit/ExamplePlugin");
        // Builds a private update source with release id 2 (1.1, a.jar) and, later, id 4 (1.3,
        // b.jar). Each file sits in the folder named by its release id.
        Files.createDirectories(data.resolve("2"));
        Files.createDirectories(data.resolve("4"));
        Files.write(data.resolve("2/a.jar"), "1.1".getBytes(StandardCharsets.UTF_8));
        Files.write(data.resolve("4/b.jar"), "1.3".getBytes(StandardCharsets.UTF_8));
        String v11 = "{\"id\": 2, \"v_id\": 2, \"v_tag\": \"1.1\", \"pre\": false, \"files\": {\"a.jar\": \"\"}}";
        Files.write(data.resolve("releases.json"), ("[" + v11 + "]").getBytes(StandardCharsets.UTF_8));
        HttpServer s = UpdateServer.start(0, dir.toPath().resolve("updates"));
        try {
            JavaPlugin plugin = start(conf(s, "")).get(0);
            BukkitUpdater updater = new BukkitUpdater(plugin);
            // update with null arguments returns the downloaded File, whose name shows which
            // release was used.
            assertEquals("a.jar", updater.update(null, null).getName());

            String v13 = "{\"id\": 4, \"v_id\": 4, \"v_tag\": \"1.3\", \"pre\": false, \"files\": {\"b.jar\": \"\"}}";
            // The newer release is published only after the first update, so b.jar can be picked
            // only if load fetched the version list again.
            Files.write(data.resolve("releases.json"), ("[" + v11 + ", " + v13 + "]").getBytes(StandardCharsets.UTF_8));
            Method load = BukkitUpdater.class.getDeclaredMethod("load"); // 每天的任务所调用的
            load.setAccessible(true);
            load.invoke(updater);
            assertEquals("b.jar", updater.update(null, null).getName());
        } finally {
            s.stop(0);
        }
    }

    @Test
    void noticeOpsWhoJoin() throws Exception {
        start(conf(""));
        Recorder op = new Recorder(true), user = new Recorder(false);
        // Both players join. The op's notice comes from another thread and is awaited, while the
        // non-op must get nothing.
        server.getPluginManager().callEvent(new PlayerJoinEvent(op));
        server.getPluginManager().callEvent(new PlayerJoinEvent(user));
        await(() -> op.got("1.2-beta(3)"));
        // The normal release 1.1, id 2, is marked selected because usePrerelease is off by
        // default.
        assertTrue(op.got("最新稳定版: §b1.1(2)§e(选定)"));
        assertTrue(user.messages.isEmpty());
    }
}
