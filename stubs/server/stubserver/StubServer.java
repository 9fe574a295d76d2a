// Stands in for the app's back end (the LEAS mobile service under /leas/mobile, its file centre
// /fileCenter/file/upload.do, the report server page and the ArcGIS map services): a small HTTP
// server on localhost built on the JDK's com.sun.net.httpserver. The answers are worked out by
// Backend from data.json and from what the app has uploaded; MapServiceHandler serves the maps.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {

    /** One answer: status, content type, body and, for downloads, a file name. */
    static class Reply {
        final int status;
        final String type;
        final byte[] body;
        String fileName;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private final HttpServer server;
    private final ExecutorService pool;
    private final Backend backend;

    private StubServer(int port, File dataDir) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        backend = new Backend(dataDir);
        backend.baseUrl = getBaseUrl();
        server.createContext("/leas/mobile", ex -> serve(ex, "/leas/mobile"));
        server.createContext("/fileCenter/file", ex -> serve(ex, "/fileCenter/file"));
        server.createContext("/report/ReportServer", ex -> serve(ex, "/report/ReportServer"));
        server.createContext("/arcgis/rest/services", new MapServiceHandler(new File(dataDir, "features")));
        pool = Executors.newCachedThreadPool();
        server.setExecutor(pool);
        server.start();
    }

    /** Starts the server on the port (0 = a free one) with the data folder holding data.json. */
    public static StubServer start(int port, File dataDir) {
        try {
            return new StubServer(port, dataDir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** Arguments: port [dataDir]; prints the base URL the app's system URL is set to. */
    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        File dataDir = new File(args.length > 1 ? args[1] : "stubs/server/data");
        StubServer s = start(port, dataDir);
        System.out.println(s.getBaseUrl());
    }

    private void serve(HttpExchange ex, String context) throws IOException {
        Reply reply;
        try {
            String path = ex.getRequestURI().getPath().substring(context.length());
            byte[] body = readAll(ex.getRequestBody());
            Map<String, String> params = new LinkedHashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            Map<String, Object> files = new LinkedHashMap<>();
            if (type != null && type.startsWith("multipart/form-data")) {
                parseMultipart(body, type, params, files);
            } else {
                parseForm(new String(body, StandardCharsets.UTF_8), params);
            }
            if (context.equals("/leas/mobile")) {
                reply = backend.mobile(path, params);
            } else if (context.equals("/report/ReportServer")) {
                reply = backend.reportPage(params);
            } else if (path.equals("/upload.do")) {
                reply = backend.upload(params, files);
            } else if (path.equals("/download.do")) {
                reply = backend.download(params.get("id"));
            } else {
                reply = null;
            }
            if (reply == null) {
                reply = Backend.json(404, Backend.fail("没有这个接口: " + context + path));
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = Backend.json(500, Backend.fail("服务端异常: " + e));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        if (reply.fileName != null) {
            ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + reply.fileName + "\"");
        }
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** key=value&... (UTF-8, URL encoded); a value that is not validly encoded is kept raw. */
    static void parseForm(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(decode(key), decode(value));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

    /**
     * multipart/form-data as HttpFileUpload writes it: text parts go to params, a part with a
     * filename goes to files as {name -> [file name, bytes]}.
     */
    static void parseMultipart(byte[] body, String type, Map<String, String> params, Map<String, Object> files) {
        String boundary = type.substring(type.indexOf("boundary=") + 9).trim();
        // Every delimiter after the first starts a line, so it is searched for with its CRLF.
        byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, Arrays.copyOfRange(delim, 2, delim.length), 0) - 2;
        while (at >= -2) {
            int start = at + delim.length;
            if (start + 2 > body.length || (body[start] == '-' && body[start + 1] == '-')) {
                break;
            }
            start += 2;
            int next = indexOf(body, delim, start);
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || headEnd < 0 || headEnd > next) {
                break;
            }
            String head = new String(body, start, headEnd - start, StandardCharsets.ISO_8859_1);
            byte[] content = Arrays.copyOfRange(body, headEnd + 4, next);
            Matcher name = NAME.matcher(head);
            Matcher fileName = FILENAME.matcher(head);
            if (name.find()) {
                if (fileName.find()) {
                    files.put(name.group(1), new Object[] {fileName.group(1), content});
                } else {
                    params.put(name.group(1), new String(content, StandardCharsets.UTF_8));
                }
            }
            at = next;
        }
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = from; i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (data[i + j] != what[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
