package app.crypto;

// Holds cipher state, key and a running counter
public class CipherStream {

    // Cipher state created by setState
    public CipherState state;
    public int bits;
    // Tracks whether reset() has been called
    public boolean initialized = false;
    // Running counter
    public long counter = 0L;
    // Flag passed to CipherState.create
    public boolean strict = true;

    // Returns true if initialized (reset called)
    public boolean isInitialized() {
        return this.initialized;
    }

    // Mark as initialized and restart the counter
    public void reset() {
        // Only the flag and counter change; state and key are kept.
        this.initialized = true;
        this.counter = 0L;
    }

    // Create cipher state for the given size
    public void setState(int blockBits) {
        // Replaces any earlier state, so the key must be set again afterwards. setKey needs this
        // to run first.
        this.state = CipherState.create(blockBits, this.strict);
    }

    // Expand key into the state's schedule and store key
    public void setKey(byte[] keyBytes) {
        CipherState st = this.state;
        CryptoFactory.expandKey(st.schedule, keyBytes);
        st.key = keyBytes;
    }

    // Accessor for the state's block buffer
    public byte[] getBlock() {
        return this.state.block;
    }

    // Returns the counter, then increments it
    public long nextCounter() {
        // Post-increment: the first call after reset returns 0.
        return this.counter++;
    }
}
