package app.crypto;

/** Provider selected by ConnectionProvider.create(3); it finds what DefaultProvider finds. */
public class AltProvider extends DefaultProvider {
	@Override
	public String getName() {
		return "Alt";
	}
}
