package app.crypto;

/**
 * An Ed448 point used as the addend in CurveOps.fromProjective.
 */
public class ProjectiveElement extends FieldElement {
}
