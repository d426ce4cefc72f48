package app.loader;

import app.crypto.CardProfile;
import app.crypto.CryptoException;

/**
 * Loads curve parameters given as hex into a profile.
 */
public class ParamLoader {

	/** Parses hex (left-padded to minLen bytes) and loads it as the profile's field parameter. */
	public static void loadHex(boolean flag, String hex, int minLen, CardProfile profile) throws CryptoException {
		profile.loadState(CardProfile.hexToBytes(hex, minLen));
	}
}
