package pdu;

import java.util.ArrayList;
import java.util.List;

/**
 * The parts of a WAP multipart body, in order.
 */
public class PduBody {
    final List<PduPart> parts = new ArrayList<PduPart>();

    public int getPartCount() {
        return parts.size();
    }

    public PduPart getPart(int index) {
        return parts.get(index);
    }
}
