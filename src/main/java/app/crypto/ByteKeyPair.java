/*
 * Holds a key and an IV as byte arrays; both stay null until assigned.
 */
package app.crypto;

public class ByteKeyPair
{
	public byte[] key=null;
	public byte[] iv=null;
}
