/*
 * Adds nothing to ObjectIdNode, so it parses and writes identifiers the same way.
 */
package app.crypto;

public class ObjectIdLeaf extends ObjectIdNode {
}
