package app.crypto;

/**
 * Steps through a header whose optional fields are announced by a flags byte.
 * After each call bytesNeeded holds the number of bytes to pass to the next call;
 * it is 0 once the header is complete.
 */
public class FrameDecoder extends PassThroughFilter
{
	private static final int STATE_START = 100;
	private static final int STATE_FLAGS = 110;
	private static final int STATE_FIXED = 120;
	private static final int STATE_EXTRA_LENGTH = 130;
	private static final int STATE_EXTRA = 131;
	private static final int STATE_NAME = 140;
	private static final int STATE_COMMENT = 150;
	private static final int STATE_CHECKSUM = 160;

	private static final int FLAG_CHECKSUM = 2;
	private static final int FLAG_EXTRA = 4;
	private static final int FLAG_NAME = 8;
	private static final int FLAG_COMMENT = 0x10;

	public int flags = 0;
	public int state = STATE_START;

	public FrameDecoder()
	{
		super();

		new FrameState();
		bytesNeeded = 3;
		state = STATE_START;
	}

	@Override
	public void process(byte[] b, int start, int size)
	{
		int offset = start;
		int val;

		if (state==STATE_START)
		{
			state = STATE_FLAGS;
			bytesNeeded = 1;
		}
		else if (state==STATE_FLAGS)
		{
			flags = b[offset];
			state = STATE_FIXED;
			bytesNeeded = 6;
		}
		else if (state==STATE_FIXED)
		{
			if ((flags & FLAG_EXTRA)!=0)
			{
				state = STATE_EXTRA_LENGTH;
				bytesNeeded = 2;
			}
			else if ((flags & FLAG_NAME)!=0)
			{
				state = STATE_NAME;
				bytesNeeded = 1;
			}
			else if ((flags & FLAG_COMMENT)!=0)
			{
				state = STATE_COMMENT;
				bytesNeeded = 1;
			}
			else if ((flags & FLAG_CHECKSUM)!=0)
			{
				state = STATE_CHECKSUM;
				bytesNeeded = 2;
			}
			else
			{
				bytesNeeded = 0;
			}
		}
		else if (state==STATE_EXTRA_LENGTH)
		{
			//convert the unsigned little-endian value to an int
			val = (b[offset] & 0xff) + ((b[offset + 1] & 0xff) << 8);

			//if the count is >0 advance to the data state
			//otherwise, advance to the next optional field
			if (val>0)
			{
				state = STATE_EXTRA;
				bytesNeeded = val;
			}
			else if ((flags & FLAG_NAME)!=0)
			{
				state = STATE_NAME;
				bytesNeeded = 1;
			}
			else if ((flags & FLAG_COMMENT)!=0)
			{
				state = STATE_COMMENT;
				bytesNeeded = 1;
			}
			else if ((flags & FLAG_CHECKSUM)!=0)
			{
				state = STATE_CHECKSUM;
				bytesNeeded = 2;
			}
			else
			{
				bytesNeeded = 0;
			}
		}
		else if (state==STATE_EXTRA)
		{
			bytesNeeded = 0;

			if ((flags & FLAG_NAME)!=0)
			{
				state = STATE_NAME;
				bytesNeeded = 1;
			}
			else if ((flags & FLAG_COMMENT)!=0)
			{
				state = STATE_COMMENT;
				bytesNeeded = 1;
			}
			else if ((flags & FLAG_CHECKSUM)!=0)
			{
				state = STATE_CHECKSUM;
				bytesNeeded = 2;
			}
			else
			{
				bytesNeeded = 0;
			}
		}
		else if (state==STATE_NAME)
		{
			//the field ends with a zero byte
			if ((byte) (b[offset] & 0xff)!=0)
			{
				return;
			}

			if ((flags & FLAG_COMMENT)!=0)
			{
				state = STATE_COMMENT;
				bytesNeeded = 1;
			}
			else if ((flags & FLAG_CHECKSUM)!=0)
			{
				state = STATE_CHECKSUM;
				bytesNeeded = 2;
			}
			else
			{
				bytesNeeded = 0;
			}
		}
		else if (state==STATE_COMMENT)
		{
			//the field ends with a zero byte
			if ((byte) (b[offset] & 0xff)!=0)
			{
				return;
			}

			if ((flags & FLAG_CHECKSUM)!=0)
			{
				state = STATE_CHECKSUM;
				bytesNeeded = 2;
			}
			else
			{
				bytesNeeded = 0;
			}
		}
		else if (state==STATE_CHECKSUM)
		{
			bytesNeeded = 0;
		}
	}
}
