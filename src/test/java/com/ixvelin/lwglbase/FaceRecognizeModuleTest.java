/*
 * Calls the face module's smaller page methods on the module the Robolectric PandoraEntry
 * registered under its plug-in name, with a fresh LabourServer per test that is stopped
 * afterwards. Unlike the other suites, setUp does not call init, so only the first test configures
 * the module.
 */
package com.ixvelin.lwglbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.alibaba.fastjson.JSONObject;
import com.ixvelin.lwglbase.activity.ScanActivity;
import com.ixvelin.lwglbase.util.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import io.dcloud.PandoraEntry;
import labour.LabourServer;

import java.io.File;

/**
 * The face module's configuration jobs, called as a page calls them on the module the host made.
 */
@RunWith(RobolectricTestRunner.class)
public class FaceRecognizeModuleTest {
    private LabourServer server;
    private PandoraEntry entry;
    private FaceRecognizeModule module;

    @Before
    public void setUp() throws Exception {
        server = Host.server();
        entry = Host.start(true);
        module = (FaceRecognizeModule) entry.module("lwgl-FaceRecognizeModule");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void initThenLocalPersonLibIsEmptyBeforeTheFirstSync() {
        Host.Calls init = new Host.Calls();
        // init answers with an empty string; before any checkUpdate the local library has an empty
        // lastUpdateTime and no entries.
        module.init(Host.initData(server), init);
        assertEquals("", init.last());

        Host.Calls lib = new Host.Calls();
        module.getLocalPersonLib(lib);
        JSONObject data = (JSONObject) lib.last();
        assertEquals("", data.getString("lastUpdateTime"));
        assertEquals(0, data.getJSONArray("list").size());
    }

    @Test
    public void logWritesThePageMessage() {
        module.log("page says hi");
        // The message goes to the Android log under the tag "jsLog: ", trailing colon and space
        // included.
        assertEquals("page says hi", ShadowLog.getLogsForTag("jsLog: ").get(0).msg);
    }

    @Test
    public void deleteLocalOfflinePicRemovesTheFile() throws Exception {
        // The file sits under the cache path's offlineDakaData folder; the call is given its
        // absolute path and must delete it.
        File pic = new File(FileUtils.getCachePath(entry) + "offlineDakaData/a.jpg");
        pic.getParentFile().mkdirs();
        assertTrue(pic.createNewFile());
        module.deleteLocalOfflinePic(pic.getAbsolutePath());
        assertFalse(pic.exists());
    }

    @Test
    public void is4GOnlyFollowsTheActiveNetwork() {
        ConnectivityManager manager = (ConnectivityManager) entry.getSystemService(Context.CONNECTIVITY_SERVICE);
        // is4GOnly reads the active network on each call: a connected mobile network gives true, a
        // connected Wi-Fi network false.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(module.is4GOnly());
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertFalse(module.is4GOnly());
    }

    @Test
    public void setScanCallbackOpensTheFaceSearch() {
        module.setScanCallback(new Host.Calls());
        // Setting the scan callback starts ScanActivity, seen as the entry activity's next started
        // activity.
        assertEquals(ScanActivity.class.getName(), shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
    }
}
