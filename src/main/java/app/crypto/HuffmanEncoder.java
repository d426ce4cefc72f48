package app.crypto;

/**
 * This class builds a Huffman tree out of a set of symbol frequency counts.
 * It creates a mapping of the symbols to a prefix tree,
 * and generates a table of bit sequences representing each of the symbols
 */
public class HuffmanEncoder
{
	public short[] counts = null;
	public short[] codes = null;
	public byte[] lengths = null;
	public byte maxLength = 15;
	public static byte[] nibbleTable = new byte[16];

	//this is used to generate the table that maps nibbles to their reverses
	static
	{
		int i;

		nibbleTable[0] = 0;
		nibbleTable[1] = 8;
		nibbleTable[2] = 4;
		nibbleTable[3] = 12;

		for (i = 0; i<4; i++)
		{
			nibbleTable[i + 4] = (byte) ((nibbleTable[i] + 2) & 0x0f);
			nibbleTable[i + 8] = (byte) ((nibbleTable[i] + 1) & 0x0f);
			nibbleTable[i + 12] = (byte) ((nibbleTable[i] + 3) & 0x0f);
		}
	}

	//receives the codes written by emitCode
	public CompressBuffer sink = null;

	public HuffmanEncoder(int symbols, int maxLength)
	{
		super();

		this.maxLength = (byte) maxLength;

		counts = new short[symbols];
		codes = new short[symbols];
		lengths = new byte[symbols];

		for (int i = 0; i<symbols; i++)
		{
			counts[i] = 0;
			codes[i] = 0;
			lengths[i] = 0;
		}
	}

	/**
	 * Reverse the low 16bits of an integer
	 */
	public static short reverseBits(int val)
	{
		int result = 0;

		result |= (nibbleTable[val & 0xf] << 12);
		result |= (nibbleTable[(val >> 4) & 0xf] << 8);
		result |= (nibbleTable[(val >> 8) & 0xf] << 4);
		result |= (nibbleTable[val >> 12] & 0xf);

		return (short) result;
	}

	/**
	 * Build the Huffman tree after the countTable has been filled
	 */
	public final TreeNode buildTree(short[] countTable)
	{
		NodeHeap heap = new NodeHeap(countTable, countTable.length);
		TreeNode pop1 = null;
		TreeNode pop2 = null;
		TreeNode node = null;

		//process the heap until only 1 item is left
		while (heap.size>1)
		{
			pop1 = heap.pop();
			pop2 = heap.pop();

			node = new TreeNode(pop1, pop2);

			//push the merged node back onto the heap
			int size = heap.size;

			if (size==heap.nodes.length)
			{
				throw new ProtocolException(199, Messages.decode(54, 14, 48));
			}

			size++;
			heap.size = size;

			int pos;
			int parent;

			for (pos = size - 1; pos>0; pos = parent)
			{
				parent = (pos - 1) / 2;

				if (heap.nodes[parent].weight<=node.weight)
				{
					break;
				}

				heap.nodes[pos] = heap.nodes[parent];
			}

			heap.nodes[pos] = node;
		}

		//return the only remaining node - the tree head
		return heap.pop();
	}

	/**
	 * Fill the codeMap array after the lengthArray has been filled
	 */
	public final void assignCodes(byte[] lengthArray, short[] lengthTable)
	{
		int code = 0;
		lengthTable[0] = 0;

		int[] nextCode = new int[this.maxLength + 1];
		int total = 0;
		int bits = 0;

		for (bits = 1; bits<=this.maxLength; bits++)
		{
			nextCode[bits] = total;
			total = total + (lengthTable[bits]<<(16-bits));
		}

		if (total!=0x10000)
		{
			throw new ProtocolException(199, Messages.decode(108, 19, 48));
		}

		for (int k = 0; k<lengthArray.length; k++)
		{
			if (lengthArray[k]!=0)
			{
				//reverse the bit order
				code = nextCode[lengthArray[k]];
				codes[k] = reverseBits(code);

				nextCode[lengthArray[k]] = nextCode[lengthArray[k]] + (1<<(16-lengthArray[k]));
			}
		}
	}

	/**
	 * Caps all code lengths at maxLength, rebalances the number of codes per length
	 * and then reassigns the lengths to the symbols in heap order.
	 * Returns the number of codes for each length.
	 */
	public final short[] limitLengths(byte[] lengthTable)
	{
		byte[] lengthMap = new byte[maxLength + 100];

		for (int i = 0; i<maxLength + 100; i++)
		{
			lengthMap[i] = 0;
		}

		short[] lengthList = new short[maxLength + 1];

		for (int i = 0; i<=maxLength; i++)
		{
			lengthList[i] = 0;
		}

		int worse = 0;
		boolean changed = false;

		//adjust lengths to be within max
		for (int i = 0; i<lengthTable.length; i++)
		{
			if (lengthTable[i]>maxLength)
			{
				lengthMap[lengthTable[i]]++;
				lengthTable[i] = maxLength;
				changed = true;
			}

			lengthList[lengthTable[i]]++;
		}

		if (!(changed))
		{
			return lengthList;
		}

		//shift counts toward max to cancel out previous changes
		int accumulatedexponent = 0;
		int carry = 0;

		for (int k = maxLength + 100 - 1; k>=maxLength + 1; k--)
		{
			if ((accumulatedexponent % 2)!=0)
			{
				throw new ProtocolException(199, Messages.decode(92, 16, 101));
			}

			carry = accumulatedexponent / 2;
			worse+= lengthMap[k] + carry;
			accumulatedexponent = lengthMap[k] + carry;
		}

		int level = maxLength;
		int next;

		while (true)
		{
			//find the next used length below the current one
			level--;

			if (lengthList[level]==0)
			{
				continue;
			}

			//move codes one level deeper until the excess is used up
			while (true)
			{
				lengthList[level]--;
				next = level + 1;
				lengthList[next]++;

				//account for the difference
				worse-= 1<<(maxLength - level);

				if ((worse<=0)||(next>=maxLength))
				{
					break;
				}

				level = next;
			}

			if (worse<=0)
			{
				break;
			}

			level = next;
		}

		if (worse<0)
		{
			lengthList[maxLength]+= worse / 2;
			lengthList[maxLength - 1]-= worse / 2;
		}

		//regenerate the length map based on the new length list
		try
		{
			//use a heap to order the counts to avoid O(n^2) insertion within the map
			NodeHeap map = new NodeHeap(this.counts, this.counts.length);

			//fill the length table from the list
			for (int i = maxLength; i>=1; i--)
			{
				for (int k = 0; k<lengthList[i]; k++)
				{
					//get the existing node from the queue and set its length
					TreeNode node = map.pop();

					lengthTable[node.symbol] = (byte) i;
				}
			}
		}
		catch (ProtocolException pe)
		{
			//formulate a new exception if there was a problem
			if (pe.code==132)
			{
				throw new ProtocolException(199, Messages.decode(68, 24, 104));
			}

			throw pe;
		}

		return lengthList;
	}

	public void buildCodes()
	{
		try
		{
			//build the tree
			TreeNode top = buildTree(counts);

			//process the child nodes of the tree
			top.assignLengths(lengths, 0);

			//collapse subtrees to avoid the maximum length of codes from being exceeded
			short[] lengthCounts = limitLengths(lengths);

			assignCodes(lengths, lengthCounts);
		}
		catch (ProtocolException pe)
		{
			if (pe.code==132)
			{
				// create a minimal map containing 1 value

				//find the first used symbol
				int i = 0;

				while ((i<counts.length)&&(counts[i]==0))
				{
					i++;
				}

				if (i==counts.length)
				{
					//just use the first symbol anyway
					i = 0;
				}

				lengths[i] = 1;
			}
			else
			{
				throw pe;
			}
		}
	}

	/**
	 * Writes the code of the given symbol to the sink
	 */
	public void emitCode(int i)
	{
		sink.writeBits(codes[i], lengths[i]);
	}

	public int usedLength()
	{
		int i = lengths.length - 1;

		//find the last index with a nonzero length
		while ((lengths[i]==0)&&(i>0))
		{
			i--;
		}

		i++;

		return i;
	}
}
