package app.crypto;

/** Base of Xtea. */
public class BlockBase {
}
