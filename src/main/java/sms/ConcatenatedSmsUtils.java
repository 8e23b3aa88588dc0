/*
 * Byte helpers for joining the user data of concatenated SMS parts: joining two arrays, converting
 * between arrays and Byte lists, and finding one byte sequence inside another. No method keeps
 * state.
 */
package sms;

import java.util.ArrayList;
import java.util.List;

/**
 * Byte-array helpers for joining the raw user data of concatenated SMS parts.
 */
public class ConcatenatedSmsUtils {

    /**
     * The result is first followed by second, of length first.length + second.length. Either array
     * may be empty, but a null array throws when its length is read.
     */
    public static byte[] concatBytes(byte[] first, byte[] second) {
        byte[] joined = new byte[first.length + second.length];
        System.arraycopy(first, 0, joined, 0, first.length);
        System.arraycopy(second, 0, joined, first.length, second.length);
        return joined;
    }

    public static List<Byte> toByteList(byte[] bytes) {
        List<Byte> list = new ArrayList<Byte>(bytes.length);
        for (byte b : bytes) {
            list.add(b);
        }
        return list;
    }

    public static byte[] toByteArray(List<Byte> list) {
        byte[] bytes = new byte[list.size()];
        int i = 0;
        for (Byte b : list) {
            // Each Byte is unboxed here, so a null element in the list throws.
            bytes[i++] = b;
        }
        return bytes;
    }

    /** The first index where needle starts in haystack, or -1. */
    public static int indexOf(byte[] haystack, byte[] needle) {
        // Only starts where the whole needle still fits are tried. An empty needle matches at 0,
        // and a needle longer than haystack gives -1. For example, {2,3} in {1,2,3} fails at i=0
        // and matches at i=1.
        outer:
        for (int i = 0; i + needle.length <= haystack.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (haystack[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
