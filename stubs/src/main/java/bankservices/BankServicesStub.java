/*
 * Stand-in (stubs/) for the banks' alert web services, which can't be had here. One HTTP server
 * answers both:
 * - the operations of the Pride, Finca and Wazalendo clients (POST {"operation", "args"} from
 *   StubTransport): getTrxnAlerts, getLoanAlerts and getAlerts return the records given whose
 *   recordID is past the id asked for; the updates are recorded and answered with errorCode "0";
 * - MCBL's JSON actions: POST .../getAlerts returns the records past msg_id (by ROW_ID, at most
 *   max_rows); .../updateCustomerAlerts and .../updateBankAlerts are recorded; responseCode "00".
 * Records come from a data file {"trxnAlerts": [...], "loanAlerts": [...], "alerts": [...],
 * "mcbl": [...]} or from add(); each update is kept in memory and, when an updates file is given,
 * written to it as one line.
 *
 * Start: ./run.sh bankservices.BankServicesStub [port=18080] [data file=bank-alerts.json]
 * [updates file=bank-updates.txt]
 */
package bankservices;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BankServicesStub {

    private final HttpServer server;
    private final String updatesFile;
    private final JSONObject records = new JSONObject();
    private final List<String> updates = new ArrayList<String>();

    public BankServicesStub(int port, String dataFile, String updatesFile) throws IOException {
        this.updatesFile = updatesFile;
        if (dataFile != null && new File(dataFile).exists()) {
            records.putAll(JSON.parseObject(new String(Files.readAllBytes(new File(dataFile).toPath()), StandardCharsets.UTF_8)));
        }
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            JSONObject request = JSON.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String action = path.substring(path.lastIndexOf('/') + 1);
            Object answer = action.equals("getAlerts") || action.startsWith("update") && action.endsWith("Alerts")
                    ? mcbl(action, request) : operation(request.getString("operation"), request.getJSONArray("args"));
            byte[] body = JSON.toJSONString(answer).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /**
     * Adds a record to one of the lists: trxnAlerts, loanAlerts, alerts or mcbl.
     */
    public synchronized void add(String list, Map<String, Object> record) {
        JSONArray array = records.getJSONArray(list);
        if (array == null) {
            array = new JSONArray();
            records.put(list, array);
        }
        array.add(new JSONObject(record));
    }

    private synchronized List<Object> past(String list, String idField, long lastId, int max) {
        List<Object> result = new ArrayList<Object>();
        JSONArray array = records.getJSONArray(list);
        for (int i = 0; array != null && i < array.size() && result.size() < max; i++) {
            if (array.getJSONObject(i).getLongValue(idField) > lastId) {
                result.add(array.get(i));
            }
        }
        return result;
    }

    private Object operation(String name, JSONArray args) throws IOException {
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        switch (name) {
            case "getTrxnAlerts":
                answer.put("responseCode", "0");
                answer.put("smsList", past("trxnAlerts", "recordID", args.getLongValue(0), Integer.MAX_VALUE));
                break;
            case "getLoanAlerts":
                answer.put("responseCode", "0");
                answer.put("entry", past("loanAlerts", "recordID", args.getLongValue(0), args.getIntValue(1)));
                break;
            case "getAlerts":
                answer.put("responseCode", "0");
                answer.put("messages", past("alerts", "recordID", args.getLongValue(0), args.getIntValue(1)));
                break;
            default:
                record(name + " " + args.get(0) + " " + args.get(1));
                answer.put("errorCode", "0");
        }
        return answer;
    }

    private Object mcbl(String action, JSONObject request) throws IOException {
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        answer.put("responseCode", "00");
        if (action.equals("getAlerts")) {
            answer.put("alerts_list", past("mcbl", "ROW_ID", request.getLongValue("msg_id"), request.getIntValue("max_rows")));
        } else if (action.equals("updateCustomerAlerts")) {
            record(action + " " + request.getString("acctNo") + " " + request.getString("msgCount"));
        } else {
            record(action + " " + request.getString("msg_id") + " " + request.getString("status"));
        }
        return answer;
    }

    private synchronized void record(String update) throws IOException {
        updates.add(update);
        if (updatesFile != null) {
            try (PrintWriter w = new PrintWriter(new FileWriter(updatesFile, true))) {
                w.println(update);
            }
        }
    }

    /**
     * The updates received, in order, each as "operation first-argument second-argument".
     */
    public synchronized List<String> getUpdates() {
        return new ArrayList<String>(updates);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        BankServicesStub stub = new BankServicesStub(args.length > 0 ? Integer.parseInt(args[0]) : 18080,
                args.length > 1 ? args[1] : "bank-alerts.json", args.length > 2 ? args[2] : "bank-updates.txt");
        System.out.println("Bank services stand-in listening on port " + stub.getPort());
    }
}
