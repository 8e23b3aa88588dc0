/*
 * Turns the text of a record into properties one line at a time and hands a body section to the
 * MIME parser. readProperty takes a line left over from an earlier continuation scan, or reads a
 * new one, and parses it into a name, parameters and value. readBody switches the boundary stream
 * on so that the MIME parser sees the body only up to its closing line, then switches it off
 * again.
 */
package app.restore;

import android.content.Context;
import android.text.TextUtils;

import mime.BodyPart;
import mail.util.LinkMessageUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PropertyReader {

    /**
     * Name, then ;key=value parameters, then a colon and the value; e.g.
     * N;CHARSET=Shift_JIS:A;B;;; gives name N, one parameter and value A;B;;;. Any spaces after
     * the colon stay in the value.
     */
    private static final Pattern propertyPattern =
            Pattern.compile("^(\\s*([^;:\\s]+)\\s*((\\s*;\\s*[^;:\\s]+\\s*=\\s*[^;:\\s]+)*)\\s*:(.*))");

    private static final Pattern paramPattern =
            Pattern.compile(";\\s*([^;\\s]+)\\s*=\\s*([^;\\s]+)");

    /**
     * Fallback for parameters without '='; such lines match here, but parseLine keeps only their
     * name and value.
     */
    private static final Pattern simplePropertyPattern =
            Pattern.compile("^(\\s*([^;:\\s]+)\\s*((\\s*;\\s*[^;:\\s]+)*)\\s*:(.*))");

    private BoundaryStream reader;

    private Context context;

    /**
     * A property line met while joining continuation lines; the next readProperty returns it
     * instead of reading a new line.
     */
    private String pendingLine;

    public PropertyReader(InputStream in, Context context) {
        super();
        this.reader = new BoundaryStream(in);
        this.context = context;
    }

    /**
     * Read the next line in data stream.
     */
    private String readLine() throws IOException {
        if (reader == null) {
            return null;
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
            int b;
            while ((b = reader.read()) != -1) {
                // A CR ends the line only when LF or end of stream follows it; otherwise the CR is
                // dropped and the byte after it is kept as data. A bare LF stays in the line.
                if (b == 0x0D) {
                    if ((b = reader.read()) == 0x0A || b == -1) {
                        return buffer.toString();
                    }
                }
                buffer.write(b);
            }
            // End of stream gives the text read so far, which is empty when nothing was left, and
            // readProperty treats that like a blank line. Bytes are decoded with the platform
            // default charset.
            return buffer.toString();
        } finally {
            buffer.close();
        }
    }

    /**
     * Parse a property from the supplied text.
     */
    private VProperty parseLine(String line) {
        VProperty vproperty = null;
        Matcher m = propertyPattern.matcher(line);
        if (m.find()) {
            vproperty = new VProperty(m.group(2));
            Matcher pm = paramPattern.matcher(m.group(3));
            while (pm.find()) {
                vproperty.addParameter(pm.group(1), pm.group(2));
            }
            vproperty.addValue(m.group(5));
        } else if ((m = simplePropertyPattern.matcher(line)).find()) {
            vproperty = new VProperty(m.group(2));
            vproperty.addValue(m.group(5));
        }
        return vproperty;
    }

    /**
     * Append the following lines to the start line until a property line is read.
     */
    private String readContinuation(String start) throws IOException {
        String next;
        StringBuilder buffer = new StringBuilder(start);
        while (true) {
            // An empty line or end of stream ends the value, and that empty line is consumed.
            // Lines are joined with no separator, and a line that looks like a property stops the
            // join and is saved for the next call.
            if (!TextUtils.isEmpty(next = readLine())) {
                if (propertyPattern.matcher(next).find() ||
                        simplePropertyPattern.matcher(next).find()) {
                    pendingLine = next;
                    break;
                }
                buffer.append(next);
            } else {
                break;
            }
        }
        return buffer.toString();
    }

    private boolean isKnownProperty(String text) {
        boolean bool = false;
        Matcher m = propertyPattern.matcher(text);
        if (m.find()) {
            bool = VMessageParser.knownProperties.contains(m.group(2).toUpperCase());
        } else if ((m = simplePropertyPattern.matcher(text)).find()) {
            bool = VMessageParser.knownProperties.contains(m.group(2).toUpperCase());
        }
        return bool;
    }

    public VProperty readProperty() throws IOException {
        VProperty vproperty = null;
        String line;
        if (!TextUtils.isEmpty(pendingLine)) {
            line = pendingLine;
            pendingLine = null;
        } else {
            line = readLine();
        }
        // A blank line and end of stream both give null.
        if (!TextUtils.isEmpty(line)) {
            // Only names listed in VMessageParser.knownProperties gather continuation lines, so a
            // value of that property spread over several lines is joined back together.
            if (isKnownProperty(line)) {
                line = readContinuation(line);
            }
            vproperty = parseLine(line);
        }
        return vproperty;
    }

    /**
     * Use LinkMessageUtil to parse raw data from stream.
     */
    public BodyPart readBody() {
        // Enabling also resets the match state. Once the boundary is reached, its line break and
        // the END:VBODY line have already been read, so the next readProperty starts on the line
        // after them.
        reader.setEnabled(true);
        BodyPart part = LinkMessageUtil.parseMessage(context, reader);
        reader.setEnabled(false);
        return part;
    }

}
