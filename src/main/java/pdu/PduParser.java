/*
 * Turns push-channel bytes into typed PDU objects. The instance parse walks the top-level headers
 * once, taking each byte with the high bit set as a well-known field whose code is the low seven
 * bits, collects the fields NotificationInd and DeliveryInd carry, and builds the object only
 * after the walk, so header order does not matter. The static parse reads a multipart body from a
 * stream the caller has positioned. All low-level readers share one rule: running out of bytes
 * throws IllegalArgumentException, which each public entry point catches.
 */
package pdu;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the binary PDUs the MMS push channel delivers (OMA MMS encapsulation, WAP WSP encoding):
 * the headers of M-Notification.ind and M-Delivery.ind, and WAP multipart bodies. Headers of
 * other kinds are skipped by their WSP value form.
 */
public class PduParser {
    public static final int MESSAGE_TYPE_NOTIFICATION_IND = 0x82;
    public static final int MESSAGE_TYPE_DELIVERY_IND = 0x86;

    // Well-known header field codes (without the high bit)
    private static final int CONTENT_TYPE = 0x04;
    /**
     * Matched against the field byte with its high bit cleared, so 0x8C in the data is
     * MESSAGE_TYPE.
     */
    private static final int DATE = 0x05;
    private static final int FROM = 0x09;
    private static final int MESSAGE_ID = 0x0B;
    private static final int MESSAGE_TYPE = 0x0C;
    private static final int STATUS = 0x15;
    private static final int SUBJECT = 0x16;
    private static final int TO = 0x17;
    private static final int TRANSACTION_ID = 0x18;
    // Well-known part header and parameter codes
    private static final int PART_CONTENT_LOCATION = 0x0E;
    /**
     * Each pair of codes for disposition, name and filename is handled the same way.
     */
    private static final int PART_DISPOSITION = 0x2E;
    private static final int PART_DISPOSITION2 = 0x45;
    private static final int PARAM_CHARSET = 0x01;
    private static final int PARAM_NAME = 0x05;
    private static final int PARAM_FILENAME = 0x06;
    private static final int PARAM_NAME2 = 0x17;
    private static final int PARAM_FILENAME2 = 0x18;

    /** WSP well-known content types, by their assigned number. */
    private static final String[] CONTENT_TYPES = {
        "*/*", "text/*", "text/html", "text/plain", "text/x-hdml", "text/x-ttml", "text/x-vCalendar",
        "text/x-vCard", "text/vnd.wap.wml", "text/vnd.wap.wmlscript", "text/vnd.wap.wta-event",
        "multipart/*", "multipart/mixed", "multipart/form-data", "multipart/byterantes",
        "multipart/alternative", "application/*", "application/java-vm",
        "application/x-www-form-urlencoded", "application/x-hdmlc", "application/vnd.wap.wmlc",
        "application/vnd.wap.wmlscriptc", "application/vnd.wap.wta-eventc",
        "application/vnd.wap.uaprof", "application/vnd.wap.wtls-ca-certificate",
        "application/vnd.wap.wtls-user-certificate", "application/x-x509-ca-cert",
        "application/x-x509-user-cert", "image/*", "image/gif", "image/jpeg", "image/tiff",
        "image/png", "image/vnd.wap.wbmp", "application/vnd.wap.multipart.*",
        "application/vnd.wap.multipart.mixed", "application/vnd.wap.multipart.form-data",
        "application/vnd.wap.multipart.byteranges", "application/vnd.wap.multipart.alternative",
        "application/xml", "text/xml", "application/vnd.wap.wbxml",
        "application/x-x968-cross-cert", "application/x-x968-ca-cert",
        "application/x-x968-user-cert", "text/vnd.wap.si", "application/vnd.wap.sic",
        "text/vnd.wap.sl", "application/vnd.wap.slc", "text/vnd.wap.co",
        "application/vnd.wap.coc", "application/vnd.wap.multipart.related",
    };

    private final byte[] data;

    public PduParser(byte[] data) {
        this.data = data;
    }

    /**
     * The PDU with the headers its type carries, a plain GenericPdu for other types, or null
     * when the data is truncated or has no message type.
     */
    public GenericPdu parse() {
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        // -1 records that no message type was seen; the other values keep these defaults when
        // their header is absent.
        int type = -1;
        byte[] transactionId = null;
        byte[] messageId = null;
        EncodedStringValue from = null;
        EncodedStringValue subject = null;
        // Every To header is added, so several recipients are kept, in order.
        List<EncodedStringValue> to = new ArrayList<EncodedStringValue>();
        int status = 0;
        long date = 0;
        try {
            for (int field = in.read(); field != -1; field = in.read()) {
                // A byte below 0x80 begins an application header by token name; the name and its
                // value are both NUL-terminated text, skipped together.
                if (field < 0x80) {
                    // Application header: its name (begun by this byte) and its text value
                    skipText(in);
                    skipText(in);
                    continue;
                }
                switch (field & 0x7f) {
                    // The type keeps its high bit, so the byte 0x82 matches
                    // MESSAGE_TYPE_NOTIFICATION_IND directly.
                    case MESSAGE_TYPE: type = read(in); break;
                    case TRANSACTION_ID: transactionId = readText(in); break;
                    case MESSAGE_ID: messageId = readText(in); break;
                    case FROM: from = readFrom(in); break;
                    case SUBJECT: subject = readEncodedString(in); break;
                    case TO: to.add(readEncodedString(in)); break;
                    // Status also keeps its high bit: the byte 0x81 gives 129.
                    case STATUS: status = read(in); break;
                    case DATE: date = readLongInteger(in); break;
                    // Unknown fields are skipped by the shape of their value, which keeps the
                    // stream on the next field byte.
                    default: skipValue(in);
                }
                // Content-Type is the last header and the body follows it, so the walk ends after
                // skipping its value instead of reading body bytes as fields.
                if ((field & 0x7f) == CONTENT_TYPE) {
                    break;
                }
            }
        } catch (IllegalArgumentException e) {
            // A truncated value anywhere, even in a header that is not kept, discards the whole
            // PDU.
            return null;
        }
        if (type == MESSAGE_TYPE_NOTIFICATION_IND) {
            NotificationInd ind = new NotificationInd();
            ind.transactionId = transactionId;
            ind.from = from;
            ind.subject = subject;
            return ind;
        } else if (type == MESSAGE_TYPE_DELIVERY_IND) {
            DeliveryInd ind = new DeliveryInd();
            ind.messageId = messageId;
            ind.to = to.toArray(new EncodedStringValue[0]);
            ind.status = status;
            ind.date = date;
            return ind;
        }
        // Other types get only their type number.
        return type == -1 ? null : new GenericPdu(type);
    }

    /**
     * Reads a WAP multipart body: the number of parts, then each part's header length, data
     * length, content type with parameters, further headers and data. A truncated body gives
     * the parts read before the cut.
     */
    public static PduBody parse(ByteArrayInputStream in) {
        PduBody body = new PduBody();
        try {
            // A count larger than the parts present ends in the catch below.
            int count = readUintvar(in);
            for (int i = 0; i < count; i++) {
                int headersLength = readUintvar(in);
                int dataLength = readUintvar(in);
                // Cutting the headers into their own stream keeps header reading from running into
                // the part's data; a header length past the end throws before the part is built.
                ByteArrayInputStream headers = new ByteArrayInputStream(readBytes(in, headersLength));
                PduPart part = new PduPart();
                readContentType(headers, part);
                readPartHeaders(headers, part);
                // The part is added only after its data is read in full, so a cut inside a part
                // drops that part.
                part.data = readBytes(in, dataLength);
                body.parts.add(part);
            }
        } catch (IllegalArgumentException e) {
            // Keep the complete parts
        }
        return body;
    }

    private static void readContentType(ByteArrayInputStream in, PduPart part) {
        // The value is either a bare media type (short integer or text) or the general form: a
        // value-length, the media type, then parameters.
        int first = peek(in);
        String type;
        int end = -1;
        if (first <= 31) {
            int length = readValueLength(in);
            // end is how many bytes remain once the general form is consumed; without a length
            // prefix it stays -1 and no parameters are read. Example: length 5 with 20 bytes left
            // gives end 15.
            end = in.available() - length;
            first = peek(in);
        }
        if (first >= 0x80) {
            int code = read(in) & 0x7f;
            // A short integer indexes the table: 0x83 gives code 3, text/plain; codes past the
            // table fall back to application/octet-stream.
            type = code < CONTENT_TYPES.length ? CONTENT_TYPES[code] : "application/octet-stream";
        } else if (first <= 30) {
            // Inside the general form, a first byte of 30 or less starts a long-integer media
            // code.
            long code = readLongInteger(in);
            type = code < CONTENT_TYPES.length ? CONTENT_TYPES[(int) code] : "application/octet-stream";
        } else {
            type = new String(readText(in));
        }
        part.contentType = type.getBytes();
        // Parameters are read until the stream is back at end; once reading passes end the loop
        // stops.
        while (end >= 0 && in.available() > end) {
            readParameter(in, part);
        }
    }

    private static void readParameter(ByteArrayInputStream in, PduPart part) {
        // Token-named parameters are not kept: the name text and its value are skipped.
        if (peek(in) < 0x80) {
            // Untyped parameter: a token name and a text or integer value
            skipText(in);
            skipValue(in);
            return;
        }
        switch (read(in) & 0x7f) {
            case PARAM_CHARSET:
                // A charset given as text (first byte 0x20 to 0x7F) is looked up by name;
                // otherwise it is an integer, e.g. 0xEA, whose low seven bits give 106.
                part.charset = peek(in) >= 0x20 && peek(in) < 0x80
                        ? mibEnumOf(new String(readText(in))) : (int) readInteger(in);
                break;
            case PARAM_NAME:
            case PARAM_NAME2:
                part.name = readText(in);
                break;
            case PARAM_FILENAME:
            case PARAM_FILENAME2:
                part.filename = readText(in);
                break;
            default:
                skipValue(in);
        }
    }

    private static void readPartHeaders(ByteArrayInputStream in, PduPart part) {
        while (in.available() > 0) {
            if (peek(in) < 0x80) {
                skipText(in);
                skipText(in);
                continue;
            }
            int field = read(in) & 0x7f;
            if (field == PART_CONTENT_LOCATION) {
                part.contentLocation = readText(in);
            } else if ((field == PART_DISPOSITION || field == PART_DISPOSITION2) && peek(in) <= 31) {
                int length = readValueLength(in);
                int end = in.available() - length;
                skipValue(in);
                while (in.available() > end) {
                    readParameter(in, part);
                }
            } else {
                skipValue(in);
            }
        }
    }

    private static int mibEnumOf(String name) {
        // Names compare without case; the numbers are the ones EncodedStringValue maps back to
        // charsets.
        String[] names = {"us-ascii", "iso-8859-1", "shift_jis", "euc-jp", "iso-2022-jp", "utf-8", "utf-16"};
        int[] numbers = {3, 4, 17, 18, 39, 106, 1015};
        for (int i = 0; i < names.length; i++) {
            if (names[i].equalsIgnoreCase(name)) {
                return numbers[i];
            }
        }
        // 0 for an unknown name, which EncodedStringValue reads as UTF-8.
        return 0;
    }

    private static EncodedStringValue readFrom(ByteArrayInputStream in) {
        int length = readValueLength(in);
        int end = in.available() - length;
        EncodedStringValue from = null;
        // After the length comes the token 0x80 with the address, or another token when the sender
        // is hidden, which leaves from null.
        if (read(in) == 0x80) {
            from = readEncodedString(in);
        }
        // Moves to the end of the value whatever was read inside it.
        skipTo(in, end);
        return from;
    }

    private static EncodedStringValue readEncodedString(ByteArrayInputStream in) {
        // A first byte above 31 is a plain text-string with no charset, recorded as 0.
        if (peek(in) > 31) {
            return new EncodedStringValue(0, readText(in));
        }
        // Otherwise a value-length precedes the charset number and the text; skipTo drops any
        // bytes left within that length.
        int length = readValueLength(in);
        int end = in.available() - length;
        int charset = (int) readInteger(in);
        EncodedStringValue value = new EncodedStringValue(charset, readText(in));
        skipTo(in, end);
        return value;
    }

    /**
     * Every reader goes through here, so the end of data becomes IllegalArgumentException rather
     * than -1.
     */
    private static int read(ByteArrayInputStream in) {
        int b = in.read();
        if (b == -1) {
            throw new IllegalArgumentException("PDU ends early");
        }
        return b;
    }

    private static int peek(ByteArrayInputStream in) {
        // The byte is read and put back through mark and reset; at the end of data peek throws
        // like read.
        in.mark(1);
        int b = read(in);
        in.reset();
        return b;
    }

    private static byte[] readBytes(ByteArrayInputStream in, int length) {
        // A negative length, as skipTo passes when a value was read past its declared end, throws
        // as well.
        if (length < 0 || length > in.available()) {
            throw new IllegalArgumentException("PDU ends early");
        }
        byte[] bytes = new byte[length];
        in.read(bytes, 0, length);
        return bytes;
    }

    private static void skipTo(ByteArrayInputStream in, int available) {
        readBytes(in, in.available() - available);
    }

    /** Text-string: an optional quote byte, then characters up to a NUL. */
    private static byte[] readText(ByteArrayInputStream in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int b = read(in);
        // A leading quote byte (0x7F or a double quote) is not part of the text; a lone NUL gives
        // an empty array.
        if (b == 0x7f || b == '"') {
            b = read(in);
        }
        for (; b != 0; b = read(in)) {
            out.write(b);
        }
        return out.toByteArray();
    }

    private static void skipText(ByteArrayInputStream in) {
        while (read(in) != 0) {
            // up to the NUL
        }
    }

    /**
     * Each byte gives seven bits, most significant first, and a set high bit means more follow:
     * 0x81 0x00 gives 128.
     */
    private static int readUintvar(ByteArrayInputStream in) {
        int value = 0;
        int b;
        do {
            b = read(in);
            value = value << 7 | (b & 0x7f);
        } while ((b & 0x80) != 0);
        return value;
    }

    /** Value-length: a short length (0-30), or 31 followed by a uintvar. */
    private static int readValueLength(ByteArrayInputStream in) {
        int b = read(in);
        // A byte below 31 is the length itself; 31 is followed by a uintvar, so 0x1F 0x81 0x00
        // gives 128.
        return b < 31 ? b : readUintvar(in);
    }

    /** Long-integer: a length byte (up to 30) and that many big-endian bytes. */
    private static long readLongInteger(ByteArrayInputStream in) {
        long value = 0;
        // The length byte comes first, then that many bytes big-endian: 0x02 0x01 0x00 gives 256.
        for (byte b : readBytes(in, read(in))) {
            value = value << 8 | (b & 0xff);
        }
        return value;
    }

    /** Integer-value: a short integer (high bit set) or a long integer. */
    private static long readInteger(ByteArrayInputStream in) {
        // A short integer keeps its low seven bits: 0x85 gives 5.
        return peek(in) >= 0x80 ? read(in) & 0x7f : readLongInteger(in);
    }

    /** Skips one value of any WSP form: length-prefixed, text, or short integer. */
    private static void skipValue(ByteArrayInputStream in) {
        // The first byte tells the form: 0 to 31 a value-length and that many bytes, 32 to 127
        // NUL-terminated text, 128 and up a single short-integer byte.
        int b = peek(in);
        if (b <= 31) {
            readBytes(in, readValueLength(in));
        } else if (b < 0x80) {
            skipText(in);
        } else {
            read(in);
        }
    }
}
