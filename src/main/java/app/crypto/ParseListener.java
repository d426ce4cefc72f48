/*
 * Callback interface with one method for parsed header fields and one for the body; several values
 * arrive as arrays.
 */
package app.crypto;

public interface ParseListener
{
	public void onHeader(String senderIp, String localIp, String localPort, int[] uidAndFlags, String[] refs, String[] replyToValues, String[] recipients);
	public void onBody(String body, byte[] messageBytes, String type, String disposition, String originalType, boolean[] hasAttachments);
}
