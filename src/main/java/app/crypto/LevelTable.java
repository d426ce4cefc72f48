package app.crypto;

/** The six compression levels a session may pick (1..6); current is the deflater level in use. */
public class LevelTable extends DeflateStrategy {
	public int[] levels = {1, 2, 3, 4, 5, 6};
	public int current = 4;
}
