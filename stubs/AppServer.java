/*
 * Serves a small JSON API over HTTPS on a loopback port, which is reached only through a plain
 * CONNECT tunnel that start opens on the given port. For each accepted connection, tunnel skips
 * the request header, replies 200, and then pipes bytes both ways to the HTTPS server on two
 * threads. handle merges query fields with urlencoded POST fields. A login consumes the code that
 * genVerifyCode issued and printed for that mobile, then returns a UUID token; the "token" header
 * later maps back to that mobile for the user info and mall calls. The dictionary, seeded in the
 * constructor and overridable by KEY=VALUE arguments, answers key lookups and is embedded in login
 * and user info replies; stop needs start to have run first.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the API host app.example, which cannot be had here (JDK only, data in memory).
 * It speaks HTTPS (certificate stubs/app.p12) behind a CONNECT proxy, which the app reaches
 * through https.proxyHost/Port. Run: java stubs/AppServer.java [port] [KEY=VALUE ...]
 */
public class AppServer {

    public static final String MEMBER_MOBILE = "13800000000";
    public static final String MALL_URL = "http://app.example/h5/mall/";
    /** Answered by getValueByKey, login and user info. */
    public final Map<String, Object> dictionary = new ConcurrentHashMap<>();
    /** Verification codes sent (and printed), by mobile. */
    public final Map<String, String> codes = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> users = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private HttpsServer server;
    private ServerSocket proxy;

    public AppServer() {
        dictionary.put("AppRegister", 1);
        dictionary.put("RunMyepeats", 0);
        dictionary.put("VipCardA", "1000");
        dictionary.put("ServicePhone", "400-000-0000");
        dictionary.put("FadadaTemp", Map.of("会员服务协议", "http://app.example:12005/vipAgreement/"));
        users.put(MEMBER_MOBILE, Map.of("mobile", MEMBER_MOBILE, "trueName", "张三", "idCardNo", "110101199001011234", "isMember", true));
    }

    public static void main(String[] args) throws Exception {
        AppServer app = new AppServer();
        for (int i = 1; i < args.length; i++) {
            String[] kv = args[i].split("=", 2);
            app.dictionary.put(kv[0], kv[1].matches("-?\\d+") ? (Object) Integer.valueOf(kv[1]) : kv[1]);
        }
        System.out.println("API stand-in on port " + app.start(args.length > 0 ? Integer.parseInt(args[0]) : 8089));
    }

    /** Starts the proxy on 127.0.0.1 (0: a free port) and returns its port. */
    public int start(int port) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(new File("stubs/app.p12"), password), password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
        proxy = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(this::tunnel).start();
        return proxy.getLocalPort();
    }

    public void stop() throws IOException {
        proxy.close();
        server.stop(0);
    }

    /** Answers each CONNECT and pipes the connection to the HTTPS server. */
    private void tunnel() {
        while (!proxy.isClosed()) {
            try {
                Socket client = proxy.accept();
                InputStream in = client.getInputStream();
                // skips the request up to its blank line
                for (int tail = 0, c; tail != 0x0d0a0d0a && (c = in.read()) >= 0; ) {
                    tail = tail << 8 | c;
                }
                client.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\n".getBytes());
                Socket api = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort());
                pipe(client, api);
                pipe(api, client);
            } catch (IOException closed) {
                // stop() closed the proxy
            }
        }
    }

    private static void pipe(Socket from, Socket to) {
        new Thread(() -> {
            try (from; to) {
                from.getInputStream().transferTo(to.getOutputStream());
            } catch (IOException closed) {
                // the other direction closed both sockets
            }
        }).start();
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> in = form(ex.getRequestURI().getRawQuery());
        if ("POST".equals(ex.getRequestMethod())) {
            in.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        }
        String user = tokens.get(String.valueOf(ex.getRequestHeaders().getFirst("token")));
        Map<String, Object> out = new HashMap<>();
        String path = ex.getRequestURI().getPath();
        if (user == null && path.matches(".*/(getH5Mall|getUserInfo)")) {
            out.put("status", 401);
            out.put("message", "登录失效，请重新登录");
        } else switch (path) {
            case "/api/v1/dictionary/getValueByKey":
                out.put("result", dictionary.get(in.get("key")));
                break;
            case "/api/v1/smscontent/genVerifyCode":
                String code = String.format("%06d", random.nextInt(1000000));
                codes.put(in.get("mobile"), code);
                System.out.println("SMS " + in.get("smsType") + " to " + in.get("mobile") + ": " + code);
                break;
            case "/api/v1/customer/login":
                String mobile = in.get("mobile");
                if (mobile == null || !codes.remove(mobile, in.get("verifyCode"))) {
                    out.put("status", 400);
                    out.put("message", "验证码错误");
                    break;
                }
                String token = UUID.randomUUID().toString();
                tokens.put(token, mobile);
                Map<String, Object> result = new HashMap<>(users.computeIfAbsent(mobile, m -> Map.of("mobile", m, "trueName", "", "idCardNo", "", "isMember", false)));
                result.put("token", token);
                result.put("dictionary", dictionary);
                out.put("result", result);
                break;
            case "/api/v1/memberBenefits/getH5Mall":
                out.put("result", MALL_URL);
                break;
            case "/api/v1/customer/getUserInfo":
                Map<String, Object> info = new HashMap<>(users.get(user));
                info.put("dictionary", dictionary);
                out.put("result", info);
                break;
            default:
                ex.sendResponseHeaders(404, -1);
                return;
        }
        out.putIfAbsent("status", 200);
        byte[] body = json(out).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static Map<String, String> form(String s) {
        Map<String, String> map = new HashMap<>();
        if (s != null && !s.isEmpty()) {
            for (String pair : s.split("&")) {
                String[] kv = pair.split("=", 2);
                map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return map;
    }

    private static String json(Object v) {
        if (v instanceof Map) {
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                sb.append(sb.length() > 1 ? "," : "").append(json(String.valueOf(e.getKey()))).append(':').append(json(e.getValue()));
            }
            return sb.append('}').toString();
        }
        if (v instanceof String) {
            return '"' + ((String) v).replace("\\", "\\\\").replace("\"", "\\\"") + '"';
        }
        return String.valueOf(v);
    }
}
