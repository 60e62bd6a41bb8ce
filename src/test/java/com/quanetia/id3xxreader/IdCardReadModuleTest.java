/*
 * Drives IdCardReadModule the way a page does: init starts Bluetooth discovery and reports the
 * readers it finds, setDevice connects to one, and readCard delivers the card as JSON. A simulated
 * IdReaderDevice answers on the RFCOMM socket that Robolectric's shadow gives for MAC. Each test
 * starts a fresh host with Host.start and takes the module by its registered name. Results come
 * back through Host.Calls callbacks, and reads that run off the caller are awaited with
 * Host.idleUntil. tearDown calls onDestroy only while the module's receiver is still registered,
 * because one test destroys it itself.
 */
package com.quanetia.id3xxreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.Bitmap;

import com.alibaba.fastjson.JSONObject;
import com.ixvelin.lwglbase.Host;
import com.ixvelin.lwglbase.util.download.DownLoadFileUtil;
import com.quanetia.id3xx.IDCardReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import io.dcloud.PandoraEntry;
import reader.IdReaderDevice;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

/**
 * The ID card module as a page uses it, with the reader played through Robolectric's Bluetooth.
 */
@RunWith(RobolectricTestRunner.class)
public class IdCardReadModuleTest {
    /**
     * The address the simulated reader answers on; setDevice receives it as "name|address".
     */
    public static final String MAC = "00:11:22:33:44:55";
    private PandoraEntry entry;
    private IdCardReadModule module;
    /**
     * Callbacks for discovery lists, connection status and card results; each records its values
     * in order, so last() is the latest.
     */
    private final Host.Calls found = new Host.Calls();
    private final Host.Calls connect = new Host.Calls();
    private final Host.Calls read = new Host.Calls();

    /**
     * The reader device with MAC, as a peer on the socket the driver will connect.
     */
    public static IdReaderDevice reader() throws IOException {
        // The reader is wired to the streams of this device's socket for IDCardReader.myuuid. The
        // test relies on the driver getting that same socket when it connects to MAC.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        shadowOf(device).setName("ID3XX");
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(IDCardReader.myuuid);
        IdReaderDevice reader = new IdReaderDevice("ID3XX V2.1.0", shadowOf(socket).getOutputStreamSink(),
                shadowOf(socket).getInputStreamFeeder());
        // A daemon thread runs the reader's loop, so a reader that is still waiting cannot keep
        // the test JVM alive.
        Thread thread = new Thread(reader, "ID reader");
        thread.setDaemon(true);
        thread.start();
        return reader;
    }

    /**
     * Gives repeatable filler bytes, each the low 8 bits of i*seed+7. With seed 3 the bytes run 7,
     * 10, 13, and at i=83 the value 256 wraps to 0.
     */
    public static byte[] bytes(int length, int seed) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) (i * seed + 7);
        }
        return bytes;
    }

    /**
     * 张三's resident card, born on the given day.
     */
    public static IdReaderDevice.Card residentCard(String birth) {
        // The expected values in the tests below are these fields. The validity text packs a start
        // date and an end word into one string.
        return IdReaderDevice.Card.resident("张三", "1", "01", birth, "北京市东城区景山前街4号", "110101199005200011",
                "北京市公安局东城分局", "20150520长期", bytes(1024, 3), bytes(1024, 5));
    }

    /**
     * Subtracts 36 years from today, applies the extra shift and formats the result as yyyyMMdd.
     * Shifting back a month puts the birthday in the past, giving age 36; shifting forward a day
     * puts it tomorrow, giving 35.
     */
    static String birth36YearsAgoAnd(int field, int amount) {
        Calendar birth = Calendar.getInstance();
        birth.add(Calendar.YEAR, -36);
        birth.add(field, amount);
        return new SimpleDateFormat("yyyyMMdd").format(birth.getTime());
    }

    @Before
    public void setUp() throws Exception {
        // Resets the shadow's Bluetooth device state so that nothing from an earlier test carries
        // over.
        ShadowBluetoothDevice.reset();
        entry = Host.start(true);
        module = (IdCardReadModule) entry.module("lwgl-IdCardReadModule");
    }

    @After
    public void tearDown() {
        // The disconnect test already calls onDestroy, so calling it again is skipped once no
        // receiver of the module remains.
        if (listening()) {
            module.onDestroy();
        }
    }

    private void find(String address, String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        // Sends ACTION_FOUND as the system would, then idles the main looper so the module's
        // receiver runs before the caller asserts.
        entry.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(entry.getMainLooper()).idle();
    }

    private void connect(IdReaderDevice reader) {
        module.init(found);
        module.setDevice("ID3XX|" + MAC, connect);
        assertEquals("connect", connect.last());
    }

    @Test
    public void findsReadersConnectsAndReadsACard() throws Exception {
        // init is expected to enable the adapter and start discovery before anything is found.
        module.init(found);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        find(MAC, "ID3XX");
        find("66:77:88:99:AA:BB", null);
        find("66:77:88:99:AA:CC", "Other");
        // Each found device adds "name|address" to a comma-joined list. The device with no name
        // triggers no callback, which is why only two lists arrive.
        assertEquals(Arrays.asList("ID3XX|" + MAC, "ID3XX|" + MAC + ",Other|66:77:88:99:AA:CC"), found.values);

        String birth = birth36YearsAgoAnd(Calendar.MONTH, -1);
        IdReaderDevice reader = reader();
        reader.setCard(residentCard(birth));
        // setDevice reports "connect" synchronously; readCard answers later, hence the wait.
        module.setDevice("ID3XX|" + MAC, connect);
        assertEquals("connect", connect.last());
        module.readCard(read);
        Host.idleUntil("the card", () -> read.last() != null);

        JSONObject card = (JSONObject) read.last();
        assertEquals("张三", card.getString("name"));
        // The sex code "1" comes back as true, and the nation code "01" as a name.
        assertTrue(card.getBoolean("sex"));
        assertEquals("汉", card.getString("nation"));
        // The yyyyMMdd birth date comes back as yyyy-MM-dd.
        assertEquals(birth.substring(0, 4) + "-" + birth.substring(4, 6) + "-" + birth.substring(6), card.getString("birthDate"));
        assertEquals(36, card.getIntValue("age"));
        assertEquals("北京市东城区景山前街4号", card.getString("address"));
        assertEquals("110101199005200011", card.getString("idCard"));
        assertEquals("北京市公安局东城分局", card.getString("licience"));
        // "20150520长期" is split into a formatted start date and the end text as it stands.
        assertEquals("2015-05-20", card.getString("idCardStartDate"));
        assertEquals("长期", card.getString("idCardEndDate"));
        // Line breaks are stripped from the base64 before decoding. The front image is 856 px
        // scaled by 1.2, which is 1027.2, so 1027 px wide.
        Bitmap head = DownLoadFileUtil.base64ToBitmap(card.getString("idCardImageBase64").replace("\n", ""));
        assertEquals(102, head.getWidth());
        Bitmap front = DownLoadFileUtil.base64ToBitmap(card.getString("idCardImageFrontBase64").replace("\n", ""));
        assertEquals(Math.round(856 * 1.2f), front.getWidth());
        // Only the back image is checked for the data-URI prefix.
        assertTrue(card.getString("idCardImageBackBase64").startsWith("data:image/jpeg;base64,"));
        Host.idleUntil("the toast", () -> "读卡成功，如继续请重新放卡~".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void withoutACardItKeepsAskingForOne() throws Exception {
        IdReaderDevice reader = reader();
        connect(reader);
        // With no card on the reader, the module keeps showing the prompt toast and delivers
        // nothing. Once a card appears, the same pending read completes without readCard being
        // called again.
        module.readCard(read);
        Host.idleUntil("the prompt", () -> "请放卡或重新放卡~".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(read.values.isEmpty());

        // the birthday is tomorrow: not 36 yet
        String birth = birth36YearsAgoAnd(Calendar.DAY_OF_MONTH, 1);
        // For a foreign card, the third name field is used as the name, the country code is shown
        // as a country name, the end date comes from the last eight digits of the validity, and
        // the issuing authority is a fixed text.
        reader.setCard(IdReaderDevice.Card.foreign("SMITH JOHN", "1", "USA310012345678", "USA", "约翰史密斯",
                "2020010120300101", birth, bytes(1024, 3)));
        Host.idleUntil("the card", () -> read.last() != null);
        JSONObject card = (JSONObject) read.last();
        assertEquals("约翰史密斯", card.getString("name"));
        assertEquals("美国", card.getString("nation"));
        assertEquals("USA310012345678", card.getString("idCard"));
        assertEquals(birth.substring(0, 4) + "-" + birth.substring(4, 6) + "-" + birth.substring(6), card.getString("birthDate"));
        assertEquals(35, card.getIntValue("age"));
        assertEquals("2030-01-01", card.getString("idCardEndDate"));
        assertEquals("公安部", card.getString("licience"));
    }

    @Test
    public void readingNeedsAConnection() throws Exception {
        // Reading before any connection only shows the connect-first toast.
        module.init(found);
        module.readCard(read);
        Host.idleUntil("the toast", () -> "请先连接设备".equals(ShadowToast.getTextOfLatestToast()));

        // the reader is off: its link won't open
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)
                .createRfcommSocketToServiceRecord(IDCardReader.myuuid);
        socket.close();
        // Connecting through this socket now throws. setDevice then reports "connect-failed" and
        // shows a toast with error code -5.
        shadowOf(socket).setConnectException(new IOException("refused"));
        module.setDevice("ID3XX|" + MAC, connect);
        assertEquals("connect-failed", connect.last());
        Host.idleUntil("the toast", () -> "连接失败，错误码:-5".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void disconnectingClosesTheLinkAndDestroyStopsListening() throws Exception {
        IdReaderDevice reader = reader();
        connect(reader);
        // This is the same device and uuid the module connected through, so its state shows
        // whether disconnecting closed the link.
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)
                .createRfcommSocketToServiceRecord(IDCardReader.myuuid);
        module.disConnDevice();
        assertFalse(socket.isConnected());
        module.readCard(read);
        Host.idleUntil("the toast", () -> "请先连接设备".equals(ShadowToast.getTextOfLatestToast()));

        assertTrue(listening());
        module.onDestroy();
        // onDestroy unregisters every receiver the module registered.
        assertFalse(listening());
    }

    /**
     * Counts as listening any registered receiver whose class name starts with the module's class
     * name, so inner and anonymous receiver classes are included.
     */
    private boolean listening() {
        for (ShadowApplication.Wrapper wrapper : shadowOf((Application) RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (wrapper.getBroadcastReceiver().getClass().getName().startsWith(IdCardReadModule.class.getName())) {
                return true;
            }
        }
        return false;
    }
}
