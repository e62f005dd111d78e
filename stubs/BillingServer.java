import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the billing server that the game's purchases are sent to (text page 4, entry 0:
 * http://127.0.0.1:18080/iap). It is not the real service: it logs each request and answers that
 * the purchase is not paid; only a test, through {@link #paid}, makes it answer paid. Run it with
 * `java stubs/BillingServer.java [port]`.
 */
public final class BillingServer implements HttpHandler {

    /** The last request's query, for whoever checks what the game sent. */
    public static volatile String lastQuery;

    /** Set by a test's own call only: the next answers are "paid". */
    public static volatile boolean paid;

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/iap", new BillingServer());
        server.start();
        return server;
    }

    public void handle(HttpExchange exchange) throws IOException {
        lastQuery = exchange.getRequestURI().getQuery();
        String answer = paid ? "PAID" : "UNPAID";
        System.out.println("billing request: " + lastQuery + " -> " + answer);
        byte[] body = answer.getBytes("UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
    }
}
