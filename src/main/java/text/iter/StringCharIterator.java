/*
 * Moves a cursor over a string's chars in both directions. next reads at the cursor and then
 * advances it, and previous steps back and then reads, so the two calls undo each other.
 */
package text.iter;

import text.CharIterator;
import text.CharSource;
import text.StringCharSource;

/**
 * CharIterator implementation for string.
 * コンストラクター引数の文字列をもとに文書内の文字(char)を
 * 前後方向に走査するクラス。
 */
public class StringCharIterator extends CharIterator
{
	private CharSource source;

	/**
	 * Cursor position from 0 to length; at length, next returns -1.
	 */
	private int index;

	public StringCharIterator( String text )
	{
		if ( text == null ) {
			throw new IllegalArgumentException();
		}
		this.source = new StringCharSource( text );
		this.index = 0;
	}

	@Override
	public Object clone()
	{
		try {
			return super.clone();
		} catch ( CloneNotSupportedException cnse ) {
			return null;
		}
	}

	@Override
	public int getEndIndex()
	{
		return this.source.length();
	}

	@Override
	public int next()
	{
		if ( this.index < this.source.length() ) {
			return this.source.charAt( this.index++ );
		} else {
			return -1;
		}
	}

	@Override
	public int getIndex()
	{
		return this.index;
	}

	/**
	 * For "ab" with the index at 2, this returns 'b' and leaves the index at 1.
	 */
	@Override
	public int previous()
	{
		if ( this.index > 0 ) {
			return this.source.charAt( --this.index );
		} else {
			return -1;
		}
	}

	/**
	 * Allows the position to equal the length, which places the cursor after the last char.
	 */
	@Override
	public void setIndex( int position )
	{
		if ( position < 0 || position > this.source.length() ) {
			throw new IndexOutOfBoundsException();
		}
		this.index = position;
	}
}
