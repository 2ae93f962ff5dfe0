// Stand-in for the maker's ad and purchase server (which can't be had here), serving on
// 127.0.0.1 from a data folder:
//   adServerDataLoad.php            the weight line kept in the file named after appName; 404 without one
//   adBannerImage/NAME              that file from the data folder's adBannerImage/; 404 when absent
//   otherPHP/bannerBreakDataSet.php appends the report's params as one line to reports.txt; answers OK
//   purchaseLogSetV2.php            the purchase check, which stays in force: it always refuses (0~-1)
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;

public class AdServerStandIn {
    private final HttpServer server;
    private final File data;

    /**
     * port 0 takes any free port.
     */
    public AdServerStandIn(File dataFolder, int port) throws IOException {
        data = dataFolder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * The address to give AdSettings.serverUrl.
     */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        Map<String, String> params = readParams(exchange.getRequestBody());
        File file = null;
        byte[] body = null;
        if (path.equals("adServerDataLoad.php")) {
            file = new File(data, new File(String.valueOf(params.get("appName"))).getName());
        } else if (path.startsWith("adBannerImage/")) {
            file = new File(new File(data, "adBannerImage"), new File(path).getName());
        } else if (path.equals("otherPHP/bannerBreakDataSet.php")) {
            synchronized (this) {
                Files.write(new File(data, "reports.txt").toPath(),
                        (params + "\n").getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
            body = "OK".getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("purchaseLogSetV2.php")) {
            body = "0~-1".getBytes(StandardCharsets.UTF_8);
        }
        if (file != null && file.isFile()) body = Files.readAllBytes(file.toPath());
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private static Map<String, String> readParams(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        Map<String, String> params = new HashMap<>();
        for (String pair : bytes.toString(StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }
}
