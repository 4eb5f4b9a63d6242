/*
 * Tests the crash reporter, which posts a JSON-RPC call to the URL held in the "crashreport.url"
 * system property. Each test starts a local HttpServer that queues every request body and answers
 * with a fixed status, so tests can read what was sent and choose success or failure. The params
 * hold the stored user id, an empty string, "1.0" and the report text.
 */
package com.king.petrescuesaga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.king.AppTestRunner;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSenderException;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class CrashReportTest {
    /**
     * Holds at most 10 bodies; each request adds one from the server's thread.
     */
    private final BlockingQueue<String> bodies = new ArrayBlockingQueue<>(10);
    private HttpServer server;

    private void startServer(int status) throws Exception {
        // Port 0 asks for any free port, which is read back to build the URL.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/rpc", exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        System.setProperty("crashreport.url", "http://localhost:" + server.getAddress().getPort() + "/rpc");
    }

    @After
    public void stopServer() {
        server.stop(1);
        // Clearing the property keeps later tests from posting to this stopped server.
        System.clearProperty("crashreport.url");
    }

    /** Writes the user id as the engine stores it: each digit XOR 0xCD. */
    static void writeUserId(Context context, String digits) throws Exception {
        // The id file is "_ls_coreuserid" in the app's private "storage" directory.
        File file = new File(context.getDir("storage", Context.MODE_PRIVATE), "_ls_coreuserid");
        try (FileOutputStream out = new FileOutputStream(file)) {
            for (char c : digits.toCharArray()) {
                // Each character is XORed on its own, so '4' (0x34) is written as 0xF9.
                out.write(c ^ 0xCD);
            }
        }
    }

    @Test
    public void nativeCrashIsPostedWithUserId() throws Exception {
        startServer(200);
        writeUserId(RuntimeEnvironment.getApplication(), "4207");

        AcraApp.onNativeCrashed();

        // The native-crash path sends on its own, so the test waits up to 30 s for the post.
        String body = bodies.poll(30, TimeUnit.SECONDS);
        assertNotNull("no report posted", body);
        assertTrue(body, body.contains("\"method\":\"ClientHealthTracking.androidClientCrashReport\""));
        // The stored digits come back as the number 4207 in the first param.
        assertTrue(body, body.contains("\"params\" : [4207, \"\", \"1.0\", \""));
        assertTrue(body, body.contains("crashed here"));
    }

    @Test
    public void missingUserIdFileSendsZero() throws Exception {
        startServer(200);
        CrashReportData data = new CrashReportData();
        data.put(ReportField.STACK_TRACE, "java.lang.IllegalStateException: no \"level\" in C:\\game\n\tat Game.run");

        new AcraCrashReportSender(RuntimeEnvironment.getApplication()).send(data);

        String body = bodies.poll(5, TimeUnit.SECONDS);
        // With no id file the user id is sent as 0.
        assertTrue(body, body.contains("\"params\" : [0, "));
        JSONArray params = new JSONObject(body).getJSONArray("params");
        assertEquals(4, params.length());
        // The fourth param holds each field as "NAME=value" and a newline, with quotes,
        // backslashes and newlines kept through the JSON encoding.
        assertTrue(params.getString(3), params.getString(3).contains(
                "STACK_TRACE=java.lang.IllegalStateException: no \"level\" in C:\\game\n\tat Game.run\n"));
    }

    @Test
    public void serverErrorRaisesReportSenderException() throws Exception {
        startServer(500);
        try {
            new AcraCrashReportSender(RuntimeEnvironment.getApplication()).send(new CrashReportData());
            fail("a 500 answer must fail the send");
        } catch (ReportSenderException expected) {
            // The server still got the body; only the 500 answer made the send throw.
            assertEquals(1, bodies.size());
        }
    }
}
