/*
 * Drives FaceRecognizeModule.checkUpdate in a Robolectric PandoraEntry against a LabourServer on a
 * temporary copy of stub data, each test with a fresh server, entry and initialised module. A
 * Host.Calls recorder collects what checkUpdate reports; check clears it and idles the main looper
 * until success or a failure text appears. Downloads need the prompt dialog answered and the
 * requested UpdateModelService run by hand.
 */
package com.ixvelin.lwglbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.alibaba.fastjson.JSONObject;
import com.ixvelin.lwgl.R;
import com.ixvelin.lwglbase.service.UpdateModelService;
import com.ixvelin.lwglbase.util.ConfigUtil;
import com.ixvelin.lwglbase.widget.ProgressDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import io.dcloud.PandoraEntry;
import labour.LabourServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * checkUpdate: the model download and the face-library sync, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckUpdateTest {
    private LabourServer server;
    private PandoraEntry entry;
    private FaceRecognizeModule module;
    /**
     * Shared by every checkUpdate call of a test; the download test skips check so that the values
     * of both its calls stay for the final comparison.
     */
    private final Host.Calls calls = new Host.Calls();

    @Before
    public void setUp() throws Exception {
        server = Host.server();
        entry = Host.start(true);
        module = (FaceRecognizeModule) entry.module("lwgl-FaceRecognizeModule");
        module.init(Host.initData(server), null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Clearing first makes last() belong to this call. The wait ends on success anywhere in the
     * list, since force reports the library before it, or on a last String containing 失败, which
     * each failure text asserted below carries.
     */
    private Object check(JSONObject param) throws Exception {
        calls.values.clear();
        module.checkUpdate(calls, param);
        Host.idleUntil("checkUpdate's answer", () -> calls.values.contains("success")
                || calls.last() instanceof String && ((String) calls.last()).contains("失败"));
        return calls.last();
    }

    /**
     * The tap must come first: it should replace the prompt with a ProgressDialog, and only then
     * is the recorded UpdateModelService start run; runStartedService throws if no start was asked
     * for.
     */
    private void acceptDownload(String prompt) throws Exception {
        Host.answerDialog(prompt, DialogInterface.BUTTON_POSITIVE);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Host.runStartedService(UpdateModelService.class);
    }

    @Test
    public void withNoModelDownloadsItThenSyncs() throws Exception {
        // a refused prompt stops listening: one download gives one success
        module.checkUpdate(calls, null);
        // One refused and one accepted prompt: the expected list holds a download message per call
        // but a single success.
        Host.answerDialog("首次加载需下载模型文件，请更新", DialogInterface.BUTTON_NEGATIVE);
        module.checkUpdate(calls, null);
        acceptDownload("首次加载需下载模型文件，请更新");
        Host.idleUntil("the sync", () -> "success".equals(calls.last()));
        // Extra time lets a late second success arrive, so the exact comparison below would catch
        // it.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("下载模型中", "下载模型中", "success"), calls.values);
        assertEquals(1, ConfigUtil.getModelCode(entry));
        assertTrue(ConfigUtil.checkModelFileExist(entry));
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void withAnOlderModelUpgradesIt() throws Exception {
        Host.installModel(server, entry);
        Host.enroll(server, entry, "P0001", "张三", Host.photo(Host.RED));
        // updateNo 2 against the installed model code 1 makes checkUpdate offer an upgrade rather
        // than a first download, as the first value and the new code 2 confirm.
        Files.write(new File(server.getDataDir(), "version.json").toPath(),
                "{\"updateNo\": 2, \"model\": \"IResnet.tflite\"}".getBytes());

        module.checkUpdate(calls, null);
        acceptDownload("模型文件已更新，请及时更新");
        Host.idleUntil("the sync", () -> "success".equals(calls.last()));
        assertEquals("升级模型中", calls.values.get(0));
        assertEquals(2, ConfigUtil.getModelCode(entry));

        // recognition takes the new models
        Host.Calls result = new Host.Calls();
        module.localFaceRecognize(Host.base64(Host.photo(Host.RED)), result);
        Host.idleUntil("the result", () -> result.last() != null);
        assertEquals("P0001", ((JSONObject) result.last()).getJSONArray("zunei").getJSONObject(0).getString("personnelId"));
    }

    @Test
    public void withTheCurrentModelSyncsTheLibrary() throws Exception {
        Host.installModel(server, entry);
        Host.enroll(server, entry, "P0001", "张三", Host.photo(Host.RED));
        Host.enroll(server, entry, "P0002", "李四", Host.photo(Host.BLUE));

        // With two enrolled people the check reports one value, success, and both land in the
        // local library, P0001's entry first.
        assertEquals("success", check(null));
        assertEquals(1, calls.values.size());
        Host.Calls lib = new Host.Calls();
        module.getLocalPersonLib(lib);
        JSONObject synced = (JSONObject) lib.last();
        assertEquals(2, synced.getJSONArray("list").size());
        assertEquals("张三", synced.getJSONArray("list").getJSONObject(0).getString("name"));

        // nothing changed: needUpdate is false and the stored list stays
        assertEquals("success", check(null));
        module.getLocalPersonLib(lib);
        // Whole-object equality also requires lastUpdateTime to be unchanged.
        assertEquals(synced, lib.last());

        // force hands the whole list first
        check(JSONObject.parseObject("{\"force\": true}"));
        assertEquals(synced, calls.values.get(0));

        // checkFaceLib false leaves the library alone
        Host.enroll(server, entry, "P0003", "王五", Host.photo(Host.GREEN));
        // The third person is on the server only; with checkFaceLib false the check succeeds and
        // the local list keeps two entries.
        assertEquals("success", check(JSONObject.parseObject("{\"checkFaceLib\": false}")));
        module.getLocalPersonLib(lib);
        assertEquals(2, ((JSONObject) lib.last()).getJSONArray("list").size());
    }

    @Test
    public void serverErrorsReachThePage() throws Exception {
        Host.installModel(server, entry);
        // One failure per step: unparsable persons.json fails the library update, a re-init
        // without token fails the model request as an expired login, and a stopped server fails it
        // as a request error, also shown as a toast.
        Files.write(new File(server.getDataDir(), "persons.json").toPath(), "not json".getBytes());
        assertTrue(((String) check(null)).startsWith("更新人员库失败: 服务器错误"));

        module.init(Host.initData(server).fluentRemove("token"), null);
        assertEquals("获取模型失败: 登录已过期，请重新登录", check(null));

        server.stop();
        assertEquals("获取模型失败: 请求错误，请稍后重试~", check(null));
        assertEquals("请求错误，请稍后重试~", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withNotificationsOffTheLibraryStillSyncs() throws Exception {
        // With notifications off the sync still succeeds, and the plug-in opens the app
        // notification settings screen.
        shadowOf((NotificationManager) entry.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        Host.installModel(server, entry);
        Host.enroll(server, entry, "P0001", "张三", Host.photo(Host.RED));
        assertEquals("success", check(null));
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(entry).getNextStartedActivity().getAction());
    }

    @Test
    public void aRestartWithoutTheModelResultStopsTheService() {
        UpdateModelService.setModelLibResult(null);
        // No model result and a null start intent: the service, started directly, must stop
        // itself.
        UpdateModelService service = Robolectric.buildService(UpdateModelService.class, null).create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void refusedPermissionsStopTheSync() throws Exception {
        // Swaps in an entry whose permissions are denied, then waits for the plug-in's permission
        // request.
        entry = Host.start(false);
        module = (FaceRecognizeModule) entry.module("lwgl-FaceRecognizeModule");
        module.init(Host.initData(server), null);
        Host.installModel(server, entry);
        module.checkUpdate(calls, null);
        Host.idleUntil("the permission request", () -> shadowOf(entry).getLastRequestedPermission() != null);

        String[] asked = shadowOf(entry).getLastRequestedPermission().requestedPermissions;
        int[] refused = new int[asked.length];
        Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
        // All requested permissions come back denied under the request's own code; expected are
        // the permission_denied toast and no checkUpdate report.
        entry.onRequestPermissionsResult(shadowOf(entry).getLastRequestedPermission().requestCode, asked, refused);
        Host.idleUntil("the toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(entry.getString(R.string.permission_denied), ShadowToast.getTextOfLatestToast());
        assertTrue(calls.values.isEmpty());
    }
}
