/*
 * Checks a remote update server for newer versions of a named component and fetches their assets.
 * A caller builds a Conf with chainable setters, and the Updater constructor validates it and
 * keeps a clone, so later setter calls on the caller's object do not reach the updater.
 * getNewVersion sends the running version and yields a VersionInfo, whose select picks the normal
 * or prerelease SimpleVersion. getAssets then asks for that version's file list, optionally
 * filtered by local OS, Java and architecture, and download saves a file under the temporary
 * directory. Server replies are parsed from JSON into these value classes.
 */
package yuan.plugins.serverDo.updater;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;

import lombok.NonNull;

@SuppressWarnings("all")
public class Updater {
    protected final Conf conf;

    /**
     * The package check runs before the config is inspected, so a copy in a wrong package fails
     * first; a Conf lacking type or name raises IllegalArgumentException.
     */
    public Updater(@NonNull Conf conf) {
        checkRelocation();
        if (conf.check()) {
            this.conf = conf.clone();
        } else throw new IllegalArgumentException("bad config");
    }

    /**
     * Throws IllegalStateException when this class's package starts with either built-in prefix.
     * The check is skipped only when the system property holds exactly "false"; any other value,
     * or no value, keeps it.
     */
    private final void checkRelocation() {
        final String flag = "yuanlu-updater.relocatecheck";
        if (System.getProperty(flag) != null && System.getProperty(flag).equals("false")) return;
        String old = new String(new byte[]{99, 110, 46, 109, 97, 112, 108, 97, 110, 100, 46, 121, 117, 97, 110, 108, 117, 46, 117, 112, 100, 97, 116, 101, 114});
        String old2 = new String(new byte[]{121, 111, 117, 114, 46, 112, 97, 99, 107, 97, 103, 101});
        if (Updater.class.getPackage().getName().startsWith(old) || Updater.class.getPackage().getName().startsWith(old2)) {
            throw new IllegalStateException("Updater class has not been relocated correctly!");
        }
    }

    /**
     * Returns null without any I/O when _url is null; otherwise streams the URL into the file
     * named name under conf.tmpDir and returns that file.
     */
    protected File download(String _url, @NonNull String name) throws IOException {
        if (_url == null) return null;
        URL url = new URL(_url);
        File f = new File(conf.tmpDir, name);
        // Both paths are made absolute and normalized before comparing, so a name such as "../x"
        // that resolves outside tmpDir is refused before anything is written.
        if (!f.toPath().toAbsolutePath().normalize().startsWith(conf.tmpDir.toPath().toAbsolutePath().normalize())) {
            throw new IOException("bad file name: " + name);
        }
        // Creates tmpDir and any subfolders given in name, since name may contain separators.
        Files.createDirectories(f.getParentFile().toPath());
        try (InputStream in = url.openStream()) {
            try (FileOutputStream out = new FileOutputStream(f)) {
                int len;
                byte[] buf = new byte[8192];

                // Reading stops when read returns -1 at end of stream; an existing file of the
                // same name is overwritten.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
        }
        return f;
    }

    /**
     * With useMatch on, sends os, java and platform as query parameters. extraData values are
     * appended to an existing value under the same key, or added through String.valueOf under a
     * new key.
     */
    public Assets getAssets(@NonNull SimpleVersion version) throws IOException {
        HashMap<String, String> data = new HashMap<>();
        if (conf.useMatch) {
            String os = System.getProperty("os.name");
            String java = System.getProperty("java.version");
            String platform = System.getProperty("os.arch");
            data.put("os", os + os.replace(" ", ""));
            data.put("java", java);
            // Each marker is added when the arch contains "64" or "86": "amd64" gives
            // "amd64;x64;;", "x86" gives "x86;;x86;", and "x86_64" gives "x86_64;x64;x86;".
            data.put("platform", String.format("%s;%s;%s;", platform, (platform.indexOf("64") > -1) ? "x64" : "", (platform.indexOf("86") > -1) ? "x86" : ""));
            if (conf.extraData != null) {
                conf.extraData.forEach((k,v)->data.put(k, data.containsKey(k)?(data.get(k)+v):String.valueOf(v)));
            }
        }
        StringJoiner sj = new StringJoiner("&", "?", "");
        data.forEach((k,v)-> sj.add(k+"="+ URLEncoder.encode(v)));

        // The path is resolved against baseUrl by URL rules. For type "plugin", name "x" and id 5
        // it becomes update/assets/plugin/x/5 followed by the query, which is added only when
        // useMatch is on.
        URL url = new URL(new URL(conf.baseUrl), String.format("update/assets/%s/%s/%d%s", conf.type, conf.name, version.getId(), conf.useMatch ? sj : ""));
        URLConnection conn = url.openConnection();
        try (InputStreamReader in = new InputStreamReader(conn.getInputStream())) {
            StringBuilder sb = new StringBuilder();
            char[] buf = new char[8192];
            int i;
            while ((i = in.read(buf)) > 0) {
                sb.append(buf, 0, i);
            }
            return JSON.parseObject(sb.toString(), Assets.class);
        }
    }

    /**
     * Sends the running version's id and URL-encoded tag when they are set. When parsing yields
     * null, both fields of the returned VersionInfo are null, so callers can use hasNew without a
     * null check.
     */
    @NonNull
    public VersionInfo getNewVersion() throws IOException {
        StringJoiner sj = new StringJoiner("&", "?", "");
        if (conf.nowVersionId != null) sj.add("id=" + conf.nowVersionId);
        if (conf.nowVersion != null) sj.add("tag=" + URLEncoder.encode(conf.nowVersion));
        URL url = new URL(new URL(conf.baseUrl), String.format("update/version/%s/%s%s", conf.type, conf.name, sj));
        URLConnection conn = url.openConnection();
        try (InputStreamReader in = new InputStreamReader(conn.getInputStream())) {
            StringBuilder sb = new StringBuilder();
            char[] buf = new char[8192];
            int i;
            while ((i = in.read(buf)) > 0) {
                sb.append(buf, 0, i);
            }
            VersionInfo v = JSON.parseObject(sb.toString(), VersionInfo.class);
            if (v == null) return new VersionInfo(null, null);
            else return v;
        }
    }

    public Conf getConf() {
        return conf;
    }

    @lombok.EqualsAndHashCode
    @lombok.AllArgsConstructor
    @lombok.ToString
    @lombok.Getter
    public static final class VersionInfo {
        private final SimpleVersion normal, prerelease;

        public boolean hasNew() {
            return !(this.normal == null && this.prerelease == null);
        }

        /**
         * Returns null when the server reported neither version. Returns true when only a
         * prerelease exists, or when usePrerelease is set and the prerelease id exceeds the normal
         * id. With normal id 10 and prerelease id 12 the result is true; with prerelease id 9 it
         * is false.
         */
        public Boolean isSelectPrerelease(Conf conf) {
            if (prerelease == null && normal == null) return null;
            return normal == null || (conf.usePrerelease && prerelease != null && prerelease.id > normal.id);
        }

        /**
         * Uses the same rule as isSelectPrerelease but returns the chosen SimpleVersion, or null
         * when both are absent.
         */
        public SimpleVersion select(Conf conf) {
            if (prerelease == null && normal == null) return null;
            boolean pre = normal == null || (conf.usePrerelease && prerelease != null && prerelease.id > normal.id);
            return pre ? prerelease : normal;
        }
    }

    @lombok.EqualsAndHashCode
    @lombok.Getter
    @lombok.ToString
    @lombok.AllArgsConstructor
    public static final class SimpleVersion {
        private final int id;
        private final Integer v_id;
        private final String v_tag;
        private final boolean pre;

        /**
         * Tag "1.2" with v_id 7 gives "1.2(7)", tag only gives "1.2", and with no tag the v_id is
         * printed, including "null".
         */
        public String info() {
            if (this.v_tag != null) return (this.v_id == null) ? this.v_tag : String.format("%s(%d)", this.v_tag, this.v_id);
            else return String.valueOf(this.v_id);
        }
    }

    @lombok.EqualsAndHashCode
    @lombok.Getter
    @lombok.ToString
    @lombok.AllArgsConstructor
    public static final class Assets {
        /**
         * The Lombok-generated constructor rejects a null map.
         */
        @NonNull
        private final TreeMap<String, String> data;
        private final String filename, reg;
    }

    @lombok.Getter
    @lombok.ToString
    @lombok.AllArgsConstructor
    @lombok.NoArgsConstructor
    public static final class Conf implements Cloneable, Serializable {
        private static final long serialVersionUID = 5639490470303296268L;
        /**
         * A fresh default instance whose baseUrl and tmpDir replace null arguments in setBaseUrl
         * and setTmpDir.
         */
        private static final Conf DEFAULT = new Conf();
        private String baseUrl = "https://update.example"; // 更新源基地址
        private String type; // 更新源类型
        private String name; // 更新源名称
        /**
         * Both running-version fields are transient, so they are dropped when a Conf is
         * serialized.
         */
        private transient String nowVersion; // 当前运行的版本名称, 默认不用
        private transient Integer nowVersionId; // 当前运行的版本id, 默认不用
        private Map<String, Object> extraData; // 额外的环境数据
        private boolean useMatch = true; // 使用配置过滤更新文件
        private File tmpDir = new File("./update"); // 使用的临时目录
        private boolean usePrerelease; // 是否使用测试版(最新版本适用)
        private boolean autoUpdate; // 是否使用自动更新, 默认不适用
        private boolean noticeUser = true;

        public Conf(String type, String name) {
            this.type = type;
            this.name = name;
        }

        /**
         * Only type and name are required; the other fields keep their defaults when unset.
         */
        public boolean check() {
            return name != null && type != null;
        }

        /**
         * Shallow copy: the extraData map and the tmpDir object are shared with the original.
         */
        public Conf clone() {
            try {
                return (Conf) super.clone();
            } catch (CloneNotSupportedException e) {
                // 不可能到这
                throw new RuntimeException(e);
            }
        }

        public Conf setAutoUpdate(boolean autoUpdate) {
            this.autoUpdate = autoUpdate;
            return this;
        }

        public Conf setBaseUrl(String baseUrl) {
            this.baseUrl = (baseUrl == null) ? DEFAULT.getBaseUrl() : baseUrl;
            return this;
        }

        public Conf setBaseUrl(String host, short port) {
            return setBaseUrl(String.format("http://%s:%s", host, port));
        }

        public Conf setBaseUrl(URL baseUrl) {
            return setBaseUrl(baseUrl.toString());
        }
        
        public Conf setExtraData(Map<String, Object> extraData) {
            this.extraData = extraData;
            return this;
        }

        public Conf setName(String name) {
            this.name = name;
            return this;
        }

        public Conf setNowVersion(String nowVersion) {
            this.nowVersion = nowVersion;
            return this;
        }

        public Conf setNowVersionId(Integer nowVersionId) {
            this.nowVersionId = nowVersionId;
            return this;
        }

        public Conf setTmpDir(File tmpDir) {
            this.tmpDir = (tmpDir == null) ? DEFAULT.getTmpDir() : tmpDir;
            return this;
        }

        public Conf setType(String type) {
            this.type = type;
            return this;
        }

        public Conf setUseMatch(boolean useMatch) {
            this.useMatch = useMatch;
            return this;
        }

        public Conf setUsePrerelease(boolean usePrerelease) {
            this.usePrerelease = usePrerelease;
            return this;
        }
    }

}
