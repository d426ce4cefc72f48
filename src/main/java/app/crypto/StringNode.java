package app.crypto;

/** String-valued parameter leaf (any string tag), kept raw. */
public class StringNode extends BaseStage {
}
