package app.crypto;

/** Optional trailing element (RSA otherPrimeInfos), kept raw; absent until found. */
public class Trailer extends BaseStage {
	public Trailer() {
		present = false;
	}
}
