// Stand-in for the game's score server (the JAD's url and url2): not the real service, a plain
// local replacement that answers the game's form posts so that score upload, login and invite run.
// Start it with: java stubs/ScoreServer.java PORT
// The passwords it would send by SMS and the invite messages are printed on its console.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class ScoreServer {
    private final Map<String, String> passwords = new HashMap<>(); // phone number -> password
    private final Map<String, String> uids = new HashMap<>(); // phone number -> uid
    private final Map<String, Integer> best = new HashMap<>(); // uid -> best score
    private final Random random = new Random();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        ScoreServer server = new ScoreServer();
        HttpServer http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/", server::handle);
        http.start();
        System.out.println("Score server stand-in on port " + port);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        byte[] reply = answer(form).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private synchronized String answer(Map<String, String> form) {
        String pn = form.getOrDefault("pn", "");
        String uid = form.get("uid");
        if ("FInvite".equals(form.get("c"))) {
            String fhp = form.getOrDefault("fhp", "");
            if (!best.containsKey(uid) || !fhp.matches(".*[0-9].*")) {
                return "0";
            }
            System.out.println("Invite to " + fhp + " from " + uid + ": " + form.get("msg"));
            return "1";
        }
        if (form.containsKey("sc")) {
            if (!best.containsKey(uid)) {
                return "0";
            }
            best.put(uid, Math.max(best.get(uid), Integer.parseInt(form.get("sc"))));
            int rank = 1;
            for (int score : best.values()) {
                if (score > best.get(uid)) {
                    rank++;
                }
            }
            return String.valueOf(rank);
        }
        if (form.containsKey("pw")) {
            if (!form.get("pw").equals(passwords.get(pn))) {
                return "0";
            }
            uids.putIfAbsent(pn, String.valueOf(1000 + uids.size()));
            best.putIfAbsent(uids.get(pn), 0);
            return "1|" + uids.get(pn);
        }
        if (!pn.matches("[0-9]+")) {
            return "0";
        }
        passwords.put(pn, String.valueOf(1000 + random.nextInt(9000)));
        System.out.println("SMS to " + pn + ": your password is " + passwords.get(pn));
        return "1";
    }
}
