package app.crypto;

/** Node base of the typed ASN.1 elements and list items; adds nothing to Node. */
public class BaseStage extends Node {
}
