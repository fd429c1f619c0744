// 更新服务器的替身 (stand-in): 用 JDK 的 HttpServer, 每个回答都由数据目录和请求算出
// 数据: <type>/<name>/releases.json 为发布列表 {"id", "v_id", "v_tag", "pre", "files": {"<文件名>": "<正则>"}}, 文件在 <type>/<name>/<id>/<文件名>
package updateserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

public class UpdateServer {
    private final Path data;

    private UpdateServer(Path data) {
        this.data = data;
    }

    public static HttpServer start(int port, Path data) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        UpdateServer s = new UpdateServer(data);
        server.createContext("/update/", ex -> {
            try {
                s.handle(ex);
            } finally {
                ex.close();
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("更新服务器替身监听于 http://127.0.0.1:" + server.getAddress().getPort() + "/ , 数据目录: " + args[1]);
    }

    // update/version/<type>/<name>, update/assets/<type>/<name>/<id>, update/file/<type>/<name>/<id>/<文件名>
    private void handle(HttpExchange ex) throws IOException {
        String[] p = ex.getRequestURI().getPath().split("/");
        Path dir = p.length > 4 ? data.resolve(p[3]).resolve(p[4]) : data;
        if (!Files.isRegularFile(dir.resolve("releases.json"))) {
            reply(ex, 404, "unknown update source".getBytes(StandardCharsets.UTF_8));
            return;
        }
        JSONArray releases = JSON.parseArray(new String(Files.readAllBytes(dir.resolve("releases.json")), StandardCharsets.UTF_8));
        if (p[2].equals("version")) {
            Map<String, String> q = new HashMap<>();
            if (ex.getRequestURI().getRawQuery() != null) for (String kv : ex.getRequestURI().getRawQuery().split("&")) {
                String[] s = kv.split("=", 2);
                q.put(s[0], s.length > 1 ? URLDecoder.decode(s[1], "UTF-8") : "");
            }
            int now = Integer.MIN_VALUE; // 找不到当前版本时, 全部算新版本
            for (JSONObject r : releases.toJavaList(JSONObject.class)) {
                if (String.valueOf(r.get("v_id")).equals(q.get("id")) || String.valueOf(r.get("v_tag")).equals(q.get("tag")))
                    now = r.getIntValue("id");
            }
            Map<String, Object> answer = new HashMap<>();
            answer.put("normal", newest(releases, now, false));
            answer.put("prerelease", newest(releases, now, true));
            reply(ex, 200, JSON.toJSONString(answer, SerializerFeature.WriteMapNullValue).getBytes(StandardCharsets.UTF_8));
            return;
        }
        JSONObject release = null;
        for (JSONObject r : releases.toJavaList(JSONObject.class)) {
            if (p.length > 5 && r.getString("id").equals(p[5])) release = r;
        }
        if (release == null) {
            reply(ex, 404, "unknown release".getBytes(StandardCharsets.UTF_8));
        } else if (p[2].equals("assets")) {
            String query = ex.getRequestURI().getQuery();
            String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/update/file/" + p[3] + "/" + p[4] + "/" + p[5] + "/";
            Map<String, String> files = new TreeMap<>();
            release.getJSONObject("files").forEach((name, regex) -> {
                if (query == null || Pattern.compile(String.valueOf(regex)).matcher(query).find()) files.put(name, base + name);
            });
            reply(ex, 200, JSON.toJSONString(Collections.singletonMap("data", files)).getBytes(StandardCharsets.UTF_8));
        } else if (p[2].equals("file") && p.length > 6 && Files.isRegularFile(dir.resolve(p[5]).resolve(p[6]))) {
            reply(ex, 200, Files.readAllBytes(dir.resolve(p[5]).resolve(p[6])));
        } else {
            reply(ex, 404, "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** 比 now 新的最新 (id 最大) 的稳定版或预览版, 只带 SimpleVersion 的字段 */
    private static Map<String, Object> newest(JSONArray releases, int now, boolean pre) {
        JSONObject best = null;
        for (JSONObject r : releases.toJavaList(JSONObject.class)) {
            if (r.getIntValue("id") > now && r.getBooleanValue("pre") == pre && (best == null || r.getIntValue("id") > best.getIntValue("id")))
                best = r;
        }
        if (best == null) return null;
        Map<String, Object> v = new HashMap<>(best);
        v.remove("files");
        return v;
    }

    private static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
