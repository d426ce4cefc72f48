/*
 * Supplies plain java.net sockets and file handles, and leaves most buffer and connection hooks as
 * no-ops. Datagram sockets are bound directly to the given address and port, and packet data is
 * copied into a fresh array. openFile either starts a file from scratch or cuts an existing one
 * down to a resume offset, then returns a handle positioned at that offset.
 */
package app.crypto;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

/**
 * Socket factory for pure Java I/O sockets
 */
public class IoFactory implements SocketFactory {

   /**
    * Static, so it is shared by every instance; each resume of an existing file takes the next
    * value as the suffix for its temporary copy.
    */
   public static int fileCounter = 0;

   @Override
   public DatagramSocket createDatagramSocket(InetAddress addr, int port, boolean nio) throws SocketException {
      // The nio flag is ignored, and the socket is bound at once to addr and port.
      return new DatagramSocket(port, addr);
   }

   @Override
   public boolean getReuse(DatagramSocket socket) {
      return false;
   }

   @Override
   public void setPacketData(DatagramPacket dp, byte[] data, int offset, int length) {
      // Copying the slice gives the packet its own array, so later changes to data do not alter
      // what is sent.
      byte[] pdata = new byte[length];
      System.arraycopy(data, offset, pdata, 0, length);
      dp.setData(pdata);
      dp.setLength(length);
   }

   @Override
   public void connectDatagram(DatagramSocket ds, InetAddress addr, int port) {
   }

   @Override
   public void setUdpSendBuffer(DatagramSocket socket, int size) {
   }

   @Override
   public void setUdpReceiveBuffer(DatagramSocket socket, int size) {
   }

   @Override
   public void setTcpReceiveBuffer(Socket socket, int size) {
   }

   @Override
   public void setTcpSendBuffer(Socket socket, int size) {
   }

   @Override
   public RandomAccessFile openFile(String fileName, long resumeOffset) {
      try {
         File f = new File(fileName);
         if (resumeOffset == 0) {
            if (f.exists()) {
               f.delete();
            }
            return new RandomAccessFile(fileName, "rw");
         }
         // The existing file is moved aside and its first resumeOffset bytes are copied back under
         // the original name, which drops anything past the offset.
         if (f.exists()) {
            File f2 = new File(fileName + fileCounter++);
            f.renameTo(f2);
            try (FileInputStream fis = new FileInputStream(f2);
                  FileOutputStream fos = new FileOutputStream(fileName)) {
               byte[] buffer = new byte[4096];
               long written = 0;
               boolean done = false;
               while (true) {
                  int offered = fis.read(buffer);
                  if (offered == -1)
                     break;
                  // With 4096-byte reads and resumeOffset 5000, the first pass writes all 4096
                  // bytes and the second sets done and writes 5000 - 4096 = 904, for exactly 5000.
                  done = written + offered >= resumeOffset;
                  int toWrite = done ? (int) (resumeOffset - written) : offered;
                  fos.write(buffer, 0, toWrite);
                  if (done)
                     break;
                  written += offered;
               }
            }
            f2.delete();
         }
         RandomAccessFile raf = new RandomAccessFile(fileName, "rw");
         // If no file existed or it was shorter than resumeOffset, the seek lands past the end and
         // the next write extends the file from there.
         raf.seek(resumeOffset);
         return raf;
      } catch (Exception ex) {
         throw rethrow(ex);
      }
   }

   // Rethrows checked exceptions without declaring them
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
