/*
 * Exercises the app-update plug-in against a local HTTP server that serves a small fake APK. The
 * download service is played by AppExample: after each call it fetches the enqueued URI to its
 * destination and broadcasts completion. Installs from unknown sources start out disallowed and
 * become allowed only once the plug-in opens the settings screen. Each test therefore sees either
 * the permission path or the installer, depending on whether installs were allowed first.
 */
package com.ralrora.app;

import static org.hamcrest.CoreMatchers.hasItem;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppUpdatePluginTest {

    /**
     * Nine bytes long, which is where the downloaded and total values of 9 in the completed event
     * come from.
     */
    private static final byte[] APK = "apk bytes".getBytes();
    /**
     * Harness line for a started activity: the action, then the data URI.
     */
    private static final String SETTINGS = "activity android.settings.MANAGE_UNKNOWN_APP_SOURCES package:com.ralrora.app";
    /**
     * The installer view intent points at a FileProvider URI under updates/ and carries the APK
     * MIME type.
     */
    private static final String INSTALLER = "activity android.intent.action.VIEW "
        + "content://com.ralrora.app.fileprovider/updates/app-2.0.apk application/vnd.android.package-archive";

    private final AppExample web = new AppExample();
    private HttpServer server;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port; download() reads the real port back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Any path containing "missing" gets a 404 with no body; every other path gets 200 and
            // the APK bytes.
            boolean found = !exchange.getRequestURI().getPath().contains("missing");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? APK.length : -1);
            if (found) {
                exchange.getResponseBody().write(APK);
            }
            exchange.close();
        });
        server.start();
        // FileProvider keeps the file roots of the first test that used it, and Robolectric gives
        // each test its own files folder.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field, so it is opened reflectively and read with a null
        // instance.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        web.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void startDownloadFetchesTheApkIntoUpdatesThenAsksForInstallPermission() throws Exception {
        assertThat(web.call("AppUpdate.startDownload {\"url\":\"\"}"), hasItem("reject AppUpdate.startDownload {\"message\":\"缺少下载地址\"}"));

        List<String> heard = download("app-2.0.apk", "2.0");
        // The id is 1 because AppExample enqueues a placeholder request first, which takes id 0.
        assertThat(heard, hasItem("resolve AppUpdate.startDownload {\"ok\":true,\"downloadId\":1}"));
        assertTrue(heard.stream().anyMatch(l -> l.startsWith("event updateDownloadProgress {\"status\":\"running\"")));
        assertThat(heard, hasItem("event updateDownloadProgress {\"status\":\"completed\",\"progress\":100,\"downloaded\":9,\"total\":9}"));
        // Installs are still disallowed, so after completing the plug-in asks for permission and
        // opens the settings screen.
        assertThat(heard, hasItem("event updateDownloadProgress {\"status\":\"permission_required\",\"message\":\"请先允许安装未知来源应用\"}"));
        assertThat(heard, hasItem(SETTINGS));
        assertArrayEquals(APK, Files.readAllBytes(updateFile("app-2.0.apk").toPath()));
    }

    @Test
    public void aCompletedDownloadOpensTheInstallerOnceInstallsAreAllowed() throws Exception {
        // Allowing installs before the download makes the plug-in go straight to the installer.
        shadowOf(web.activity.getPackageManager()).setCanRequestPackageInstalls(true);

        assertThat(download("app-2.0.apk", "2.0"), hasItem(INSTALLER));
        // Without the read-grant flag, the installer could not open the content URI.
        assertTrue((web.started.get(0).getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void aFailedDownloadEmitsFailed() throws Exception {
        // A 404 makes the URL stream throw, so the harness marks the download failed and no
        // activity starts.
        List<String> heard = download("missing.apk", "2.0");
        assertThat(heard, hasItem("event updateDownloadProgress {\"status\":\"failed\",\"message\":\"下载失败，请使用手动下载\"}"));
        assertTrue(web.started.isEmpty());
    }

    @Test
    public void anUrlWithoutAnApkNameSavesAsRalroraAndTheSanitizedVersion() throws Exception {
        // The last path segment has no .apk name, so the file is named from the version with
        // spaces and slashes replaced: "1.2 beta/3" becomes ralrora-1.2_beta_3.apk.
        download("pkg/update.v3", "1.2 beta/3");
        assertTrue(updateFile("ralrora-1.2_beta_3.apk").isFile());
    }

    @Test
    public void installDownloadedRejectsWithoutAnApkAndOpensTheInstallerAfterADownload() throws Exception {
        assertThat(web.call("AppUpdate.installDownloaded {}"),
            hasItem("reject AppUpdate.installDownloaded {\"message\":\"安装包不存在，请重新下载\"}"));
        // This download opens the settings screen, and the harness then allows installs, so the
        // next call can open the installer.
        download("app-2.0.apk", "2.0");

        List<String> heard = web.call("AppUpdate.installDownloaded {}");
        assertThat(heard, hasItem("resolve AppUpdate.installDownloaded {}"));
        assertThat(heard, hasItem(INSTALLER));
    }

    @Test
    public void openInstallPermissionSettingsOpensThisPackagesSetting() throws Exception {
        List<String> heard = web.call("AppUpdate.openInstallPermissionSettings {}");
        assertThat(heard, hasItem("resolve AppUpdate.openInstallPermissionSettings {}"));
        assertThat(heard, hasItem(SETTINGS));
    }

    private List<String> download(String path, String version) throws Exception {
        return web.call("AppUpdate.startDownload {\"url\":\"http://127.0.0.1:" + server.getAddress().getPort() + "/" + path
            + "\",\"version\":\"" + version + "\"}");
    }

    private File updateFile(String name) {
        // Where the plug-in saves updates: an updates folder inside the app's external Downloads
        // directory.
        return new File(new File(web.activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "updates"), name);
    }
}
