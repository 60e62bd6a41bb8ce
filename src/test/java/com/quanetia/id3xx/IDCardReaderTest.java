/*
 * Exercises the reader driver over Robolectric's Bluetooth shadows. setUp resets the shadow
 * devices, enables the default adapter and gets a reader device from the module test, which the
 * first two tests load with a card or with fingerprints. The last test writes raw reply bytes into
 * the socket's input feeder itself. Most calls go through open, which binds the driver to the
 * device address and expects openDevice to succeed.
 */
package com.quanetia.id3xx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import com.quanetia.id3xxreader.IdCardReadModuleTest;

import reader.IdReaderDevice;

import java.io.OutputStream;

/**
 * The reader driver's public calls, against the reader device on Robolectric's Bluetooth.
 */
@RunWith(RobolectricTestRunner.class)
public class IDCardReaderTest {
    private IdReaderDevice device;

    @Before
    public void setUp() throws Exception {
        ShadowBluetoothDevice.reset();
        BluetoothAdapter.getDefaultAdapter().enable();
        device = IdCardReadModuleTest.reader();
    }

    private IDCardReader open() {
        IDCardReader reader = new IDCardReader();
        reader.setDevice(IdCardReadModuleTest.MAC);
        assertEquals(IDCardReader.ERROR_SUCC, reader.openDevice());
        return reader;
    }

    @Test
    public void readCardGivesTheCardAsJson() throws Exception {
        device.setCard(IdCardReadModuleTest.residentCard("19900520"));
        JSONObject result = JSON.parseObject(open().readCard());
        // ret 0 marks success; the SAM id sits beside ret, and the card fields sit under data.
        assertEquals(0, result.getIntValue("ret"));
        assertEquals("010512345678900033100", result.getString("samid"));
        JSONObject data = result.getJSONObject("data");
        assertEquals("张三", data.getString("name"));
        assertEquals("男", data.getString("sex"));
        assertEquals("汉", data.getString("nation"));
        // A birth date given as 19900520 comes back with year, month and day characters.
        assertEquals("1990年05月20日", data.getString("born"));
        assertEquals("110101199005200011", data.getString("licenseid"));
        assertEquals("北京市公安局东城分局", data.getString("issueat"));
        assertEquals("2015.05.20-长期", data.getString("vailddate"));
        assertFalse(data.getString("photo").isEmpty());

        device.setCard(null);
        // This reader gets an address but is never opened, and with no card present readCardEx
        // reports ERROR_READ.
        IDCardReader reader = new IDCardReader();
        reader.setDevice(IdCardReadModuleTest.MAC);
        assertEquals(IDCardReader.ERROR_READ, JSON.parseObject(reader.readCardEx()).getIntValue("ret"));
        // A reader with no address at all reports ERROR_CONNECT_FAIL instead.
        assertEquals(IDCardReader.ERROR_CONNECT_FAIL, JSON.parseObject(new IDCardReader().readCard()).getIntValue("ret"));
    }

    @Test
    public void firmwareVersionAndFingerprints() {
        IDCardReader reader = open();
        assertEquals("ID3XX V2.1.0", reader.getFirmwareVersion());

        // Two 512-byte templates back to back; the first half is uploaded alone first.
        byte[] templates = IdCardReadModuleTest.bytes(1024, 5);
        byte[] first = java.util.Arrays.copyOf(templates, 512);
        // Before any upload, and with no finger on the device, the result is VERIFY_NO_MATCH,
        // which differs from the VERIFY_FAIL case below.
        assertEquals(IDCardReader.VERIFY_NO_MATCH, reader.verifyFinger());
        assertTrue(reader.uploadFinger(first));
        device.setFinger(first);
        assertEquals(IDCardReader.VERIFY_SUCCESS, reader.verifyFinger());
        device.setFinger(IdCardReadModuleTest.bytes(512, 11));
        assertEquals(IDCardReader.VERIFY_FAIL, reader.verifyFinger());
        // Uploading both templates lets a finger equal to the second half match.
        assertTrue(reader.uploadFinger(templates));
        device.setFinger(java.util.Arrays.copyOfRange(templates, 512, 1024));
        assertEquals(IDCardReader.VERIFY_SUCCESS, reader.verifyFinger());
    }

    @Test
    public void repliesAreReadWholeAndFromTheirPlace() throws Exception {
        ShadowBluetoothDevice.reset(); // a new link with no device on it: the test plays the replies
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(IdCardReadModuleTest.MAC)
                .createRfcommSocketToServiceRecord(IDCardReader.myuuid);
        // Whatever is written here is what the driver reads back from the socket.
        OutputStream toHost = shadowOf(socket).getInputStreamFeeder();
        IDCardReader reader = open();

        // a finger that doesn't match, in a reply whose checksum byte is the success code
        toHost.write(new byte[]{0x70, (byte) 0x90, 0x63, 0, 0, 0, 0, 0, 0, 0, 0, 0x61, 0x0a});
        assertEquals(IDCardReader.VERIFY_FAIL, reader.verifyFinger());

        // the version reply's first six bytes come alone
        byte[] version = {(byte) 0xAA, (byte) 0xBB, 0, (byte) 0x86, 0, 4, 0, 2, 'V', '2', (byte) (0x86 ^ 4 ^ 2 ^ 'V' ^ '2')};
        toHost.write(version, 0, 6);
        // The other five bytes arrive 300 ms later, so getFirmwareVersion must keep reading until
        // the whole frame is in.
        Thread rest = new Thread(() -> {
            try {
                Thread.sleep(300);
                toHost.write(version, 6, 5);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        rest.start();
        // The version text is the two characters at bytes 8 and 9.
        assertEquals("V2", reader.getFirmwareVersion());

        // Closing twice, and closing a reader that was never opened, must both complete without
        // error and leave the socket disconnected.
        reader.closeDevice();
        reader.closeDevice();
        new IDCardReader().closeDevice();
        assertFalse(socket.isConnected());
    }
}
