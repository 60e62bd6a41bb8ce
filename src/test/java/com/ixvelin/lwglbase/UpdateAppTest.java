/*
 * Drives the plug-in's app update against a local labour server. setUp creates AppUpdater's
 * DownloadService through Robolectric and registers its binder, so when the plug-in binds that
 * component it reaches this instance. Most tests call updateApp with a [force, url] array, wait
 * for the ProgressDialog, and then check the downloaded bytes, the installer intent, cancelling,
 * the back key or a failure toast. One test starts UpdateApkService directly instead. The server
 * is started for each test and stopped in tearDown.
 */
package com.ixvelin.lwglbase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.ixvelin.lwglbase.service.UpdateApkService;
import com.ixvelin.lwglbase.util.ConfigUtil;
import com.ixvelin.lwglbase.widget.ProgressDialog;
import com.king.app.updater.service.DownloadService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import io.dcloud.PandoraEntry;
import labour.LabourServer;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;

/**
 * updateApp: the app update through AppUpdater's download service, which the host binds.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateAppTest {
    private LabourServer server;
    private FaceRecognizeModule module;
    /**
     * Kept as a controller so that cancelStopsTheDownload can deliver the stop intent to the same
     * instance whose binder was registered.
     */
    private ServiceController<DownloadService> service;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = Host.server();
        PandoraEntry entry = Host.start(true);
        module = (FaceRecognizeModule) entry.module("lwgl-FaceRecognizeModule");
        app = (Application) RuntimeEnvironment.getApplication();
        // the host's part: AppUpdater binds its download service
        service = Robolectric.buildService(DownloadService.class).create();
        // This must run before any updateApp call: binding the DownloadService component is then
        // answered with the binder from this instance's onBind.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class),
                service.get().onBind(new Intent()));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void theApkServiceDownloadsTheVersionItIsGivenAndStops() throws Exception {
        Intent start = new Intent(app, UpdateApkService.class).putExtra("version", "2.0.0")
                .putExtra("downLoadUrl", server.getBaseUrl() + "labour/app/app-release.apk");
        // The flags are 0 and the start id is 1. The service gets the version and the URL only
        // from the extras set above.
        UpdateApkService apk = Robolectric.buildService(UpdateApkService.class, start).create().startCommand(0, 1).get();
        // The test waits until the service calls stopSelf, which marks the end of its download.
        Host.idleUntil("the download's end", () -> shadowOf(apk).isStoppedBySelf());
        // The service names the saved file after the version, here 2.0.0.apk, in ConfigUtil's apk
        // directory. It must be as long as the server's copy.
        assertEquals(new File(server.getDataDir(), "app-release.apk").length(),
                new File(ConfigUtil.getApkDir(app), "2.0.0.apk").length());
    }

    private ProgressDialog update(boolean force, String file) throws Exception {
        // With force true and the file app-release.apk, the argument is [true,
        // "<base>labour/app/app-release.apk"].
        module.updateApp(JSON.parseArray("[" + force + ", \"" + server.getBaseUrl() + "labour/app/" + file + "\"]"));
        Host.idleUntil("the dialog", () -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        return (ProgressDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Drains the started activities in order and returns the first ACTION_VIEW intent, or null
     * once the queue is empty. Any intents it passes over are consumed, so a later call sees only
     * activities started after this one.
     */
    private Intent installer() {
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            if (Intent.ACTION_VIEW.equals(started.getAction())) {
                return started;
            }
        }
        return null;
    }

    @Test
    public void downloadsTheUpdateAndHandsItToTheInstaller() throws Exception {
        ProgressDialog dialog = update(false, "app-release.apk");
        assertEquals("正在升级...", shadowOf(dialog).getTitle().toString());
        assertEquals("后台下载", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("取消", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // The dialog closes when the download ends.
        Host.idleUntil("the download", () -> !dialog.isShowing());

        // Here the file keeps the name from the URL, while UpdateApkService names its file by
        // version.
        File apk = new File(app.getExternalFilesDir("apk"), "app-release.apk");
        assertArrayEquals(Files.readAllBytes(new File(server.getDataDir(), "app-release.apk").toPath()),
                Files.readAllBytes(apk.toPath()));
        // installer() is polled, so the ACTION_VIEW intent may arrive on a later looper turn than
        // the dialog's dismissal.
        Host.idleUntil("the installer", () -> installer() != null);
    }

    @Test
    public void cancelStopsTheDownload() throws Exception {
        // a slow server: the package comes a kilobyte at a time
        try (ServerSocket slow = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread thread = new Thread(() -> {
                try (Socket socket = slow.accept()) {
                    // The Content-Length of 102400 matches the body that follows: 100 chunks of
                    // 1024 bytes, sent 50 ms apart, so the whole package would take about five
                    // seconds.
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 102400\r\n\r\n".getBytes());
                    for (int i = 0; i < 100; i++) {
                        socket.getOutputStream().write(new byte[1024]);
                        socket.getOutputStream().flush();
                        Thread.sleep(50);
                    }
                } catch (Exception e) {
                    // the download went away
                }
            });
            thread.start();
            // Plain http to loopback on the socket's ephemeral port. The socket was opened with a
            // backlog of 1 and accepts a single connection.
            module.updateApp(JSON.parseArray("[false, \"http://127.0.0.1:" + slow.getLocalPort() + "/app.apk\"]"));
            Host.idleUntil("the dialog", () -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
            // Pressing 取消 is expected to start DownloadService with a stop_download_service extra.
            // The loop below skips any other started services until it finds that intent.
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(app.getMainLooper()).idle();
            Intent stop = shadowOf(app).getNextStartedService();
            while (!stop.getBooleanExtra("stop_download_service", false)) {
                stop = shadowOf(app).getNextStartedService();
            }
            // Robolectric only records the started intent, so it is handed by hand to the bound
            // instance, with start id 2.
            service.withIntent(stop).startCommand(0, 2);
            // join returns once the writer has either sent all 100 chunks or failed on a socket
            // the client closed.
            thread.join();
            // One second of looper time lets any late completion or failure callback run before
            // the checks below.
            shadowOf(app.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertFalse(dialog.isShowing());
            // stopped, not failed: no failure shown and nothing handed to the installer
            assertNull(ShadowToast.getTextOfLatestToast());
            assertNull(installer());
        }
    }

    @Test
    public void aForcedUpdateKeepsItsDialog() throws Exception {
        ProgressDialog dialog = update(true, "app-release.apk");
        // With force true, the dialog must ignore the back key.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
    }

    @Test
    public void aFailedDownloadIsShown() throws Exception {
        ProgressDialog dialog = update(false, "missing.apk");
        // The server has no missing.apk, so the download fails: this toast appears and the dialog
        // closes.
        Host.idleUntil("the failure", () -> "下载失败!".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(dialog.isShowing());
    }
}
