package ru.pelraro.util.log.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Sending the file logs: each rotated log file is posted to the statistics URL with the device
 * parameters; the data of a failed post waits in the waiting file, which the next send posts
 * first, on its own, and deletes once it arrives.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SendLogsServiceTest {

    private HttpServer mServer;
    private final List<String> mBodies = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> mQueries = Collections.synchronizedList(new ArrayList<String>());
    private volatile int mStatus = 200;
    private File mDir;
    private SendLogsService mService;

    @Before
    public void setUp() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        mServer.createContext("/stat", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                mQueries.add(exchange.getRequestURI().getQuery());
                mBodies.add(read(exchange.getRequestBody()));
                exchange.sendResponseHeaders(mStatus, -1);
                exchange.close();
            }
        });
        mServer.start();
        mDir = Files.createTempDirectory("logs").toFile();
        write(new File(mDir, "application_0.log.0"), "{\"event\":\"b\"}\n");
        write(new File(mDir, "application_0.log.1"), "{\"event\":\"a\"}\n");
        mService = Robolectric.setupService(SendLogsService.class);
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    @Test
    public void logFilesArePostedWithTheDeviceInfo() {
        mService.sendLogs(sendIntent());

        assertEquals(2, mBodies.size());
        assertTrue(mBodies.contains("{\"event\":\"a\"}\n"));
        assertTrue(mBodies.contains("{\"event\":\"b\"}\n"));
        assertEquals("device=test", mQueries.get(0));
        assertFalse(new File(mDir, "waiting_file").exists());
    }

    @Test
    public void failedDataIsSentFirstNextTime() {
        mStatus = 500;
        mService.sendLogs(sendIntent());
        File waiting = new File(mDir, "waiting_file");
        assertTrue(waiting.length() > 0);

        // The newest file failed first and stopped the pass; a new run of the service sends the
        // waiting data alone.
        mStatus = 200;
        mBodies.clear();
        Robolectric.setupService(SendLogsService.class).sendLogs(sendIntent());

        assertEquals(1, mBodies.size());
        assertTrue(mBodies.get(0).contains("{\"event\":\"a\"}"));
        assertFalse(waiting.exists());
    }

    @Test
    public void theWaitingFileKeepsWholeEvents() throws IOException {
        StringBuilder log = new StringBuilder();
        for (int i = 0; i < 4800; i++) {
            log.append(String.format("{\"event\":\"%08d\"}\n", i));
        }
        write(new File(mDir, "application_0.log.0"), log.toString());
        write(new File(mDir, "application_0.log.1"), log.toString());
        mStatus = 500;
        mService.sendLogs(sendIntent());

        String waiting = new String(Files.readAllBytes(new File(mDir, "waiting_file").toPath()), "UTF-8");
        assertTrue(waiting.length() <= 100000);
        assertTrue(waiting.substring(0, 20), waiting.startsWith("{\"event\":"));
    }

    private Intent sendIntent() {
        Intent intent = new Intent(SendLogsService.ACTION_SEND_LOGS);
        intent.putExtra(SendLogsService.BASE_URL_EXTRA,
                "http://localhost:" + mServer.getAddress().getPort() + "/stat");
        intent.putExtra(SendLogsService.LOGS_DIR_EXTRA, mDir.getAbsolutePath());
        intent.putExtra(SendLogsService.DEVICE_INFO_EXTRA, new TestDeviceInfo());
        return intent;
    }

    private static void write(File file, String text) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
        file.setLastModified(System.currentTimeMillis() - 60000);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static class TestDeviceInfo extends SendLogsService.LogDeviceInfo {
        @Override
        public void appendDeviceInfoQueryParameters(Uri.Builder builder) {
            builder.appendQueryParameter("device", "test");
        }
    }
}
