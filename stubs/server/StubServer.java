// Stand-in, on localhost, for the web services the app calls that can't be had here: the weather
// forecast service of WeatherProvider and the Google Tasks API of GoogleAPIHelper (task lists and
// tasks); any other path is served as a plain file (news feeds). The data comes from a folder:
// forecast.properties, tasks.tsv and the files to serve.
//   java -cp target/classes server.StubServer <port> <folder>
// The app is pointed at it with -Dwecker.forecastUrl=http://localhost:<port>/forecast/KEY/ and
// -Dwecker.tasksUrl=http://localhost:<port>/ (see README).
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class StubServer {

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]));
    }

    public static HttpServer start(int port, final File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            try {
                String path = exchange.getRequestURI().getPath();
                Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
                if (path.startsWith("/forecast/")) {
                    forecast(exchange, path.split("/"), query, folder);
                } else if (path.startsWith("/tasks/v1/")) {
                    tasks(exchange, path.split("/"), query, folder);
                } else {
                    File file = new File(folder, path.substring(1));
                    if (!file.isFile()) {
                        answer(exchange, 404, "text/plain", "not found");
                    } else {
                        answer(exchange, 200, path.endsWith(".xml") ? "application/rss+xml" : "text/plain", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                    }
                }
            } catch (RuntimeException e) {
                answer(exchange, 400, "text/plain", String.valueOf(e));
            }
        });
        server.start();
        return server;
    }

    /**
     * GET /forecast/KEY/LAT,LON?units=si&lang=XX: now and today at that place. A summary may be
     * given per language (currently.summary.de) beside the plain one.
     */
    private static void forecast(HttpExchange exchange, String[] path, Map<String, String> query, File folder) throws IOException {
        // Both units=si and lang must be given, and a request without them is refused with 400;
        // the forecast service this imitates falls back to its default units and to English
        // instead.
        String[] place = path.length == 4 ? path[3].split(",") : new String[0];
        if (place.length != 2 || !"si".equals(query.get("units")) || query.get("lang") == null) {
            answer(exchange, 400, "text/plain", "expected /forecast/KEY/LAT,LON?units=si&lang=XX");
            return;
        }
        Properties data = new Properties();
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(new File(folder, "forecast.properties")), StandardCharsets.UTF_8)) {
            data.load(in);
        }
        String lang = query.get("lang");
        // Only the current block and a single daily entry with these few fields come back, where
        // the forecast service answers with many more fields and several days.
        answer(exchange, 200, "application/json", "{\"latitude\":" + Double.parseDouble(place[0]) + ",\"longitude\":" + Double.parseDouble(place[1])
                + ",\"currently\":{" + field(data, "currently", "summary", lang) + ",\"icon\":" + json(data.getProperty("currently.icon"))
                + ",\"temperature\":" + Double.parseDouble(data.getProperty("currently.temperature")) + "}"
                + ",\"daily\":{\"data\":[{" + field(data, "today", "summary", lang) + ",\"icon\":" + json(data.getProperty("today.icon"))
                + ",\"temperatureMin\":" + Double.parseDouble(data.getProperty("today.temperatureMin"))
                + ",\"temperatureMax\":" + Double.parseDouble(data.getProperty("today.temperatureMax")) + "}]}}");
    }

    private static String field(Properties data, String part, String name, String lang) {
        return json(name) + ":" + json(data.getProperty(part + "." + name + "." + lang, data.getProperty(part + "." + name)));
    }

    /**
     * GET /tasks/v1/users/@me/lists and /tasks/v1/lists/ID/tasks (showCompleted, dueMin, dueMax,
     * maxResults) from tasks.tsv: list id, list title, task title, due date (yyyy-mm-dd or empty),
     * status (needsAction or completed), one task a line. A due bound that is no RFC 3339 time is
     * refused with 400, as the real service does.
     */
    private static void tasks(HttpExchange exchange, String[] path, Map<String, String> query, File folder) throws IOException {
        List<String> lines = Files.readAllLines(new File(folder, "tasks.tsv").toPath(), StandardCharsets.UTF_8);
        // maxResults only cuts the reply short, and no nextPageToken is ever returned, so a client
        // that pages for more stops after the first reply; the Tasks API hands out a page token
        // when more items remain.
        int max = query.containsKey("maxResults") ? Integer.parseInt(query.get("maxResults")) : Integer.MAX_VALUE;
        StringBuilder items = new StringBuilder();
        int count = 0;
        if (path.length == 6 && path[3].equals("users") && path[5].equals("lists")) {
            Map<String, String> lists = new java.util.LinkedHashMap<>();
            for (String line : lines) {
                String[] cells = line.split("\t", -1);
                lists.put(cells[0], cells[1]);
            }
            for (Map.Entry<String, String> list : lists.entrySet()) {
                if (count++ < max) {
                    items.append(items.length() > 0 ? "," : "").append("{\"kind\":\"tasks#taskList\",\"id\":").append(json(list.getKey()))
                            .append(",\"title\":").append(json(list.getValue())).append("}");
                }
            }
            answer(exchange, 200, "application/json", "{\"kind\":\"tasks#taskLists\",\"items\":[" + items + "]}");
        } else if (path.length == 6 && path[3].equals("lists") && path[5].equals("tasks")) {
            boolean showCompleted = !"false".equals(query.get("showCompleted"));
            for (String bound : new String[]{query.get("dueMin"), query.get("dueMax")}) {
                try {
                    if (bound != null) {
                        java.time.OffsetDateTime.parse(bound);
                    }
                } catch (java.time.format.DateTimeParseException e) {
                    answer(exchange, 400, "application/json", "{\"error\":{\"code\":400,\"message\":" + json("Invalid value: " + bound) + "}}");
                    return;
                }
            }
            for (String line : lines) {
                String[] cells = line.split("\t", -1);
                String due = cells[3].isEmpty() ? null : cells[3] + "T00:00:00.000Z";
                // The window compares only the date parts of due, dueMin and dueMax and ignores
                // their time and offset, so a dueMin later than midnight still admits a task due
                // that day; the Tasks API compares the full timestamps.
                boolean inWindow = due == null ? query.get("dueMin") == null
                        : (query.get("dueMin") == null || due.substring(0, 10).compareTo(query.get("dueMin").substring(0, 10)) >= 0)
                        && (query.get("dueMax") == null || due.substring(0, 10).compareTo(query.get("dueMax").substring(0, 10)) <= 0);
                if (cells[0].equals(path[4]) && (showCompleted || !cells[4].equals("completed")) && inWindow && count++ < max) {
                    // Each task's id is the running count of matches in this reply, so the same
                    // task can get another id under a different filter or maxResults, unlike the
                    // fixed ids of the Tasks API.
                    items.append(items.length() > 0 ? "," : "").append("{\"kind\":\"tasks#task\",\"id\":\"").append(count)
                            .append("\",\"title\":").append(json(cells[2])).append(",\"status\":").append(json(cells[4]))
                            .append(due == null ? "" : ",\"due\":" + json(due)).append("}");
                }
            }
            // as the real service, a list with no matching task is answered without items
            answer(exchange, 200, "application/json", "{\"kind\":\"tasks#tasks\"" + (items.length() > 0 ? ",\"items\":[" + items + "]" : "") + "}");
        } else {
            answer(exchange, 404, "application/json", "{\"error\":{\"code\":404,\"message\":\"Not Found\"}}");
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                query.put(pair.substring(0, eq < 0 ? pair.length() : eq), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static String json(String text) {
        if (text == null) {
            return "null";
        }
        StringBuilder out = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < ' ') {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.append('"').toString();
    }

    private static void answer(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // a feed, as many are, leaves its encoding to its own XML declaration
        exchange.getResponseHeaders().set("Content-Type", type.endsWith("xml") ? type : type + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
