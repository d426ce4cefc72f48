package app.crypto;

/** Item of a TaggedListBlock (an Extension SEQUENCE), kept raw. */
public class TaggedItem extends BaseStage {
	public TaggedItem() {
		tag = 48;
	}
}
