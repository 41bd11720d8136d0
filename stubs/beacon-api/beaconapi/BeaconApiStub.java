/*
 * Stand-in for the beacon web service that the app calls at https://beacon-service.example:8080 and
 * https://beacons.example:8080, which can't be had here. A small working replacement on the JDK's own
 * HTTPS server, listening on 127.0.0.1:8080, answering from the beacons and events of data.txt. Its key
 * is self-signed, made by the JDK's keytool for each run; a client trusts it through tls().
 * Start alone: java stubs/beacon-api/beaconapi/BeaconApiStub.java [data file]
 */
package beaconapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class BeaconApiStub {
    public static final String DATA = "stubs/beacon-api/data.txt";

    // beacon rows: id, major, minor, uuid, room, extra_info; event rows: id, event_name, room, from, to
    private final List<String[]> beacons = new ArrayList<>();
    private final List<String[]> events = new ArrayList<>();
    // attendance records as "userid/eventId", pings with their userid and form fields
    public final List<String> attendance = new CopyOnWriteArrayList<>();
    public final List<Map<String, String>> pings = new CopyOnWriteArrayList<>();
    private final HttpsServer server;
    private static SSLContext tls;

    public BeaconApiStub(Path data, int port) throws IOException {
        for (String line : Files.readAllLines(data)) {
            String[] row = line.split("\t");
            if (row[0].equals("beacon")) {
                beacons.add(Arrays.copyOfRange(row, 1, row.length));
            } else if (row[0].equals("event")) {
                events.add(Arrays.copyOfRange(row, 1, row.length));
            }
        }
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls()));
        server.createContext("/", this::handle);
        server.start();
    }

    // The server's key, for beacon-service.example and beacons.example, and the trust of it
    public static synchronized SSLContext tls() throws IOException {
        if (tls != null) {
            return tls;
        }
        char[] password = "beacon-api".toCharArray();
        File store = File.createTempFile("beacon-api", ".p12");
        try {
            store.delete();
            Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", new String(password),
                    "-alias", "beacon-api", "-keyalg", "RSA", "-dname", "CN=beacon-service.example",
                    "-ext", "SAN=dns:beacon-service.example,dns:beacons.example").inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool could not make the stand-in's key");
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                keys.load(in, password);
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, password);
            TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagers.init(keys);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
            tls = context;
            return tls;
        } catch (GeneralSecurityException | InterruptedException e) {
            throw new IOException(e);
        } finally {
            store.delete();
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        String body = null;
        if (path.length == 7 && path[2].equals("beacon")) {
            // GET /beacon-api/beacon/major/{major}/minor/{minor}
            String[] beacon = beacon(path[4], path[6]);
            body = beacon == null ? null : beaconJson(beacon);
        } else if (path.length == 5 && path[2].equals("room")) {
            // GET /beacon-api/room/{room}/event?timestamp={unix seconds}
            String now = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault())
                    .format(Instant.ofEpochSecond(Long.parseLong(query.get("timestamp"))));
            body = "{}";
            for (String[] event : events) {
                if (event[2].equals(path[3]) && event[3].compareTo(now) <= 0 && now.compareTo(event[4]) <= 0) {
                    body = json(fields("id", event[0], "event_name", event[1]));
                }
            }
        } else if (path.length == 6 && path[1].equals("bullseye")) {
            // POST /bullseye/user_x/{userid}/event/{eventId}: records the attendance once
            body = record(path[3] + "/" + path[5]);
        } else if (path.length == 4 && path[2].equals("ping")) {
            // POST /beacon-api/ping/{userid} with deviceOs, deviceVersion, bluetooth, wifi
            Map<String, String> ping = fields("userid", path[3]);
            ping.putAll(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            pings.add(ping);
            body = json(ping);
        } else if (path.length == 3 && path[2].equals("test")) {
            // GET /beacon-api/test?netid=..&major=..&minor=..
            String[] beacon = beacon(query.get("major"), query.get("minor"));
            body = "{\"netid\": " + quote(query.get("netid")) + ", \"beacon\": "
                    + (beacon == null ? "null" : beaconJson(beacon)) + "}";
        }
        byte[] bytes = (body == null ? "{\"error\": \"not found\"}" : body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized String record(String userEvent) {
        if (attendance.contains(userEvent)) {
            return "{\"id\": null}";
        }
        attendance.add(userEvent);
        return json(fields("id", Integer.toString(attendance.size())));
    }

    private String[] beacon(String major, String minor) {
        for (String[] beacon : beacons) {
            if (beacon[1].equals(major) && beacon[2].equals(minor)) {
                return beacon;
            }
        }
        return null;
    }

    private static String beaconJson(String[] b) {
        return json(fields("id", b[0], "major", b[1], "minor", b[2], "uuid", b[3], "room", b[4], "extra_info", b[5]));
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> values = new LinkedHashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                String[] kv = pair.split("=", 2);
                values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }

    private static Map<String, String> fields(String... keysAndValues) {
        Map<String, String> values = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            values.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return values;
    }

    private static String json(Map<String, String> values) {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, String> value : values.entrySet()) {
            sb.append(sb.length() > 1 ? ", " : "").append(quote(value.getKey())).append(": ").append(quote(value.getValue()));
        }
        return sb.append("}").toString();
    }

    private static String quote(String s) {
        return s == null ? "null" : "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    public static void main(String[] args) throws IOException {
        new BeaconApiStub(Paths.get(args.length > 0 ? args[0] : DATA), 8080);
        System.out.println("Beacon web service stand-in listening on https://127.0.0.1:8080");
    }
}
