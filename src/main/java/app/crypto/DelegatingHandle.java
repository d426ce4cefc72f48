/*
 * Forwards RSA key binding, padding, unpadding, verification and key clearing to the wrapped
 * handle. It casts the handle to NativeHandle when ClientContext.strictMode is set and to
 * RsaEngine otherwise. The flag is read again on every call, so the handle's real type must match
 * the mode at call time or the cast throws ClassCastException.
 */
package app.crypto;

public class DelegatingHandle {
    public Handle handle = null;

    /**
     * The mode argument is not stored.
     */
    public DelegatingHandle(Handle handle, int mode) {
        this.handle = handle;
    }

    /**
     * The size comes from CryptoFactory.sizeOf, and its checked CryptoException is wrapped in an
     * unchecked CodecException.
     */
    public int count() {
        int result = 0;
        try {
            result = CryptoFactory.sizeOf(handle);
        }
        catch (CryptoException ex) {
            throw new CodecException(ex);
        }
        return result;
    }

    public void bind(Binding binding) throws CryptoException {
        if (ClientContext.strictMode) {
            ((NativeHandle) handle).initKey(binding);
        }
        else {
            ((RsaEngine) handle).initKey(binding);
        }
    }

    public boolean verify(byte[] clearText, String secret, byte[] crypto, boolean forPrivateKey, int mode, boolean flag) throws CryptoException {
        if (ClientContext.strictMode) {
            return ((NativeHandle) handle).verify(clearText, secret, crypto, forPrivateKey);
        }
        else {
            // The RSA path passes secret a second time as the fifth argument and also takes mode
            // and flag, which the native path ignores.
            return ((RsaEngine) handle).verifyPkcs1(clearText, secret, crypto, forPrivateKey, secret, mode, flag);
        }
    }

    public byte[] decrypt(byte[] data, boolean oaep, byte[] label, Object digest, String mgfName) throws CryptoException {
        byte[] crypto = null;
        if (ClientContext.strictMode) {
            crypto = ((NativeHandle) handle).unpad(data, oaep, label, digest, mgfName);
        }
        else {
            crypto = ((RsaEngine) handle).unpad(data, oaep, label, digest, mgfName);
        }
        return crypto;
    }

    /**
     * Drops references to the key material held by the handle: key and params on the native path,
     * or modulus, both exponents and the CRT values p, q, qInv, dP and dQ on the RSA path.
     */
    public void reset() {
        if (ClientContext.strictMode) {
            NativeHandle nativeHandle = (NativeHandle) handle;
            nativeHandle.key = nativeHandle.params = null;
        }
        else {
            RsaEngine rsaEngine = (RsaEngine) handle;
            rsaEngine.modulus = rsaEngine.privateExponent = null;
            rsaEngine.publicExponent = null;
            rsaEngine.p = rsaEngine.q = rsaEngine.qInv = rsaEngine.dP = rsaEngine.dQ = null;
        }
    }

    public byte[] encrypt(byte[] data, boolean oaep, byte[] label, Object digest, String mgfName) throws CryptoException {
        if (ClientContext.strictMode) {
            return ((NativeHandle) handle).pad(data, oaep, label, digest, mgfName);
        }
        else {
            return ((RsaEngine) handle).pad(data, oaep, label, digest, mgfName);
        }
    }
}
