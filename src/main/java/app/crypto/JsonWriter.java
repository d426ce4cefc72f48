package app.crypto;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * JSON channel with object/array nesting and optional file or stream input and output.
 * Tracks the token path (e.g. "/[0]/name") and can write via file, stream or listener.
 */
public class JsonWriter extends BaseChannel implements MessageHandler {

  public String source = "";

  public StringBuilder buffer = new StringBuilder();

  public String inputPath = "";

  public String outputPath = "";

  public boolean closeInput = false;

  public boolean closeOutput = false;

  public InputStream input = null;

  public OutputStream output = null;

  public boolean streamingInput = true;

  public boolean streamingOutput = true;

  public boolean pretty = false;

  public String errorKey = "";

  public boolean escapeSlash = true;

  public boolean asciiOnly = true;

  public JsonListener listener;

  public JsonState state;

  public StateStack nesting = new StateStack();

  /**
   * Constructs a JsonWriter with an optional listener and base channel.
   */
  public JsonWriter(Object listener, Object channelArg) {
    super(channelArg);
    if (listener instanceof JsonListener) {
      this.listener = (JsonListener) listener;
    }
    this.state = new JsonState(this, this.context);
    this.settings.configure(StringTable.get(0, 5, 7));
    try {
      reset();
    }
    catch (ProtocolException pe) {}
  }

  /**
   * Begins a JSON array by writing an opening bracket.
   */
  public void beginArray() {
    writeToken("[", 2);
  }

  /**
   * Begins a JSON object by writing an opening brace.
   */
  public void beginObject() {
    writeToken("{", 0);
  }

  /**
   * Returns the current nesting level of the state.
   */
  public int getLevel() {
    return state.getLevel();
  }

  /**
   * Returns the accumulated output as a string.
   */
  public String getOutput() {
    return buffer.toString();
  }

  /**
   * Gets or sets a configuration entry; entries not handled here go to the base channel.
   */
  @Override
  public String dispatch(ConfigEntry config) {
    String value = "";

    if (config.matchesName(StringTable.get(222, 12, 6)))
    {
      if (config.bare) {
        value = "" + state.treeEnabled;
      }
      else {
        state.treeEnabled = config.getBoolValue();
      }
    }
    else if (config.matchesName(StringTable.get(234, 15, 64)))
    {
      if (config.bare) {
        value = "" + (state.style != 3);
      }
      else {
        state.setStyle(!config.getBoolValue() ? 3 : 0);
      }
    }
    else if (config.matchesName(StringTable.get(249, 16, 25)))
    {
      if (config.bare) {
        value = "" + state.lenient;
      }
      else {
        state.lenient = config.getBoolValue();
      }
    }
    else if (config.matchesName(StringTable.get(265, 20, 99)))
    {
      if (config.bare) {
        value = "" + state.keepRawText;
      }
      else {
        state.keepRawText = config.getBoolValue();
      }
    }
    else if (config.matchesName(StringTable.get(285, 14, 122)))
    {
      if (config.bare) {
        value = "" + state.allowDuplicateKeys;
      }
      else {
        state.allowDuplicateKeys = config.getBoolValue();
      }
    }
    else if (config.matchesName(StringTable.get(299, 21, 125)))
    {
      if (config.bare) {
        value = "" + state.checkEncoding;
      }
      else {
        state.checkEncoding = config.getBoolValue();
      }
    }
    else if (config.matchesName(StringTable.get(320, 31, 79)))
    {
      if (config.bare) {
        value = "" + state.retainValues;
      }
      else {
        state.retainValues = config.getBoolValue();
      }
    }
    else if (config.matchesName(StringTable.get(351, 23, 83)))
    {
      if (config.bare) {
        value = "" + state.style;
      }
      else {
        setStyle(config.getIntValue());
      }
    }
    else if (config.matchesName(StringTable.get(374, 13, 117)))
    {
      if (config.bare) {
        value = "" + state.depthLimit;
      }
      else {
        state.depthLimit = config.getIntValue();
      }
    }
    else if (config.matchesName(StringTable.get(387, 28, 33)))
    {
      if (config.bare) {
        value = "" + streamingInput;
      }
      else {
        streamingInput = config.getBoolValue();
      }
    }
    else if (config.matchesName(StringTable.get(415, 29, 17)))
    {
      if (config.bare) {
        value = "" + streamingOutput;
      }
      else {
        streamingOutput = config.getBoolValue();
      }
    }
    else if (config.matchesName(StringTable.get(444, 15, 103)))
    {
      if (config.bare) {
        value = "" + escapeSlash;
      }
      else {
        escapeSlash = config.getBoolValue();
      }
    }
    else if (config.matchesName(StringTable.get(459, 26, 120)))
    {
      if (config.bare) {
        value = "" + state.compact;
      }
      else {
        state.compact = config.getBoolValue();
      }
    }
    else if (config.matchesName(StringTable.get(485, 20, 43)))
    {
      if (config.bare) {
        value = state.rootName;
      }
      else {
        state.rootName = config.value;
      }
    }
    else if (config.matchesName(StringTable.get(505, 18, 5)))
    {
      if (config.bare) {
        value = state.elementName;
      }
      else {
        state.elementName = config.value;
      }
    }
    else if (config.matchesName(StringTable.get(523, 11, 69)))
    {
      if (config.bare) {
        value = "" + state.pathMode;
      }
      else {
        state.setPathMode(config.getIntValue());
      }
    }
    else if (config.matchesName(StringTable.get(534, 11, 55)))
    {
      if (config.bare) {
        value = "" + pretty;
      }
      else {
        pretty = config.getBoolValue();
      }
    }
    else if (config.matchesName(StringTable.get(545, 20, 127)))
    {
      if (config.bare) {
        value = "" + asciiOnly;
      }
      else {
        asciiOnly = config.getBoolValue();
      }
    }
    else if (config.matchesName(StringTable.get(565, 12, 63)) && config.bare)
    {
      if (!state.strict)
      {
        PathStack s = state.path;
        for (int i = 0; i < s.depth; i++) {
          value = s.names[i].length() > 0 ?
                  value + "/" + s.names[i] :
                  value + "/[" + s.indices[i] + "]";
        }
      }
    }
    else if (config.matchesName(StringTable.get(577, 16, 3)))
    {
      if (config.bare) {
        value = "" + state.rawValues;
      }
      else {
        state.keepRawText = config.getBoolValue();
        state.rawValues = config.getBoolValue();
      }
    }
    else {
      value = super.dispatch(config);
    }

    return value;
  }

  /**
   * Finishes processing, flushing output and releasing state.
   */
  @Override
  public void finish(boolean force) {
    if (state != null) {
      state.toggleInitialized();
    }
    super.finish(force);
  }

  /**
   * Forwards a message to the registered listener.
   */
  @Override
  public void onMessage(int code, String message) {
    if (listener != null) {
      listener.onMessage(code, message);
    }
  }

  /**
   * Returns the token name at the given index.
   */
  public String getToken(int index) {
    return state.path.names[index];
  }

  /**
   * Writes a string to output (listener, stream, or buffer).
   */
  public final void write(String s) {
    if (listener != null) {
      listener.appendText(s);
    }
    if (output != null) {
      try {
        String charset = settings.outputCharset;
        output.write(CodecUtil.getBytes(s, charset == null ? "" : charset));
      }
      catch (IOException ie) {
        throw new ProtocolException(305, StringTable.get(1084, 19, 43) + outputPath + StringTable.get(1103, 3, 19) + ProtocolException.describe(ie));
      }
    }
    else {
      buffer.append(s);
    }
  }

  /**
   * Sets compact mode for JSON output.
   */
  public void setCompact(boolean compact) {
    state.compact = compact;
  }

  /**
   * Ends a JSON object by writing a closing brace.
   */
  public void endObject() {
    writeToken("}", 1);
  }

  /**
   * Ends a JSON array by writing a closing bracket.
   */
  public void endArray() {
    writeToken("]", 3);
  }

  /**
   * Writes a value with a specific type.
   *
   * @param value The value to write
   * @param type 2 string, 3 number, 4 boolean, 5 null; any other type is written as is
   */

  public void writeValue(String value, int type) {
    int tk = 9;
    switch (type) {
      case 2:
        tk = 5;
        break;
      case 3:
        tk = 6;
        break;
      case 4:
        tk = 7;
        value = value.toLowerCase().trim();
        break;
      case 5:
        tk = 8;
        break;
      default:
        break;
    }
    writeToken(value, tk);
  }

  /**
   * Writes a named value (object property).
   *
   * @param key The property name
   * @param value The value to write
   * @param type The type of the value
   */

  public void writeNamedValue(String key, String value, int type) {
    writeToken(key, 4);
    writeValue(value, type);
  }

  /**
   * Selects the given path in the parser state.
   */
  public void selectPath(String value) {
    state.selectPath(value);
  }

  /**
   * Parses JSON input from file, stream, or string source.
   */
  public void parse() {
    if (state.pathMode != 0 && state.strict) {
      throw new ProtocolException(202, StringTable.get(45, 67, 57));
    }
    if (input != null || inputPath.length() > 0) {
      try {
        state.reset();

        if (inputPath.length() > 0) {
          input = new FileInputStream(inputPath);
          closeInput = true;
        }
        else {
          closeInput = streamingInput;
        }

        String charset = settings.getInputCharset();
        InputStreamReader reader;
        try {
          reader = new InputStreamReader(input, charset);
        }
        catch (UnsupportedEncodingException uee) {
          // Fall back to the platform charset.
          reader = new InputStreamReader(input);
        }
        BufferedReader rd = new BufferedReader(reader);
        char[] buf = new char[131072];
        int count;
        boolean first = true;
        while ( (count = rd.read(buf, 0, buf.length)) > 0)
        {
          // Only the first chunk can start with a byte-order mark.
          if (first && buf[0] == '\uFEFF') {
            state.feed(buf, 1, count - 1);
          }
          else {
            state.feed(buf, 0, count);
          }
          first = false;
        }
      }
      catch (IOException ie) {
        throw new ProtocolException(305, StringTable.get(112, 17, 127) + inputPath + StringTable.get(129, 3, 75) + ProtocolException.describe(ie));
      }
      finally {
        if (closeInput && input != null) {
          try { input.close(); }
          catch (IOException ignore) { }
          input = null;
        }
      }
    }
    else {
      state.parseText(source);
    }
    if (errorKey.length() > 0 && state.hasPath(errorKey)) {
      state.selectPath(errorKey);
      throw new ProtocolException(0, state.getValue());
    }
  }

  /**
   * Returns true if the given path is present in the parser state.
   */
  public boolean contains(String searchPath) {
    return state.contains(searchPath);
  }

  /**
   * Sets strict mode for JSON parsing.
   */
  public void setStrict(boolean strict) {
    state.strict = strict;
  }

  /**
   * Resets the writer state, clearing all output and tracking data.
   */
  public void reset() {
    // An output left open by an unfinished document is closed and dropped.
    if (closeOutput && output != null) {
      try { output.close(); }
      catch (IOException ignore) { }
      output = null;
    }
    errorKey = "";
    source = "";
    buffer = new StringBuilder();
    inputPath = "";
    outputPath = "";
    closeInput = false;
    closeOutput = false;
    state.reset();
    nesting.items.clear();
    nesting.top = null;
    nesting.defaultState = 0;
  }

  /**
   * Writes a JSON token with appropriate separators and formatting.
   */
  public final void writeToken(String s, int ttype) {
    boolean isSimpleValue = ttype >= 5 && ttype <= 9;
    int currstate = nesting.getState();
    switch (currstate) {
      case 0:
        if (ttype == 1 || ttype == 3 || ttype == 4) {
          throw new ProtocolException(10232, StringTable.get(651, 99, 61));
        }
        break;
      case 1:
        if (ttype != 4 && ttype != 1) {
          throw new ProtocolException(10232, StringTable.get(750, 68, 102));
        }
        break;
      case 2:
        if (ttype == 1 || ttype == 3 || ttype == 4) {
          throw new ProtocolException(10232, StringTable.get(818, 97, 32));
        }
        break;
      case 3:
        if (ttype == 1 || ttype == 4) {
          throw new ProtocolException(10232, StringTable.get(915, 87, 69));
        }
        break;
      case 4:
        throw new ProtocolException(10232, StringTable.get(1002, 60, 112));
    }
    if (currstate == 0) {
      try {
        if (output != null || outputPath.length() > 0) {
          if (outputPath.length() > 0) {
            output = new FileOutputStream(outputPath);
            closeOutput = true;
          }
          else {
            closeOutput = streamingOutput;
          }
        }
        else {
          buffer.setLength(0);
        }
      }
      catch (IOException ie) {
        throw new ProtocolException(305, StringTable.get(1062, 19, 46) + outputPath + StringTable.get(1081, 3, 60) + ProtocolException.describe(ie));
      }
    }
    if ( (currstate == 1 && ttype == 4 && nesting.top.count > 0) ||
        (currstate == 3 &&
         (isSimpleValue || ttype == 0 || ttype == 2) && nesting.top.count > 0)) {
      write(",");
    }
    switch (ttype) {
      case 4:
        s = "\"" + JsonState.escape(s, escapeSlash, asciiOnly) + "\":";
        break;
      case 5:
        s = "\"" + JsonState.escape(s, escapeSlash, asciiOnly) + "\"";
        break;
      case 6:
        s = JsonState.normalizeNumber(s);
        break;
      case 7:
        if (!s.equals(StringTable.get(593, 4, 47)) && !s.equals(StringTable.get(597, 5, 95))) {
          throw new ProtocolException(10232, StringTable.get(602, 45, 81));
        }
        break;
      case 8:
        s = StringTable.get(647, 4, 99);
        break;
      case 0:
        if (nesting.hasTop()) {
          nesting.incrementCount();
        }
        nesting.push(0);
        nesting.setState(1);
        break;
      case 2:
        if (nesting.hasTop()) {
          nesting.incrementCount();
        }
        nesting.push(1);
        break;
      case 1:
      case 3:
        nesting.pop();
        break;
    }
    if (pretty) {
      if (currstate == 2) {
        s = " " + s;
      }
      else {
        int len = nesting.items.size();
        if (ttype == 0 || ttype == 2) {
          --len;
        }
        String ws = "";
        for (int i = 0; i < len; i++) {
          ws += "  ";
        }
        s = ws + s;
      }
      if (currstate != 0 && currstate != 2) {
        s = "\r\n" + s;
      }
    }
    // Write generated output buffer.
    write(s);

    if (isSimpleValue || ttype == 1 || ttype == 3) {
      if (!nesting.hasTop()) {
        nesting.setState(4); // End state.
      }
      else if (nesting.getState() == 2) {
        nesting.setState(1); // Expecting the next key.
      }
    }
    if (ttype == 4) {
      nesting.setState(2); // New state is 'Key written'.
    }
    if (nesting.hasTop() && isSimpleValue) {
      nesting.incrementCount();
    }
    // Flush and close output at end state.
    if (nesting.getState() == 4) {
      if (output != null) {
        try {
          output.flush();
        }
        catch (IOException ignore) { }
      }
      if (closeOutput && output != null) {
        try { output.close(); }
        catch (IOException ignore) { }
        output = null;
      }
    }
  }

  /**
   * Returns the current path in the token tree.
   */
  public String getCurrentPath() {
    return state.currentPath;
  }

  /**
   * Completes the output stream and flushes any pending data.
   */
  public void end() {
    state.release();
    if (! (nesting.top == null && nesting.items.size() == 0 && nesting.defaultState == 0) && nesting.getState() != 4) {
      throw new ProtocolException(10232, StringTable.get(132, 70, 13));
    }
    if (output != null) {
      try {
        output.flush();
      }
      catch (IOException ioe) {
        throw new ProtocolException(304, ProtocolException.describe(ioe));
      }
    }
  }

  /**
   * Returns the number of tokens in the current path.
   */
  public int getTokenCount() {
    return state.path.depth;
  }

  /**
   * Sets the style mode.
   */
  public void setStyle(int mode) {
    state.setStyle(mode);
  }

  /**
   * Writes a property name.
   */
  public void writeString(String s) {
    writeToken(s, 4);
  }

  /**
   * Returns the name of the current token (its JSON text when raw values are on).
   */
  public String getName() {
    return state.rawValues ? state.rawText :
        (state.currentNode == null ? "" : state.currentNode.text);
  }

  /**
   * Returns the value of the current node.
   */
  public String getValue() {
    return state.getValue();
  }

  /**
   * Releases the parser state.
   */
  public void clearState() {
    state.release();
  }
}
