/*
 * Stand-in for the outside servers that the SOPKA exchange talks to, for runs on one machine:
 * - the SOPKA center REST API (as SopkaCenterClient calls it, under /api): POST /auth/token, then with
 *   the X-API-Token header POST /{class}s, GET /{class}s, GET and PUT /{class}s/{id} (the object with
 *   its @etag and @lastModified; PUT needs the current etag in If-Match) and GET /requests/{id};
 * - the incident source (as NeurodatIncidentClient calls it): POST /neurodat/rest/incident/search.
 * It keeps in memory the objects it is sent and the incidents it is given (addIncident, or a JSON
 * array file at start) and answers from them. Start: java sopkacenter.stub.SopkaCenterStub [port]
 * [incidents.json]; the login it accepts is -Dsopka.center.username / -Dsopka.center.password
 * (default sopka / sopka), as in the application's settings.
 */
package sopkacenter.stub;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class SopkaCenterStub {

    private static final ObjectMapper JSON = new ObjectMapper();

    private final String username;
    private final String password;
    private final HttpServer server;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    /** Objects by "class/id" with their etag and last-modified date. */
    private final Map<String, Map<String, Object>> objects = new ConcurrentHashMap<>();
    /** Requests (the answer to a create or an update of an incident): request id -> object id. */
    private final Map<String, String> requests = new ConcurrentHashMap<>();
    private final List<Map<String, Object>> incidents = new ArrayList<>();

    public SopkaCenterStub(int port, String username, String password) throws IOException {
        this.username = username;
        this.password = password;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/", this::center);
        server.createContext("/neurodat/rest/incident/search", this::searchIncidents);
    }

    public static void main(String[] args) throws Exception {
        SopkaCenterStub stub = new SopkaCenterStub(args.length > 0 ? Integer.parseInt(args[0]) : 8091,
                System.getProperty("sopka.center.username", "sopka"), System.getProperty("sopka.center.password", "sopka"));
        if (args.length > 1) {
            for (Object incident : JSON.readValue(new File(args[1]), List.class)) {
                stub.addIncident((Map<String, Object>) incident);
            }
        }
        stub.start();
        System.out.println("SOPKA center stand-in on http://localhost:" + stub.getPort());
    }

    public SopkaCenterStub start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** An incident of the incident source: id, number, category, categoryType, influence, state, responsibilityarea, description, eventtime (ms). */
    public synchronized void addIncident(Map<String, Object> incident) {
        incidents.add(new LinkedHashMap<>(incident));
    }

    /** The object of the class ("subject", "incident"...) with the given id, as last sent. */
    public Map<String, Object> getObject(String className, String id) {
        return objects.get(className + "/" + id);
    }

    public List<Map<String, Object>> getObjects(String className) {
        return objects.entrySet().stream().filter(e -> e.getKey().startsWith(className + "/")).map(Map.Entry::getValue).collect(Collectors.toList());
    }

    private void center(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            List<String> path = Arrays.stream(exchange.getRequestURI().getPath().substring("/api/".length()).split("/"))
                    .filter(part -> !part.isEmpty()).collect(Collectors.toList());
            if (path.equals(List.of("auth", "token")) && method.equals("POST")) {
                Map<?, ?> login = JSON.readValue(exchange.getRequestBody(), Map.class);
                if (!username.equals(login.get("username")) || !password.equals(login.get("password"))) {
                    answer(exchange, 401, Map.of("error", "invalid username or password"));
                    return;
                }
                String token = UUID.randomUUID().toString();
                tokens.add(token);
                answer(exchange, 200, Map.of("token", token));
                return;
            }
            if (!tokens.contains(String.valueOf(exchange.getRequestHeaders().getFirst("X-API-Token")))) {
                answer(exchange, 401, Map.of("error", "no valid X-API-Token"));
                return;
            }
            if (path.size() == 2 && path.get(0).equals("requests") && method.equals("GET")) {
                String objectId = requests.get(path.get(1));
                answer(exchange, objectId == null ? 404 : 200, objectId == null ? Map.of("error", "unknown request") : Map.of("id", objectId));
                return;
            }
            if (path.isEmpty() || !path.get(0).endsWith("s")) {
                answer(exchange, 404, Map.of("error", "unknown resource"));
                return;
            }
            String className = path.get(0).substring(0, path.get(0).length() - 1);
            if (path.size() == 1 && method.equals("POST")) {
                Map<String, Object> object = JSON.readValue(exchange.getRequestBody(), Map.class);
                String id = UUID.randomUUID().toString();
                store(className, id, object);
                // an incident is registered through a request; the other objects get their id at once
                answer(exchange, 201, className.equals("incident") ? Map.of("requestId", newRequest(id)) : Map.of("id", id));
            } else if (path.size() == 1 && method.equals("GET")) {
                answer(exchange, 200, getObjects(className));
            } else if (path.size() == 2 && method.equals("GET")) {
                Map<String, Object> object = getObject(className, path.get(1));
                answer(exchange, object == null ? 404 : 200, object == null ? Map.of("error", "not found") : object);
            } else if (path.size() == 2 && method.equals("PUT")) {
                Map<String, Object> stored = getObject(className, path.get(1));
                String ifMatch = exchange.getRequestHeaders().getFirst("If-Match");
                if (stored == null) {
                    answer(exchange, 404, Map.of("error", "not found"));
                } else if (!("\"" + stored.get("@etag") + "\"").equals(ifMatch)) {
                    answer(exchange, 412, Map.of("error", "etag " + ifMatch + " is not the current one"));
                } else {
                    Map<String, Object> object = JSON.readValue(exchange.getRequestBody(), Map.class);
                    store(className, path.get(1), object);
                    answer(exchange, 200, Map.of("requestId", newRequest(path.get(1))));
                }
            } else {
                answer(exchange, 405, Map.of("error", "method not allowed"));
            }
        } catch (Exception exc) {
            answer(exchange, 400, Map.of("error", String.valueOf(exc.getMessage())));
        }
    }

    private void store(String className, String id, Map<String, Object> object) {
        object.put("id", id);
        object.put("@etag", UUID.randomUUID().toString());
        object.put("@lastModified", DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC)));
        objects.put(className + "/" + id, object);
    }

    private String newRequest(String objectId) {
        String requestId = UUID.randomUUID().toString();
        requests.put(requestId, objectId);
        return requestId;
    }

    /** Incidents that match every filter given: names in category (a,b), influence and state ('a','b'), area, event time. */
    private synchronized void searchIncidents(HttpExchange exchange) throws IOException {
        Map<?, ?> search = JSON.readValue(exchange.getRequestBody(), Map.class);
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> incident : incidents) {
            long eventtime = ((Number) incident.get("eventtime")).longValue();
            Object from = search.get("incidenteventtimeFrom"), to = search.get("incidenteventtimeTo");
            if (in(search.get("category"), incident.get("category")) && in(search.get("influence"), incident.get("influence"))
                    && in(search.get("state"), incident.get("state")) && in(search.get("responsibilityarea"), incident.get("responsibilityarea"))
                    && (from == null || eventtime >= ((Number) from).longValue())
                    && (to == null || eventtime < ((Number) to).longValue() + 24 * 3600 * 1000L)) {
                found.add(incident);
            }
        }
        answer(exchange, 200, found);
    }

    private static boolean in(Object list, Object value) {
        if (list == null || list.toString().isBlank()) {
            return true;
        }
        return Arrays.stream(list.toString().split(",")).map(item -> item.trim().replaceAll("^'|'$", ""))
                .anyMatch(item -> item.equalsIgnoreCase(String.valueOf(value)));
    }

    private static void answer(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = JSON.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
