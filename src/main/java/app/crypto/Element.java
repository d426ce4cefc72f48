package app.crypto;

/** Item of a TypedList, kept raw. */
public class Element extends BaseStage {
}
