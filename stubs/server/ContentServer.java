/*
 * Stand-in for the content and template server that the app downloads its settings, template, control
 * file, pictures and collections from. It serves, on 127.0.0.1, the files of a content folder under
 * the paths that Config.getServicesURL() and TemplateUrl build. A request for a .zip that isn't a file
 * of the folder is answered with a zip made from the folder's files of that name (dir/name.zip: the
 * files of dir/name/, or dir/name.* alone). Every answer carries an ETag; a matching If-None-Match
 * answers 304; a zip's entries carry their files' times, so an unchanged folder keeps its etag. Other
 * servers' replacements register their own handlers on the same server. stop() takes them all off
 * the network and start(port) puts them back on the same port, with the data they held.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ContentServer {

    private HttpServer mServer;
    private final File mContentDir;
    private final Servers mServers;

    /** Starts serving contentDir on 127.0.0.1:port (0 picks a free port). */
    public ContentServer(File contentDir, int port) throws IOException {
        mContentDir = contentDir;
        mServers = new Servers(contentDir);
        start(port);
    }

    /** Starts serving (again, after stop()) on 127.0.0.1:port, with the replacements and their data. */
    public void start(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/services/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serveFile(exchange, exchange.getRequestURI().getPath().substring("/services/".length()));
            }
        });
        mServers.start(mServer);
        mServer.start();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    /** The other servers' replacements, and the settings that send the app's requests to them. */
    public Servers getServers() {
        return mServers;
    }

    /** host:port, as Config.setServicesHost takes it. */
    public String getHost() {
        return "127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServers.stop();
        mServer.stop(0);
    }

    private void serveFile(HttpExchange exchange, String path) throws IOException {
        byte[] body = null;
        if (!path.contains("..")) {
            File file = new File(mContentDir, path);
            if (file.isFile()) {
                body = Files.readAllBytes(file.toPath());
            } else if (path.endsWith(".zip")) {
                body = zip(new File(mContentDir, path.substring(0, path.length() - 4)));
            }
        }
        if (body == null) {
            send(exchange, 404, "not found: " + path);
            return;
        }
        String etag = '"' + md5(body) + '"';
        exchange.getResponseHeaders().set("ETag", etag);
        if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
            exchange.sendResponseHeaders(304, -1);
            exchange.close();
            return;
        }
        send(exchange, 200, body);
    }

    /** The files of the folder base, or the files named base.*, zipped; null when there are none. */
    private static byte[] zip(File base) throws IOException {
        File[] files = base.isDirectory() ? base.listFiles() : base.getParentFile() == null ? null
                : base.getParentFile().listFiles((dir, name) -> name.startsWith(base.getName() + "."));
        if (files == null || files.length == 0) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (File file : files) {
                if (file.isFile()) {
                    // the file's own time, so that an unchanged folder zips to the same bytes and etag
                    ZipEntry entry = new ZipEntry(file.getName());
                    entry.setTime(file.lastModified());
                    zip.putNextEntry(entry);
                    zip.write(Files.readAllBytes(file.toPath()));
                    zip.closeEntry();
                }
            }
        }
        return out.toByteArray();
    }

    public static void send(HttpExchange exchange, int status, String text) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        send(exchange, status, text.getBytes("UTF-8"));
    }

    public static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Serves a content folder until killed: java server.ContentServer DIR PORT */
    public static void main(String[] args) throws IOException {
        ContentServer server = new ContentServer(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("serving " + args[0] + " on " + server.getHost() + "; settings " + server.getServers().getSettings());
    }
}
