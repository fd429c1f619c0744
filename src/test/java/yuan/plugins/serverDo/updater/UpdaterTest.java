/*
 * Tests Updater against a local UpdateServer that serves example/updates. It covers the version
 * lookup and the choice between normal and prerelease, asset filtering by the os.name property,
 * downloading into the temp dir, and the rejection of a Conf from the no-arg constructor. One
 * server, bound to port 0 so the OS picks a free port, is shared by all tests.
 */
package yuan.plugins.serverDo.updater;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import updateserver.UpdateServer;
import yuan.plugins.serverDo.updater.Updater.Conf;
import yuan.plugins.serverDo.updater.Updater.SimpleVersion;
import yuan.plugins.serverDo.updater.Updater.VersionInfo;

import static org.junit.jupiter.api.Assertions.*;

class UpdaterTest {
    static HttpServer server;
    @TempDir
    File tmp;

    @BeforeAll
    static void start() throws IOException {
        server = UpdateServer.start(0, Paths.get("example/updates"));
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    /**
     * Each Updater gets a fresh Conf for mc-bukkit/ExamplePlugin whose baseUrl carries the port
     * the shared server actually bound, and whose tmpDir is JUnit's per-test directory.
     */
    private Conf conf(String nowVersion) {
        return new Conf("mc-bukkit", "ExamplePlugin").setBaseUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/")
                .setNowVersion(nowVersion).setTmpDir(tmp);
    }

    @Test
    void newVersions() throws IOException {
        Conf conf = conf("1.0");
        VersionInfo v = new Updater(conf).getNewVersion();
        assertTrue(v.hasNew());
        assertEquals("1.1", v.getNormal().getV_tag());
        assertEquals("1.2-beta", v.getPrerelease().getV_tag());
        assertEquals(v.getNormal(), v.select(conf));
        assertFalse(v.isSelectPrerelease(conf));
        conf.setUsePrerelease(true);
        assertEquals(v.getPrerelease(), v.select(conf));
        assertTrue(v.isSelectPrerelease(conf));

        // Starting from the newest prerelease leaves nothing newer, so select gives null and
        // isSelectPrerelease gives null rather than false, even though conf still has
        // usePrerelease on.
        VersionInfo none = new Updater(conf("1.2-beta")).getNewVersion();
        assertFalse(none.hasNew());
        assertNull(none.select(conf));
        assertNull(none.isSelectPrerelease(conf));
    }

    @Test
    void assetsMatchThisMachine() throws IOException {
        SimpleVersion beta = new Updater(conf("1.0")).getNewVersion().getPrerelease();
        String windows = "ExamplePlugin-1.2-beta-windows.jar";
        // With matching off, all three listed assets of the beta come back.
        assertEquals(3, new Updater(conf("1.0").setUseMatch(false)).getAssets(beta).getData().size());
        String os = System.getProperty("os.name");
        // os.name is changed for the whole JVM, so the finally block restores it for later tests.
        try {
            System.setProperty("os.name", "Linux");
            // The expected list is in plain string order: after "beta", '-' sorts before '.', so
            // the lite jar comes first.
            assertEquals(Arrays.asList("ExamplePlugin-1.2-beta-lite.jar", "ExamplePlugin-1.2-beta.jar"),
                    new ArrayList<>(new Updater(conf("1.0")).getAssets(beta).getData().keySet()));
            System.setProperty("os.name", "Windows 10");
            assertTrue(new Updater(conf("1.0")).getAssets(beta).getData().containsKey(windows));
        } finally {
            System.setProperty("os.name", os);
        }
    }

    @Test
    void downloadStaysInTmpDir() throws IOException {
        Updater u = new Updater(conf("1.0"));
        // The asset map goes from file name to download URL.
        String url = u.getAssets(u.getNewVersion().getNormal()).getData().get("ExamplePlugin-1.1.jar");
        File f = u.download(url, "ExamplePlugin-1.1.jar");
        assertEquals(new File(tmp, "ExamplePlugin-1.1.jar"), f);
        assertArrayEquals(Files.readAllBytes(Paths.get("example/updates/mc-bukkit/ExamplePlugin/2/ExamplePlugin-1.1.jar")), Files.readAllBytes(f.toPath()));
        // A name that climbs out of tmpDir must throw, and no file may appear beside tmpDir.
        assertThrows(IOException.class, () -> u.download(url, "../x"));
        assertFalse(new File(tmp.getParentFile(), "x").exists());
    }

    @Test
    void badConfig() {
        // The message is checked too, not just the exception type.
        assertEquals("bad config", assertThrows(IllegalArgumentException.class, () -> new Updater(new Conf())).getMessage());
    }
}
