package receiptserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the receipt verification server, which is a billing service and is not here: a
 * small HTTP server on 127.0.0.1 that reads each verification request and answers it as not paid.
 * Point Environment.HOST_PROPERTY at the address that start() gives.
 */
public class ReceiptServerStandIn implements HttpHandler {

    public static final int NOT_PAID_CODE = 402;

    /**
     * Starts the server on a free port of 127.0.0.1; its address is "http://127.0.0.1:" + the
     * server's port.
     */
    public static HttpServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new ReceiptServerStandIn());
        server.start();
        return server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        exchange.getRequestBody().readAllBytes();
        byte[] reply = ("{\"code\":" + NOT_PAID_CODE + ",\"name\":\"PURCHASE_NOT_PAID\","
                + "\"message\":\"no paid purchase matches this receipt\"}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }
}
