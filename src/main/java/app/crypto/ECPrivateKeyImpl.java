/*
 * EC private key that holds the private scalar together with ecdsaR and ecdsaS values, the curve
 * parameters and a curve oid. getEncoded packs the three numbers into a CurveKey and returns the
 * KeyEncoder output.
 */
package app.crypto;

import java.math.BigInteger;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECParameterSpec;

public class ECPrivateKeyImpl implements ECPrivateKey {

	public BigInteger keyValue = null;
	public BigInteger ecdsaR = null;
	public BigInteger ecdsaS = null;
	public ECParameterSpec params;
	public String oid;

	public ECPrivateKeyImpl(BigInteger d,
			BigInteger r, BigInteger s,
			ECParameterSpec params, String oid) {
		super();
		this.keyValue = d;
		this.ecdsaR = r;
		this.ecdsaS = s;
		this.params = params;
		this.oid = oid;
	}

	public String getAlgorithm() {
		return StoreCertificate.KEY_TYPE_THREE;
	}

	public ECParameterSpec getParams() {
		return params;
	}

	/**
	 * ECPrivateKey's getS means the private scalar, so this returns keyValue and not ecdsaS.
	 */
	public BigInteger getS() {
		return keyValue;
	}

	public String getFormat() {
		return "";
	}

	public byte[] getEncoded() {
		KeyEncoder keyEncoder = new KeyEncoder();
		keyEncoder.material = new CurveKey();
		keyEncoder.material.setTypeName(oid);

		// Each value's toByteArray output is passed through resizeKey with the length the material
		// reports after its type name is set to oid.
		keyEncoder.material.inputBytes =
				CurveKey.resizeKey(keyValue.toByteArray(),
						keyEncoder.material.getLength());

		keyEncoder.material.firstPart = CurveKey.resizeKey(ecdsaR.
				toByteArray(), keyEncoder.material.getLength());
		keyEncoder.material.secondPart = CurveKey.resizeKey(ecdsaS.
				toByteArray(), keyEncoder.material.getLength());

		return keyEncoder.encode();
	}
}
