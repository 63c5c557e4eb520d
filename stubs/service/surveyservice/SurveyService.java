/*
 * Runs an in-memory HTTP server on a free loopback port, seeded from data.json, so the app's
 * client can be driven against it. Each /api request is recorded in calls, then answered under the
 * object's lock. login, update_species and update_places need no token. add_place, add_assessment
 * and update_assessments need an auth_token issued by login, and upload_photo reads its token from
 * the Authorization header. The update endpoints return records whose updated second is later than
 * since; unknown endpoints get 404.
 */
package surveyservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the survey web service that ApiClient talks to, which can't be had here: an HTTP
 * server on 127.0.0.1 with the endpoints ApiClient calls under /api, keeping users, places,
 * species, assessments and uploaded photos in memory. It starts from data.json beside it and
 * serves the media files in media/ under /media/.
 */
public class SurveyService {
    private final HttpServer server;
    private final String base;
    private final Map<String, JSONObject> users = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final List<JSONObject> species = new ArrayList<>();
    private final List<JSONObject> places = new ArrayList<>();
    private final List<JSONObject> assessments = new ArrayList<>();
    private final Map<String, byte[]> photos = new HashMap<>();
    private final List<String> calls = new ArrayList<>();
    private int nextPlaceId = 1;
    private int nextAssessmentId = 5001;

    public SurveyService() throws IOException, JSONException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        JSONObject data = new JSONObject(new String(resource("data.json"), StandardCharsets.UTF_8));
        JSONArray array = data.getJSONArray("users");
        for (int i = 0; i < array.length(); i++)
            users.put(array.getJSONObject(i).getString("email"), array.getJSONObject(i));
        array = data.getJSONArray("species");
        for (int i = 0; i < array.length(); i++)
            addSpecies(array.getJSONObject(i));
        array = data.getJSONArray("places");
        for (int i = 0; i < array.length(); i++)
            addPlace(array.getJSONObject(i));
        server.createContext("/api/", this::api);
        server.createContext("/media/", this::media);
        server.start();
    }

    /** The address ApiClient is pointed at. */
    public String apiUrl() {
        return base + "/api";
    }

    public void stop() {
        server.stop(0);
    }

    /** Adds a species; its media paths under /media/ become this server's URLs. */
    public synchronized void addSpecies(JSONObject entry) throws JSONException {
        JSONArray images = entry.getJSONArray("images");
        for (int i = 0; i < images.length(); i++)
            images.put(i, url(images.getString(i)));
        entry.put("audio", url(entry.getString("audio"))).put("map_file", url(entry.getString("map_file")));
        entry.put("updated", entry.optLong("updated", now()));
        species.add(entry);
    }

    /** Adds a place and returns its id; one without an id is given the next free one. */
    public synchronized int addPlace(JSONObject place) throws JSONException {
        if (!place.has("id"))
            place.put("id", nextPlaceId);
        nextPlaceId = Math.max(nextPlaceId, place.getInt("id") + 1);
        place.put("updated", place.optLong("updated", now()));
        places.add(place);
        return place.getInt("id");
    }

    public synchronized List<JSONObject> places() {
        return new ArrayList<>(places);
    }

    public synchronized List<JSONObject> assessments() {
        return new ArrayList<>(assessments);
    }

    /** An uploaded photo by assessment id and file name, or null. */
    public synchronized byte[] photo(int assessmentId, String name) {
        return photos.get(assessmentId + "/" + name);
    }

    /** The endpoints called so far, in order. */
    public synchronized List<String> calls() {
        return new ArrayList<>(calls);
    }

    private String url(String path) {
        return path.startsWith("/media/") ? base + path : path;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static byte[] resource(String name) throws IOException {
        try (InputStream in = SurveyService.class.getResourceAsStream(name)) {
            if (in == null)
                throw new IOException("no " + name);
            return in.readAllBytes();
        }
    }

    private void media(HttpExchange exchange) throws IOException {
        try {
            send(exchange, 200, resource("media/" + exchange.getRequestURI().getPath().substring("/media/".length())));
        } catch (IOException e) {
            send(exchange, 404, new byte[0]);
        }
    }

    private void api(HttpExchange exchange) throws IOException {
        String endpoint = exchange.getRequestURI().getPath().substring("/api/".length());
        byte[] body = exchange.getRequestBody().readAllBytes();
        Object reply;
        try {
            synchronized (this) {
                calls.add(endpoint);
                if (endpoint.equals("upload_photo"))
                    reply = uploadPhoto(exchange.getRequestHeaders().getFirst("Authorization"),
                            exchange.getRequestURI().getQuery(), body);
                else
                    reply = answer(endpoint, new JSONObject(new String(body, StandardCharsets.UTF_8)));
            }
        } catch (JSONException e) {
            reply = failure("Bad request: " + e.getMessage());
        }
        if (reply == null) {
            send(exchange, 404, new byte[0]);
            return;
        }
        send(exchange, 200, reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private Object answer(String endpoint, JSONObject request) throws JSONException {
        switch (endpoint) {
            case "login":
                JSONObject user = users.get(request.optString("email"));
                if (user == null || !user.getString("password").equals(request.optString("pass")))
                    return failure("Incorrect email or password.");
                String token = UUID.randomUUID().toString();
                tokens.put(token, user.getString("email"));
                return new JSONObject().put("success", true).put("token", token).put("username", user.getString("username"));
            case "update_species":
                return changedSince(species, request.optLong("since", 0));
            case "update_places":
                return changedSince(places, request.optLong("since", 0));
        }
        String email = tokens.get(request.optString("auth_token"));
        if (email == null)
            return failure("Your login has expired, please log in again.");
        switch (endpoint) {
            case "add_place":
                request.remove("auth_token");
                request.remove("updated");
                request.remove("id");
                return new JSONObject().put("success", true).put("place_id", addPlace(request));
            case "add_assessment":
                request.remove("auth_token");
                request.put("id", nextAssessmentId++).put("user", email).put("status", "new").put("updated", now());
                assessments.add(request);
                return new JSONObject().put("success", true).put("id", request.getInt("id"));
            case "update_assessments":
                JSONArray list = new JSONArray();
                for (JSONObject assessment : assessments) {
                    if (!assessment.getString("user").equals(email))
                        continue;
                    JSONArray found = new JSONArray();
                    for (Iterator<String> keys = assessment.getJSONObject("species").keys(); keys.hasNext(); )
                        found.put(Integer.parseInt(keys.next()));
                    list.put(new JSONObject().put("id", assessment.getInt("id"))
                            .put("status", assessment.getString("status")).put("species", found));
                }
                return list;
        }
        return null;
    }

    private JSONObject uploadPhoto(String token, String query, byte[] body) throws JSONException {
        if (token == null || !tokens.containsKey(token))
            return failure("Your login has expired, please log in again.");
        Map<String, String> params = new HashMap<>();
        for (String pair : query.split("&"))
            params.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        int assessmentId = Integer.parseInt(params.get("assessment"));
        boolean known = false;
        for (JSONObject assessment : assessments)
            known |= assessment.getInt("id") == assessmentId;
        if (!known)
            return failure("No such assessment.");
        // One multipart part: its headers end at the first blank line, its data at the close
        // delimiter, the boundary with two hyphens after it.
        int start = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.US_ASCII), 0) + 4;
        int end = lastIndexOf(body, "\r\n--*****--".getBytes(StandardCharsets.US_ASCII));
        if (start < 4 || end < start)
            return failure("No image in the request.");
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        image.write(body, start, end - start);
        photos.put(assessmentId + "/" + params.get("photo"), image.toByteArray());
        return new JSONObject().put("success", true);
    }

    private static JSONArray changedSince(List<JSONObject> records, long since) {
        JSONArray result = new JSONArray();
        for (JSONObject record : records)
            if (record.optLong("updated") > since)
                result.put(record);
        return result;
    }

    private static JSONObject failure(String message) {
        return new JSONObject(Map.of("success", false, "message", message));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = from; i <= data.length - pattern.length; i++)
            if (Arrays.equals(data, i, i + pattern.length, pattern, 0, pattern.length))
                return i;
        return -1;
    }

    private static int lastIndexOf(byte[] data, byte[] pattern) {
        for (int i = data.length - pattern.length; i >= 0; i--)
            if (Arrays.equals(data, i, i + pattern.length, pattern, 0, pattern.length))
                return i;
        return -1;
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
