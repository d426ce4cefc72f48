/*
 * Holds a DER object identifier as dotted text: decodeValue builds that text from the content
 * bytes, and writeTo encodes it from oidString.
 */
package app.crypto;

public class ObjectIdNode extends BaseStage {
	public String oidString;
	/** The same text under the names other callers read. */
	public String oid;
	public String value;

	@Override
	public void writeTo(DerNode parent) {
		parent.writeOid(oidString);
	}

	// Decodes base-128 arcs; the first encoded value carries the first two arcs.
	@Override
	public void decodeValue() {
		// Slot 0 stays free so that the first encoded value can later be split into two arcs.
		int[] components = new int[255];
		int remaining = length;
		if (remaining == 0) {
			throw new ProtocolException(446, CurveNameLookup.message(162, 15, 43));
		}
		int index = 0;
		int numComponents = 1;
		while (remaining > 0) {
			int value = 0;
			byte b;
			do {
				b = content[index++];
				// This check runs before each 7-bit shift, so a value can never grow beyond 32
				// bits.
				if ((value & 0xFE000000) != 0) {
					throw new ProtocolException(446, CurveNameLookup.message(177, 40, 80));
				}
				int bits = b & 0xFF;
				// The bytes 0x86 0x48 give (6 << 7) + 0x48 = 840.
				value = (value << 7) + (bits & 0x7F);
				remaining--;
			} while ((b & 0x80) != 0);
			if (numComponents == 255) {
				throw new ProtocolException(446,
						CurveNameLookup.message(217, 32, 72) + "255" + CurveNameLookup
								.message(249, 19, 64));
			}
			components[numComponents++] = value;
		}
		int[] result = new int[numComponents];
		System.arraycopy(components, 0, result, 0, numComponents);
		// A first value of 42 becomes arcs 1 and 2, since 42 / 40 = 1 and 42 % 40 = 2.
		int firstComponent = result[1];
		result[0] = firstComponent / 40;
		result[1] = firstComponent % 40;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < numComponents; i++) {
			// The mask prints each arc as an unsigned number.
			sb.append(4294967295L & result[i]);
			if (i < numComponents - 1) {
				sb.append('.');
			}
		}
		oidString = sb.toString();
		oid = value = oidString;
	}

	public ObjectIdNode() {
		tagNumber = 6;
	}
}
