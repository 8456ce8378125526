package com.cybetec.network;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.cybetec.TemplateUpdater;
import com.cybetec.model.TemplateUrl;
import com.cybetec.network.client.HttpClientTask;
import com.cybetec.network.client.HttpContentListener;
import com.cybetec.network.download.EtagCache;
import com.cybetec.network.request.RequestGet;
import com.cybetec.network.request.RequestAbstract;
import com.cybetec.network.request.RequestPost;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetworkTest {

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    private HttpServer mServer;
    private String mBase;
    /** What reached the server: "METHOD uri body". */
    private final List<String> mRequests = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void startServer() throws Exception {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
                String path = exchange.getRequestURI().getPath();
                mRequests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
                byte[] reply;
                int code = 200;
                if (path.endsWith(".zip")) {
                    String name = path.substring(path.lastIndexOf('/') + 1).replace(".zip", ".xml");
                    String etag = "\"" + name + "-v1\"";
                    if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
                        exchange.sendResponseHeaders(304, -1);
                        exchange.close();
                        return;
                    }
                    exchange.getResponseHeaders().add("ETag", etag);
                    reply = zip(name, "<" + name + "/>");
                } else if (path.endsWith("/echo")) {
                    reply = "ok".getBytes(StandardCharsets.UTF_8);
                } else {
                    code = 404;
                    reply = "no such page".getBytes(StandardCharsets.UTF_8);
                }
                exchange.sendResponseHeaders(code, reply.length);
                OutputStream os = exchange.getResponseBody();
                os.write(reply);
                os.close();
            }
        });
        mServer.start();
        mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    @After
    public void stopServer() {
        mServer.stop(0);
    }

    private static byte[] readAll(InputStream is) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = is.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static byte[] zip(String name, String content) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipOutputStream zos = new ZipOutputStream(out);
        zos.putNextEntry(new ZipEntry(name));
        zos.write(content.getBytes(StandardCharsets.UTF_8));
        zos.closeEntry();
        zos.close();
        return out.toByteArray();
    }

    /** Runs the main looper until the first result arrives. */
    private static String await(String[] result) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (result[0] == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result[0];
    }

    private String update(TemplateUrl url, File dir, EtagCache cache) throws InterruptedException {
        final String[] result = new String[1];
        new TemplateUpdater(url, dir.getPath(), cache).start(new TemplateUpdater.TemplateUpdateListener() {
            @Override
            public void onUpdateSuccess(boolean changed) {
                result[0] = "changed=" + changed;
            }

            @Override
            public void onUpdateError(String error) {
                result[0] = "error " + error;
            }
        });
        return await(result);
    }

    @Test
    public void templateUpdaterReportsChangedThenUnchangedWithTheStoredEtags() throws Exception {
        TemplateUrl url = TemplateUrl.fromHtmlLink(mBase + "/services/devices/guid-1/7/published/template.zip");
        File dir = mTemp.newFolder("t");
        File etagFile = new File(dir, "etag.ser");

        assertEquals("changed=true", update(url, dir, new EtagCache(etagFile)));
        assertEquals("<template.xml/>", new String(Files.readAllBytes(new File(dir, "template.xml").toPath()), "UTF-8"));
        assertTrue(new File(dir, "control.xml").exists());
        assertFalse(new File(dir, "template.zip").exists());

        // a new cache reads the etags back from its file
        assertEquals("changed=false", update(url, dir, new EtagCache(etagFile)));
        assertEquals("\"control.xml-v1\"", new EtagCache(etagFile).getEtagInfo("control"));
    }

    @Test
    public void aFailedRequestReportsItsCodeAndError() throws Exception {
        TemplateUrl url = TemplateUrl.fromHtmlLink(mBase + "/missing/devices/guid-1/7/published/template.zip");
        // the server answers 404 for a path it does not know
        final String[] result = new String[1];
        new HttpClientTask(new RequestGet(mBase + "/nothing")).start(new HttpContentListener() {
            @Override
            public void onHttpTaskSuccess(String content) {
                result[0] = "ok " + content;
            }

            @Override
            public void onHttpTaskFailure(int httpStatus, String errorContent) {
                result[0] = httpStatus + " " + errorContent;
            }
        });
        assertEquals("404 no such page", await(result));

        mServer.stop(0);
        String error = update(url, mTemp.newFolder("x"), new EtagCache(mTemp.newFile("e.ser")));
        assertTrue(error, error.startsWith("error "));
    }

    @Test
    public void getParametersAndPostBodyReachTheServerAsSent() throws Exception {
        RequestGet get = new RequestGet(mBase + "/echo");
        get.addParam("term", "a b&c");
        get.addParam("type", 2);
        RequestPost post = new RequestPost(mBase + "/echo");
        post.addParam("name", "x y");
        post.addParam("count", 3);
        RequestPost raw = new RequestPost(mBase + "/echo");
        raw.setBody("{\"a\":1}");

        for (RequestAbstract request : new RequestAbstract[] {get, post, raw}) {
            final String[] result = new String[1];
            new HttpClientTask(request).start(new HttpContentListener() {
                @Override
                public void onHttpTaskSuccess(String content) {
                    result[0] = content;
                }

                @Override
                public void onHttpTaskFailure(int httpStatus, String errorContent) {
                    result[0] = "failed " + httpStatus;
                }
            });
            assertEquals("ok", await(result));
        }
        assertEquals("GET /echo?term=a%20b%26c&type=2 ", mRequests.get(0));
        String form = mRequests.get(1);
        assertTrue(form, form.startsWith("POST /echo "));
        assertTrue(form, form.contains("name=x%20y") && form.contains("count=3"));
        assertEquals("POST /echo {\"a\":1}", mRequests.get(2));
    }
}
