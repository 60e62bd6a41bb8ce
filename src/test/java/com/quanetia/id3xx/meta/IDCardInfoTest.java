/*
 * Builds reader packets by hand and checks three things: how the card info class decodes them, how
 * it refuses short packets, and how the send and reply frame classes lay out and verify their
 * bytes. Card text is padded with spaces to fixed widths, encoded as UTF-16 little-endian and
 * placed after a six-byte header, so each field's position follows from the widths the helpers
 * use. Within a test the same info object is reused, so each decode must replace the fields left
 * by the one before.
 */
package com.quanetia.id3xx.meta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

/**
 * Decoding the card's text, and the reader's frames.
 */
public class IDCardInfoTest {

    /**
     * Left-justifies value and pads it with trailing spaces to width characters, so "ab" at width
     * 4 becomes "ab" followed by two spaces.
     */
    private static String pad(String value, int width) {
        return String.format("%-" + width + "s", value);
    }

    /**
     * A read-card packet: text, photo and fingerprint lengths, then the parts.
     */
    private static byte[] packet(String text, int photo, int fingerprint) {
        // The text is cut or zero-filled to 256 bytes, which is 128 UTF-16 characters.
        byte[] textBytes = java.util.Arrays.copyOf(text.getBytes(StandardCharsets.UTF_16LE), 256);
        // 6 header bytes, 256 text bytes, then the photo and fingerprint space; with 1024 and 1024
        // that is 2310, with 1024 and 0 it is 1286, and with neither it is 262.
        byte[] packet = new byte[6 + 256 + photo + fingerprint];
        // Bytes 0 and 1 hold the text length 256 big-endian (01 00); bytes 2-3 and 4-5 hold the
        // photo and fingerprint lengths the same way.
        packet[0] = 1;
        packet[2] = (byte) (photo >> 8);
        packet[3] = (byte) photo;
        packet[4] = (byte) (fingerprint >> 8);
        packet[5] = (byte) fingerprint;
        System.arraycopy(textBytes, 0, packet, 6, 256);
        if (photo > 0) {
            // A marker in the photo's first byte, read back through getPhoto.
            packet[6 + 256] = 42;
        }
        return packet;
    }

    /**
     * Resident layout: name 15, sex 1, nation 2, birth 8, address 35, id 18, issuer 15, then the
     * validity as passed and 18 blanks; with a 16-character validity that makes 128 characters.
     */
    private static String resident(String sex, String nation, String validity) {
        return pad("李四", 15) + sex + nation + "19880101" + pad("上海市黄浦区中山东一路1号", 35)
                + pad("310101198801010022", 18) + pad("上海市公安局黄浦分局", 15) + validity + pad("", 18);
    }

    @Test
    public void decodesAResidentCard() {
        IDCardInfo info = new IDCardInfo();
        assertEquals(0, info.unPacketExt(packet(resident("2", "97", "2010010120200101"), 1024, 1024), 2310));
        assertTrue(info.isIDCard());
        assertEquals("李四", info.getName());
        assertEquals("女", info.getSex());
        assertEquals("其他", info.getNation());
        assertEquals("1988年01月01日", info.getBirth());
        assertEquals("上海市黄浦区中山东一路1号", info.getAddress());
        assertEquals("310101198801010022", info.getId());
        assertEquals("上海市公安局黄浦分局", info.getDepart());
        assertEquals("2010.01.01-2020.01.01", info.getValidityTime());
        assertEquals(42, info.getPhoto()[0]);
        assertEquals(1024, info.getFplength());

        // A validity made of a start date and the long-term word decodes to the dotted start date,
        // a dash and that word.
        assertEquals(0, info.unPacketExt(packet(resident("1", "56", "20100101长期  "), 1024, 0), 1286));
        assertEquals("基诺", info.getNation());
        assertEquals("2010.01.01-长期", info.getValidityTime());
        assertEquals(0, info.unPacketExt(packet(resident("1", "98", "20100101长期  "), 0, 0), 262));
        assertEquals("外籍人士", info.getNation());
    }

    @Test
    public void decodesAForeignPermanentResidenceCard() {
        // Foreign layout: English name 60, sex 1, id 15, nationality code 3, Chinese name 15,
        // validity 16, birth 8, 6 blanks, a one-letter card type and 3 blanks, which is 128
        // characters.
        String text = pad("LEE MINHO", 60) + "1" + pad("KOR310012345678", 15) + "KOR" + pad("李敏镐", 15)
                + "2019060120290601" + "19870622" + pad("", 6) + "I" + pad("", 3);
        IDCardInfo info = new IDCardInfo();
        assertEquals(0, info.unPacketExt(packet(text, 0, 0), 262));
        assertFalse(info.isIDCard());
        assertEquals("LEE MINHO", info.getEnName());
        assertEquals("李敏镐", info.getName());
        assertEquals("男", info.getSex());
        assertEquals("KOR310012345678", info.getId());
        assertEquals("韩国", info.getNation());
        assertEquals("1987年06月22日", info.getBirth());
        assertEquals("2019.06.01-2029.06.01", info.getValidityTime());
        // The issuing department is not in this text, yet a fixed value is reported for it.
        assertEquals("公安部", info.getDepart());

        // The id prefix is changed first, so only the nationality field takes the new code; a
        // two-letter code padded with a space still maps.
        assertEquals(0, info.unPacketExt(packet(text.replace("KOR310", "XYZ310").replace("KOR", "US "), 0, 0), 262));
        assertEquals("美国", info.getNation());
        // Here both occurrences become XYZ, which no nation name matches.
        assertEquals(0, info.unPacketExt(packet(text.replace("KOR", "XYZ"), 0, 0), 262));
        assertEquals("未知国家", info.getNation());
        String[][] codes = {{"CRI", "哥斯达黎加"}, {"STP", "圣多美和普林西比"}};
        for (String[] code : codes) {
            assertEquals(0, info.unPacketExt(packet(text.replace("KOR310", "XYZ310").replace("KOR", code[0]), 0, 0), 262));
            assertEquals(code[1], info.getNation());
        }
    }

    @Test
    public void refusesPacketsOfTheWrongLength() {
        IDCardInfo info = new IDCardInfo();
        // -1 when the packet is too short for its header; -2 when the header's lengths need more
        // bytes than were given.
        assertEquals(-1, info.unPacket(new byte[3], 3));
        byte[] shortText = new byte[300];
        // A text length of 200 in an otherwise empty 300-byte packet is also refused with -2.
        shortText[1] = (byte) 200;
        assertEquals(-2, info.unPacket(shortText, 300));
        // A full 2310-byte packet declared as only 1000 bytes long is refused, and no field is
        // filled.
        assertEquals(-2, info.unPacketExt(packet(resident("1", "01", "2010010120200101"), 1024, 1024), 1000));
        assertNull(info.getName());
        // the lengths fit, but not with the header before them
        byte[] shortExt = java.util.Arrays.copyOf(packet(resident("1", "01", "2010010120200101"), 1024, 1024), 2306);
        // 256 + 1024 + 1024 is 2304, which fits in 2306, but the 6-byte header brings the need to
        // 2310.
        assertEquals(-2, info.unPacketExt(shortExt, 2306));
        // unPacket's header here is 4 bytes: byte 0 gives text length 256 and byte 2 a photo
        // length of 1024, so 4 + 256 + 1022 is two bytes short.
        byte[] shortPhoto = new byte[4 + 256 + 1022];
        shortPhoto[0] = 1;
        shortPhoto[2] = 4;
        assertEquals(-2, info.unPacket(shortPhoto, shortPhoto.length));
    }

    @Test
    public void framesAreBuiltAndParsedWhole() {
        IDCardReaderSendData send = new IDCardReaderSendData();
        send.setCmd((byte) 0x30);
        send.setPara((byte) 0x10);
        byte[] frame = new byte[send.getPacketLen()];
        assertTrue(send.packet(frame));
        // Three AA bytes, 96 69, length 00 03, command 30, parameter 10, and a last byte equal to
        // 03 ^ 30 ^ 10, which is 23.
        assertEquals("aaaaaa96690003301023", hex(frame));

        byte[] reply = {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69, 0, 6, 0, 0, (byte) 0x90, 1, 2, 0};
        IDCardReaderRetData ret = new IDCardReaderRetData();
        // The length 6 at bytes 5-6 plus the 7 bytes before it gives the 13-byte frame; 6 less
        // three status bytes and the check byte leaves 2 data bytes.
        assertEquals(13, ret.preGetDataLen(reply));
        assertTrue(ret.unPacket(reply));
        assertEquals((byte) 0x90, ret.getSw3());
        assertEquals(2, ret.getDataLen());
        byte[] statusOnly = {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69, 0, 4, 0, 0, (byte) 0x9F, 0};
        // The check byte is the XOR of the length and status bytes, 04 ^ 9F.
        statusOnly[10] = (byte) (4 ^ 0x9F);
        assertTrue(ret.unPacket(statusOnly));
        assertEquals(0, ret.getDataLen());
        assertEquals(ret.getChecksum(), ret.calcCheckSum());

        MFCardSendData mf = new MFCardSendData();
        mf.setStationid((byte) 1);
        mf.setCmd((byte) 0x86);
        byte[] mfFrame = new byte[mf.getPacketLen()];
        assertTrue(mf.Packet(mfFrame));
        // AA BB, station 01, command 86, two zero length bytes and a last byte of 01 ^ 86, which
        // is 87.
        assertEquals("aabb01860000" + "87", hex(mfFrame));
        byte[] mfReply = {(byte) 0xAA, (byte) 0xBB, 1, (byte) 0x86, 0, 3, 0, 2, 'V', 0};
        mfReply[9] = (byte) (1 ^ 0x86 ^ 3 ^ 2 ^ 'V');
        MFCardRetData mfRet = new MFCardRetData();
        // A 6-byte header, the 3 bytes that byte 5 gives, and one check byte make 10.
        assertEquals(10, mfRet.PreGetLen(mfReply));
        assertTrue(mfRet.UnPacket(mfReply));
        assertEquals(0, mfRet.getStatus());
        assertEquals('V', mfRet.getData()[1]);
        // Bumping the check byte breaks the XOR, so UnPacket must fail.
        mfReply[9]++;
        assertFalse(mfRet.UnPacket(mfReply));

        // a data frame is the 13-byte header, the data and its 4-byte sum
        FingerSendData finger = new FingerSendData();
        finger.setCmd((byte) 0x93);
        finger.setData(new byte[]{(byte) 0xFF, 0x02});
        byte[] fingerFrame = new byte[finger.getPacketLen()];
        assertTrue(finger.packet(fingerFrame));
        assertEquals(19, fingerFrame.length);
        // From byte 13 on: the data FF 02, then their sum FF + 02 = 0x101, stored low byte first
        // as 01 01 00 00.
        assertEquals("ff02" + "01010000", hex(fingerFrame).substring(26));
    }

    /**
     * Writes each byte as two lower-case hex digits; %02x prints a byte as unsigned, so -86
     * becomes aa.
     */
    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte value : bytes) {
            text.append(String.format("%02x", value));
        }
        return text.toString();
    }
}
