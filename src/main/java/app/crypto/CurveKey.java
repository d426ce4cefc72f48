/*
 * Holds one elliptic-curve key, identified by an integer type id, and validates or derives its
 * parts. Types 3 to 6 keep raw privateBytes and publicBytes, sized by typeLength and handled by
 * the deriveEd25519, deriveEd448, deriveX25519 and deriveX448 methods. The other types keep a
 * scalar in inputBytes and a point in firstPart and secondPart, computed and checked with
 * CurveMath and the profile from getParams. verify routes to checkPair or checkPoint,
 * derivePublicKey fills the public side from the secret side, and decode and encodePoint convert
 * the point to and from a CardProfile block.
 */
package app.crypto;

public class CurveKey
{
	public static final String typeName0;
	public static final String typeName1;
	public static final String typeName2;
	public static final String typeName3;
	public static final String typeName4;
	public static final String typeName5;
	public static final String typeName6;
	public static final String typeName7;
	public static final String typeName8;
	public static final String typeName9;
	public static final String typeName10;
	public static final byte[] basePoint32;
	public static final byte[] basePoint56;

	static
	{
		// The names are decoded once at class load. idFromName and nameFromId pair them with ids
		// in a non-sequential order, for example typeName9 goes with id 3.
		typeName0 = StringDecoder.decode(0, 19, 78);
		typeName1 = StringDecoder.decode(19, 12, 123);
		typeName2 = StringDecoder.decode(31, 12, 8);
		typeName3 = StringDecoder.decode(43, 11, 1);
		typeName4 = StringDecoder.decode(54, 12, 100);
		typeName5 = StringDecoder.decode(66, 12, 71);
		typeName6 = StringDecoder.decode(78, 12, 108);
		typeName7 = StringDecoder.decode(90, 11, 15);
		typeName8 = StringDecoder.decode(101, 11, 101);
		typeName9 = StringDecoder.decode(112, 11, 10);
		typeName10 = StringDecoder.decode(123, 11, 31);
		// Fixed 32-byte input that deriveX25519 passes to CurveOps.x25519. basePoint56 plays the
		// same role for x448 and is 56 bytes, matching deriveX448's output check.
		basePoint32 = new byte[]{9, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0};
		basePoint56 = new byte[]{5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	}

	/**
	 * For the types in isStandardType, firstPart and secondPart hold the point coordinates and
	 * inputBytes holds the scalar. hasInput and isComplete test exactly these fields.
	 */
	public byte[] firstPart = null;
	public byte[] inputBytes = null;
	/**
	 * Types 3 to 6 use privateBytes and publicBytes instead, with lengths from typeLength.
	 */
	public byte[] privateBytes = null;

	public byte[] publicBytes = null;

	public byte[] secondPart = null;
	/**
	 * Cached profile; getParams refreshes it when its id no longer matches getParamId.
	 */
	public CardProfile params = null;
	/**
	 * Defaults to 0. setTypeName stores -1 for an unknown name, and verify rejects -1.
	 */
	public int typeId = 0;

	public static boolean checkPair(CurveKey key, boolean checkCurve)
	{
		byte[] pub = key.publicBytes;
		byte[] priv = key.privateBytes;
		boolean ok = true;
		// Empty arrays count as absent, and at least one side must be present.
		boolean pubOk = pub != null && pub.length > 0;
		boolean privOk = priv != null && priv.length > 0;
		if (!(pubOk || privOk))
			return false;
		// len is -1 for an unknown type, so any present array then fails the length check.
		int len = key.getLength();
		if (pubOk && pub.length != len)
		{
			ok = false;
		}
		if (privOk)
		{
			if (!(ok && priv.length == len))
			{
				ok = false;
			}
		}
		try
		{
			// Recomputes the public key from the private key into tmp and compares the bytes.
			// Without checkCurve, or with only one side present, only the lengths are checked.
			// Example: an X25519 key with a 32-byte private and public key derives into a 32-byte
			// tmp and passes only if every byte matches.
			if (ok && checkCurve && pubOk && privOk)
			{
				byte[] tmp = new byte[key.getLength()];
				if (key.isEd25519())
				{
					deriveEd25519(priv, tmp);
				}
				else if (key.isEd448())
				{
					deriveEd448(priv, tmp);
				}
				else if (key.isX25519())
				{
					deriveX25519(priv, tmp);
				}
				else if (key.isX448())
				{
					deriveX448(priv, tmp);
				}
				else
				{
					return false;
				}
				ok = CodecUtil.bytesEqual(key.publicBytes, tmp);
			}
		}
		catch (Exception ignore)
		{
			// Derivation errors, such as the length exceptions thrown by the derive methods, are
			// reported as false.
			ok = false;
		}
		return ok;
	}

	public static void deriveX448(byte[] in, byte[] out) throws CryptoException
	{
		// Only the output length is checked. The scalar is handed to CurveOps.x448 as given.
		if (out.length != 56)
		{
			throw new CryptoException(StringDecoder.decode(268, 24, 109));
		}
		CurveOps.x448(in, basePoint56, out);
	}

	public static void deriveX25519(byte[] in, byte[] out) throws CryptoException
	{
		// Only the output length is checked here, as in deriveX448.
		if (out.length != 32)
		{
			throw new CryptoException(StringDecoder.decode(244, 24, 17));
		}
		CurveOps.x25519(in, basePoint32, out);
	}

	public static boolean checkPoint(CurveKey key, boolean checkCurve)
	{
		byte[] a = key.firstPart;
		int a_len = a == null ? 0 : a.length;
		byte[] b = key.secondPart;
		int b_len = b == null ? 0 : b.length;
		byte[] c = key.inputBytes;
		int c_len = c == null ? 0 : c.length;
		// Needs either a scalar or both coordinates. For example, firstPart alone with no
		// inputBytes returns false.
		if (c_len == 0 && (a_len == 0 || b_len == 0))
			return false;
		// Without checkCurve, only presence is checked.
		if (!checkCurve)
			return true;
		CardProfile p = key.getParams();
		BigInt G1 = new BigInt();
		BigInt G2 = new BigInt();
		BigInt prime = new BigInt();
		BigInt scalar1 = new BigInt();
		BigInt scalar2 = new BigInt();
		BigInt buf1 = new BigInt();
		BigInt buf2 = new BigInt();
		BigInt order = new BigInt();
		BigInt k = new BigInt();
		BigInt r1 = new BigInt();
		BigInt r2 = new BigInt();
		try
		{
			// The prime comes from fileAid and the order from keyE as plain byte strings. The
			// curve constants keyA to keyD and the coordinates go through decryptBlock with that
			// prime.
			BigInt.fromBytesRange(p.fileAid, 0, p.fileAid.length, prime);
			BigInt.fromBytesRange(p.keyE, 0, p.keyE.length, order);
			CardProfile.decryptBlock(p.keyA, prime, G1);
			CardProfile.decryptBlock(p.keyB, prime, G2);
			CardProfile.decryptBlock(p.keyC, prime, scalar1);
			CardProfile.decryptBlock(p.keyD, prime, scalar2);
			if (a_len > 0)
			{
				CardProfile.decryptBlock(key.firstPart, prime, r1);
			}
			if (b_len > 0)
			{
				CardProfile.decryptBlock(key.secondPart, prime, r2);
			}
			if (c_len > 0)
			{
				BigInt.fromBytesRange(key.inputBytes, 0, key.inputBytes.length, k);
			}
			boolean pass = false;
			// With both coordinates present, each must be below the prime and satisfy the curve
			// equation. A cipherMode of 24577 selects the prime-curve test; any other value
			// selects the binary-curve test.
			if (a_len > 0 && b_len > 0)
			{
				// both coordinates must be reduced modulo the prime
				boolean ok = p.cipherMode == 24577 ? CurveMath.compareField(r1, prime, prime) == -1
						&& CurveMath.compareField(r2, prime, prime) == -1 : CurveMath.compareField(r1, prime, prime) == -1
						&& CurveMath.compareField(r2, prime, prime) == -1;
				if (!ok)
				{
					return false;
				}
				if (p.cipherMode == 24577)
				{
					pass = CurveMath.isOnPrimeCurve(r1, r2, G1, G2, prime, p.mode);
				}
				else
				{
					pass = CurveMath.isOnBinaryCurve(r1, r2, G1, G2, prime, p.mode);
				}
				if (!pass)
				{
					return false;
				}
			}
			// The scalar must be strictly below the order, so a k equal to the order fails.
			if (c_len > 0)
			{
				pass = BigInt.isGreater(order, k);
				if (!pass)
				{
					return false;
				}
				// When the point is also present, it must equal the point recomputed from k with
				// the same ladder chosen by cipherMode. The two points are compared one coordinate
				// at a time.
				if (a_len > 0 && b_len > 0)
				{
					if (p.cipherMode == 24577)
					{
						CurveMath.ladderStepA(scalar1, scalar2, prime, G1, k, p.mode, buf1, buf2);
						int comp = CurveMath.compareField(r1, buf1, prime);
						if (comp != 0)
						{
							return false;
						}
						comp = CurveMath.compareField(r2, buf2, prime);
						if (comp != 0)
						{
							return false;
						}
					}
					else
					{
						CurveMath.ladderStepB(scalar1, scalar2, G1, G2, prime, k, p.mode, buf1, buf2);
						int comp = CurveMath.compareField(r1, buf1, prime);
						if (comp != 0)
						{
							return false;
						}
						comp = CurveMath.compareField(r2, buf2, prime);
						if (comp != 0)
						{
							return false;
						}
					}
					return true;
				}
			}
			// Reached with only coordinates, where pass is the curve test result, or with only a
			// scalar, where pass is the order test result.
			return pass;
		}
		catch (Exception ex)
		{
			// Any exception from decoding or the curve arithmetic counts as a failure.
			return false;
		}
	}

	public static int typeLength(int typeId)
	{
		// Gives the byte length for each type id. Ids outside 0 to 10 return -1, which getLength
		// passes on to checkPair.
		if (typeId == 0)
		{
			return 32;
		}
		else if (typeId == 1)
		{
			return 48;
		}
		else if (typeId == 2)
		{
			return 66;
		}
		else if (typeId == 3)
		{
			return 32;
		}
		else if (typeId == 4)
		{
			return 57;
		}
		else if (typeId == 5)
		{
			return 32;
		}
		else if (typeId == 6)
		{
			return 56;
		}
		else if (typeId == 10)
		{
			return 32;
		}
		else if (typeId == 9)
		{
			return 28;
		}
		else if (typeId == 8)
		{
			return 24;
		}
		else if (typeId == 7)
		{
			return 20;
		}
		return -1;
	}

	public static void computePublicPoint(CurveKey key) throws CryptoException
	{
		// For the standard types this is called for, hasInput requires inputBytes, so the method
		// throws before doing any arithmetic.
		if (!key.hasInput())
		{
			throw new CryptoException(StringDecoder.decode(175, 15, 49));
		}
		CardProfile p = key.getParams();
		BigInt G1 = new BigInt();
		BigInt G2 = new BigInt();
		BigInt prime = new BigInt();
		BigInt scalar1 = new BigInt();
		BigInt scalar2 = new BigInt();
		BigInt buf1 = new BigInt();
		BigInt buf2 = new BigInt();
		BigInt k = new BigInt();
		BigInt.fromBytesRange(p.fileAid, 0, p.fileAid.length, prime);
		CardProfile.decryptBlock(p.keyA, prime, G1);
		CardProfile.decryptBlock(p.keyB, prime, G2);
		CardProfile.decryptBlock(p.keyC, prime, scalar1);
		CardProfile.decryptBlock(p.keyD, prime, scalar2);
		BigInt.fromBytesRange(key.inputBytes, 0, key.inputBytes.length, k);
		int len;
		// The output length depends on cipherMode. For 24577 it is the prime's bit length rounded
		// up to bytes; otherwise one bit less is used before rounding. Example: a 233-bit prime
		// gives (233+7)>>>3 = 30 bytes in the first case and (233+6)>>>3 = 29 in the second, while
		// a 256-bit prime gives 32 either way.
		if (p.cipherMode == 24577)
		{
			len = CardProfile.bitLength(p.fileAid) + 7 >>> 3;
			CurveMath.ladderStepA(scalar1, scalar2, prime, G1, k, p.mode, buf1, buf2);
		}
		else
		{
			len = CardProfile.bitLength(p.fileAid) + 7 - 1 >>> 3;
			CurveMath.ladderStepB(scalar1, scalar2, G1, G2, prime, k, p.mode, buf1, buf2);
		}
		// Both coordinates get the same fixed length len, replacing any earlier point.
		key.firstPart = CurveMath.toBytesFixed(buf1, len);
		key.secondPart = CurveMath.toBytesFixed(buf2, len);
	}

	public static void deriveEd25519(byte[] in, byte[] out) throws CryptoException
	{
		// The seed and the output must both be 32 bytes.
		if (in.length != 32 || out.length != 32)
		{
			throw new CryptoException(StringDecoder.decode(214, 24, 117));
		}
		Quad point = new Quad();
		// The seed is hashed by the digest that CryptoFactory returns for the decoded name.
		byte[] privKey = CryptoFactory.create(StringDecoder.decode(238, 6, 29)).hashKey(in, 0, in.length);
		// clamp the hashed scalar
		privKey[0] = (byte) (privKey[0] & 248);
		// Byte 0 loses its low three bits, and byte 31 keeps its low six bits with bit 6 set.
		// Example: 0xFF becomes 0xF8 in byte 0 and 0x7F in byte 31.
		privKey[31] = (byte) (privKey[31] & 63 | 64);
		CurveOps.scalarFromHash(point, privKey);
		CurveOps.encodeNonce(out, point);
	}

	// pads with leading zeros or strips leading zero bytes to reach len
	public static byte[] resizeKey(byte[] key, int len)
	{
		// A null key or a key of exactly len bytes comes back as the same reference.
		if (key == null || key.length == len)
		{
			return key;
		}
		else if (key.length < len)
		{
			ByteArrayBuffer out = new ByteArrayBuffer();
			// Prepends zeros until the total reaches len. Example: a 30-byte key with len 32 gets
			// two leading zero bytes.
			while (out.count + key.length < len)
			{
				out.write((byte) 0);
			}
			out.writeBytes(key);
			return out.toByteArray();
		}
		else
		{
			// Only leading zero bytes are stripped, so a longer key that starts with a non-zero
			// byte comes back longer than len. Example: 00 00 AB with len 2 becomes 00 AB.
			while (key.length > 0 && key[0] == 0 && key.length > len)
			{
				key = CryptoFactory.stripFirstByte(key);
			}
		}
		return key;
	}

	public static int idFromName(String name)
	{
		// name must be non-null. Unknown names give -1, and the ids here match the ones nameFromId
		// uses.
		if (name.equals(typeName0))
		{
			return 0;
		}
		else if (name.equals(typeName1))
		{
			return 1;
		}
		else if (name.equals(typeName2))
		{
			return 2;
		}
		else if (name.equals(typeName9))
		{
			return 3;
		}
		else if (name.equals(typeName10))
		{
			return 4;
		}
		else if (name.equals(typeName7))
		{
			return 5;
		}
		else if (name.equals(typeName8))
		{
			return 6;
		}
		else if (name.equals(typeName6))
		{
			return 10;
		}
		else if (name.equals(typeName5))
		{
			return 9;
		}
		else if (name.equals(typeName4))
		{
			return 8;
		}
		else if (name.equals(typeName3))
		{
			return 7;
		}
		return -1;
	}

	public static String nameFromId(int typeId)
	{
		// Unknown ids give an empty string rather than null.
		if (typeId == 0)
		{
			return typeName0;
		}
		else if (typeId == 1)
		{
			return typeName1;
		}
		else if (typeId == 2)
		{
			return typeName2;
		}
		else if (typeId == 3)
		{
			return typeName9;
		}
		else if (typeId == 4)
		{
			return typeName10;
		}
		else if (typeId == 5)
		{
			return typeName7;
		}
		else if (typeId == 6)
		{
			return typeName8;
		}
		else if (typeId == 10)
		{
			return typeName6;
		}
		else if (typeId == 9)
		{
			return typeName5;
		}
		else if (typeId == 8)
		{
			return typeName4;
		}
		else if (typeId == 7)
		{
			return typeName3;
		}
		return "";
	}

	public static void deriveEd448(byte[] in, byte[] out) throws CryptoException
	{
		// The seed and the output must both be 57 bytes.
		if (in.length != 57 || out.length != 57)
		{
			throw new CryptoException(StringDecoder.decode(190, 24, 11));
		}
		CompressedPoint point = new CompressedPoint();
		int[] scalar = new int[14];
		Shake256Digest c = new Shake256Digest();
		// Asks for 912 bits, which is 114 bytes, of output before hashing the 57-byte seed.
		c.lengthBits = 912;
		byte[] privKey = c.hashKey(in, 0, 57);
		// clamp the hashed scalar
		privKey[0] &= 252;
		// Byte 0 loses its low two bits and byte 55 gets its top bit set. Example: 0x00 in byte 55
		// becomes 0x80.
		privKey[55] |= 128;
		// The clamped hash is read into the 14-word scalar that multiplyBase then uses.
		CurveOps.decodeField(scalar, privKey);
		CurveOps.multiplyBase(point, scalar);
		CurveOps.encodeCompressed(out, point);
	}

	/**
	 * Id -1 always fails. Types 3 to 6 go through checkPair, all others through checkPoint.
	 */
	public boolean verify(boolean input)
	{
		if (typeId == -1)
			return false;
		// input is passed on as checkCurve. Any exception yields false instead of propagating.
		try
		{
			if (isPairedType() || isLongKey())
			{
				return checkPair(this, input);
			}
			return checkPoint(this, input);
		}
		catch (Exception ex)
		{
			return false;
		}
	}

	public CardProfile getParams()
	{
		int typeId = getParamId();
		// Refetches when nothing is cached or the cached profile reports a different id, so a
		// changed typeId takes effect on the next call.
		if (params == null || params.findProfile() != typeId)
		{
			params = (CardProfile) CardProfile.profiles.get(typeId);
		}
		return params;
	}

	public boolean isPairedType()
	{
		return typeId == 3 || typeId == 5;
	}

	public boolean isStandardType()
	{
		// Leaves out ids 3 to 6, which use byte-string keys instead of coordinates.
		return typeId == 0 || typeId == 1 || typeId == 2 || typeId == 10 || typeId == 9 || typeId == 8 || typeId == 7;
	}

	public boolean isComplete()
	{
		boolean complete = true;
		// Complete means the public side is present: publicBytes for types 3 to 6, or both
		// coordinates otherwise.
		if (isPairedType() || isLongKey())
		{
			if (publicBytes == null || publicBytes.length <= 0)
			{
				complete = false;
			}
		}
		else
		{
			if (firstPart == null || secondPart == null || firstPart.length <= 0 || secondPart.length <= 0)
			{
				complete = false;
			}
		}
		return complete;
	}

	public boolean hasSeed()
	{
		return isEd25519() || isEd448();
	}

	public boolean isEd448()
	{
		return typeId == 4;
	}

	public boolean hasInput()
	{
		boolean hasInput = true;
		// Looks at privateBytes for types 3 to 6 and at inputBytes otherwise. Empty arrays count
		// as missing.
		if (isPairedType() || isLongKey())
		{
			if (privateBytes == null || privateBytes.length <= 0)
			{
				hasInput = false;
			}
		}
		else
		{
			if (inputBytes == null || inputBytes.length <= 0)
			{
				hasInput = false;
			}
		}
		return hasInput;
	}

	public void reset()
	{
		inputBytes = null;
		firstPart = null;
		secondPart = null;
		publicBytes = null;
		privateBytes = null;
		params = null;
		// typeId goes back to 0, not -1, so a reset key is again of type 0.
		typeId = 0;
	}

	public boolean isX448()
	{
		return typeId == 6;
	}

	// maps the key type to its parameter profile index
	public int getParamId()
	{
		switch (typeId)
		{
			case 0:
				return 0;
			case 1:
				return 1;
			case 2:
				return 2;
			case 3:
				return 3;
			// Types 3 and 5 share profile 3, and types 4 and 6 share profile 4.
			case 5:
				return 3;
			case 4:
				return 4;
			case 6:
				return 4;
			case 7:
				return 7;
			// From type 8 up, profile indices differ from type ids; for example, type 8 uses
			// profile 10.
			case 8:
				return 10;
			case 9:
				return 12;
			case 10:
				return 14;
			// Unknown types give -1, which getParams then uses as the profile lookup key.
			default:
				return -1;
		}
	}

	public void derivePublicKey()
	{
		// Does nothing when the secret side is missing or the public side is already set, so
		// existing public data is never recomputed.
		if (!hasInput() || isComplete())
			return;
		try
		{
			if (isStandardType())
			{
				computePublicPoint(this);
			}
			else
			{
				// Sized from typeLength so it matches the output length each derive method checks.
				publicBytes = new byte[getLength()];
				if (isEd25519())
				{
					deriveEd25519(privateBytes, publicBytes);
				}
				else if (isEd448())
				{
					deriveEd448(privateBytes, publicBytes);
				}
				else if (isX25519())
				{
					deriveX25519(privateBytes, publicBytes);
				}
				else if (isX448())
				{
					deriveX448(privateBytes, publicBytes);
				}
			}
		}
		catch (CryptoException e)
		{
			// A CryptoException, such as one for a wrong seed length, surfaces as an unchecked
			// ProtocolException.
			throw new ProtocolException(e);
		}
	}

	public void setTypeName(String name)
	{
		typeId = idFromName(name);
	}

	public void copyFrom(CurveKey src, boolean secret)
	{
		typeId = src.typeId;
		// params is the same object as src.params, not a new one.
		params = src.params;
		if (src.publicBytes != null)
		{
			publicBytes = CodecUtil.copyBytes(src.publicBytes);
		}
		else
		{
			publicBytes = null;
		}
		if (src.firstPart != null)
		{
			firstPart = CodecUtil.copyBytes(src.firstPart);
		}
		else
		{
			firstPart = null;
		}
		if (src.secondPart != null)
		{
			secondPart = CodecUtil.copyBytes(src.secondPart);
		}
		else
		{
			secondPart = null;
		}
		// The secret parts are taken only when secret is true. Otherwise they are cleared, so the
		// copy holds public data only.
		if (secret && src.inputBytes != null)
		{
			inputBytes = CodecUtil.copyBytes(src.inputBytes);
		}
		else
		{
			inputBytes = null;
		}
		if (secret && src.privateBytes != null)
		{
			privateBytes = CodecUtil.copyBytes(src.privateBytes);
		}
		else
		{
			privateBytes = null;
		}
	}

	public void decode(byte[] block)
	{
		int len = block.length;
		CardProfile p = getParams();
		int blockLen = p.getBlockLength();
		// The single-element arrays act as out-parameters. firstPart and secondPart take whatever
		// decodePoint leaves in slot 0.
		byte[][] xOut = new byte[1][];
		byte[][] yOut = new byte[1][];
		xOut[0] = new byte[blockLen];
		yOut[0] = new byte[blockLen];
		try
		{
			CardProfile.decodePoint(block, 0, len, p, xOut, yOut);
			firstPart = xOut[0];
			secondPart = yOut[0];
		}
		catch (Exception ex)
		{
			// Decoding errors are rethrown wrapped in a ProtocolException.
			throw new ProtocolException(ex);
		}
	}

	public byte[] encodePoint(boolean compress)
	{
		try
		{
			CardProfile p = getParams();
			int blockLen = p.getBlockLength();
			// The coordinates are resized to the profile's block length and stored back before
			// encoding, so this call also changes firstPart and secondPart.
			firstPart = resizeKey(firstPart, blockLen);
			secondPart = resizeKey(secondPart, blockLen);
			return CardProfile.encodePoint(firstPart, secondPart, p, compress, false);
		}
		catch (Exception ex)
		{
			throw new ProtocolException(ex);
		}
	}

	public boolean isEd25519()
	{
		return typeId == 3;
	}

	public boolean isLongKey()
	{
		return typeId == 4 || typeId == 6;
	}

	public int getLength()
	{
		return typeLength(typeId);
	}

	public boolean isX25519()
	{
		return typeId == 5;
	}

	public String getTypeName()
	{
		return nameFromId(typeId);
	}
}
