// Stand-in for the service's servers (QR portal and storefront), listening on 127.0.0.1 ports 80
// and 443 for the names in stubs/hosts. Tickets live in memory, goods come from stubs/goods.txt,
// QR code images are made with zxing.
package backend;

import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

public class Backend {
    static final String PORTAL = "http://tx.qrportal.example";
    /** ticket -> account that authorised it, "" until the scan. */
    static final Map<String, String> tickets = new ConcurrentHashMap<>();
    /** account -> goods id -> title, in file order. */
    static final Map<String, Map<String, String>> goods = new LinkedHashMap<>();
    static boolean started;

    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        for (String line : Files.readAllLines(Paths.get("stubs/goods.txt"))) {
            String[] f = line.split("\t");
            if (f.length == 3) {
                goods.computeIfAbsent(f[0], k -> new LinkedHashMap<>()).put(f[1], f[2]);
            }
        }
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        for (HttpServer server : new HttpServer[]{HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0), https}) {
            server.createContext("/", Backend::handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        started = true;
    }

    static void handle(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery() == null ? "" : URLDecoder.decode(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
        String account = host.replaceFirst("\\.c\\.storefront\\.example$", "");
        String[] s = query.replaceFirst("^s=", "").split("/");
        try {
            if (path.equals("/wechat.php/index/get_official_qrcode")) {
                String ticket = UUID.randomUUID().toString().replace("-", "");
                tickets.put(ticket, "");
                Map<String, Object> json = new LinkedHashMap<>();
                json.put("code", 1);
                json.put("ticket", ticket);
                json.put("url", qrLink(PORTAL, PORTAL + "/wechat.php/index/scan/ticket/" + ticket));
                send(ex, 200, "application/json", new Gson().toJson(json).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/wechat.php/index/scan/ticket/") && tickets.containsKey(last(path))
                    && goods.containsKey(query.replaceFirst("^account=", ""))) {
                // What WeChat does when the account's owner scans the official QR code.
                tickets.put(last(path), query.replaceFirst("^account=", ""));
                send(ex, 200, "text/plain", "ok".getBytes());
            } else if (path.startsWith("/wechat.php/index/check_mini_status/ticket/")) {
                String owner = tickets.getOrDefault(last(path), "");
                Map<String, Object> json = new LinkedHashMap<>();
                json.put("code", owner.isEmpty() ? 0 : 1);
                json.put("msg", owner.isEmpty() ? "未授权" : "ok");
                if (!owner.isEmpty()) {
                    json.put("url", "https://cdn.storefront.example/wechat.php/show/index/account/" + owner);
                }
                send(ex, 200, "application/json", new Gson().toJson(json).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/qrcode")) {
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                MatrixToImageWriter.writeToStream(new QRCodeWriter().encode(query.replaceFirst("^text=", ""),
                        BarcodeFormat.QR_CODE, 240, 240, Map.of(EncodeHintType.CHARACTER_SET, "UTF-8")), "PNG", png);
                send(ex, 200, "image/png", png.toByteArray());
            } else if (goods.containsKey(account) && query.startsWith("s=/api/goods/getSimpeList/page/")) {
                int page = Integer.parseInt(s[5]);
                int limit = Integer.parseInt(s[7]);
                List<Map<String, String>> rows = new ArrayList<>();
                for (Map.Entry<String, String> g : goods.get(account).entrySet()) {
                    rows.add(Map.of("id", g.getKey(), "title", g.getValue(), "images", qrLink("http://" + host, g.getValue())));
                }
                rows = rows.subList(Math.min(rows.size(), (page - 1) * limit), Math.min(rows.size(), page * limit));
                Map<String, Object> json = new LinkedHashMap<>();
                json.put("code", 0);
                json.put("msg", "ok");
                json.put("data", rows);
                send(ex, 200, "application/json", new Gson().toJson(json).getBytes(StandardCharsets.UTF_8));
            } else if (goods.containsKey(account) && query.startsWith("s=/api/goods/getMiniQrcode/goods_id/")
                    && goods.get(account).containsKey(s[5])) {
                send(ex, 200, "text/plain", qrLink("http://" + host, "pages/goods/detail?id=" + s[5]).getBytes());
            } else {
                send(ex, 404, "text/plain", "not found".getBytes());
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes());
        }
    }

    static String last(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    static String qrLink(String base, String text) {
        return base + "/qrcode?text=" + URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
