/*
 * Wraps another InputStream, passes the plain read, mark, reset, close and available calls
 * straight through, and adds helpers for fixed-size fields. readInt joins up to four bytes into an
 * int in little- or big-endian order, readString reads a fixed number of bytes as text, and skip
 * consumes bytes one at a time. The wrapped stream is the only state, so reads through any method
 * advance the same position.
 */
package gif;

import java.io.IOException;
import java.io.InputStream;

/**
 * Little Endian(小端排序)：数据的高字节保存在内存的高地址中，数据的低字节保存在内存的低地址中。
 * Big Endian(大端排序)：数据的高字节保存在内存的低地址中，数据的低字节保存在内存的高地址中。
 * <p>
 * 此类用于读取Gif资源二进制文件格式中的各字段。
 */
public class LittleEndianInputStream extends InputStream {
    /**
     * 各字节位置的掩码，下标为字节在结果中的位置。
     */
    private static final int[] BYTE_MASKS = {
            0x000000FF, // 00000000 00000000 00000000 11111111
            0x0000FF00, // 00000000 00000000 11111111 00000000
            0x00FF0000, // 00000000 11111111 00000000 00000000
            0xFF000000  // 11111111 00000000 00000000 00000000
    };

    /**
     * Indexed by the byte's position in the result, so readInt can only join up to 4 bytes; a
     * larger count would index past these arrays.
     */
    private static final int[] BYTE_SHIFTS = {
            0, 8, 16, 24
    };

    /**
     * 被装饰者
     */
    private InputStream stream;

    public LittleEndianInputStream(InputStream stream) {
        this.stream = stream;
    }

    public int available() throws IOException {
        return stream.available();
    }

    /**
     * 从基础流读取bytes个字节，并按小端排序组合为int。
     *
     * @param bytes 读取byte的个数
     * @return 组合后的数据
     * @throws IOException
     */
    public int readLittleEndian(int bytes) throws IOException {
        return readInt(bytes, true);
    }

    public void close() throws IOException {
        stream.close();
    }

    /**
     * 从基础流中读取num个字节内容，并按大/小端排序组合为int。
     *
     * @param num    读取byte的总个数
     * @param little true为小端，false为大端
     * @return 组合后的数据
     * @throws IOException
     */
    public int readInt(int num, boolean little) throws IOException {
        int result = 0;
        for (int i = 0; i < num; i++) {
            int b = stream.read();
            // Little-endian puts the first byte lowest: bytes 0x34 then 0x12 give 0x1234, while
            // big-endian places the first byte highest and gives 0x3412.
            int pos = little ? i : (num - 1 - i); //if not little,do swap

            if (b >= 0) {
                result = result | ((b << BYTE_SHIFTS[pos]) & BYTE_MASKS[pos]);
            } else {
                // A short stream is an error here, so a truncated field never yields a partly
                // filled value.
                throw new IOException("Unexpected EOF reached!");
            }
        }
        return result;
    }

    /**
     * Reads bytes amount as String.
     */
    public String readString(int bytes) throws IOException {
        String str;

        if (bytes > 0) {
            byte[] b = new byte[bytes];
            int off = 0;
            // read may return fewer bytes than asked, so the loop repeats; if the stream ends
            // early the unread bytes stay zero and are still turned into the string.
            while (off < bytes) {
                int n = stream.read(b, off, bytes - off);
                if (n < 0) {
                    break;
                }
                off += n;
            }
            str = new String(b);
        } else if (bytes == 0) {
            str = "";
        } else {
            // Shouldn't happen!
            throw new UnsupportedOperationException();
        }

        return str;
    }


    // -------- 以下方法均代理基础流

    public synchronized void mark(int readlimit) {
        stream.mark(readlimit);
    }

    public boolean markSupported() {
        return stream.markSupported();
    }

    public int read() throws IOException {
        return stream.read();
    }

    public int read(byte[] buffer) throws IOException {
        return stream.read(buffer);
    }

    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        return stream.read(buffer, byteOffset, byteCount);
    }

    public synchronized void reset() throws IOException {
        stream.reset();
    }

    public long skip(long byteCount) throws IOException {
        long left = byteCount;
        // Counts down one read at a time and stops at end of stream, so the return value is the
        // number of bytes actually consumed, which can be below byteCount.
        while (left > 0 && stream.read() >= 0) {
            left--;
        }
        return byteCount - left;
    }

}
