package mail.util;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Utility methods for XmlPullParser.
 */
public class XmlParserUtils {
    /** Expects tag with {@code name} to come, skips all tags in between.  */
    public static final void expectStartTag(XmlPullParser parser, String name) throws IOException,
            XmlPullParserException {
        int type;
        // Skips text, end tags and anything else up to the next start tag. The name check is
        // case-sensitive. Throws at end of document or on a different tag.
        while ((type = parser.next()) != XmlPullParser.START_TAG
	                    && type != XmlPullParser.END_DOCUMENT) {
            // Skip tags
        }
        if (type != XmlPullParser.START_TAG) {
            throw new XmlPullParserException("No start tag found");
        }
        if (!parser.getName().equals(name)) {
            throw new XmlPullParserException("Unexpected start tag: found " + parser.getName()
                    + ", expected " + name);
        }
    }

    /** 
     * Skips to the next start tag, or to the end of the document if there is none.
     */
    public static final void skipToStartTag(XmlPullParser parser) throws IOException,
            XmlPullParserException {
        int type;
        // Returns at END_DOCUMENT without error, so callers check the event type.
        while ((type = parser.next()) != XmlPullParser.START_TAG
	                    && type != XmlPullParser.END_DOCUMENT) {
            // Skip tags
        }
    }

    /**
     * Returns text value inside the current element.
     * <p>
     * Assuming the following input:
     * 
     * <pre>
     * &lt;name&gt;Gopher&lt;/name&gt;
     * </pre>
     * when current parsed event is 
     * {@link XmlPullParser#START_TAG START_TAG name},
     * this method returns {@code "Gopher"}.
     */
    public static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String text;
        // For <name>Gopher</name> the parser ends on the END_TAG. An empty element returns "" and
        // leaves the parser on its END_TAG. nextTag throws if anything other than an end tag
        // follows the text.
        if (parser.next() == XmlPullParser.TEXT) {
            text = parser.getText();
            parser.nextTag();
        } else {
            text = "";
        }
        return text;
    }

    /** Skips the following subtree. */
    public static void skipSubtree(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Call on a START_TAG. A nested end tag is deeper and ignored. The matching end tag is
        // back at the start depth and stops the loop.
        int depth = parser.getDepth();
        int event;
        while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.END_TAG && parser.getDepth() <= depth) {
                break;
            }
        }
    }
}
