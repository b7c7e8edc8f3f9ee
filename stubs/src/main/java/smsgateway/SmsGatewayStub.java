/*
 * Stand-in (stubs/) for the SMS gateway, which can't be had here. It takes the HTTP GET that
 * SMSService sends, records the number and text of each message (in memory and as a line
 * "number<TAB>text" in its record file) and answers as a gateway that accepted it.
 *
 * Start: ./run.sh smsgateway.SmsGatewayStub [port=13013] [record file=sms-gateway.txt]
 * with smsServerurl=http://localhost:13013/cgi-bin/sendsms?..., addressVariable=to and
 * messageVariable=text.
 */
package smsgateway;

import com.sun.net.httpserver.HttpServer;

import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SmsGatewayStub {

    public static final String ACCEPTED = "0: Accepted for delivery";

    private final HttpServer server;
    private final String recordFile;
    private final List<String[]> messages = new ArrayList<String[]>();

    public SmsGatewayStub(int port, String recordFile) throws IOException {
        this.recordFile = recordFile;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            Map<String, String> params = new HashMap<String, String>();
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
            record(params.get("to"), params.get("text"));
            byte[] answer = ACCEPTED.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/plain");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    private synchronized void record(String number, String text) throws IOException {
        messages.add(new String[]{number, text});
        if (recordFile != null) {
            try (PrintWriter w = new PrintWriter(new FileWriter(recordFile, true))) {
                w.println(number + "\t" + (text == null ? "" : text.replace("\n", "\\n")));
            }
        }
    }

    /**
     * The number and text of each message received, in order.
     */
    public synchronized List<String[]> getMessages() {
        return new ArrayList<String[]>(messages);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        SmsGatewayStub stub = new SmsGatewayStub(args.length > 0 ? Integer.parseInt(args[0]) : 13013,
                args.length > 1 ? args[1] : "sms-gateway.txt");
        System.out.println("SMS gateway stand-in listening on port " + stub.getPort());
    }
}
