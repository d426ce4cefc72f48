/*
 * Base for DER SET-tagged lists whose item type each subclass supplies through newItem.
 * parseContent can return partway through an item and resume it on the next call. A
 * definite-length list completes once the item sizes reach length, and an indefinite one at its
 * end-of-contents marker.
 */
package app.crypto;

import java.util.Vector;

public abstract class ListNode extends BaseStage {
	public Vector items;
	public int size;

	public int count() {
		return items.size();
	}

	public BaseStage itemAt(int index) {
		return (BaseStage) items.get(index);
	}

	public abstract BaseStage newItem();

	@Override
	public int parseContent(byte[] data, int pos) {
		while (!complete) {
			int count = items.size();
			BaseStage item;
			// resume the last item if it is still incomplete
			if (count > 0) {
				item = itemAt(count - 1);
				if (!item.complete) {
					item = itemAt(count - 1);
				} else {
					item = newItem();
					items.add(item);
				}
			} else {
				item = newItem();
				items.add(item);
			}
			pos = item.parse(data, pos);
			if (!item.complete) {
				return pos;
			}
			item.computeSizes();
			// Each item counts its header plus content; with a length of 10, items of 4 and 6
			// bytes complete the list.
			int itemSize = item.headerLength + item.length;
			size += itemSize;
			if (indefinite) {
				// end-of-contents marker: tag 0 followed by length 0
				if (data.length > pos + 1 && (data[pos] & 0xFF) == 0 &&
						readLength(data, pos + 1) == 0) {
					complete = true;
					pos += 2;
				}
			} else if (size >= length) {
				complete = true;
			}
		}
		return pos;
	}

	public ListNode() {
		items = new Vector();
		size = 0;
		tagNumber = 49;
	}
}
