// Stand-in for the region service freegeoip.net (not reachable here): an HTTP server on loopback
// that answers /json/ by looking the caller's address up in a table read from a file (the setting
// region.table; lines "address<TAB>country code<TAB>country name"). An address that the table
// lacks gets 404. start() points plugin.java at it through the setting plugin.java.regionUrl.
package simulator;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;

public class RegionService {
    private static HttpServer server;

    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/json/", exchange -> {
            HashMap<String, String[]> table = new HashMap<>();
            for (String line : Files.readAllLines(Paths.get(System.getProperty("region.table", "examples/regions.tsv")))) {
                String[] fields = line.split("\t");
                if (fields.length == 3) {
                    table.put(fields[0], fields);
                }
            }
            String address = exchange.getRemoteAddress().getAddress().getHostAddress();
            String[] region = table.get(address);
            byte[] body = region == null ? new byte[0] : String.format(
                    "{\"ip\":\"%s\",\"country_code\":\"%s\",\"country_name\":\"%s\"}",
                    address, region[1], region[2]).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(region == null ? 404 : 200, region == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty("plugin.java.regionUrl",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/json/");
    }
}
