/*
 * Downloads an APK through the system DownloadManager and hands it to the package installer,
 * reporting each state to JavaScript as "updateDownloadProgress" events. startDownload removes any
 * earlier download, enqueues a new one into an app-specific folder and starts a thread that polls
 * the download row about every 450 ms. The receiver registered in load calls
 * handleDownloadComplete when the tracked id finishes; that stops polling, emits the final state
 * and, on success, opens the installer, or the unknown-sources settings screen if the app may not
 * install packages. activeDownloadId and activeApkFile are shared by all these paths, so only the
 * latest download is tracked.
 */
package com.ralrora.app;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.webkit.URLUtil;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;

@CapacitorPlugin(name = "AppUpdate")
public class AppUpdatePlugin extends Plugin {

    /**
     * Subfolder under the app's external Downloads directory where each APK is written.
     */
    private static final String APK_DIR = "updates";

    private DownloadManager downloadManager;
    private BroadcastReceiver completeReceiver;
    /**
     * -1 means no download; the checks test > 0 to tell a real id from this sentinel.
     */
    private long activeDownloadId = -1;
    /**
     * Destination of the latest download; installDownloaded and the completion handler both read
     * it.
     */
    private File activeApkFile;
    /**
     * volatile because the polling thread reads it while other threads set or clear it.
     */
    private volatile boolean progressRunning = false;

    @Override
    public void load() {
        downloadManager = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        completeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                // Completions of other downloads, including one removed by a later startDownload,
                // are ignored.
                if (id == activeDownloadId) {
                    handleDownloadComplete();
                }
            }
        };

        // The overload taking an export flag exists only from API 33; EXPORTED lets the system's
        // download-complete broadcast reach this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getContext().registerReceiver(
                completeReceiver,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
                Context.RECEIVER_EXPORTED
            );
        } else {
            getContext().registerReceiver(
                completeReceiver,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
            );
        }
    }

    @Override
    protected void handleOnDestroy() {
        // Ends the polling loop at its next check; unregister errors are swallowed so teardown
        // still reaches super.
        progressRunning = false;
        try {
            if (completeReceiver != null) {
                getContext().unregisterReceiver(completeReceiver);
            }
        } catch (Exception ignored) {}
        super.handleOnDestroy();
    }

    @PluginMethod
    public void startDownload(PluginCall call) {
        String url = call.getString("url", "");
        String version = call.getString("version", "latest");
        String title = call.getString("title", "应用更新");

        if (TextUtils.isEmpty(url)) {
            call.reject("缺少下载地址");
            return;
        }
        if (downloadManager == null) {
            call.reject("系统下载服务不可用");
            return;
        }

        try {
            // A previous download is removed before its id is replaced, and a failure there
            // doesn't block the new request.
            if (activeDownloadId > 0) {
                downloadManager.remove(activeDownloadId);
            }
        } catch (Exception ignored) {}

        try {
            Uri uri = Uri.parse(url);
            // If the guessed name doesn't end in .apk, it falls back to ralrora-<version>.apk with
            // characters other than letters, digits, dot, underscore and dash turned into
            // underscores, e.g. version "1.2 beta" gives ralrora-1.2_beta.apk.
            String filename = URLUtil.guessFileName(url, null, "application/vnd.android.package-archive");
            if (!filename.endsWith(".apk")) {
                filename = "ralrora-" + sanitize(version) + ".apk";
            }

            File dir = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), APK_DIR);
            if (!dir.exists()) dir.mkdirs();
            activeApkFile = new File(dir, filename);
            // Deleted first so a stale APK isn't taken as the new one by installDownloaded's
            // exists check.
            if (activeApkFile.exists()) activeApkFile.delete();

            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setTitle(title);
            request.setDescription("正在下载最新版 APK");
            request.setMimeType("application/vnd.android.package-archive");
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationUri(Uri.fromFile(activeApkFile));
            request.setAllowedOverMetered(true);
            request.setAllowedOverRoaming(true);

            // The id is stored before the loop starts, because the loop condition and queryState
            // need it to be > 0.
            activeDownloadId = downloadManager.enqueue(request);
            progressRunning = true;
            startProgressLoop();

            JSObject result = new JSObject();
            result.put("ok", true);
            result.put("downloadId", activeDownloadId);
            call.resolve(result);
        } catch (Exception e) {
            call.reject(e.getMessage() != null ? e.getMessage() : "下载更新失败");
        }
    }

    @PluginMethod
    public void installDownloaded(PluginCall call) {
        // Lets JavaScript retry installation, for example after openInstallIntent stopped at the
        // permission screen.
        if (activeApkFile == null || !activeApkFile.exists()) {
            call.reject("安装包不存在，请重新下载");
            return;
        }
        try {
            openInstallIntent(activeApkFile);
            call.resolve();
        } catch (Exception e) {
            call.reject(e.getMessage() != null ? e.getMessage() : "打开安装器失败");
        }
    }

    @PluginMethod
    public void openInstallPermissionSettings(PluginCall call) {
        try {
            // The per-app unknown-sources screen exists from API 26; earlier versions only offer
            // the global security settings.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                intent.setData(Uri.parse("package:" + getContext().getPackageName()));
                getActivity().startActivity(intent);
            } else {
                Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
                getActivity().startActivity(intent);
            }
            call.resolve();
        } catch (Exception e) {
            call.reject(e.getMessage() != null ? e.getMessage() : "打开安装权限设置失败");
        }
    }

    private void startProgressLoop() {
        new Thread(() -> {
            // Each pass sends a non-forced update, so a successful status is left for
            // handleDownloadComplete to report; interrupts are ignored and only the flag or id
            // ends the loop.
            while (progressRunning && activeDownloadId > 0) {
                publishProgress(false);
                try {
                    Thread.sleep(450);
                } catch (InterruptedException ignored) {}
            }
        }).start();
    }

    private void handleDownloadComplete() {
        progressRunning = false;
        // Forced so even a successful status is reported; a second query then picks between a
        // completed event plus installer launch and a failed event, while other statuses emit
        // nothing more.
        publishProgress(true);
        try {
            DownloadState state = queryState();
            // Success also requires the file on disk before the installer is opened.
            if (state.status == DownloadManager.STATUS_SUCCESSFUL && activeApkFile != null && activeApkFile.exists()) {
                JSObject done = new JSObject();
                done.put("status", "completed");
                done.put("progress", 100);
                done.put("downloaded", state.downloaded);
                done.put("total", state.total);
                notifyListeners("updateDownloadProgress", done);
                openInstallIntent(activeApkFile);
            } else if (state.status == DownloadManager.STATUS_FAILED) {
                JSObject fail = new JSObject();
                fail.put("status", "failed");
                fail.put("message", "下载失败，请使用手动下载");
                notifyListeners("updateDownloadProgress", fail);
            }
        } catch (Exception e) {
            JSObject fail = new JSObject();
            fail.put("status", "failed");
            fail.put("message", e.getMessage() != null ? e.getMessage() : "下载完成处理失败");
            notifyListeners("updateDownloadProgress", fail);
        }
    }

    private void publishProgress(boolean force) {
        try {
            DownloadState state = queryState();
            if (!force && state.status == DownloadManager.STATUS_SUCCESSFUL) return;

            JSObject payload = new JSObject();
            payload.put("status", statusText(state.status));
            payload.put("downloaded", state.downloaded);
            payload.put("total", state.total);
            payload.put("progress", state.progress);
            notifyListeners("updateDownloadProgress", payload);
        } catch (Exception ignored) {}
    }

    private DownloadState queryState() {
        DownloadState state = new DownloadState();
        // With no manager or no active id the defaults stay: status 0 maps to idle, total -1,
        // progress 0; an empty cursor leaves them too.
        if (downloadManager == null || activeDownloadId <= 0) return state;
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(activeDownloadId);
        try (Cursor cursor = downloadManager.query(query)) {
            if (cursor != null && cursor.moveToFirst()) {
                state.status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                state.downloaded = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                state.total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                if (state.total > 0) {
                    // Computed only when the size is known, in float and clamped to 0..100; e.g.
                    // 3,000,000 of 12,000,000 bytes gives 25.
                    state.progress = Math.max(0, Math.min(100, Math.round((state.downloaded * 100f) / state.total)));
                }
            }
        }
        return state;
    }

    private void openInstallIntent(File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean canInstall = getContext().getPackageManager().canRequestPackageInstalls();
            // Without permission the JavaScript side gets a permission_required event and settings
            // open instead; no exception is thrown, so installDownloaded still resolves.
            if (!canInstall) {
                JSObject perm = new JSObject();
                perm.put("status", "permission_required");
                perm.put("message", "请先允许安装未知来源应用");
                notifyListeners("updateDownloadProgress", perm);
                Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                settings.setData(Uri.parse("package:" + getContext().getPackageName()));
                getActivity().startActivity(settings);
                return;
            }
        }

        // The authority must match a FileProvider declared as packageName + ".fileprovider"; a
        // file outside its configured paths makes getUriForFile throw.
        Uri apkUri = FileProvider.getUriForFile(
            getContext(),
            getContext().getPackageName() + ".fileprovider",
            file
        );

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        // Read permission lets the installer open the content URI, which it couldn't reach as a
        // plain file path.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getActivity().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Rethrown so callers turn the message into a rejection or a failed event.
            throw new RuntimeException("没有找到可用的 APK 安装器");
        }
    }

    /**
     * Unknown codes, including queryState's default 0, map to idle.
     */
    private String statusText(int status) {
        switch (status) {
            case DownloadManager.STATUS_PAUSED: return "paused";
            case DownloadManager.STATUS_PENDING: return "pending";
            case DownloadManager.STATUS_RUNNING: return "running";
            case DownloadManager.STATUS_SUCCESSFUL: return "completed";
            case DownloadManager.STATUS_FAILED: return "failed";
            default: return "idle";
        }
    }

    private String sanitize(String value) {
        if (value == null) return "latest";
        return value.replaceAll("[^a-zA-Z0-9._-]", "_");
    }

    /**
     * Snapshot of one DownloadManager row; total -1 stands for an unknown size, leaving progress
     * at 0.
     */
    private static class DownloadState {
        int status = 0;
        long downloaded = 0;
        long total = -1;
        int progress = 0;
    }
}
