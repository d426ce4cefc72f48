package app.crypto;

public class CompoundElement extends BaseStage {
	public Header header = new Header();
	public AddressRecord body = new AddressRecord();

	public CompoundElement() {

		this.tag = 48;
	}

	@Override
	public void writeTo(OutputWriter out) {
		OutputWriter to = new OutputWriter();

		header.writeTo(to);
		body.writeTo(to);
		to.wrapTag = tag;
		out.appendEncoded(to.encode());
	}
	
	@Override
	public int parseLength(byte[] a, int i) {

		i = header.parseAt(a, i);
		if (header.present) {

			i = body.parseAt(a, i);
			if (body.present)
				i = parseRest(a, i);
		}
		return i;
	}
}
