/*
 * Drives one HTTP/2 stream over a Session. Outgoing HEADERS, PING and WINDOW_UPDATE frames are
 * encoded and written through sendFrame. receiveBytes buffers raw socket bytes, cuts them into
 * complete frames using their 9-octet header, and handles each frame by its type byte. Both
 * directions move the shared state field through the stream states listed at its declaration, and
 * a frame arriving in a state its branch does not accept raises ProtocolException. Received header
 * pairs, data and end markers go to the session through dispatch with small event numbers, while
 * DATA and WINDOW_UPDATE frames adjust flow-control counters held both here and on the session.
 */
package app.crypto;

import java.util.Vector;

public class Http2Connection {
	/**
	 * Tag passed to session.log by sendFrame and by the per-frame receive log in receiveBytes.
	 */
	public static final String logTag = CurveNameLookup.decode(296, 5, 105);

	public Session session = null;
	/**
	 * Set when END_STREAM or RST_STREAM arrives while state is already 6. Once it is set, most
	 * receive branches reject further frames in state 6.
	 */
	public boolean closing = false;
	// Stream state: 0 idle, 1 open, 2 reserved (local), 3 reserved (remote), 4 half-closed (remote), 5 half-closed (local), 6 closed
	public int state = 0;
	/**
	 * Stream id written into outgoing HEADERS frames. It is also compared against incoming GOAWAY
	 * last-stream ids and WINDOW_UPDATE stream ids.
	 */
	public int streamId = 1;
	/**
	 * Starts at the session's initialWindowSize and grows only when a WINDOW_UPDATE names this
	 * stream's id.
	 */
	public int connectionWindow = 0;
	/**
	 * Starts at the session's defaultWindowSize and shrinks by each received DATA length. When it
	 * drops to half that default or below, receiveBytes sends a WINDOW_UPDATE and restores it.
	 */
	public int sendWindow = 0;
	/**
	 * Filled by sendHeaders with the header pairs that pass its filter, and emptied by sendHeaders
	 * after the frame has been sent and logged.
	 */
	public Vector pendingHeaders = new Vector();
	/**
	 * Holds received bytes that do not yet form a whole frame, so a frame split across several
	 * receiveBytes calls is put back together.
	 */
	public ByteArrayBuffer inputBuffer = new ByteArrayBuffer();



	/**
	 * Creates a connection for the given session.
	 * @param s The session this connection belongs to.
	 */
	public Http2Connection(Session s){
		// The session must be non-null, because the next two lines read its window sizes.
		this.session = s;
		this.sendWindow = this.session.defaultWindowSize;
		this.connectionWindow = this.session.initialWindowSize;
	}

	/**
	 * Maps a status code to a decoded string by equality tests, so the order of the branches does
	 * not matter. Codes not listed, such as 418 or 508, fall through to the final fallback string.
	 */
	public static String statusText(int code){
		//Information
		if(code == 100){
			return CurveNameLookup.decode(301, 8, 54);
		}
		else if(code == 101){
			return CurveNameLookup.decode(309, 19, 94);
		}
		else if(code == 102){
			return CurveNameLookup.decode(328, 10, 26);
		}
		//Success
		else if(code == 200){
			return "OK";
		}
		else if(code == 201){
			return CurveNameLookup.decode(338, 7, 57);
		}
		else if(code == 202){
			return CurveNameLookup.decode(345, 8, 71);
		}
		else if(code == 203){
			return CurveNameLookup.decode(353, 29, 98);
		}
		else if(code == 204){
			return CurveNameLookup.decode(382, 10, 126);
		}
		else if(code == 205){
			return CurveNameLookup.decode(392, 13, 54);
		}
		else if(code == 206){
			return CurveNameLookup.decode(405, 15, 111);
		}
		else if(code == 207){
			return CurveNameLookup.decode(420, 12, 109);
		}
		//Redirect
		else if(code == 300){
			return CurveNameLookup.decode(432, 16, 10);
		}
		else if(code == 301){
			return CurveNameLookup.decode(448, 17, 54);
		}
		else if(code == 302){
			return CurveNameLookup.decode(465, 5, 7);
		}
		else if(code == 303){
			return CurveNameLookup.decode(470, 9, 102);
		}
		else if(code == 304){
			return CurveNameLookup.decode(479, 12, 73);
		}
		else if(code == 305){
			return CurveNameLookup.decode(491, 9, 40);
		}
		else if(code == 306){
			return CurveNameLookup.decode(500, 12, 59);
		}
		else if(code == 307){
			return CurveNameLookup.decode(512, 18, 32);
		}
		//Client Error
		else if(code == 400){
			return CurveNameLookup.decode(530, 11, 54);
		}
		else if(code == 401){
			return CurveNameLookup.decode(541, 12, 114);
		}
		else if(code == 402){
			return CurveNameLookup.decode(553, 16, 105);
		}
		else if(code == 403){
			return CurveNameLookup.decode(569, 9, 95);
		}
		else if(code == 404){
			return CurveNameLookup.decode(578, 9, 60);
		}
		else if(code == 405){
			return CurveNameLookup.decode(587, 18, 14);
		}
		else if(code == 406){
			return CurveNameLookup.decode(605, 14, 94);
		}
		else if(code == 407){
			return CurveNameLookup.decode(619, 29, 117);
		}
		else if(code == 408){
			return CurveNameLookup.decode(648, 15, 57);
		}
		else if(code == 409){
			return CurveNameLookup.decode(663, 8, 89);
		}
		else if(code == 410){
			return CurveNameLookup.decode(671, 4, 28);
		}
		else if(code == 411){
			return CurveNameLookup.decode(675, 15, 79);
		}
		else if(code == 412){
			return CurveNameLookup.decode(690, 19, 27);
		}
		else if(code == 413){
			return CurveNameLookup.decode(709, 24, 1);
		}
		else if(code == 414){
			return CurveNameLookup.decode(733, 20, 111);
		}
		else if(code == 415){
			return CurveNameLookup.decode(753, 22, 4);
		}
		else if(code == 416){
			return CurveNameLookup.decode(775, 31, 12);
		}
		else if(code == 417){
			return CurveNameLookup.decode(806, 18, 80);
		}
		else if(code == 421){
			return CurveNameLookup.decode(824, 57, 3);
		}
		else if(code == 422){
			return CurveNameLookup.decode(881, 20, 58);
		}
		else if(code == 423){
			return CurveNameLookup.decode(901, 6, 95);
		}
		else if(code == 424){
			return CurveNameLookup.decode(907, 17, 104);
		}
		else if(code == 425){
			return CurveNameLookup.decode(924, 20, 88);
		}
		else if(code == 426){
			return CurveNameLookup.decode(944, 16, 89);
		}
		//Server Error
		else if(code == 500){
			return CurveNameLookup.decode(999, 21, 78);
		}
		else if(code == 501){
			return CurveNameLookup.decode(1020, 15, 40);
		}
		else if(code == 502){
			return CurveNameLookup.decode(1035, 11, 32);
		}
		else if(code == 503){
			return CurveNameLookup.decode(1046, 19, 34);
		}
		else if(code == 504){
			return CurveNameLookup.decode(1065, 15, 104);
		}
		else if(code == 505){
			return CurveNameLookup.decode(1080, 26, 44);
		}
		else if(code == 506){
			return CurveNameLookup.decode(1106, 23, 70);
		}
		else if(code == 507){
			return CurveNameLookup.decode(1129, 20, 42);
		}
		else if(code == 509){
			return CurveNameLookup.decode(1149, 24, 10);
		}
		else if(code == 510){
			return CurveNameLookup.decode(1173, 12, 74);
		}
		else if(code == 449){
			return CurveNameLookup.decode(960, 10, 0);
		}
		else if(code == 451){
			return CurveNameLookup.decode(970, 29, 101);
		}
		else{
			// Fallback for any code not matched above.
			return CurveNameLookup.decode(1185, 7, 112);
		}
	}

	/**
	 * Names frame types 0 through 9 for log lines. receiveBytes passes a signed byte here, so type
	 * octets above 127 arrive negative and get the default string.
	 */
	public final String frameTypeName(int type){
		switch(type){
			case 0:  return CurveNameLookup.decode(2252, 9, 32);
			case 1:  return CurveNameLookup.decode(2261, 12, 73);
			case 2:  return CurveNameLookup.decode(2273, 13, 98);
			case 3:  return CurveNameLookup.decode(2286, 13, 82);
			case 4:  return CurveNameLookup.decode(2299, 13, 91);
			case 5:  return CurveNameLookup.decode(2312, 16, 85);
			case 6:  return CurveNameLookup.decode(2328, 9, 39);
			case 7:  return CurveNameLookup.decode(2337, 11, 117);
			case 8:  return CurveNameLookup.decode(2348, 17, 10);
			case 9:  return CurveNameLookup.decode(2365, 17, 110);
			default: return CurveNameLookup.decode(2382, 12, 125);
		}
	}

	/**
	 * Gives the long text for error codes 1 to 13, used in RST_STREAM exceptions and in GOAWAY
	 * logs when no debug data came with the frame. Code 0 and codes above 13 take the default.
	 */
	public final String describeErrorCode(int errorCode){
		switch(errorCode){
			case 1:  return CurveNameLookup.decode(1566, 27, 45);
			case 2:  return CurveNameLookup.decode(1593, 54, 51);
			case 3:  return CurveNameLookup.decode(1647, 56, 103);
			case 4:  return CurveNameLookup.decode(1703, 67, 115);
			case 5:  return CurveNameLookup.decode(1770, 50, 2);
			case 6:  return CurveNameLookup.decode(1820, 51, 111);
			case 7:  return CurveNameLookup.decode(1871, 32, 49);
			case 8:  return CurveNameLookup.decode(1903, 32, 105);
			case 9:  return CurveNameLookup.decode(1935, 55, 25);
			case 10: return CurveNameLookup.decode(1990, 58, 37);
			case 11: return CurveNameLookup.decode(2048, 37, 93);
			case 12: return CurveNameLookup.decode(2085, 69, 94);
			case 13: return CurveNameLookup.decode(2154, 44, 93);
			default: return CurveNameLookup.decode(2198, 54, 30);
		}
	}



	/**
	 * Gives the short label for error codes 1 to 13. Any other code, including 0, is rendered as
	 * its hex form followed by a fixed suffix.
	 */
	public final String formatErrorCode(int errorCode){
		switch(errorCode){
			case 1:  return CurveNameLookup.decode(1277, 20, 126);
			case 2:  return CurveNameLookup.decode(1297, 20, 97);
			case 3:  return CurveNameLookup.decode(1317, 24, 13);
			case 4:  return CurveNameLookup.decode(1341, 22, 13);
			case 5:  return CurveNameLookup.decode(1363, 19, 73);
			case 6:  return CurveNameLookup.decode(1382, 22, 54);
			case 7:  return CurveNameLookup.decode(1404, 20, 77);
			case 8:  return CurveNameLookup.decode(1424, 12, 119);
			case 9:  return CurveNameLookup.decode(1436, 23, 75);
			case 10: return CurveNameLookup.decode(1459, 19, 82);
			case 11: return CurveNameLookup.decode(1478, 23, 100);
			case 12: return CurveNameLookup.decode(1501, 25, 100);
			case 13: return CurveNameLookup.decode(1526, 23, 53);
			default:	return CodecUtil.toHexString(errorCode) + CurveNameLookup.decode(1549, 17, 124);
		}
	}

	/**
	 * Maps setting ids 0 to 6 to names. Ids outside that range return the default string.
	 */
	public final String settingName(int id){
		switch(id){
			case 0:  return CurveNameLookup.decode(1192, 4, 42);
			case 1:  return CurveNameLookup.decode(1196, 6, 121);
			case 2:  return CurveNameLookup.decode(1202, 14, 22);
			case 3:  return CurveNameLookup.decode(1216, 15, 125);
			case 4:  return CurveNameLookup.decode(1231, 17, 75);
			case 5:  return CurveNameLookup.decode(1248, 16, 86);
			case 6:  return CurveNameLookup.decode(1264, 6, 103);
			default: return CurveNameLookup.decode(1270, 7, 43);
		}
	}

	/**
	 * Sends a PING frame whose payload is built from the current time.
	 */
	public void sendPing(){
		ByteAccumulator acc = new ByteAccumulator();
		PingFrame frp = new PingFrame();
		//Prepare a payload of 8 octets from the current time in ms
		acc.putLong(CurveNameLookup.decode(2617, 4, 67), System.currentTimeMillis());
		//Make sure its at most 8 octets, or trim it
		if(acc.size() > 8) acc.truncate(acc.size() - 8);
		//Prepare a PING frame
		frp.flags = 0;
		// Flags were set to 0 above, so the peer treats this as a new PING and not an ACK, and
		// replies with the same payload.
		frp.payload = acc.toByteArray();
		//Send frame
		this.sendFrame(frp);
	}

	/**
	 * Queues the given header name/value pairs, leaving out connection-specific ones, and sends a HEADERS frame.
	 * @param from            Header names and values, alternating
	 * @param noBodyToFollow  Whether the frame also ends the stream
	 */
	public void sendHeaders(Vector from, boolean noBodyToFollow){
		//Check parity
		if(from.size() % 2 != 0) throw new ProtocolException(1, CurveNameLookup.decode(2424, 50, 119) + from.size() + " .");
		//Check state
		if(this.state == 3 || this.state == 5 || this.state == 6) throw new ProtocolException(1, CurveNameLookup.decode(2474, 52, 59) + this.state + " .");

		int c;
		boolean found;
		for(c = 0; c < from.size(); c += 2) {
			found = false;
			for(int d = 0; d < HeadersFrame.connectionHeaders.length; d++){
				// A name is dropped if it matches any entry of HeadersFrame.connectionHeaders,
				// ignoring case. A "te" header is also dropped unless its value equals a fixed
				// decoded string, ignoring case. For example, a "te" header whose value is not
				// that string is never queued.
				if(((String)from.get(c)).equalsIgnoreCase(HeadersFrame.connectionHeaders[d]) || (((String)from.get(c)).equalsIgnoreCase("te") && !((String)from.get(c + 1)).equalsIgnoreCase(CurveNameLookup.decode(153, 8, 4)))) {found = true; break;}
			}
			// Headers that pass are appended to pendingHeaders. The list is cleared once the frame
			// is sent and the debug dump below has shown it.
			if(!found) this.pendingHeaders.add(new HeaderField((String)from.get(c), (String)from.get(c + 1)));
		}
		//Create frame
		HeadersFrame frh = new HeadersFrame(this);
		// Marked complete so it is encoded as a single HEADERS frame with END_HEADERS, not split
		// into CONTINUATION frames.
		frh.complete = true;
		//Set flags: END_HEADERS, plus END_STREAM when no body follows
		frh.flags |= 4;
		// Flag 1 is END_STREAM. It is set only when the caller says no body follows.
		if(noBodyToFollow) frh.flags |= 1;
		//Set stream ID and send frame
		frh.streamId = this.streamId;
		this.sendFrame(frh);
		//Log data dump
		this.session.log(CurveNameLookup.decode(2526, 16, 51), LogConstants.LOG_LEVEL_INFO);
		// Per-header dumps are written only when the logger level is 1 or higher. Names are
		// lowercased in the output only.
		if(this.session.logger.level >= 1) for(c = 0; c < this.pendingHeaders.size(); c ++) this.session.logDebug(((HeaderField)this.pendingHeaders.get(c)).name.toLowerCase() + ": " + ((HeaderField)this.pendingHeaders.get(c)).value, LogConstants.LOG_LEVEL_DEBUG);
		// Cleared after sending, so the next sendHeaders call starts from an empty list and does
		// not resend earlier pairs.
		this.pendingHeaders.clear();

		//Switch state
		if(this.state == 0) this.state = 1;
		else if(this.state == 2) this.state = 4;
		// The opening transition runs first: idle 0 becomes open 1, and reserved-local 2 becomes
		// half-closed-remote 4. END_STREAM then moves 1 to 5 or 4 to 6. For example, sending from
		// state 0 with noBodyToFollow ends in state 5.
		if(frh.isEndStream()){
			if(this.state == 1) this.state = 5;
			else if(this.state == 4) this.state = 6;
		}
	}

	/**
	 * Encodes, sends and logs a frame
	 * @param fr  The frame to send
	 */
	public void sendFrame(BaseRecord fr){
		// Encoding and writing happen before logging, so a failing write leaves no "sent" log
		// line.
		this.session.writeBytes(fr.encode());
		this.session.log(CurveNameLookup.decode(2621, 26, 104) + frameTypeName(fr.type) + "(" + fr.type + ")." , logTag);
	}

	/**
	 * Sends a WINDOW_UPDATE frame unless the stream state forbids it
	 * @param fr           The frame to send
	 */
	public void sendWindowUpdate(WindowUpdateFrame fr){
		// WINDOW_UPDATE is refused in state 2 (reserved local) and state 6 (closed). receiveBytes
		// reaches this through DATA handling, which only accepts states 1 and 5.
		if(this.state == 2 || this.state == 6) throw new ProtocolException(1, CurveNameLookup.decode(4315, 57, 55) + this.state + " .");
		//Send
		this.sendFrame(fr);
	}

	/**
	 * Receive data from a socket, parse it and react accordingly
	 * @param data   The received data
	 * @param count  The amount of received data
	 */
	public void receiveBytes(byte[] data, int count){
		//Sanity check
		if(count <= 0) return;

		//Append data to stream
		if(this.inputBuffer.length == 0)
			this.inputBuffer.assign(data, 0, count);
		else
			this.inputBuffer.append(data, 0, count);

		//Read frames
		byte[] temp;
		int i;
		byte type;
		// Handles as many whole frames as the buffer holds, then returns and leaves any partial
		// frame for the next call. If a handler throws, the frame is already gone from the buffer,
		// so the leftover bytes start at the following frame.
		while(true){
			//Make sure there is at least 9 octets available in buffer, the length of a header
			if(this.inputBuffer.length < 9) return;
			//Read header
			temp = this.inputBuffer.peek(0, 9);
			//Get length of frame
			i = CodecUtil.readUnsignedBE(temp, 0, 3);

			//Check if the buffer has enough data for the frame
			if(i > this.inputBuffer.length - 9) return;

			//Take the whole frame, then remove it from the buffer
			temp = this.inputBuffer.peek(0, 9 + i);
			// Removes header plus payload, so the next loop pass starts at the following frame's
			// header.
			this.inputBuffer.drop(0, 9 + i);

			// Octet 3 of the header is the frame type. A type with no branch below is logged and
			// then skipped.
			type = temp[3];
			//Log received record
			this.session.log(CurveNameLookup.decode(2394, 30, 67) + frameTypeName(type) + "(" + type + ").", logTag);

			//Forward to corresponding function
			if(type == 0){
				DataFrame frd = new DataFrame();
				frd.parse(temp);
				// DATA must name a stream and is accepted only while open (1) or half-closed local
				// (5).
				if(frd.streamId == 0) throw new ProtocolException(1, CurveNameLookup.decode(2647, 62, 101));
				if(this.state != 1 && this.state != 5) throw new ProtocolException(1, CurveNameLookup.decode(2709, 14, 74));
				// Event 2 carries the payload. Event 3 marks the end of the stream and is
				// dispatched before any window update is sent.
				this.session.dispatch(2, frd.payload);
				if(frd.isEndStream()) this.session.dispatch(3, "");
				//Assure peer keeps sending
				if(frd.length > 0){
					// Both this stream's counter and the session-wide counter go down by the
					// payload length. Each counter is refilled on its own once it falls to half of
					// defaultWindowSize or below, using integer division.
					this.sendWindow -= frd.length;
					this.session.sessionWindow -= frd.length;
					if(this.sendWindow <= this.session.defaultWindowSize/2){
						WindowUpdateFrame wuf = new WindowUpdateFrame();
						// The increment brings the counter back up to defaultWindowSize. For
						// example, with a default of 65535 and 25535 left after a 40000-byte
						// frame, 25535 is at or below 32767, so 40000 is sent and the counter
						// returns to 65535.
						wuf.windowSizeIncrement = this.session.defaultWindowSize - this.sendWindow;
						wuf.streamId = frd.streamId;
						this.sendWindowUpdate(wuf);
						this.sendWindow += wuf.windowSizeIncrement;
					}
					if(this.session.sessionWindow <= this.session.defaultWindowSize/2){
						WindowUpdateFrame wuf = new WindowUpdateFrame();
						// This update leaves streamId at the frame's default value, unlike the
						// stream update above, which copies the DATA frame's id. The session
						// counter is refilled the same way as the stream counter.
						wuf.windowSizeIncrement = this.session.defaultWindowSize - this.session.sessionWindow;
						this.sendWindowUpdate(wuf);
						this.session.sessionWindow += wuf.windowSizeIncrement;
					}
				}
				if(frd.isEndStream()){
					// Received END_STREAM closes the remote side: open 1 becomes half-closed
					// remote 4, and half-closed local 5 becomes closed 6.
					if(this.state == 1) this.state = 4;
					else if(this.state == 5) this.state = 6;
					else if(this.state == 6) this.closing = true;
				}
			}
			else if(type == 1){
				// The frame is built with this connection, as on the sending side, before its
				// headers are parsed.
				HeadersFrame frh = new HeadersFrame(this);
				frh.parse(temp);
				Vector v;
				if(frh.streamId == 0) throw new ProtocolException(1, CurveNameLookup.decode(2723, 14, 20));
				// HEADERS is rejected in reserved local 2, half-closed remote 4, or closed state
				// once closing is set.
				if(this.state == 2 || this.state == 4 || (this.state == 6 && this.closing)) throw new ProtocolException(1, CurveNameLookup.decode(2737, 55, 2) + this.state + " .");
				// Each header goes out as event 0 with a two-element vector of name then value, in
				// frame order.
				for(i = 0; i < frh.headers.size(); i ++) {
					v = new Vector();
					v.add(((HeaderField) frh.headers.get(i)).name);
					v.add(((HeaderField) frh.headers.get(i)).value);
					this.session.dispatch(0, v);
				}
				// Event 1 follows only when flag 4 (END_HEADERS) is set, so a block continued by
				// CONTINUATION frames sends its event 1 from the type 9 branch instead.
				if((frh.flags & 4) == 4) this.session.dispatch(1, "");
				if(frh.isEndStream()) this.session.dispatch(3, "");
				// Opening moves idle 0 to open 1 and reserved remote 3 to half-closed local 5.
				// END_STREAM is applied afterwards, so a HEADERS frame with END_STREAM received in
				// state 0 ends in state 4.
				if(this.state == 0) this.state = 1;
				else if(this.state == 3) this.state = 5;
				if(frh.isEndStream()){
					if(this.state == 1) this.state = 4;
					else if(this.state == 5) this.state = 6;
					else if(this.state == 6) this.closing = true;
				}
			}
			else if(type == 2){
				// Type 2 frames are parsed and checked only for a non-zero stream id. Nothing else
				// is recorded.
				VersionedRecord frpr = new VersionedRecord();
				frpr.parse(temp);
				//Verify that stream ID is not 0
				if(frpr.streamId == 0) throw new ProtocolException(1, CurveNameLookup.decode(2792, 14, 102));
			}
			else if(type == 3){
				IntegerPacket frrs = new IntegerPacket();
				frrs.parse(temp);
				if(frrs.streamId == 0) throw new ProtocolException(1, CurveNameLookup.decode(2860, 67, 49));
				// RST_STREAM is rejected when idle, or when already closed with closing set.
				if(this.state == 0 || (this.state == 6 && this.closing)) throw new ProtocolException(1, CurveNameLookup.decode(2927, 57, 120) + this.state + " .");
				// Every non-idle open or reserved state moves straight to closed 6. A second reset
				// in state 6 sets closing instead.
				if(this.state == 2 || this.state == 3 || this.state == 1 || this.state == 5 || this.state == 4) this.state = 6;
				else if(this.state == 6) this.closing = true;
				// A zero error code returns quietly. Any other code ends receiving with
				// ProtocolException code 162, whose message joins the long description and the
				// short label.
				if(frrs.value != 0) throw new ProtocolException(162, CurveNameLookup.decode(2984, 37, 102) + this.describeErrorCode(frrs.value) + CurveNameLookup.decode(3021, 12, 103) + this.formatErrorCode(frrs.value) + ".");
			}
			else if(type == 4){
				SettingsFrame frs = new SettingsFrame();
				frs.parse(temp);
				// SETTINGS is accepted only in states 1 and 5, or in 6 before closing is set.
				if(this.state == 0 || this.state == 2 || this.state == 3 || this.state == 4 || (this.state == 6 && this.closing)) throw new ProtocolException(1, CurveNameLookup.decode(3086, 56, 83) + this.state + " .");
				if((frs.flags & 1) == 1){
					// Flag 1 is ACK. An ACK with any payload is a size error (code 6), and a valid
					// ACK changes nothing.
					if(frs.length != 0) throw new ProtocolException(6, CurveNameLookup.decode(3142, 74, 79) + frs.length + CurveNameLookup.decode(3216, 7, 5));
				}
				else{
					// The parsed frame uses -1 for a setting that was absent, so only the settings
					// actually present overwrite the session's values.
					if(frs.headerTableSize != -1){
						this.session.headerTableSize = frs.headerTableSize;
						this.session.log(CurveNameLookup.decode(3223, 67, 64) + frs.headerTableSize + ".", LogConstants.LOG_LEVEL_INFO);
					}
					if(frs.enablePush != -1){
						this.session.enablePush = frs.enablePush;
						this.session.log(CurveNameLookup.decode(3290, 61, 95) + frs.enablePush + ".", LogConstants.LOG_LEVEL_INFO);
					}
					if(frs.maxConcurrentStreams != -1){
						this.session.maxConcurrentStreams = frs.maxConcurrentStreams;
						this.session.log(CurveNameLookup.decode(3351, 72, 96) + frs.maxConcurrentStreams + ".", LogConstants.LOG_LEVEL_INFO);
					}
					if(frs.initialWindowSize != -1){
						// Changes the session's initialWindowSize only. This object's
						// connectionWindow, which was copied from it in the constructor, is left
						// as it is.
						this.session.initialWindowSize = frs.initialWindowSize;
						this.session.log(CurveNameLookup.decode(3423, 69, 64) + frs.initialWindowSize + ".", LogConstants.LOG_LEVEL_INFO);
					}
					if(frs.maxFrameSize != -1){
						this.session.maxFrameSize = frs.maxFrameSize;
						this.session.log(CurveNameLookup.decode(3492, 64, 91) + frs.maxFrameSize + ".", LogConstants.LOG_LEVEL_INFO);
					}
					if(frs.maxHeaderListSize != -1){
						// This setting goes through a session method, not a direct field
						// assignment.
						this.session.updateHeaderListLimit(frs.maxHeaderListSize);
						this.session.log(CurveNameLookup.decode(3556, 70, 85) + frs.maxHeaderListSize + ".", LogConstants.LOG_LEVEL_INFO);
					}
					//Send an acknowledgement of the settings received
					frs = new SettingsFrame();
					// The acknowledgement is a fresh SettingsFrame with no settings and only flag
					// 1, sent after every non-ACK SETTINGS frame.
					frs.flags |= 1;
					this.sendFrame(frs);
				}
			}
			else if(type == 5){
				PushPromiseFrame frpp = new PushPromiseFrame(this);
				Vector v;
				frpp.parse(temp);
				// PUSH_PROMISE is refused outright if the peer's last SETTINGS turned push off
				// with 0.
				if(this.session.enablePush == 0) throw new ProtocolException(1, CurveNameLookup.decode(3682, 82, 31));
				if(frpp.streamId == 0) throw new ProtocolException(1, CurveNameLookup.decode(3764, 69, 98));
				// Allowed only in idle 0, open 1 or half-closed local 5. Idle moves to reserved
				// remote 3, and the other two keep their state.
				if(this.state == 1 || this.state == 5 || this.state == 0){
					if(this.state == 0) this.state = 3;
					for(i = 0; i < frpp.headers.size(); i ++) {
						v = new Vector();
						v.add(((HeaderField) frpp.headers.get(i)).name);
						v.add(((HeaderField) frpp.headers.get(i)).value);
						this.session.dispatch(0, v);
					}
					// As in the HEADERS branch, event 1 is dispatched only when END_HEADERS (flag
					// 4) is present.
					if((frpp.flags & 4) == 4) this.session.dispatch(1, "");
				}
				else throw new ProtocolException(1, CurveNameLookup.decode(3833, 59, 66) + this.state + " .");
			}
			else if(type == 6){
				PingFrame frp = new PingFrame();
				frp.parse(temp);
				//Make sure stream id is 0
				if(frp.streamId != 0) throw new ProtocolException(1, CurveNameLookup.decode(3892, 66, 11));
				if(this.state == 2 || this.state == 3 || this.state == 4 || (this.state == 6 && this.closing)) throw new ProtocolException(1, CurveNameLookup.decode(3958, 52, 55) + this.state + " .");
				// The payload must be exactly 8 octets, matching what sendPing builds. Any other
				// length raises a size error (code 6).
				if(frp.length != 8) throw new ProtocolException(6, CurveNameLookup.decode(4010, 49, 75) + frp.length + CurveNameLookup.decode(4059, 45, 96) + 8 + ")");
				// A PING without ACK is answered with an ACK that echoes the same payload bytes.
				if((frp.flags & 1) != 1){
					PingFrame ack = new PingFrame();
					//Mark as ack
					ack.flags |= 1;
					//Copy payload
					ack.payload = frp.payload;
					//Send frame
					this.sendFrame(ack);
				}
				//Disregard if it is an ack
			}
			else if(type == 7){
				GoAwayFrame frg = new GoAwayFrame();
				frg.parse(temp);
				// GOAWAY must carry stream id 0.
				if(frg.streamId != 0) throw new ProtocolException(1, CurveNameLookup.decode(4155, 68, 39));
				// A GOAWAY whose last stream id differs from this stream's id is skipped, and the
				// loop goes on to the next frame without the state check or logging.
				if(frg.lastStreamId != this.streamId) continue;
				if(this.state == 0 || this.state == 2 || this.state == 3 || this.state == 4 || (this.state == 6 && this.closing)) throw new ProtocolException(1, CurveNameLookup.decode(4223, 54, 110) + this.state + " .");
				// A non-zero error code is logged with its short label and then the peer's debug
				// data as text, or the long description when no debug data was sent.
				if(frg.errorCode != 0) this.session.logDebug(CurveNameLookup.decode(4277, 38, 109) + this.formatErrorCode(frg.errorCode) + "-" + (((frg.debugData == null) ? this.describeErrorCode(frg.errorCode) : CodecUtil.bytesToString(frg.debugData))) + ")", LogConstants.LOG_LEVEL_INFO);
			}
			else if(type == 8){
				WindowUpdateFrame frw = new WindowUpdateFrame();
				frw.parse(temp);
				//Check state
				if(this.state == 0 || (this.state == 6 && this.closing)) throw new ProtocolException(1, CurveNameLookup.decode(4372, 61, 91) + this.state + " .");
				//Check length
				if(frw.length != 4) throw new ProtocolException(6, CurveNameLookup.decode(4433, 58, 59) + frw.length + CurveNameLookup.decode(4491, 34, 57) + 4 + CurveNameLookup.decode(4525, 3, 83));
				//Check increment
				if(frw.windowSizeIncrement == 0) throw new ProtocolException(1, CurveNameLookup.decode(4528, 70, 87));
				//Check stream id
				if(frw.streamId == this.streamId) this.connectionWindow += frw.windowSizeIncrement;
				else if(frw.streamId == 0) this.session.connectionSendWindow += frw.windowSizeIncrement;
			}
			else if(type == 9){
				// Type 9 carries more header fields for an earlier block, held in children rather
				// than headers.
				RecordBlock frc = new RecordBlock(this);
				Vector v;
				frc.parse(temp);
				if(frc.streamId == 0) throw new ProtocolException(1, CurveNameLookup.decode(4655, 70, 73));
				// CONTINUATION is accepted only in states 1 and 5, or in 6 before closing is set.
				if(this.state == 0 || this.state == 2 || this.state == 3 || this.state == 4 || (this.state == 6 && this.closing)) throw new ProtocolException(1, CurveNameLookup.decode(4725, 60, 53) + this.state + " .");
				for(i = 0; i < frc.children.size(); i ++) {
					v = new Vector();
					v.add(((HeaderField)frc.children.get(i)).name);
					v.add(((HeaderField)frc.children.get(i)).value);
					this.session.dispatch(0, v);
				}
				// The block is finished only when this frame carries flag 4, and only then does
				// event 1 go to the session.
				if((frc.flags & 4) == 4) this.session.dispatch(1, "");
			}
		}
	}

}
