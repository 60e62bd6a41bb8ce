/*
 * Drives a Bluetooth identity card reader over an RFCOMM socket. setDevice stores the MAC address;
 * openDevice connects, opens the streams and sends the wake-up frame; closeDevice releases
 * everything. Each command is built by a send-data object, and one of three controlDevice
 * overloads writes it, polls the input stream until the expected byte count arrives or the timeout
 * passes, then passes the bytes to a matching reply object. readCard and readCardEx run the
 * SAM-ID, find, select and read commands in that order and return a JSON string with ret, samid
 * and data fields. The connection fields are shared state, and open, close and every controlDevice
 * call synchronize on deviceLock.
 */
package com.quanetia.id3xx;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.util.Base64;
import android.util.Log;

import com.quanetia.android.IDReader.IDPhotoHelper;
import com.quanetia.android.IDReader.WLTService;
import com.quanetia.id3xx.meta.FingerRetData;
import com.quanetia.id3xx.meta.FingerSendData;
import com.quanetia.id3xx.meta.IDCardInfo;
import com.quanetia.id3xx.meta.IDCardReaderRetData;
import com.quanetia.id3xx.meta.IDCardReaderSendData;
import com.quanetia.id3xx.meta.MFCardRetData;
import com.quanetia.id3xx.meta.MFCardSendData;
import com.quanetia.id3xx.util.LogHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Formatter;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class IDCardReader {
    /*class device status*/
    public static int ERROR_SUCC = 0;
    /**
     * Negative results from openDevice, also used as the "ret" value of the JSON built by readCard
     * and readCardEx; ERROR_SUCC (0) means success.
     */
    public static int ERROR_GET_ADAPTER_FAIL = -1;
    public static int ERROR_ENABLE_BLUETOOTH = -2;
    public static int ERROR_NULL_MAC = -3;
    public static int ERROR_GET_DEVICE_FAIL = -4;
    public static int ERROR_CONNECT_FAIL = -5;
    public static int ERROR_NOT_SUPPORT = -6;
    public static int ERROR_READ = -7;

    /**
     * Results of verifyFinger: 0 for response 0x61, 1 for 0x63, and 2 for every other outcome,
     * timeouts included.
     */
    public static int VERIFY_SUCCESS = 0;
    public static int VERIFY_FAIL = VERIFY_SUCCESS + 1;
    public static int VERIFY_NO_MATCH = VERIFY_FAIL + 1;
    /*end*/



    final static public UUID myuuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * The adapter is fetched fresh on each openDevice; the socket and both streams are null
     * whenever no connection is open, and sendBuffer and readBuffer then do nothing.
     */
    private BluetoothAdapter mBluetoothAdapter = null;
    private BluetoothSocket mBluetoothSocket;
    private InputStream mInputStream = null;
    private OutputStream mOutputStream = null;

    /**
     * Read only by openDevice, which rejects null or empty values, so a new address takes effect
     * on the next open.
     */
    private String mac = null;

    /**
     * Fixed 9-byte frames filled in by the constructor; any byte it does not set stays zero.
     */
    byte[] cmd_sleep = new byte[9];
    byte[] cmd_wakeup = new byte[9];

    /**
     * Held by openDevice, closeDevice and every controlDevice, so only one exchange uses the
     * streams at a time; Java monitors are reentrant, which lets openDevice call closeDevice while
     * already holding it.
     */
    protected Object deviceLock = new Object();

    /**
     * The two frames share their first seven bytes and differ only in bytes 7 and 8, which the
     * sleep frame sets to 0 and 2 and the wake-up frame to 1 and 3.
     */
    public IDCardReader() {
        cmd_sleep[0] = (byte) 0xAA;
        cmd_sleep[1] = (byte) 0xAA;
        cmd_sleep[2] = (byte) 0xAA;
        cmd_sleep[3] = (byte) 0x96;
        cmd_sleep[4] = (byte) 0x69;

        cmd_sleep[6] = 0x02;
        cmd_sleep[8] = 0x02;

        cmd_wakeup[0] = (byte) 0xAA;
        cmd_wakeup[1] = (byte) 0xAA;
        cmd_wakeup[2] = (byte) 0xAA;
        cmd_wakeup[3] = (byte) 0x96;
        cmd_wakeup[4] = (byte) 0x69;

        cmd_wakeup[6] = 0x02;
        cmd_wakeup[7] = 0x01;
        cmd_wakeup[8] = 0x03;
    }

    public void setDevice(String deviceMac) {
        this.mac = deviceMac;
    }

    /**
     * Returns an ERROR_* code and leaves the streams open only on ERROR_SUCC; getRemoteDevice lies
     * outside the IOException handler, so an exception it throws reaches the caller instead of
     * becoming a code.
     */
    public int openDevice() {
        synchronized (deviceLock) {
            if (this.mac == null || this.mac.isEmpty()) {
                System.out.println("null mac");
                return ERROR_NULL_MAC;
            }
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter == null) {
                System.out.println("null adapter");
                return ERROR_GET_ADAPTER_FAIL;
            }
            // enable() returns before the adapter is actually on, so the one-second pause gives it
            // time before the connection is attempted.
            if (!mBluetoothAdapter.isEnabled()) {
                boolean bResult = mBluetoothAdapter.enable();
                if (!bResult) {
                    System.out.println("bluetooth is disable");
                    return ERROR_ENABLE_BLUETOOTH;
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(this.mac);
            if (device == null) {
                System.out.println("null device");
                return ERROR_GET_DEVICE_FAIL;
            }

            try {
                // a socket this reader opened before is closed first
                closeDevice();
                mBluetoothSocket = device.createRfcommSocketToServiceRecord(myuuid);
                mBluetoothSocket.connect();
                mInputStream = mBluetoothSocket.getInputStream();
                mOutputStream = mBluetoothSocket.getOutputStream();
                // Sent only after both streams are assigned, because sendBuffer writes through
                // mOutputStream; its result is not checked, so a failed wake-up still returns
                // ERROR_SUCC.
                wakeup();//wakeup
            } catch (IOException e) {
                e.printStackTrace();
                // Closing here resets the socket and stream fields to null after a partial
                // connect.
                closeDevice();
                System.out.println("createRfcommSocketToServiceRecord or connect exception, msg=" + e.getMessage());

                return ERROR_CONNECT_FAIL;
            }
            return ERROR_SUCC;
        }
    }

    /**
     * Callable with nothing open. The streams are closed before the socket, and each close has its
     * own handler, so a failing stream close still lets the socket close. The fields are nulled in
     * every case, so later calls see the reader as disconnected.
     */
    public void closeDevice() {
        synchronized (deviceLock) {
            try {
                if (mOutputStream != null) mOutputStream.close();
                if (mInputStream != null) mInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (mBluetoothSocket != null) mBluetoothSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mOutputStream = null;
            mInputStream = null;
            mBluetoothSocket = null;
        }
    }

    /**
     * Writes the fixed frame and returns without waiting for any reply; with no connection it does
     * nothing.
     */
    public void wakeup() {
        sendBuffer(cmd_wakeup);
    }
    public void sleep() {
        sendBuffer(cmd_sleep);
    }

    /**
     * Expects an earlier successful openDevice and does not open or close the device itself. The
     * results of find and select are ignored, and only sdtReadCard decides between ERROR_SUCC and
     * ERROR_READ. When the streams are missing, ret is ERROR_CONNECT_FAIL, samid is "" and data is
     * an empty object.
     */
    public String readCard() throws JSONException {
        int nResult = ERROR_SUCC;
        JSONObject retJO  = new JSONObject();
        JSONObject dataJO  = new JSONObject();
        // 读取卡信息
        IDCardInfo oInfo = new IDCardInfo();
        String strSamId = "";
        if ((mInputStream != null) && (mOutputStream != null)) {
            strSamId = this.sdtSAMID();

            this.sdtFindCard();
            this.sdtSelectCard();


            boolean bExt = sdtReadCard(1, oInfo);
            if (bExt) {
                dataJO.put("name", oInfo.getName());
                dataJO.put("sex", oInfo.getSex());
                dataJO.put("nation", oInfo.getNation());
                dataJO.put("born", oInfo.getBirth());
                dataJO.put("address", oInfo.getAddress());
                dataJO.put("licenseid", oInfo.getId());
                dataJO.put("issueat", oInfo.getDepart());
                dataJO.put("vailddate", oInfo.getValidityTime());

                // The photo goes through three steps: wlt2Bmp decodes it into an imgLength buffer
                // and must return 1, then the BGR bytes become a Bitmap, then the Bitmap is
                // encoded as base64 JPEG. A missing photo or a failure at any step leaves "photo"
                // as "".
                byte[] image = new byte[WLTService.imgLength];
                if ((oInfo.getPhotolength() > 0)
                        && (1 == WLTService.wlt2Bmp(oInfo.getPhoto(), image))) {

                    Bitmap bitmap = IDPhotoHelper.Bgr2Bitmap(image);
                    if (bitmap != null) {
                        dataJO.put("photo", bitmapToBase64(bitmap));
                    } else {
                        dataJO.put("photo", "");
                    }
                } else {
                    dataJO.put("photo", "");
                }
            } else {
                nResult = ERROR_READ;
            }
        } else {
            nResult = ERROR_CONNECT_FAIL;
        }

        retJO.put("ret", nResult);
        retJO.put("samid", strSamId);
        retJO.put("data", dataJO);

        return retJO.toString();
    }

    /**
     * Opens the device itself, so any connection left open by an earlier openDevice is replaced.
     * When the open fails, its error code becomes ret, samid is "" and data is empty; otherwise
     * the device is closed after the read whether it succeeded or not.
     */
    public String readCardEx() throws JSONException {
        int nResult = ERROR_SUCC;
        JSONObject retJO  = new JSONObject();
        JSONObject dataJO  = new JSONObject();
        boolean OK;
        String samid = null;
        nResult = this.openDevice();
        // 读取卡信息
        IDCardInfo info = new IDCardInfo();
        if (nResult == ERROR_SUCC) {
            samid = this.sdtSAMID();

            this.sdtFindCard();
            this.sdtSelectCard();


            OK = sdtReadCard(1, info);
            if (OK)
            {

                dataJO.put("name", info.getName());
                dataJO.put("sex", info.getSex());
                dataJO.put("nation", info.getNation());
                dataJO.put("born", info.getBirth());
                dataJO.put("address", info.getAddress());
                dataJO.put("licenseid", info.getId());
                dataJO.put("issueat", info.getDepart());
                dataJO.put("vailddate", info.getValidityTime());

                byte[] image = new byte[WLTService.imgLength];
                if ((info.getPhotolength() > 0)
                        && (1 == WLTService.wlt2Bmp(info.getPhoto(), image))) {

                    Bitmap bitmap = IDPhotoHelper.Bgr2Bitmap(image);
                    if (bitmap != null) {
                        dataJO.put("photo", bitmapToBase64(bitmap));

                    } else {
                        dataJO.put("photo", "");
                    }
                } else {
                    dataJO.put("photo", "");
                }
            } else {
                nResult = ERROR_READ;
            }

            this.closeDevice();
        } else {
            samid = "";
        }

        retJO.put("ret", nResult);
        retJO.put("samid", samid);
        retJO.put("data", dataJO);

        return retJO.toString();
    }


    private static final char[] HexCode = {'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f',};
    /**
     * Emits two upper-case hex digits per byte, high nibble first, and returns "" for null. For
     * byte 0xFF, the shift sign-extends to int -1, and >>> 4 & 0x0F gives 15, so the output is
     * "FF"; {0x0A, 0xFF} gives "0AFF".
     */
    public static String bytesToHexString(byte[] bytes) {
        if (null == bytes) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            sb.append(HexCode[(bytes[i] >>> 4) & 0x0F]);
            sb.append(HexCode[bytes[i] & 0x0F]);
        }

        return sb.toString().toUpperCase();
    }

    /**
     * Returns false when there is no connection or the write throws. After a successful write it
     * logs the frame in hex and pauses 50 ms before returning, and that pause comes before the
     * caller starts its timeout clock.
     */
    private boolean sendBuffer(byte[] buffer){
        boolean  result = false;
        try {
            if (this.mOutputStream != null) {
                mOutputStream.write(buffer);
                LogHelper.i(bytesToHexString(buffer));

                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                result = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }



        return result;
    }

    /**
     * Does not block: it reads only when available() reports waiting bytes, and otherwise returns
     * 0 at once. A read at end of stream can return -1, which callers skip because they only copy
     * positive lengths.
     */
    private int readBuffer(byte[] buffer) {
        int length = 0;
        try {
            if (this.mInputStream != null && this.mInputStream.available() > 0) {
                length  = this.mInputStream.read(buffer);
            }
        } catch (IOException e) {
            e.printStackTrace();

            System.out.println(e.getMessage());
        }

        if (length > 0) {
            LogHelper.i(bytesToHexString(buffer));
        }

        return length;
    }

    /**
     * Returns true only if the request packs, is written, a full reply arrives within timeout
     * milliseconds, and oRetData.unPacket accepts it; oRetData holds the parsed reply afterwards.
     */
    private boolean controlDevice(IDCardReaderSendData oSendData, IDCardReaderRetData oRetData, int timeout) {
        synchronized (deviceLock) {
            byte[] sendData = new byte[oSendData.getPacketLen()];
            byte[] readerBuffer = new byte[4096];
            // 组包
            if (!oSendData.packet(sendData)) {
                return false;
            }

            // 发送卡片信息到设备
            if (!sendBuffer(sendData)) {
                return false;
            }

            // 超时等待
            int nReadOffset = 0;
            // At first the loop waits for 11 bytes, enough for preGetDataLen to read the header. A
            // positive result becomes the total length to wait for: a header giving 100 keeps the
            // loop reading until at least 100 bytes are buffered. A negative result is not asked
            // for again and leaves 11 as the target, while 0 causes it to be asked again on each
            // pass.
            int iRealLength = 11;
            boolean bComplete = false;
            // length reported by the packet header; 0 while not yet known
            int nDataLen = 0;
            long startTime = System.currentTimeMillis();
            // Busy-polls, because readBuffer returns immediately when nothing is waiting; chunks
            // are appended to readerBuffer at nReadOffset.
            while ((System.currentTimeMillis() - startTime) < timeout) {
                byte[] readBuffer = new byte[4096];
                int nLength = readBuffer(readBuffer);
                if (nLength > 0) {
                    System.arraycopy(readBuffer, 0, readerBuffer, nReadOffset, nLength);
                    nReadOffset += nLength;
                }

                if ((0 == nDataLen) && (nReadOffset >= iRealLength)) {
                    nDataLen = oRetData.preGetDataLen(readerBuffer);
                    if (nDataLen > 0) {
                        iRealLength = nDataLen;
                    }
                }

                if (nReadOffset >= iRealLength) {
                    bComplete = true;
                    break;
                }
            }
            // On timeout bComplete stays false, so the call fails and oRetData is never unpacked.
            if ((bComplete == false) || (nReadOffset < iRealLength)) {
                return false;
            }

            boolean bResult = oRetData.unPacket(readerBuffer);
            if (!bResult) {
                return false;
            }

            return true;
        }
    }

    /**
     * Same exchange for the MF frame format, with a 6-byte header threshold. Here PreGetLen's
     * result is used as the target even when it is 0 or negative, so such a header completes the
     * read at once with only the bytes already buffered.
     */
    private boolean controlDevice(MFCardSendData oSendData, MFCardRetData oRetData, int timeout) {
        synchronized (deviceLock) {
            byte[] sendData = new byte[oSendData.getPacketLen()];
            byte[] readerBuffer = new byte[4096];
            // 组包
            if (!oSendData.Packet(sendData)) {
                return false;
            }



            // 发送卡片信息到设备
            if (!sendBuffer(sendData)) {
                return false;
            }

            // 超时等待
            int nReadOffset = 0;
            int iRealLength = 6;
            boolean bComplete = false;
            // length reported by the packet header; 0 while not yet known
            int nDataLen = 0;
            long startTime = System.currentTimeMillis();
            while ((System.currentTimeMillis() - startTime) < timeout) {
                byte[] readBuffer = new byte[4096];
                int nLength = readBuffer(readBuffer);
                if (nLength > 0) {
                    System.arraycopy(readBuffer, 0, readerBuffer, nReadOffset, nLength);
                    nReadOffset += nLength;
                }

                if ((0 == nDataLen) && (nReadOffset >= iRealLength)) {
                    nDataLen = oRetData.PreGetLen(readerBuffer);
                    iRealLength = nDataLen;
                }

                if (nReadOffset >= iRealLength) {
                    bComplete = true;
                    break;
                }
            }

            if ((bComplete == false) || (nReadOffset < iRealLength)) {
                return false;
            }

            return oRetData.UnPacket(readerBuffer);
        }
    }


    /**
     * Sends command 0x12 with parameter 0xFF and formats the reply only when sw3 is 0x90;
     * otherwise it returns "". The formatted string needs at least 16 data bytes.
     */
    public String sdtSAMID() {
        String strSamId = "";
        IDCardReaderSendData oSendData = new IDCardReaderSendData();
        IDCardReaderRetData oRetData = new IDCardReaderRetData();

        oSendData.setCmd((byte) 0x12);
        oSendData.setPara((byte) 0xFF);
        boolean bResult = controlDevice(oSendData, oRetData, 2000);
        if (bResult && ((byte) 0x90 == oRetData.getSw3())) {
            int nLen = oRetData.getDataLen();

            byte[] aszSamId = new byte[nLen];
            oRetData.getData(aszSamId);

            Formatter oFormatter = new Formatter();
            // Each value is a little-endian 32-bit integer assembled from four bytes. For example,
            // bytes 4 to 7 of 01 02 00 00 give 0x0201, which is 513.
            int iSamAddr1 = ((aszSamId[4] & 0x000000FF) + ((aszSamId[5] << 8) & 0x0000FF00) + ((aszSamId[6] << 16) & 0x00FF0000) + ((aszSamId[7] << 24) & 0xFF000000));
            int iSamAddr2 = ((aszSamId[8] & 0x000000FF) + ((aszSamId[9] << 8) & 0x0000FF00) + ((aszSamId[10] << 16) & 0x00FF0000) + ((aszSamId[11] << 24) & 0xFF000000));
            int iSamAddr3 = ((aszSamId[12] & 0x000000FF) + ((aszSamId[13] << 8) & 0x0000FF00) + ((aszSamId[14] << 16) & 0x00FF0000) + ((aszSamId[15] << 24) & 0xFF000000));
            // Bytes 1, 0, 3 and 2 are printed in that order as signed decimals (0xFF prints as
            // -1), then the first integer, a literal "000", then the other two integers, with no
            // separators.
            oFormatter.format("%d%d%d%d%d000%d%d", aszSamId[1], aszSamId[0], aszSamId[3], aszSamId[2], iSamAddr1, iSamAddr2, iSamAddr3);

            strSamId = oFormatter.toString();
        }

        return strSamId;
    }

    /**
     * Unlike select, read and SAM-ID, success here is status 0x9F rather than 0x90.
     */
    public boolean sdtFindCard() {
        IDCardReaderSendData oSendData = new IDCardReaderSendData();
        IDCardReaderRetData oRetData = new IDCardReaderRetData();
        oSendData.setCmd((byte) 0x20);
        oSendData.setPara((byte) 0x01);
        boolean bResult = controlDevice(oSendData, oRetData, 2000);

        return (bResult && ((byte) 0x9F == oRetData.getSw3()));
    }

    public boolean sdtSelectCard() {
        IDCardReaderSendData oSendData = new IDCardReaderSendData();
        IDCardReaderRetData oRetData = new IDCardReaderRetData();
        oSendData.setCmd((byte) 0x20);
        oSendData.setPara((byte) 0x02);
        boolean bResult = controlDevice(oSendData, oRetData, 2000);

        return (bResult && ((byte) 0x90 == oRetData.getSw3()));
    }

    /**
     * Mode 0 sends parameter 0x01 and parses with unPacket; mode 1 sends 0x10 and parses with
     * unPacketExt; any other mode returns false without sending anything. The caller's oValue is
     * filled in only when sw3 is 0x90.
     */
    public boolean sdtReadCard(int iMode, IDCardInfo oValue) {
        IDCardReaderSendData oSendData = new IDCardReaderSendData();
        IDCardReaderRetData oRetData = new IDCardReaderRetData();

        oSendData.setCmd((byte) 0x30);
        if (iMode == 0) {
            oSendData.setPara((byte) 0x01);
        } else if (iMode == 1) {
            oSendData.setPara((byte) 0x10);
        } else {
            return false;
        }

        boolean bResult = controlDevice(oSendData, oRetData, 2000);
        if (bResult && ((byte) 0x90 == oRetData.getSw3())) {
            int nLen = oRetData.getDataLen();
            byte[] aszIdCardData = new byte[nLen];
            oRetData.getData(aszIdCardData);
            if (iMode == 0) {
                oValue.unPacket(aszIdCardData, nLen);
            } else if (iMode == 1) {
                oValue.unPacketExt(aszIdCardData, nLen);
            }

            return true;
        }

        return false;
    }

    /**
     * Encodes the bitmap as JPEG at quality 100, then as base64 with NO_WRAP, so the result has no
     * line breaks. Returns "" for a null bitmap or an IOException. Closing a ByteArrayOutputStream
     * has no effect, so toByteArray still works after close.
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        String result = "";
        ByteArrayOutputStream baos = null;
        try {
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

                baos.flush();
                baos.close();

                byte[] bitmapBytes = baos.toByteArray();
                result = Base64.encodeToString(bitmapBytes, Base64.NO_WRAP);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            try{
                if(baos != null){
                    baos.flush();
                    baos.close();
                }
            }catch(IOException e){
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Uses the MF frame format with station 0 and command 0x86; status 0 counts as success. The
     * first data byte is dropped and the rest is decoded with the platform default charset.
     * Returns "" on failure or when there are fewer than two data bytes.
     */
    public String getFirmwareVersion() {
        String strVersion = "";
        MFCardSendData oSendData = new MFCardSendData();
        MFCardRetData oRetData = new MFCardRetData();

        oSendData.setStationid((byte)0x00);
        oSendData.setCmd((byte) 0x86);
        boolean bResult = controlDevice(oSendData, oRetData, 2000);
        if (bResult && (0x00 == oRetData.getStatus())) {
            byte[] aszVersion = oRetData.getData();
            if (aszVersion != null && aszVersion.length > 1) {
                byte[] aszValue = new byte[aszVersion.length - 1];
                System.arraycopy(aszVersion, 1, aszValue, 0, aszVersion.length - 1);
                return new String(aszValue);
            }
        }

        return strVersion;
    }


    /**
     * A template of exactly 512 bytes is sent with length bytes 04 02 and parameter 0x01; any
     * other length uses 04 04 and parameter 0x02. Success requires response 0x61 in the reply.
     */
    public boolean uploadFinger(byte[] aszFpTemplate) {
        FingerSendData oSendData = new FingerSendData();
        FingerRetData oRetData = new FingerRetData();
        if (aszFpTemplate.length == 512) {
            oSendData.setLen1((byte)0x04);
            oSendData.setLen2((byte)0x02);
            oSendData.setPara((byte)0x01);
        } else {
            oSendData.setLen1((byte)0x04);
            oSendData.setLen2((byte)0x04);
            oSendData.setPara((byte)0x02);
        }
        oSendData.setCmd((byte)0x93);
        oSendData.setData(aszFpTemplate);
        oSendData.setFlag((byte)0x00);
        oSendData.setIsCMD(false);
        boolean bResult = controlDevice(oSendData, oRetData, 2000);
        return bResult && (0x61 == oRetData.getResponse());
    }

    /**
     * Sends a command-only frame with zero lengths and no data; it gets VERIFY_FAIL only when a
     * complete reply carries 0x63.
     */
    public int verifyFinger() {
        FingerSendData oSendData = new FingerSendData();
        FingerRetData oRetData = new FingerRetData();
        oSendData.setIsCMD(true);
        oSendData.setCmd((byte)0x90);
        oSendData.setFlag((byte)0x00);
        oSendData.setPara((byte)0x00);
        oSendData.setLen1((byte)0x00);
        oSendData.setLen2((byte)0x00);
        boolean bResult = controlDevice(oSendData, oRetData, 2000);
        if (bResult && (0x61 == oRetData.getResponse())) {
            return VERIFY_SUCCESS;
        } else if (bResult && (0x63 == oRetData.getResponse())){
            return VERIFY_FAIL;
        }

        return VERIFY_NO_MATCH;
    }

    /**
     * This fingerprint exchange has no length header: it stops as soon as 11 bytes are buffered,
     * never calls an unpack method, and copies reply byte 2 into oRetData only when it is 0x61,
     * 0x63 or 0x6A. The packed frame is logged in hex on each path.
     */
    private boolean controlDevice(FingerSendData oSendData, FingerRetData oRetData, int timeout) {
        synchronized (deviceLock) {
            byte[] sendData = new byte[oSendData.getPacketLen()];
            byte[] readerBuffer = new byte[4096];

            // 组包
            if (!oSendData.packet(sendData)) {
                Log.e("packe false",bytesToHexString(sendData));
                return false;
            }

            // 发送卡片信息到设备
            if (!sendBuffer(sendData)) {
                Log.e("send false",bytesToHexString(sendData));
                return false;
            }else {
                Log.e("no false",bytesToHexString(sendData));
            }

            // 超时等待
            int nReadOffset = 0;
            int iRealLength = 11;
            boolean bComplete = false;
            long startTime = System.currentTimeMillis();
            while ((System.currentTimeMillis() - startTime) < timeout) {
                byte[] readBuffer = new byte[4096];
                int nLength = readBuffer(readBuffer);
                if (nLength > 0) {
                    System.arraycopy(readBuffer, 0, readerBuffer, nReadOffset, nLength);
                    nReadOffset += nLength;
                }

                if (nReadOffset >= iRealLength) {
                    bComplete = true;
                    break;
                }
            }
            // the reply mirrors the command frame: 0x70, the command, then the response code
            byte response = bComplete ? readerBuffer[2] : 0;
            // Reports only whether 11 bytes arrived in time; callers check the response code
            // separately.
            boolean bResult = bComplete;
            if(response == (byte)0x61){
                oRetData.setResponse((byte)0x61);
            }else if(response == (byte)0x63){
                oRetData.setResponse((byte)0x63);
            }else if (response == (byte)0x6A){
                oRetData.setResponse((byte)0x6A);
            }

            return bResult;
        }
    }


}
