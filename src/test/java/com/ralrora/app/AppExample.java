package com.ralrora.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The start: launches MainActivity and plays its web layer, one call a line of the file named by
 * -Dcalls ("Plugin.method {json}"). It prints each resolve, reject and event, and each activity the
 * plug-ins start. It also plays the device: Android's download service, and the user who allows
 * installs from unknown sources once the plug-in opens that setting.
 * Run: mvn -q test -Dtest=AppExample -Dcalls=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {

    final List<String> out = new CopyOnWriteArrayList<>();
    final List<Intent> started = new ArrayList<>();
    private final List<Long> downloads = new CopyOnWriteArrayList<>();
    MainActivity activity;

    @Test
    public void run() throws Exception {
        start();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")), StandardCharsets.UTF_8)) {
            if (!line.isBlank()) {
                System.out.println("> " + line);
                call(line).forEach(System.out::println);
            }
        }
    }

    MainActivity start() {
        shadowOf(packageManager()).setCanRequestPackageInstalls(false);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Android's download service numbers downloads from 1, Robolectric's from 0, which the
        // plug-in takes for none, so id 0 goes to a placeholder request.
        activity.getSystemService(DownloadManager.class).enqueue(new DownloadManager.Request(Uri.parse("http://localhost/")));
        activity.setWebListener((kind, name, data) -> {
            out.add(kind + " " + name + " " + data);
            if ("resolve".equals(kind) && data.has("downloadId")) {
                downloads.add(data.optLong("downloadId"));
            }
        });
        return activity;
    }

    /** Dispatches one "Plugin.method {json}" line and returns what was heard until it settled. */
    List<String> call(String line) throws Exception {
        int from = out.size();
        String[] parts = line.trim().split("\\s+", 2);
        String[] name = parts[0].split("\\.", 2);
        activity.callPlugin(name[0], name[1], new JSObject(parts.length > 1 ? parts[1] : "{}"));
        for (int i = 0; i < 500 && !settled(parts[0], from); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        for (Long id : downloads) {
            download(id);
            downloads.remove(id);
        }
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            started.add(intent);
            out.add("activity " + intent.getAction() + " " + intent.getData()
                + (intent.getType() != null ? " " + intent.getType() : ""));
            if (Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(intent.getAction())) {
                shadowOf(packageManager()).setCanRequestPackageInstalls(true);
            }
        }
        return new ArrayList<>(out.subList(from, out.size()));
    }

    private boolean settled(String name, int from) {
        return out.subList(from, out.size()).stream()
            .anyMatch(l -> l.startsWith("resolve " + name + " ") || l.startsWith("reject " + name + " "));
    }

    /** Plays Android's download service: fetches the request's URI to its destination, then reports completion. */
    private void download(long id) throws Exception {
        DownloadManager manager = activity.getSystemService(DownloadManager.class);
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(id));
        request.setStatus(DownloadManager.STATUS_RUNNING);
        Thread.sleep(500);
        try (InputStream in = new URL(request.getUri().toString()).openStream()) {
            long size = Files.copy(in, Paths.get(request.getDestination().getPath()), StandardCopyOption.REPLACE_EXISTING);
            request.setBytesSoFar(size);
            request.setTotalSize(size);
            request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        } catch (IOException e) {
            request.setStatus(DownloadManager.STATUS_FAILED);
        }
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
            .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private PackageManager packageManager() {
        return RuntimeEnvironment.getApplication().getPackageManager();
    }
}
