/*
 * Holds an issuer and a subject byte accumulator plus a version number that defaults to 2. Two
 * instances are equal when both accumulators match and the versions are the same.
 */
package app.crypto;

public class IssuerSubjectPair extends BaseValue {
	public ByteAccumulator issuer = new ByteAccumulator();
	public ByteAccumulator subject = new ByteAccumulator();
	public int version = 2;
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	@Override
	public boolean equals(Object b) {
		if (b instanceof IssuerSubjectPair) {

			IssuerSubjectPair ob = (IssuerSubjectPair) b;
			// The other object's accumulators are matched against copies of this object's
			// accumulators.
			return ob.issuer.matches(issuer.copy()) && ob.subject.matches(subject.copy()) && ob.version == version;
		}
		return super.equals(b);
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}
}
