package app.mail.mime;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes MIME text with CRLF line ends: a lone CR or LF becomes CRLF.
 */
public class MimeOutputStream extends FilterOutputStream {
    private int last = -1;

    public MimeOutputStream(OutputStream out) {
        super(out);
    }

    @Override
    public void write(int b) throws IOException {
        if (b == '\r') {
            out.write('\r');
            out.write('\n');
        } else if (b == '\n') {
            if (last != '\r') {
                out.write('\r');
                out.write('\n');
            }
        } else {
            out.write(b);
        }
        last = b;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        for (int i = off; i < off + len; i++) {
            write(b[i]);
        }
    }
}
