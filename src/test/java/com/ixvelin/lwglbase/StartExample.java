package com.ixvelin.lwglbase;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;

import com.alibaba.fastjson.JSONObject;
import com.ixvelin.lwglbase.service.UpdateModelService;
import com.quanetia.id3xxreader.IdCardReadModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import io.dcloud.PandoraEntry;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import labour.LabourServer;

/**
 * The start: the host opens its entry activity, which creates the plug-in's registered modules,
 * and a page makes its first calls against the labour server stand-in. Each callback's value is
 * printed. Run it with: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    private static UniJSCallback print(String call) {
        return value -> System.out.println(call + " -> " + value);
    }

    @Test
    public void run() throws Exception {
        LabourServer server = Host.server();
        PandoraEntry entry = Host.start(true);
        FaceRecognizeModule face = (FaceRecognizeModule) entry.module("lwgl-FaceRecognizeModule");
        IdCardReadModule idCard = (IdCardReadModule) entry.module("lwgl-IdCardReadModule");
        System.out.println("labour server: " + server.getBaseUrl() + ", modules: " + face + ", " + idCard);

        JSONObject data = Host.initData(server);
        face.init(data, print("init"));
        face.getLocalPersonLib(print("getLocalPersonLib"));

        // no model yet: the plug-in asks to download it; the host runs the download service
        Host.Calls checkUpdate = new Host.Calls();
        face.checkUpdate(value -> {
            System.out.println("checkUpdate -> " + value);
            checkUpdate.invokeAndKeepAlive(value);
        }, null);
        Host.idleUntil("the model prompt", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Host.tapLatestDialog(DialogInterface.BUTTON_POSITIVE);
        Host.runStartedService(UpdateModelService.class);
        Host.idleUntil("the face library", () -> "success".equals(checkUpdate.last()));

        // two workers are enrolled with the server; the next check syncs them
        Host.enroll(server, entry, "P0001", "张三", Host.photo(Host.RED));
        Host.enroll(server, entry, "P0002", "李四", Host.photo(Host.BLUE));
        checkUpdate.values.clear();
        face.checkUpdate(checkUpdate, null);
        Host.idleUntil("the face library", () -> "success".equals(checkUpdate.last()));
        face.getLocalPersonLib(print("getLocalPersonLib"));

        // a picture of 张三 beside a stranger, and one of 李四
        Host.Calls recognized = new Host.Calls();
        face.localFaceRecognize(Host.base64(Host.picture(960, 640, Color.WHITE, Host.RED, Host.GREEN))
                + "---" + Host.base64(Host.photo(Host.BLUE)), value -> {
            System.out.println("localFaceRecognize -> " + String.valueOf(value).replaceAll("base64,[^\"]*", "base64,..."));
            recognized.invokeAndKeepAlive(value);
        });
        Host.idleUntil("recognition", () -> recognized.last() != null);
        server.stop();
    }
}
