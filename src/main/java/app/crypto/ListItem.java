package app.crypto;

/** Item of an ItemListBlock: SEQUENCE { OBJECT IDENTIFIER, ANY }. */
public class ListItem extends SequenceType {
}
