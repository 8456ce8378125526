/*
 * Base of the server replacements (not a replacement itself): reads a request into a Call (its query,
 * form or multipart parameters, URL-decoded as the app encodes every value, its files and its body)
 * and answers an exception with 500. Data files of the replacements live in stubs/server/<name>/.
 */
package server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class Service implements HttpHandler {

    /** The folder of the replacements' data files. */
    public static final File DATA = new File("stubs/server");

    static final Gson GSON = new Gson();

    abstract void serve(Call call) throws Exception;

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            serve(new Call(exchange));
        } catch (Exception e) {
            e.printStackTrace();
            ContentServer.send(exchange, 500, String.valueOf(e));
        }
    }

    /** A data file read as JSON: stubs/server/<path>; an empty object when there is none. */
    static JsonObject readData(String path) throws IOException {
        File file = new File(DATA, path);
        if (!file.isFile()) {
            return new JsonObject();
        }
        try (Reader reader = new InputStreamReader(new java.io.FileInputStream(file), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    static String str(JsonObject json, String name) {
        JsonElement e = json == null ? null : json.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /** One request and its answer. */
    static class Call {
        final HttpExchange ex;
        final String path;
        final byte[] body;
        final Map<String, String> params = new LinkedHashMap<>();
        /** Files of a multipart body: field name to file name and bytes. */
        final Map<String, Object[]> files = new LinkedHashMap<>();

        Call(HttpExchange exchange) throws IOException {
            ex = exchange;
            path = exchange.getRequestURI().getPath();
            body = readAll(exchange.getRequestBody());
            parseQuery(exchange.getRequestURI().getRawQuery());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) {
                parseMultipart(type.substring(type.indexOf("boundary=") + 9));
            } else if (type == null || type.startsWith("application/x-www-form-urlencoded")) {
                String text = new String(body, StandardCharsets.UTF_8);
                if (!text.trim().startsWith("{")) {
                    parseQuery(text);
                }
            }
        }

        String get(String name) {
            String value = params.get(name);
            return value == null || value.isEmpty() ? null : value;
        }

        /** The body as a JSON object; empty when it is none. */
        JsonObject json() {
            try {
                return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (RuntimeException e) {
                return new JsonObject();
            }
        }

        /** The user name and password of a Basic Authorization header, or null. */
        String[] basicAuth() {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Basic ")) {
                return null;
            }
            String pair = new String(java.util.Base64.getMimeDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = pair.indexOf(':');
            return colon < 0 ? null : new String[] {pair.substring(0, colon), pair.substring(colon + 1)};
        }

        /** http://host of this request, as the app reached it. */
        String origin() {
            return "http://" + ex.getRequestHeaders().getFirst("Host");
        }

        void reply(int status, String contentType, byte[] data) throws IOException {
            ex.getResponseHeaders().set("Content-Type", contentType);
            ContentServer.send(ex, status, data);
        }

        void json(int status, Object json) throws IOException {
            String text = json instanceof JsonElement ? json.toString() : GSON.toJson(json);
            reply(status, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        private void parseQuery(String query) {
            if (query == null || query.isEmpty()) {
                return;
            }
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
                }
            }
        }

        /** Parts end at CRLF--boundary; the app writes one more CRLF before the closing line. */
        private void parseMultipart(String boundary) {
            byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
            while (pos >= 0) {
                int start = pos + delimiter.length - 2;
                if (start + 2 > body.length || body[start] == '-' && body[start + 1] == '-') {
                    return;
                }
                int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                int next = indexOf(body, delimiter, headersEnd);
                if (headersEnd < 0 || next < 0) {
                    return;
                }
                int end = next;
                boolean last = next + delimiter.length + 1 < body.length && body[next + delimiter.length] == '-';
                if (last && end - 2 >= headersEnd + 4 && body[end - 2] == '\r' && body[end - 1] == '\n') {
                    end -= 2;
                }
                String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
                byte[] content = Arrays.copyOfRange(body, headersEnd + 4, end);
                String name = attribute(headers, "name");
                String fileName = attribute(headers, "filename");
                if (name != null && fileName != null) {
                    files.put(name, new Object[] {fileName, content});
                } else if (name != null) {
                    params.put(name, decode(new String(content, StandardCharsets.UTF_8)));
                }
                pos = next + 2;
            }
        }

        private static String attribute(String headers, String name) {
            int i = headers.indexOf("; " + name + "=\"");
            if (i < 0) {
                return null;
            }
            int start = i + name.length() + 4;
            return headers.substring(start, headers.indexOf('"', start));
        }

        private static String decode(String value) {
            try {
                return URLDecoder.decode(value, "UTF-8");
            } catch (Exception e) {
                return value;
            }
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) {
                    if (data[i + j] != pattern[j]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }

        private static byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
