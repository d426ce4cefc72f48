package app.crypto;

/** ANY value, kept raw. */
public class AnyNode extends BaseStage {
}
