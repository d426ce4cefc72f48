/*
 * A pair of start and end times that are encoded together under one tag and parsed one after the
 * other.
 */
package app.crypto;

public class ValidityPeriod extends BaseStage {
	public TimeValue notBefore = new TimeValue();
	public TimeValue notAfter = new TimeValue();
	
	public ValidityPeriod() {
		this.tag = 48;
	}
	
	@Override
	public void writeTo(DerNode out) {
		DerNode to = new DerNode();
		
		// Each time is written straight from its own text and tag; the TimeValue writeTo is not
		// called.
		to.writeTagged(TextConversions.toBytesDefault(notBefore.timeText), notBefore.tag);
		to.writeTagged(TextConversions.toBytesDefault(notAfter.timeText), notAfter.tag);
		to.wrapTag = tag;
		out.appendEncoded(to.encode());
	}
	
	@Override
	public int parseLength(byte[] a, int i) {
		
		// Parsing stops at the first incomplete time and returns the index reached, without
		// calling parseRest.
		i = notBefore.parseAt(a, i);
		if (!notBefore.complete)
			return i;
		
		i = notAfter.parseAt(a, i);
		if (!notAfter.complete)
			return i;
		
		return parseRest(a, i);
	}
}
