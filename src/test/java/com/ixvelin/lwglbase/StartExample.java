package com.ixvelin.lwglbase;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ixvelin.lwglbase.activity.FaceRecognizeActivity;
import com.ixvelin.lwglbase.service.UpdateModelService;
import com.quanetia.id3xxreader.IdCardReadModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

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
        System.out.println("labour server: " + server.getBaseUrl());

        JSONObject data = Host.initData(server);
        data.put("fencePointList", JSON.parseArray("[[{latitude: 29.999, longitude: 119.999},"
                + "{latitude: 29.999, longitude: 120.001},{latitude: 30.001, longitude: 120.001},"
                + "{latitude: 30.001, longitude: 119.999}]]"));
        data.put("projectInfo", JSON.parseObject("{orgId: 'org-1', projectName: '一号楼', projectId: 'project-1',"
                + "groupManageName: '钢筋班', personnelName: '李工', personnelId: 'M001'}"));
        face.init(data, print("init"));
        face.getLocalPersonLib(print("getLocalPersonLib"));

        // no model yet: the plug-in asks to download it; the host runs the download service
        Host.Calls checkUpdate = new Host.Calls();
        face.checkUpdate(value -> {
            System.out.println("checkUpdate -> " + value);
            checkUpdate.invokeAndKeepAlive(value);
        }, null);
        Host.answerDialog("首次加载需下载模型文件，请更新", DialogInterface.BUTTON_POSITIVE);
        Host.runStartedService(UpdateModelService.class);
        Host.idleUntil("the face library", () -> "success".equals(checkUpdate.last()));

        // two workers are enrolled with the server; the next check syncs them
        Host.enroll(server, entry, "P0001", "张三", Host.photo(Host.RED));
        Host.enroll(server, entry, "P0002", "李四", Host.photo(Host.BLUE));
        Host.sync(face);
        face.getLocalPersonLib(print("getLocalPersonLib"));

        // a picture of 张三 beside a stranger, and one of 李四
        Host.Calls recognized = new Host.Calls();
        face.localFaceRecognize(Host.base64(Host.picture(960, 640, Color.WHITE, Host.RED, Host.GREEN))
                + "---" + Host.base64(Host.photo(Host.BLUE)), value -> {
            System.out.println("localFaceRecognize -> " + String.valueOf(value).replaceAll("base64,[^\"]*", "base64,..."));
            recognized.invokeAndKeepAlive(value);
        });
        Host.idleUntil("recognition", () -> recognized.last() != null);

        // the clock-in screen: the host opens it, the device is inside the fence and 张三 looks in
        Host.Calls kaoqin = new Host.Calls();
        face.setKaoqinCallback(kaoqin);
        face.jumpToFaceRecognizeActivity(JSON.parseObject("{workState: '702601'}"));
        Host.addCameras();
        FaceRecognizeActivity clockIn = Robolectric.buildActivity(FaceRecognizeActivity.class,
                shadowOf(entry).getNextStartedActivity()).setup().get();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(30.0);
        here.setLongitude(120.0);
        shadowOf((LocationManager) entry.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        Host.idleUntil("the fence", () -> "已进入考勤范围".equals(ShadowToast.getTextOfLatestToast()));
        Host.showFrame(clockIn, Host.photo(Host.RED));
        Host.idleUntil("the clock-in", () -> kaoqin.last() != null);
        System.out.println("kaoqin -> " + kaoqin.last() + ", record on the server: "
                + server.getRecords().getJSONObject(0).fluentRemove("labAttendanceDtlList"));
        server.stop();

        // the ID card module looks for readers; the host's Bluetooth finds one
        idCard.init(print("IdCardReadModule.init"));
        BluetoothDevice reader = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(reader).setName("ID3XX");
        entry.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, reader));
        shadowOf(entry.getMainLooper()).idle();
        idCard.onDestroy();
    }
}
