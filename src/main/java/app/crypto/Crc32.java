/*
 * A CRC-32 checksum that behaves exactly like the JDK's CRC32.
 */
package app.crypto;

public class Crc32 extends java.util.zip.CRC32 {
}
