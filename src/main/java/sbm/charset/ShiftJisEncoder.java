package sbm.charset;

import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Chars with a charMap entry become their mapped code; every other char goes through the platform
 * Shift_JIS encoder.
 */
public class ShiftJisEncoder extends CharsetEncoder
{
    // The encoder needs a java standard library Shift_JIS charset to handle
    // some unicode characters
    private static Charset sjisCharset;
    private final String logTag = "SbmSjisCharsetEncoder";
 
    HashMap<Character, Character> charMap;
    
    static {
        // Charset.forName throws when Shift_JIS is unsupported, so the class then fails to
        // initialize.
        sjisCharset = Charset.forName("Shift_JIS");
    }
    
    private class EncodeMatch {
        char replacement;
        int index;
    }
    
    public ShiftJisEncoder(Charset cs) {
        // The average is fixed at 2.0 bytes per char; the maximum comes from the platform encoder.
        super(cs, 2.0f, sjisCharset.newEncoder().maxBytesPerChar());
        this.charMap = new HashMap<Character, Character>();
        SjisTable.populate(this.charMap, SjisTable.TableMode.ENCODE);
    }
    
    /**
     * Encodes exactly length chars. The mark is set first so the error path can return to the
     * chunk start. If the whole chunk does not fit, the position is restored and OVERFLOW is
     * returned.
     */
    private CoderResult encodeChunk(CharBuffer in, ByteBuffer out, int length) {
        ((Buffer) in).mark();
        
        if (length <= 0) {
            return CoderResult.UNDERFLOW;
        }
        
        try {
            ByteBuffer sjis;
            
            if (!in.hasArray()) {
                // Copy chars out of char buffer
                char[] cs = new char[length];
                in.get(cs);
                
                ByteBuffer bb = sjisCharset.newEncoder().encode(CharBuffer.wrap(cs));
                sjis = bb;
            } else {
                // Encode up to the length of chars
                ByteBuffer bb = sjisCharset.newEncoder().encode(
                        CharBuffer.wrap(in.array(), in.arrayOffset() + in.position(), length));
                sjis = bb;
                ((Buffer) in).position(in.position() + length);
            }
            
            // Copy bytes into the output buffer if it has enough space,
            // otherwise unread bytes
            if (out.remaining() >= sjis.remaining()) {
                out.put(sjis);
            } else {
                return unread(in, length);
            }
        } catch (CharacterCodingException e) {
            Log.d(logTag, e.getMessage());
            ((Buffer) in).reset();
            // The char buffer must be encoded one at a time to identify
            // problem characters
            String s = in.toString();
            int i = 0;
            while (i < length) {
                // Read the next character
                int c = s.codePointAt(i);
                char[] cs = Character.toChars(c);
                
                try {
                    // Encode a character at a time
                    ByteBuffer sjis = sjisCharset.newEncoder().encode(CharBuffer.wrap(cs));
                    if (out.remaining() >= sjis.remaining()) {
                        out.put(sjis);
                    } else {
                        // Stop before the character that does not fit; the
                        // earlier ones are already in the output buffer
                        ((Buffer) in).position(in.position() + i);
                        return CoderResult.OVERFLOW;
                    }
                } catch (CharacterCodingException ce) {
                    // Problem characters will not have any bytes written
                    // into the output buffer
                }
                
                i = s.offsetByCodePoints(i, 1);
            }
            
            ((Buffer) in).position(in.position() + length);
        }
        
        return CoderResult.UNDERFLOW;
    }
    
    private EncodeMatch lookup(char character) {
        EncodeMatch match = new EncodeMatch();
        Character value = this.charMap.get(character);
        if (value != null) {
            match.replacement = value;
            return match;
        }
        
        return null;
    }
    
    private CoderResult unread(CharBuffer in, int length) {
        ((Buffer) in).position(in.position() - length);
        return CoderResult.OVERFLOW;
    }
    
    /**
     * Lists, in order, every remaining char with a charMap entry. Mark and reset leave the
     * position unchanged.
     */
    private ArrayList<EncodeMatch> collectMappings(CharBuffer in)
    {
        ArrayList<EncodeMatch> matches = new ArrayList<EncodeMatch>();
        ((Buffer) in).mark();
        
        while(in.hasRemaining()) {
            EncodeMatch match = lookup(in.get());
            if (match != null) {
                // Index of the char just read.
                match.index = in.position() - 1;
                matches.add(match);
            }
        }
        
        ((Buffer) in).reset();
        return matches;
    }
    
    @Override
    protected CoderResult encodeLoop(CharBuffer in, ByteBuffer out)
    {
        // Search the buffer for matches, and build arrays
        ArrayList<EncodeMatch> matches = collectMappings(in);
        int i;
        
        // Iterate over ranges, mapping to the output buffer as we go
        for (i = 0; i < matches.size(); ++i) {
            EncodeMatch match = matches.get(i);
            
            int start;
            int len;
            CoderResult result;
            
            // Copy all of the chars before the mapping
            start = in.position();
            len = match.index - start;
            result = encodeChunk(in, out, len);
            
            // If an OVERFLOW or error occurs, exit
            if (result != CoderResult.UNDERFLOW) {
                // After OVERFLOW the position is at the first char not written, and the next call
                // rescans from there.
                return result;
            }
            
            // If the output buffer is out of space
            if (out.remaining() < (match.replacement == (char)0x005c ? 1 : 2)) {
                return CoderResult.OVERFLOW;
            }
            
            // Copy the mapped byte, skipping the keycode
            in.get();
            // SJIS 5C must be encoded as a byte
            if (match.replacement == (char)0x005c) {
                out.put((byte)0x5c);
            } else {
                // putChar writes both bytes in out's byte order. With the default big-endian
                // order, replacement 0x82A0 is written as 0x82 then 0xA0.
                out.putChar(match.replacement);
            }
        }
        
        // Copy any remaining chars
        if (in.hasRemaining()) {
            int len = in.remaining();
            CoderResult result = encodeChunk(in, out, len);
            if (result != CoderResult.UNDERFLOW) {
                return result;
            }
        }
        
        return CoderResult.UNDERFLOW;
    }
}
