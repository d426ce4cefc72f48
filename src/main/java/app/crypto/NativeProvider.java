package app.crypto;

/** Provider selected by ConnectionProvider.create(2); it finds what DefaultProvider finds. */
public class NativeProvider extends DefaultProvider {
	@Override
	public String getName() {
		return "Native";
	}
}
