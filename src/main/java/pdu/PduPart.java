package pdu;

/**
 * One part of a WAP multipart body: its content type with the charset, name and filename
 * parameters, its Content-Location, and its data. Absent values are null (charset 0).
 */
public class PduPart {
    byte[] contentType;
    int charset;
    byte[] name;
    byte[] filename;
    byte[] contentLocation;
    byte[] data;

    public byte[] getContentType() {
        return contentType;
    }

    /** The MIBenum number of the charset (106 is UTF-8), 0 when none is given. */
    public int getCharset() {
        return charset;
    }

    public byte[] getName() {
        return name;
    }

    public byte[] getFilename() {
        return filename;
    }

    public byte[] getContentLocation() {
        return contentLocation;
    }

    public byte[] getData() {
        return data;
    }
}
