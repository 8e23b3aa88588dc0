package sbm.charset;

import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Two-byte codes with a charMap entry become their mapped char; every other byte goes through the
 * platform Shift_JIS decoder.
 */
public class ShiftJisDecoder extends CharsetDecoder
{
    // The decoder needs a java standard library Shift_JIS charset to handle
    // some unicode characters
    private static Charset sjisCharset;
    private final String logTag = "SbmSjisCharsetDecoder";
 
    HashMap<Character, Character> charMap;
    
    static {
        // Charset.forName throws when Shift_JIS is unsupported, so the class then fails to
        // initialize.
        sjisCharset = Charset.forName("Shift_JIS");
    }
    
    private class DecodeMatch {
        char replacement;
        int index;
    }
    
    public ShiftJisDecoder(Charset cs) {
        // The average and maximum chars per byte come from the platform decoder, which produces
        // most of the output.
        super(cs, sjisCharset.newDecoder().averageCharsPerByte(),
              sjisCharset.newDecoder().maxCharsPerByte());
        this.charMap = new HashMap<Character, Character>();
        SjisTable.populate(this.charMap, SjisTable.TableMode.DECODE);
    }
    
    /**
     * Decodes exactly length bytes from the position. If the result does not fit in out, the
     * position is restored and OVERFLOW is returned. On a decoding error the chars before it are
     * written, the position is left at the problem bytes and the error result is returned.
     */
    private CoderResult decodeChunk(ByteBuffer in, CharBuffer out, int length) {
        if (length <= 0) {
            return CoderResult.UNDERFLOW;
        }
        
        int start = in.position();
        try {
            CharBuffer sjis;
            
            if (!in.hasArray()) {
                // Copy bytes out of byte buffer
                byte[] bytes = new byte[length];
                in.get(bytes);
                
                CharBuffer cb = sjisCharset.newDecoder().decode(ByteBuffer.wrap(bytes));
                sjis = cb;
            } else {
                // Decode up to the length of bytes
                CharBuffer cb = sjisCharset.newDecoder().decode(
                        ByteBuffer.wrap(in.array(), in.arrayOffset() + in.position(), length));
                sjis = cb;
                ((Buffer) in).position(in.position() + length);
            }
            
            // Copy chars into the output buffer if it has enough space,
            // otherwise unread bytes
            if (out.remaining() >= sjis.remaining()) {
                out.put(sjis);
            } else {
                // Both branches have already advanced past the chunk, so unread steps back by
                // exactly length.
                return unread(in, length);
            }
        } catch (CharacterCodingException e) {
            Log.d(logTag, e.getMessage());
            // Decode again up to the problem bytes, write the chars before them into the output
            // buffer and hand the problem back to the caller
            ((Buffer) in).position(start);
            ByteBuffer chunk = in.duplicate();
            ((Buffer) chunk).limit(start + length);
            CharBuffer chars = CharBuffer.allocate((int) Math.ceil(length * maxCharsPerByte()) + 1);
            CoderResult result = sjisCharset.newDecoder().decode(chunk, chars, false);
            ((Buffer) chars).flip();
            if (out.remaining() < chars.remaining()) {
                return CoderResult.OVERFLOW;
            }
            out.put(chars);
            ((Buffer) in).position(chunk.position());
            return result;
        }
        
        return CoderResult.UNDERFLOW;
    }
    
    /**
     * Returns null when keycode has no entry; the caller fills in index.
     */
    private DecodeMatch lookup(char keycode) {
        DecodeMatch match = new DecodeMatch();
        Character value = this.charMap.get(keycode);
        if (value != null) {
            match.replacement = value;
            return match;
        }
        
        return null;
    }
    
    private CoderResult unread(ByteBuffer in, int length) {
        ((Buffer) in).position(in.position() - length);
        return CoderResult.OVERFLOW;
    }
    
    /**
     * Lists, in position order, every two-byte code left in the input that has a charMap entry.
     * Mark and reset leave the position unchanged.
     */
    private ArrayList<DecodeMatch> collectMappings(ByteBuffer in)
    {
        ArrayList<DecodeMatch> matches = new ArrayList<DecodeMatch>();
        ((Buffer) in).mark();
        
        while(in.hasRemaining()) {
            int b = ((int)in.get()) & 0xff;
            // Lead bytes are 0x81-0x9F and 0xE0-0xFF, while 0xA0-0xDF stay single. The trail byte
            // is consumed even when unmatched, so it is never read as a new lead byte.
            if ((b >= 0x81) && (b <= 0x9f || b >= 0xe0)) {
                // A lead byte at the very end gets no match and is left to the final chunk.
                if (in.hasRemaining()) {
                    // For example, 0x82 followed by 0xA0 gives keycode 0x82A0.
                    int keycode = (b << 8) | ((int)in.get() & 0xff);
                    DecodeMatch match = lookup((char)keycode);
                    if (match != null) {
                        // Two bytes have been read, so this is the lead byte's index.
                        match.index = in.position() - 2;
                        matches.add(match);
                    }
                }
            }
        }
        
        ((Buffer) in).reset();
        return matches;
    }
    
    @Override
    protected CoderResult decodeLoop(ByteBuffer in, CharBuffer out)
    {
        // Search the buffer for matches, and build arrays
        ArrayList<DecodeMatch> matches = collectMappings(in);
        int i;
        
        // Iterate over ranges, mapping to the output buffer as we go
        for (i = 0; i < matches.size(); ++i) {
            DecodeMatch match = matches.get(i);
            
            int start;
            int len;
            CoderResult result;
            
            // Copy all of the bytes before the mapping
            start = in.position();
            len = match.index - start;
            result = decodeChunk(in, out, len);
            
            // If an OVERFLOW or error occurs, exit
            if (result != CoderResult.UNDERFLOW) {
                // An overflowed chunk has been unread, and the next call rescans from the
                // position, so earlier matches are never repeated.
                return result;
            }
            
            // If the output buffer is out of space
            if (!out.hasRemaining()) {
                return CoderResult.OVERFLOW;
            }
            
            // Copy the mapped character, skipping the keycode
            in.getChar();
            out.put(match.replacement);
        }
        
        // Copy any remaining bytes
        if (in.hasRemaining()) {
            int len = in.remaining();
            CoderResult result = decodeChunk(in, out, len);
            if (result != CoderResult.UNDERFLOW) {
                return result;
            }
        }
        
        return CoderResult.UNDERFLOW;
    }
}
