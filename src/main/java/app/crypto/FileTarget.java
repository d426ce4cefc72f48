/*
 * Handles the local file end of a transfer on top of FtpConnection. Bytes go to a caller-supplied
 * stream, to output, or to a RandomAccessFile opened at a given position. getLength sizes the
 * source from an input stream or a file path. Write and open failures raise ProtocolException code
 * 304, a missing source file code 303, and cancel tears the connection down under the shared lock.
 */
package app.crypto;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class FileTarget extends FtpConnection {
   private static final int CHUNK_SIZE = 65536;
   public int mode;
   public ByteArrayBuffer progress = new ByteArrayBuffer();
   public InputStream input = null;
   public String filePath = "";
   public String fileName = "";
   /**
    * 0 throws open failures, 1 reports them through onDataLine, and any other value drops them;
    * see openRandomAccess.
    */
   public int errorMode = 0;
   public OutputStream output = null;
   public RandomAccessFile randomFile = null;
   public long offset = 0L;
   public Timestamp[] timestamps = new Timestamp[]{new Timestamp(), new Timestamp()};
   public int defaultPort = 0;

   static {
      CodecUtil.toUtf8Bytes(" ");
      CodecUtil.toUtf8Bytes("-");
   }

   public FileTarget(Object owner, Object context) {
      super(owner, null, context);
      this.setTimeout(60);
      this.transferEnabled = true;
   }

   @Override
   public void fastOpen() {
      // A configured count of zero means pick one: two attempts when port equals defaultPort,
      // otherwise one.
      if ((this.pasvAttempts = this.configuredPasvAttempts) == 0) {
         this.pasvAttempts = this.port == this.defaultPort ? 2 : 1;
      }

   }

   @Override
   public void onTransferred(int length, byte[] data) {
      if (this.notify == null) {
         // offset is advanced before writeChunk receives it, so the position passed is the end of
         // this chunk; nothing happens while notify is set.
         this.writeChunk(0, this.offset += (long)length, data);
      }

   }

   @Override
   public void reset() {
      super.reset();
      // Set after the base reset so that reset cannot overwrite it.
      this.level = 1;
   }

   public void setFileName(String name) {
      this.fileName = CodecUtil.nullToEmptyString(name);
      // A non-empty name drops the reference to output without closing it.
      if (this.fileName.length() != 0) {
         this.output = null;
      }

   }

   public void closeStreams() {
      // output is closed only while reconnecting is set, but randomFile is closed whenever
      // present; close errors are ignored and the field is still cleared.
      if (this.output != null && super.reconnecting) {
         try {
            this.output.close();
         } catch (IOException e) {
         } finally {
            this.output = null;
         }
      }

      if (this.randomFile != null) {
         try {
            this.randomFile.close();
         } catch (IOException e) {
         } finally {
            this.randomFile = null;
         }
      }

   }

   public void writeChunk(int index, long position, byte[] data) {
      throw null;
   }

   public void write(byte[] data, int flags) {
      this.writeTo(data, 0, data.length, flags, null);
   }

   public void writeTo(byte[] data, int offset, int length, int flags, OutputStream stream) {
      if (stream != null) {
         try {
            stream.write(data, offset, length);
            // flags equal to 1 writes without calling onTransferred, so offset does not advance.
            if (flags != 1) {
               this.onTransferred(length, data);
            }
         } catch (IOException e) {
            throw new ProtocolException(304, e.getMessage());
         }
      } else {
         // With no stream the bytes go to sendData, with CHUNK_SIZE passed along.
         sendData(data, offset, length, flags, CHUNK_SIZE);
      }
   }

   public void writeWithSuffix(byte[] data, int offset, int length, byte[] suffix) {
      // output takes priority over randomFile, and with neither set nothing is written. suffix
      // must be non-null and is appended only when non-empty.
      if (this.output != null) {
         try {
            this.output.write(data, offset, length);
            if (suffix.length > 0) {
               this.output.write(suffix);
            }
         } catch (IOException e) {
            // Streams are closed before throwing, so a failed write leaves no handle open.
            this.closeStreams();
            throw new ProtocolException(304, CurveNameLookup.getText(72, 29, 35));
         }
      } else if (this.randomFile != null) {
         try {
            this.randomFile.write(data, offset, length);
            if (suffix.length > 0) {
               this.randomFile.write(suffix);
            }
         } catch (IOException e) {
            this.closeStreams();
            throw new ProtocolException(304, app.text.TextBuilder.concat(new StringBuilder().append(CurveNameLookup.getText(101, 19, 83)), this.fileName, "\"."));
         }
      }

   }

   public long getLength() {
      // An input stream wins over filePath; any exception from available yields 0, as does a null
      // or empty path.
      if (this.input != null) {
         try {
            return (long)this.input.available();
         } catch (Exception e) {
            return 0L;
         }
      } else if (this.filePath != null && this.filePath.length() > 0) {
         File file = new File(this.filePath);
         if (!file.exists()) {
            throw new ProtocolException(303, CurveNameLookup.getText(18, 30, 52));
         } else {
            return file.length();
         }
      } else {
         return 0L;
      }
   }

   public void openRandomAccess(long position) {
      try {
         this.randomFile = BaseChannel.fileSystem.openFile(this.fileName, position);
      } catch (IOException e) {
         ProtocolException error = new ProtocolException(304, app.text.TextBuilder.concat(new StringBuilder().append(CurveNameLookup.getText(48, 24, 69)), this.fileName, "\"."));
         // On failure randomFile keeps its old value; errorMode 0 throws, 1 hands the error to
         // onDataLine, other values ignore it.
         if (this.errorMode == 0) {
            throw error;
         }

         if (this.errorMode == 1) {
            this.onDataLine(error);
         }
      }

   }

   public void cancel() {
      synchronized(lock) {
         // Repeated cancels return here; the rest runs under lock so deactivation, clearing
         // progress and disconnect happen together.
         if (this.isClosed()) {
            return;
         }

         this.setActive(false);
         this.progress.clear();
         this.disconnect(true, true);
      }
   }

   public String getFileName() {
      return this.fileName;
   }

   public boolean hasOutput() {
      return this.output != null || this.fileName.length() != 0;
   }
}
