/*
 * Holds two 16-element int arrays, m and k, zero-filled at creation.
 */
package app.crypto;

public class WordPair
{
	public int m[] = new int[16];
	public int k[] = new int[16];

	public WordPair()
	{
	}
}
