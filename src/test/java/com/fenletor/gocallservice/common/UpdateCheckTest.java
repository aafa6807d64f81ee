/*
 * Checks the update check that the main screen runs. Each test writes a revision.txt holding a
 * versionCode and a goCallService.apk into a temporary folder, serves that folder over HTTP,
 * starts the main screen against it and then looks at the local APK path. A versionCode of 7
 * counts as no newer than the app, so it must log the latest-version message and download nothing.
 * A versionCode of 8 must bring the served bytes down unchanged.
 */
package com.fenletor.gocallservice.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import com.fenletor.gocallservice.Host;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The update check that the main screen runs on resume, against a server with revision.txt. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    @Rule
    public TemporaryFolder root = new TemporaryFolder();

    private final File apk = new File(ConfigManager.LOCAL_APK_DIR + ConfigManager.APK_FILE_NAME);

    private HttpServer serve(int versionCode, byte[] apkBytes) throws Exception {
        // The folder matches where the app looks beneath the server URL:
        // files/goCallService_apk/revision.txt, with the APK next to it.
        File folder = new File(root.getRoot(), "files/goCallService_apk");
        folder.mkdirs();
        Files.write(new File(folder, "revision.txt").toPath(), ("{\"versionCode\":" + versionCode + "}").getBytes("UTF-8"));
        Files.write(new File(folder, "goCallService.apk").toPath(), apkBytes);
        return Host.serve(root.getRoot());
    }

    @Test
    public void sameVersionDownloadsNothing() throws Exception {
        HttpServer server = serve(7, new byte[]{1});
        Host host = new Host(Host.url(server));
        try {
            host.startMain(Host.url(server), Host.BROKER);
            host.await("the check", 10000, () -> ShadowLog.getLogsForTag("UIManager").stream()
                    .anyMatch(l -> l.msg.startsWith("Current package is the latest version!")));
            assertFalse(apk.exists());
            // The check runs on a thread of an inner class of UIManager, so the test waits until
            // no stack holds such a frame and that thread does not outlive the host.
            host.await("the check's thread to end", 5000, () -> Thread.getAllStackTraces().values().stream()
                    .noneMatch(s -> Arrays.stream(s).anyMatch(f -> f.getClassName().startsWith(UIManager.class.getName() + "$"))));
        } finally {
            host.close();
            server.stop(0);
        }
    }

    @Test
    public void newerVersionDownloadsTheApk() throws Exception {
        byte[] bytes = "not really an apk".getBytes("UTF-8");
        HttpServer server = serve(8, bytes);
        Host host = new Host(Host.url(server));
        try {
            host.startMain(Host.url(server), Host.BROKER);
            host.await("the APK", 10000, apk::exists);
            assertArrayEquals(bytes, Files.readAllBytes(apk.toPath()));
        } finally {
            host.close();
            server.stop(0);
        }
    }
}
