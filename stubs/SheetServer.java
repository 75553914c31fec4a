/*
 * Stand-in for the HTTP sheet server that RemoteSheetStore talks to; the real one is not to be
 * had. Keeps sheets in memory for one user. Start: java stubs/SheetServer.java PORT ID PASSWORD
 * and point Settings > Server at http://localhost:PORT/sheet/.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class SheetServer {
    static final int QUOTA = 20;
    static final Map<String, byte[]> sheets = new LinkedHashMap<>();
    static final Map<String, Date> saved = new HashMap<>();
    static String id, pwd;

    public static void main(String[] args) throws Exception {
        id = args[1];
        pwd = hex(args[2].getBytes());
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/", SheetServer::handle);
        server.start();
        System.out.println("Sheet server on http://localhost:" + args[0] + "/sheet/");
    }

    static synchronized void handle(HttpExchange ex) throws java.io.IOException {
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        try {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(readAll(ex.getRequestBody()), "ISO-8859-1").split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "ISO-8859-1"));
            }
            String cmd = form.get("cmd"), name = form.get("name");
            if (!id.equals(form.get("id")) || !pwd.equals(form.get("pwd"))) {
                reply.write("102".getBytes());
            } else if ("LIST".equals(cmd)) {
                StringBuilder sb = new StringBuilder();
                SimpleDateFormat fmt = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                for (String n : sheets.keySet()) {
                    if (name != null && !name.equals(n)) continue;
                    sb.append(sb.length() > 0 ? "," : "").append(n).append(',').append(fmt.format(saved.get(n)));
                }
                reply.write(("000" + sb).getBytes("ISO-8859-1"));
            } else if ("LOAD".equals(cmd) && sheets.containsKey(name)) {
                reply.write("000".getBytes());
                reply.write(sheets.get(name));
            } else if ("SAVE".equals(cmd) && name != null && form.containsKey("data")) {
                if (!sheets.containsKey(name) && sheets.size() >= QUOTA) {
                    reply.write("103".getBytes());
                } else {
                    sheets.put(name, unhex(form.get("data")));
                    saved.put(name, new Date());
                    reply.write("000".getBytes());
                }
            } else if ("DELETE".equals(cmd) && sheets.remove(name) != null) {
                saved.remove(name);
                reply.write("000".getBytes());
            } else {
                reply.write("101".getBytes());
            }
        } catch (RuntimeException e) {
            reply.reset();
            reply.write("101".getBytes());
        }
        ex.sendResponseHeaders(200, reply.size());
        try (OutputStream out = ex.getResponseBody()) {
            reply.writeTo(out);
        }
    }

    static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) != -1; ) buf.write(b, 0, n);
        return buf.toByteArray();
    }

    static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) sb.append(String.format("%02X", b & 0xff));
        return sb.toString();
    }

    static byte[] unhex(String hex) {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return data;
    }
}
