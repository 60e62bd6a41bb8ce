/*
 * Checks localFaceRecognize end to end: setUp starts a LabourServer and an entry with granted
 * permissions and initialises the module, and syncLibrary installs the model, enrols a red and a
 * blue face and syncs them before recognising. Pictures go in as base64 text, several joined with
 * ---, and the result is the first value the callback receives: a JSON object with zunei for
 * matched people and zuwai for unmatched faces, or a message string.
 */
package com.ixvelin.lwglbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Color;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.dcloud.PandoraEntry;
import labour.LabourServer;

/**
 * localFaceRecognize on pictures, against the synced library of 张三 (red) and 李四 (blue).
 */
@RunWith(RobolectricTestRunner.class)
public class LocalFaceRecognizeTest {
    /**
     * Background for the low-contrast face that recognizeFlatPicture draws.
     */
    private static final int GREY = Color.rgb(200, 200, 200);
    private LabourServer server;
    private PandoraEntry entry;
    private FaceRecognizeModule module;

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

    private void syncLibrary() throws Exception {
        Host.installModel(server, entry);
        Host.enroll(server, entry, "P0001", "张三", Host.photo(Host.RED));
        Host.enroll(server, entry, "P0002", "李四", Host.photo(Host.BLUE));
        Host.sync(module);
    }

    private Object recognize(String imgs) throws Exception {
        Host.Calls calls = new Host.Calls();
        module.localFaceRecognize(imgs, calls);
        // Waits only for the first value, so each test sees whatever is reported first.
        Host.idleUntil("the result", () -> calls.last() != null);
        return calls.last();
    }

    @Test
    public void findsEnrolledWorkersAndStrangers() throws Exception {
        syncLibrary();
        JSONObject result = (JSONObject) recognize(Host.base64(Host.photo(Host.RED)));
        JSONObject worker = result.getJSONArray("zunei").getJSONObject(0);
        assertEquals("P0001", worker.getString("personnelId"));
        assertEquals("张三", worker.getString("name"));
        assertEquals("钢筋班", worker.getString("groupManageName"));
        assertEquals("2026-03-01", worker.getString("entryTime"));
        // A matched red face is reported with the enrolment details from the server, liveDetection
        // 1, a JPEG data URI and a face URL on the server.
        assertEquals(1, worker.getIntValue("liveDetection"));
        assertTrue(worker.getString("base64Pic").startsWith("data:image/jpeg;base64,"));
        assertTrue(worker.getString("faceUrl").startsWith(server.getBaseUrl()));
        assertEquals(0, result.getJSONArray("zuwai").size());

        // A wide picture with a blue and a green face yields P0002 plus one stranger whose name is
        // masked.
        result = (JSONObject) recognize(Host.base64(Host.picture(960, 640, Color.WHITE, Host.BLUE, Host.GREEN)));
        assertEquals("P0002", result.getJSONArray("zunei").getJSONObject(0).getString("personnelId"));
        JSONArray strangers = result.getJSONArray("zuwai");
        assertEquals(1, strangers.size());
        assertEquals("*****", strangers.getJSONObject(0).getString("name"));

        // the same stranger in two pictures is one stranger
        result = (JSONObject) recognize(Host.base64(Host.photo(Host.GREEN)) + "---"
                + Host.base64(Host.picture(640, 480, Color.WHITE, Host.GREEN)));
        assertEquals(1, result.getJSONArray("zuwai").size());
    }

    @Test
    public void answersWhenNothingCanBeRecognized() throws Exception {
        // Empty input and the text null are both rejected before any model is needed; before the
        // sync the SDK cannot start, and after it a faceless photo gives the nothing-recognised
        // message.
        assertEquals("无效的图片集合", recognize(""));
        assertEquals("无效的图片集合", recognize("null"));
        assertEquals("初始化人脸识别SDK失败", recognize(Host.base64(Host.photo(Host.RED))));
        syncLibrary();
        assertEquals("未识别出人员", recognize(Host.base64(Host.photo())));
    }

    private Host.Calls recognizeFlatPicture(int liveVerifyState) throws Exception {
        JSONObject data = Host.initData(server);
        data.put("kaoqinConfig", JSONObject.parseObject("{\"liveVerifyState\": " + liveVerifyState
                + ", \"liveVerifyWarn\": \"请本人到场\"}"));
        module.init(data, null);
        syncLibrary();
        Host.Calls calls = new Host.Calls();
        // Face and background are close greys, and the dialog carrying liveVerifyWarn is answered
        // before anything is asserted.
        module.localFaceRecognize(Host.base64(Host.picture(480, 640, GREY, Color.rgb(160, 150, 170))), calls);
        Host.answerDialog("请本人到场", DialogInterface.BUTTON_POSITIVE);
        return calls;
    }

    @Test
    public void aFaceThatIsNotLiveIsWarnedAbout() throws Exception {
        Host.Calls calls = recognizeFlatPicture(3);
        JSONObject stranger = ((JSONObject) calls.last()).getJSONArray("zuwai").getJSONObject(0);
        // With liveVerifyState 3 the face is still reported, as a stranger with liveDetection 2;
        // with 2 nothing reaches the callback.
        assertEquals(2, stranger.getIntValue("liveDetection"));

        calls = recognizeFlatPicture(2);
        assertTrue(calls.values.isEmpty());
    }
}
