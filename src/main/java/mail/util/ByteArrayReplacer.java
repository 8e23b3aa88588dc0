/*
 * Returns a byte array in which every non-overlapping match of pattern, found left to right, is
 * replaced by replacement.
 */
package mail.util;

import java.util.LinkedList;
import java.util.List;

import sms.ConcatenatedSmsUtils;

public class ByteArrayReplacer {
	public static final byte[] replaceBytes(final byte[] oldBytes, final byte[] pattern, final byte[] replacement) {
		final List<Byte> arr = new LinkedList<Byte>(ConcatenatedSmsUtils.toByteList(oldBytes));
		final List<Byte> rep = ConcatenatedSmsUtils.toByteList(replacement);
		
		int offset = 0;
		while(offset != -1 && offset < arr.size()) {
			byte[] temp = new byte[arr.size() - offset];
			System.arraycopy(ConcatenatedSmsUtils.toByteArray(arr), offset, temp, 0, temp.length);
			final int found = ConcatenatedSmsUtils.indexOf(temp, pattern);
			offset = (found == -1) ? -1 : offset + found;
			if(offset == -1) {
				// finished
			} else {
				for(int i=0; i<pattern.length; ++i) {
					arr.remove(offset);
				}
				
				arr.addAll(offset, rep);
				// Scanning resumes after the inserted bytes, so the replacement is never
				// rescanned: [1,2,1,2] with pattern [1,2] and replacement [9] becomes [9,1,2],
				// then [9,9].
				offset += replacement.length;
			}
		}

		return ConcatenatedSmsUtils.toByteArray(arr);
	}
}
