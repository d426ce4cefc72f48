package app.crypto;

import java.math.BigInteger;
import java.util.Hashtable;

/**
 * تحفظ المعلمات المطلوبة لكل مرحلة (1-4) مع خصائص إضافية
 */
public class HandshakeState {
    // المرحلة الحالية (0-4)
    public int phase;
    
    // معلمات RSA (للمرحلة 1)
    public RsaPrivateKeyParams rsaParams;
    
    // معلمات Diffie-Hellman (للمرحلة 2)
    public DhParams dhParams;
    
    // معلمات إضافية (للمرحلة 3)
    public CurveKey phase3Value;
    
    // معلمات إضافية (للمرحلة 4)
    public CurveKey phase4Value;
    
    // خصائص إضافية
    public Hashtable attributes;

    /**
     * إنشاء حالة جديدة بقيم افتراضية
     */
    public HandshakeState() {
        // attributes must exist before reset(), which clears it. The other holders are replaced
        // again by reset().
        this.rsaParams = new RsaPrivateKeyParams();
        this.dhParams = new DhParams();
        this.phase3Value = new CurveKey();
        this.phase4Value = new CurveKey();
        this.attributes = new Hashtable();
        this.reset();
    }

    /**
     * إعادة تعيين الحالة (للبدء من جديد)
     */
    public void reset() {
        this.phase = 0;
        // Fresh holders are created rather than cleared in place, so copies handed out earlier
        // keep their arrays.
        this.rsaParams = new RsaPrivateKeyParams();
        this.dhParams = new DhParams();
        this.phase3Value = new CurveKey();
        this.phase4Value = new CurveKey();
        this.attributes.clear();
    }

    /**
     * التحقق من وجود المعلمات المطلوبة للمرحلة الحالية
     * @return true إذا كانت لدينا جميع المعلمات اللازمة
     */
    public boolean hasRequiredData() {
        switch (this.phase) {
            case 1: // RSA phase
                // RSA needs a modulus plus either a private exponent or all four of p, q, dP and
                // dQ. publicExponent and crtCoefficient are not checked here.
                return this.rsaParams.modulus != null && this.rsaParams.modulus.length > 0 &&
                       (this.rsaParams.privateExponent != null && this.rsaParams.privateExponent.length > 0 ||
                        this.rsaParams.primeP != null && this.rsaParams.primeP.length > 0 && 
                        this.rsaParams.primeQ != null && this.rsaParams.primeQ.length > 0 &&
                        this.rsaParams.primeExponentP != null && this.rsaParams.primeExponentP.length > 0 &&
                        this.rsaParams.primeExponentQ != null && this.rsaParams.primeExponentQ.length > 0);
            
            // publicValue is not required, because completeDhParams can derive it from the private
            // value.
            case 2: // DH phase
                return this.dhParams.prime != null && this.dhParams.prime.length > 0 &&
                       this.dhParams.subprime != null && this.dhParams.subprime.length > 0 &&
                       this.dhParams.generator != null && this.dhParams.generator.length > 0 &&
                       this.dhParams.privateValue != null && this.dhParams.privateValue.length > 0;
            
            case 3: // Phase 3
                return this.phase3Value.inputBytes != null && this.phase3Value.inputBytes.length > 0;
            
            case 4: // Phase 4
                return this.phase4Value.privateBytes != null && this.phase4Value.privateBytes.length > 0;
            
            // Phase 0 or any value outside 1 to 4 counts as incomplete, so every getter throws
            // 288.
            default:
                return false;
        }
    }

    /**
     * التحقق من أن المرحلة الحالية هي مرحلة RSA (1)
     */
    public boolean isPhase1() {
        return this.phase == 1;
    }

    /**
     * التحقق من أن المرحلة الحالية هي مرحلة DH (2)
     */
    public boolean isPhase2() {
        return this.phase == 2;
    }

    /**
     * التحقق من أن المرحلة الحالية هي 3
     */
    public boolean isPhase3() {
        return this.phase == 3;
    }

    /**
     * التحقق من أن المرحلة الحالية هي 4
     */
    public boolean isPhase4() {
        return this.phase == 4;
    }

    /**
     * الحصول على معلمات RSA مع حساب قيم CRT الناقصة
     * @return مستنسخ من معلمات RSA
     */
    public RsaPrivateKeyParams getRsaParams() {
        // Wrong phase and incomplete data both raise code 288. Failures while filling in values
        // raise 280.
        if (this.phase != 1) {
            throw new ProtocolException(288, CurveNameLookup.decodeMessage(20202, 54, 108));
        }

        if (!this.hasRequiredData()) {
            throw new ProtocolException(288, CurveNameLookup.decodeMessage(20165, 37, 34));
        }

        // Shallow copy: the byte arrays are shared with the stored parameters, so writing into
        // them changes this state.
        RsaPrivateKeyParams copy = new RsaPrivateKeyParams();
        copy.publicExponent = this.rsaParams.publicExponent;
        copy.modulus = this.rsaParams.modulus;
        copy.primeP = this.rsaParams.primeP;
        copy.primeQ = this.rsaParams.primeQ;
        copy.primeExponentP = this.rsaParams.primeExponentP;
        copy.primeExponentQ = this.rsaParams.primeExponentQ;
        copy.crtCoefficient = this.rsaParams.crtCoefficient;
        copy.privateExponent = this.rsaParams.privateExponent;

        // حساب المعلمات الناقصة إذا لزم
        if (copy.modulus == null) {
            throw new ProtocolException(280, CurveNameLookup.decodeMessage(20800, 34, 72));
        }

        if (copy.publicExponent == null && copy.privateExponent == null) {
            throw new ProtocolException(280, CurveNameLookup.decodeMessage(20834, 51, 78));
        }

        // CRT values are derived only when d, e, p and q are all present. Example: d=7, p=5, q=11
        // gives dP = 7 mod 4 = 3, dQ = 7 mod 10 = 7, and qInv = 11⁻¹ mod 5 = 1.
        if (copy.privateExponent != null && copy.publicExponent != null && copy.primeP != null && copy.primeQ != null) {
            try {
                // Inputs are read as unsigned big-endian. toByteArray may add a leading zero byte
                // to keep the result positive.
                BigInteger d = new BigInteger(1, copy.privateExponent);
                BigInteger p = new BigInteger(1, copy.primeP);
                BigInteger q = new BigInteger(1, copy.primeQ);

                if (copy.primeExponentP == null) {
                    copy.primeExponentP = d.mod(p.subtract(BigInteger.ONE)).toByteArray();
                }

                if (copy.primeExponentQ == null) {
                    copy.primeExponentQ = d.mod(q.subtract(BigInteger.ONE)).toByteArray();
                }

                if (copy.crtCoefficient == null) {
                    // modInverse throws when q has no inverse mod p, for example when p equals q.
                    // This is reported as 280.
                    copy.crtCoefficient = q.modInverse(p).toByteArray();
                }
            } catch (Exception e) {
                throw new ProtocolException(280, CurveNameLookup.decodeMessage(20885, 32, 10));
            }
        }

        return copy;
    }

    /**
     * الحصول على معلمات DH بعد إكمالها
     * @return مستنسخ من معلمات DH
     */
    public DhParams getDhParams() {
        if (this.phase != 2) {
            throw new ProtocolException(288, CurveNameLookup.decodeMessage(20398, 54, 68));
        }

        if (!this.hasRequiredData()) {
            throw new ProtocolException(288, CurveNameLookup.decodeMessage(20361, 37, 56));
        }

        DhParams copy = new DhParams();
        // Completion is stored back into the state, so a derived publicValue persists. The
        // returned copy shares its arrays.
        this.dhParams = this.completeDhParams(this.dhParams);
        copy.prime = this.dhParams.prime;
        copy.subprime = this.dhParams.subprime;
        copy.generator = this.dhParams.generator;
        copy.publicValue = this.dhParams.publicValue;
        copy.privateValue = this.dhParams.privateValue;
        return copy;
    }

    /**
     * إكمال معلمات DH إذا لزم
     * @param params المعلمات الحالية
     * @return المعلمات المكتملة
     */
    public final DhParams completeDhParams(DhParams params) {
        // prime and subprime are read from the stored parameters, and generator from the argument.
        // getDhParams passes the stored object, so they are the same.
        if (this.dhParams.prime == null || this.dhParams.subprime == null || params.generator == null) {
            throw new ProtocolException(280, CurveNameLookup.decodeMessage(20917, 47, 62));
        }

        if (params.publicValue == null && params.privateValue == null) {
            throw new ProtocolException(280, CurveNameLookup.decodeMessage(20964, 51, 93));
        }

        // The public value is derived as g^x mod p. Example: g=2, x=5, p=23 gives 32 mod 23 = 9.
        // privateValue is non-null here because of the check above.
        if (params.publicValue == null) {
            BigInteger g = new BigInteger(1, params.generator);
            BigInteger p = new BigInteger(1, params.prime);
            params.publicValue = g.modPow(new BigInteger(1, params.privateValue), p).toByteArray();
        }

        return params;
    }

    /**
     * الحصول على قيمة المرحلة 3
     * @return مستنسخ من قيمة المرحلة 3
     */
    public CurveKey getPhase3Value() {
        if (this.phase != 3) {
            throw new ProtocolException(288, CurveNameLookup.decodeMessage(20549, 58, 24));
        }

        if (!this.hasRequiredData()) {
            throw new ProtocolException(288, CurveNameLookup.decodeMessage(20510, 39, 42));
        }

        // Only these five fields are carried over. publicBytes and privateBytes are left unset in
        // the copy.
        CurveKey copy = new CurveKey();
        copy.typeId = this.phase3Value.typeId;
        copy.params = this.phase3Value.params;
        copy.firstPart = this.phase3Value.firstPart;
        copy.secondPart = this.phase3Value.secondPart;
        copy.inputBytes = this.phase3Value.inputBytes;
        return copy;
    }

    /**
     * الحصول على قيمة المرحلة 4
     * @return مستنسخ من قيمة المرحلة 4
     */
    public CurveKey getPhase4Value() {
        if (this.phase != 4) {
            throw new ProtocolException(288, CurveNameLookup.decodeMessage(20742, 58, 100));
        }

        // Readiness here is decided by CurveKey.hasInput, not by hasRequiredData.
        if (!this.phase4Value.hasInput()) {
            throw new ProtocolException(288, CurveNameLookup.decodeMessage(20703, 39, 39));
        }

        CurveKey copy = new CurveKey();
        copy.typeId = this.phase4Value.typeId;
        copy.params = this.phase4Value.params;
        copy.publicBytes = this.phase4Value.publicBytes;
        copy.privateBytes = this.phase4Value.privateBytes;
        return copy;
    }

    /**
     * الحصول على خاصية معينة
     * @return قيمة الخاصية أو سلسلة فارغة إذا لم تكن موجودة
     */
    public String getAttribute() {
        // A missing key yields an empty string. A stored value that is not a String throws
        // ClassCastException.
        if (!this.attributes.containsKey(CurveNameLookup.decodeMessage(21015, 12, 77))) {
            return "";
        }
        return (String)this.attributes.get(CurveNameLookup.decodeMessage(21027, 12, 112));
    }

}
