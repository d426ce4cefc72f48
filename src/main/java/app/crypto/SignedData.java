/*
 * Parses and writes a PKCS#7 SignedData SEQUENCE. parseContent reads the fields in order, peeks
 * once at the next tag to decide whether the optional [0] certificates and [1] crls are present,
 * and returns early at any incomplete field. writeTo always emits version 1 and writes the
 * optional parts only when they are marked present.
 */
package app.crypto;

/** PKCS#7 SignedData: version, digestAlgorithms, contentInfo, [0] certificates, [1] crls, signerInfos. */
public class SignedData extends BaseStage {
	public IntegerField version = new IntegerField();
	public SetElement digestAlgorithms = new SetElement();
	public ContentInfo contentInfo = new ContentInfo();
	public ContextSetElement certificates = new ContextSetElement();
	public ContextRawElement crls = new ContextRawElement();
	public ListSequence signerInfos = new ListSequence();
	/**
	 * These flags keep the presence peek from being repeated on later parseContent calls.
	 */
	public boolean certificatesChecked = false;
	public boolean crlsChecked = false;

	@Override
	public void writeTo(DerNode parent) {
		DerNode node = new DerNode();
		version.value = 1;
		node.writeIntTagged(1, version.tagNumber);
		digestAlgorithms.writeTo(node);
		contentInfo.writeTo(node);
		if (certificates.present) {
			certificates.tagNumber = 0xA0;
			certificates.writeTo(node);
		}
		if (crls.present) {
			crls.tagNumber = 0xA1;
			// crls is written from its raw content under tag 0xA1 instead of through its own
			// writeTo.
			node.writeTagged(crls.content, crls.tagNumber);
		}
		signerInfos.writeTo(node);
		node.wrapTag = tagNumber;
		parent.appendEncoded(node.encode());
	}

	@Override
	public int parseContent(byte[] data, int pos) {
		pos = version.parse(data, pos);
		if (!version.complete) {
			return pos;
		}
		pos = digestAlgorithms.parse(data, pos);
		if (!digestAlgorithms.complete) {
			return pos;
		}
		pos = contentInfo.parse(data, pos);
		if (!contentInfo.complete) {
			return pos;
		}
		if (!certificatesChecked) {
			// At the end of data the check stays pending, and parsing stops before signerInfos.
			if (pos >= data.length) {
				return pos;
			}
			// 160 is 0xA0, the [0] constructed tag of certificates.
			if ((data[pos] & 0xFF) == 160) {
				certificates.present = true;
			} else {
				certificates.present = false;
			}
			certificatesChecked = true;
		}
		if (certificates.present) {
			pos = certificates.parse(data, pos);
			if (!certificates.complete) {
				return pos;
			}
		}
		if (!crlsChecked) {
			if (pos >= data.length) {
				return pos;
			}
			// 161 is 0xA1, the [1] constructed tag of crls.
			if ((data[pos] & 0xFF) == 161) {
				crls.present = true;
			} else {
				crls.present = false;
			}
			crlsChecked = true;
		}
		if (crls.present) {
			pos = crls.parse(data, pos);
			if (!crls.complete) {
				return pos;
			}
		}
		pos = signerInfos.parse(data, pos);
		if (!signerInfos.complete) {
			return pos;
		}
		return finishParse(data, pos);
	}

	public SignedData(ContextMarker context) {
		contentInfo = new ContentInfo(context);
		tagNumber = 48;
		certificates.tagNumber = 0xA0;
		crls.present = false;
	}

	public SignedData() {
		tagNumber = 48;
		certificates.tagNumber = 0xA0;
		crls.present = false;
	}
}
