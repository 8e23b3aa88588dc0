package codec;

import com.sun.mail.util.QPEncoderStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Quoted-printable encoding (RFC 2045), lines wrapped with soft breaks at 76 characters.
 */
public class ByteCodec {
    public static byte[] encodeQuotedPrintable(byte[] bytes) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(bytes.length * 3 / 2);
        try (QPEncoderStream qp = new QPEncoderStream(out)) {
            qp.write(bytes);
        } catch (IOException e) {
            // A ByteArrayOutputStream does not fail
        }
        return out.toByteArray();
    }
}
