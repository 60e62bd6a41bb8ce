package reader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Stand-in for the Bluetooth ID-card reader device: a protocol peer on the reader's serial link.
 * It answers the frames the reader's driver (IDCardReader) sends, from the card put on it:
 * SAM id, find, select and read card (AA AA AA 96 69 frames; the card's text is UTF-16LE in the
 * field layout of a resident or a foreign permanent-residence card, then its photo and
 * fingerprint parts), the firmware version (AA BB frames) and fingerprint upload and verify
 * (0x70 frames). Wake and sleep frames get no answer.
 */
public class IdReaderDevice implements Runnable {
    private static final byte[] SAM_ID = {1, 0, 5, 0, 0x15, (byte) 0xCD, 0x5B, 0x07, 0x21, 0, 0, 0, 0x64, 0, 0, 0};
    private final String firmware;
    private final InputStream fromHost;
    private final OutputStream toHost;
    private volatile Card card;
    private volatile byte[] finger;
    private byte[] templates;

    /**
     * The card as the reader's chip gives it: 256 bytes of text, the photo and the fingerprint
     * part.
     */
    public static class Card {
        final byte[] text;
        final byte[] photo;
        final byte[] fingerprint;

        private Card(String text, byte[] photo, byte[] fingerprint) {
            this.text = Arrays.copyOf(text.getBytes(StandardCharsets.UTF_16LE), 256);
            this.photo = photo;
            this.fingerprint = fingerprint;
        }

        /**
         * sex "1" male, "2" female; nation the two-digit code; birth yyyyMMdd; validity the start
         * and end dates (yyyyMMdd) or the start date and "长期".
         */
        public static Card resident(String name, String sex, String nation, String birth, String address,
                                    String id, String issuer, String validity, byte[] photo, byte[] fingerprint) {
            return new Card(pad(name, 15) + pad(sex, 1) + pad(nation, 2) + pad(birth, 8) + pad(address, 35)
                    + pad(id, 18) + pad(issuer, 15) + pad(validity, 16) + pad("", 18), photo, fingerprint);
        }

        /**
         * A foreign permanent-residence card (type "I"); country is the three-letter code.
         */
        public static Card foreign(String englishName, String sex, String id, String country, String name,
                                   String validity, String birth, byte[] photo) {
            return new Card(pad(englishName, 60) + pad(sex, 1) + pad(id, 15) + pad(country, 3) + pad(name, 15)
                    + pad(validity, 16) + pad(birth, 8) + pad("", 6) + "I" + pad("", 3), photo, new byte[0]);
        }

        private static String pad(String value, int width) {
            StringBuilder padded = new StringBuilder(value);
            while (padded.length() < width) {
                padded.append(' ');
            }
            return padded.substring(0, width);
        }
    }

    public IdReaderDevice(String firmware, InputStream fromHost, OutputStream toHost) {
        this.firmware = firmware;
        this.fromHost = fromHost;
        this.toHost = toHost;
    }

    /**
     * Puts a card on the reader; null takes it off.
     */
    public void setCard(Card card) {
        this.card = card;
    }

    /**
     * Puts a finger, as a 512-byte template, on the fingerprint sensor.
     */
    public void setFinger(byte[] finger) {
        this.finger = finger;
    }

    /**
     * Answers the host's frames until the link closes.
     */
    @Override
    public void run() {
        try {
            while (true) {
                int first = read();
                if (first == 0xAA) {
                    int second = read();
                    if (second == 0xAA) {
                        idCardFrame();
                    } else if (second == 0xBB) {
                        versionFrame();
                    }
                } else if (first == 0x70) {
                    fingerFrame();
                }
            }
        } catch (IOException e) {
            // the link closed
        }
    }

    private int read() throws IOException {
        while (fromHost.available() == 0) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
        int value = fromHost.read();
        if (value < 0) {
            throw new IOException("closed");
        }
        return value;
    }

    private byte[] read(int length) throws IOException {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) read();
        }
        return bytes;
    }

    private void idCardFrame() throws IOException {
        read(3); // AA 96 69
        byte[] body = read(read() << 8 | read());
        int cmd = body[0] & 0xFF;
        int para = body.length > 2 ? body[1] & 0xFF : -1;
        Card card = this.card;
        if (cmd == 0x12 && para == 0xFF) {
            idCardReply(0x90, SAM_ID);
        } else if (cmd == 0x20 && para == 0x01) {
            idCardReply(card != null ? 0x9F : 0x80, new byte[0]);
        } else if (cmd == 0x20 && para == 0x02) {
            idCardReply(card != null ? 0x90 : 0x81, new byte[0]);
        } else if (cmd == 0x30 && card == null) {
            idCardReply(0x41, new byte[0]);
        } else if (cmd == 0x30) {
            boolean withFingerprint = para == 0x10;
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            data.write(card.text.length >> 8);
            data.write(card.text.length);
            data.write(card.photo.length >> 8);
            data.write(card.photo.length);
            if (withFingerprint) {
                data.write(card.fingerprint.length >> 8);
                data.write(card.fingerprint.length);
            }
            data.write(card.text);
            data.write(card.photo);
            if (withFingerprint) {
                data.write(card.fingerprint);
            }
            idCardReply(0x90, data.toByteArray());
        }
    }

    private void idCardReply(int status, byte[] data) throws IOException {
        int length = 3 + data.length + 1;
        byte[] frame = new byte[7 + length];
        frame[0] = frame[1] = frame[2] = (byte) 0xAA;
        frame[3] = (byte) 0x96;
        frame[4] = 0x69;
        frame[5] = (byte) (length >> 8);
        frame[6] = (byte) length;
        frame[9] = (byte) status;
        System.arraycopy(data, 0, frame, 10, data.length);
        sendWithChecksum(frame, 5);
    }

    /**
     * Sends the frame, its last byte the XOR of the bytes from the given one on.
     */
    private void sendWithChecksum(byte[] frame, int from) throws IOException {
        byte checksum = 0;
        for (int i = from; i < frame.length - 1; i++) {
            checksum ^= frame[i];
        }
        frame[frame.length - 1] = checksum;
        toHost.write(frame);
        toHost.flush();
    }

    private void versionFrame() throws IOException {
        byte[] header = read(4);
        read((header[2] & 0xFF) << 8 | header[3] & 0xFF);
        read(1);
        byte[] version = firmware.getBytes(StandardCharsets.US_ASCII);
        byte[] frame = new byte[8 + 1 + version.length];
        frame[0] = (byte) 0xAA;
        frame[1] = (byte) 0xBB;
        frame[2] = header[0];
        frame[3] = header[1];
        frame[5] = (byte) (2 + version.length);
        frame[7] = (byte) version.length;
        System.arraycopy(version, 0, frame, 8, version.length);
        sendWithChecksum(frame, 2);
    }

    private void fingerFrame() throws IOException {
        byte[] header = read(12);
        int cmd = header[0] & 0xFF;
        int response;
        if (cmd == 0x93) {
            byte[] template = read(header[1] == 0x01 ? 512 : 1024);
            byte[] sum = read(4);
            int expected = 0;
            for (byte value : template) {
                expected += value & 0xFF;
            }
            boolean whole = (sum[0] & 0xFF | (sum[1] & 0xFF) << 8 | (sum[2] & 0xFF) << 16 | (sum[3] & 0xFF) << 24) == expected;
            templates = whole ? template : templates;
            response = whole ? 0x61 : 0x6A;
        } else if (templates == null || finger == null) {
            response = 0x6A;
        } else {
            boolean match = false;
            for (int i = 0; i + 512 <= templates.length; i += 512) {
                match |= Arrays.equals(Arrays.copyOfRange(templates, i, i + 512), finger);
            }
            response = match ? 0x61 : 0x63;
        }
        byte[] reply = new byte[13];
        reply[0] = 0x70;
        reply[1] = (byte) cmd;
        reply[2] = (byte) response;
        reply[12] = 0x0a;
        toHost.write(reply);
        toHost.flush();
    }
}
