/*
 * Stand-in for the app's own API server, which can't be had here. It listens on this machine
 * only and answers PointAddActivity's three calls from a plain data file (stubs/apiserver/data.json
 * or the path it is given) and from the payments it has recorded since it started.
 */
package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;

public class ApiServer {
    private final JsonObject data;
    private final HttpServer server;

    /** Starts on the given port of localhost (0: any free one). */
    public ApiServer(int port, String dataFile) throws IOException {
        try (FileReader reader = new FileReader(dataFile)) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        }
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL that ApiClient's api.url setting takes. */
    public String url() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        JsonObject answer = null;
        if (exchange.getRequestMethod().equals("POST")) {
            JsonObject body = JsonParser.parseReader(
                    new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
            answer = answer(exchange.getRequestURI().getPath(), body);
        }
        byte[] bytes = answer == null ? new byte[0] : answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonObject answer(String path, JsonObject body) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", "true");
        switch (path) {
            case "/apiadminbankdetails": {
                JsonArray bank = data.getAsJsonArray("bank_details");
                if (bank.size() == 0) return refusal(answer, "No bank details found");
                answer.add("bank_details", bank);
                return answer;
            }
            case "/apilastfundrequestdetail": {
                answer.add("min_amt", data.get("min_amt"));
                answer.add("max_amt", data.get("max_amt"));
                JsonArray requests = requests(body.get("user_id").getAsString());
                if (requests.size() == 0) return refusal(answer, "No fund request found");
                JsonArray last = new JsonArray();
                last.add(requests.get(requests.size() - 1));
                answer.add("last_req_detail", last);
                return answer;
            }
            case "/apiaddmoneyviaupi": {
                int id = 1;
                for (String user : data.getAsJsonObject("fund_requests").keySet()) {
                    for (JsonElement request : requests(user)) {
                        if (body.get("txn_id").equals(request.getAsJsonObject().get("txn_id"))) {
                            return refusal(answer, "This transaction is already recorded");
                        }
                        id = Math.max(id, request.getAsJsonObject().get("fund_request_id").getAsInt() + 1);
                    }
                }
                // paid through the UPI app, so approved at once
                JsonObject request = new JsonObject();
                request.addProperty("fund_request_id", String.valueOf(id));
                request.addProperty("request_amount", body.get("amount").getAsString());
                request.addProperty("request_number", "REQ" + id);
                request.addProperty("request_status", "2");
                request.addProperty("insert_date", LocalDate.now().toString());
                request.addProperty("txn_id", body.get("txn_id").getAsString());
                requests(body.get("user_id").getAsString()).add(request);
                answer.addProperty("msg", "Points added");
                return answer;
            }
            default:
                return null;
        }
    }

    /** That user's fund requests, oldest first. */
    private JsonArray requests(String userId) {
        JsonObject all = data.getAsJsonObject("fund_requests");
        if (!all.has(userId)) all.add(userId, new JsonArray());
        return all.getAsJsonArray(userId);
    }

    private static JsonObject refusal(JsonObject answer, String msg) {
        answer.addProperty("status", "false");
        answer.addProperty("msg", msg);
        return answer;
    }
}
