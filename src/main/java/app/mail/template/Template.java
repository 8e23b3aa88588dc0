package app.mail.template;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import mail.MessagePart;
import mime.AttachmentSplitter;
import mime.BodyPart;

/**
 * A decoration template: a MIME file (.hmt) holding the HTML body and the images it refers to by
 * content id.
 */
public class Template {

    private final String name;
    private final String html;
    private final ArrayList<MessagePart> parts = new ArrayList<MessagePart>();

    public Template(Context context, File file) throws IOException {
        String fileName = file.getName();
        int dot = fileName.lastIndexOf('.');
        name = dot > 0 ? fileName.substring(0, dot) : fileName;
        InputStream in = new BufferedInputStream(new FileInputStream(file));
        try {
            ArrayList<MessagePart> textParts = new ArrayList<MessagePart>();
            AttachmentSplitter.split(new BodyPart(in), textParts, parts, false);
            String text = null;
            for (MessagePart part : textParts) {
                if ("text/html".equals(part.getMimeType())) {
                    text = part.getText();
                    break;
                }
            }
            html = text;
        } finally {
            in.close();
        }
    }

    /** The file name without its extension. */
    public String getName() {
        return name;
    }

    /** The HTML body, or null when the template has none. */
    public String getHtml() {
        return html;
    }

    /** The parts besides the body text: the images and other files. */
    public ArrayList<MessagePart> getParts() {
        return parts;
    }
}
