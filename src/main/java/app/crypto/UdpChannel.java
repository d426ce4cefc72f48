/*
 * Sends and receives UDP datagrams over one DatagramSocket, configured through setters or by name
 * through dispatch. setActive(true) calls openSocket to bind the socket and build a send packet,
 * starts a ReceiveThread and sets state to 2; closeSocket stops the thread, closes the socket and
 * sets state back to 1. sendData, most setters and each delivery or error report on the receive
 * thread hold the inherited lock, so configuring, sending and callbacks do not overlap. Bind-time
 * settings are refused while state is 2. The buffer sizes, and outside connected mode the remote
 * host and port, are applied to the live socket or packet.
 */
package app.crypto;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import app.text.TextBuilder;

/**
 * UDP-based message transport for datagram communication and data transmission tasks.
 */
public class UdpChannel extends BaseChannel {

  public DatagramSocket socket = null;
  public String remoteHost = "";
  /**
   * 1 means inactive and 2 active; only setActive and closeSocket change it.
   */
  public int state = 1;
  public boolean connectedMode = false;
  /**
   * Sizes both the socket's receive buffer and the receive thread's datagram array, so it caps the
   * bytes delivered for each datagram.
   */
  public int receiveBufferSize = 2048;
  public int ttl = 1;
  public int localPort = 0;
  public int sendBufferSize = 2048;
  public DatagramPacket packet;
  public boolean reuseAddress = false;
  public int remotePort = 0;
  /**
   * While false, the receive thread holds each received datagram, checking again every 100 ms or
   * when setReady notifies.
   */
  public boolean ready = true;
  /**
   * Only stored and reported; openSocket fixes the socket timeout at 100 ms regardless of this
   * value.
   */
  public int readTimeout = 2048;
  public boolean retryOnError = false;
  public String localHost = "";
  public ReceiveThread receiveThread;

  public UdpChannel(Object owner, Object context) {
    super(context);
    if (owner instanceof ChannelHost) {
      ChannelHost host = (ChannelHost) owner;
    }
  }

  public class ReceiveThread extends Thread {

    /**
     * Cleared by closeSocket under the lock; the loop reads it only while holding the lock.
     */
    public boolean running = true;

    public ReceiveThread(boolean daemon) {
      super();
      this.setDaemon(daemon);
    }

    @Override
    public void run() {
      byte[] buffer = null;
      DatagramSocket localSocket = null;
      DatagramPacket datagram = null;
      int current;
      // The thread is started inside setActive while that method still holds the lock, so this
      // block waits until the socket is open and state is 2. The socket reference is copied, so
      // the loop keeps its own handle while the field changes.
      synchronized (lock) {
        if (!running) {
          return;
        }
        int size = receiveBufferSize;
        current = size;
        buffer = new byte[size];
        datagram = new DatagramPacket(buffer, buffer.length);
        localSocket = socket;
      }
      for (;;) {
        try {
          synchronized (lock) {
            // A smaller size only lowers the packet's length on the same array, while a larger one
            // swaps in a new array. For example, with current 2048, a new size of 1024 limits
            // reads to 1024 bytes, and 4096 allocates a fresh 4096-byte array.
            if (receiveBufferSize < current) {
              datagram.setLength(receiveBufferSize);
            }
            else if (receiveBufferSize > current) {
              datagram.setData(new byte[receiveBufferSize]);
              current = receiveBufferSize;
            }
          }
          // receive runs outside the lock, so setters and sendData are not blocked while waiting.
          // The 100 ms socket timeout lands in the empty InterruptedIOException handler and the
          // loop goes on. The thread leaves once running is false, after a received datagram
          // (not delivered if running was already false) or through the IOException branch, for
          // example after closeSocket closes the socket.
          localSocket.receive(datagram);
          final byte[] trimmed = new byte[datagram.getLength()];
          System.arraycopy(datagram.getData(), 0, trimmed, 0, trimmed.length);
          afterTransfer();
          // receive shrinks the packet length to the size of the datagram it got. Without this
          // reset, the next datagram would be cut to that size. The reset is to the array's
          // capacity; a size changed meanwhile is applied under the lock at the top of the loop.
          datagram.setLength(current);
          synchronized (lock) {
            // setReady and closeSocket notify the lock, so a change to ready or running ends the
            // wait early.
            while (running && !ready) {
              try {
                lock.wait(100L);
              }
              catch (InterruptedException e) {
              }
            }
            if (running) {
              // onReceive runs while the lock is held, so senders and setters on other threads
              // wait until it returns.
              onReceive(trimmed, datagram.getAddress().getHostAddress(), datagram.getPort());
            }
            // Loop continues while running is true
            if (!running) {
              break;
            }
          }
        }
        catch (InterruptedIOException e) {
        }
        catch (IOException e) {
          // While running, the error goes to onError, and the socket is reopened only if
          // retryOnError is set, the code is 700 and the message equals a table string ignoring
          // case. localSocket is refreshed only after a successful reopen. Once running is false,
          // the thread exits.
          synchronized (lock) {
            if (running) {
              final ProtocolException error = new ProtocolException(e);
              onError(error.code, error.getMessage());
              boolean retry = false;
              if (retryOnError && error.code == 700 && error.getMessage().equalsIgnoreCase(StringTable.get(768,27,62))) {
                retry = true;
              }
              if (retry) {
                try {
                  openSocket();
                  localSocket = socket;
                }
                catch (IOException e2) {
                }
              }
            }
            else {
              break;
            }
          }
        }
      }
    }

  }
  /**
   * Not synchronized itself: notifyAll needs the lock held, so calling this without the lock while
   * a receive thread exists throws IllegalMonitorStateException. running is cleared before the
   * socket closes, so the receive thread's resulting IOException finds running false and exits
   * instead of reporting an error.
   */
  public final void closeSocket() {
    state = 1;
    if (receiveThread != null) {
      receiveThread.running = false;
      lock.notifyAll();
      receiveThread = null;
    }
    if (socket != null) {
      socket.close();
    }
    socket = null;
    packet = null;
  }

  /**
   * Any previous socket is closed first, which also lets the receive thread reuse this for its
   * retry. An unknown host raises UnknownHostException before a new socket is created.
   */
  public final void openSocket() throws SocketException, UnknownHostException {
    InetAddress localAddress = null;
    if (socket != null) {
      socket.close();
      socket = null;
    }
    if (localHost.length() != 0) {
      localAddress = InetAddress.getByName(localHost);
    }
    final InetAddress remoteAddress = InetAddress.getByName(remoteHost);
    socket = socketOps.createDatagramSocket(localAddress, localPort, reuseAddress);
    reuseAddress = socketOps.getReuse(socket);
    socket.setSoTimeout(100);
    // Connected mode needs a nonzero remotePort and fails with code 116 otherwise.
    if (connectedMode) {
      if (remotePort != 0) {
        socketOps.connectDatagram(socket, remoteAddress, remotePort);
      }
      else {
        throw new ProtocolException(116, StringTable.get(273,69,68));
      }
    }
    socketOps.setUdpSendBuffer(socket, sendBufferSize);
    socketOps.setUdpReceiveBuffer(socket, receiveBufferSize);
    packet = new DatagramPacket(ClientContext.EMPTY_BYTES, 0, remoteAddress, remotePort);
  }

  @Override
  public void onError(int code, String text) {
    throw null;
  }

  public void onReceive(byte[] content, String receivedHost, int receivedPort) {
    throw null;
  }

  /**
   * Null content or a zero length returns silently; otherwise state must be 2. Sending under the
   * lock keeps setRemoteHost or setRemotePort from changing the shared packet's target during a
   * send.
   */
  public void sendData(byte[] content, int offset, int length) {
    if (content == null || length == 0) {
      return;
    }
    synchronized (lock) {
      if (state != 2) {
        throw new ProtocolException(109, StringTable.get(450,42,88));
      }
      try {
        socketOps.setPacketData(packet, content, offset, length);
        socket.send(packet);
        afterTransfer();
      }
      catch (IOException e) {
        throw new ProtocolException(e);
      }
    }
  }

  /**
   * Enabling twice raises code 104. A failed open undoes itself through closeSocket before
   * rethrowing, and disabling an inactive channel does nothing.
   */
  public void setActive(boolean enable) {
    synchronized (lock) {
      if (enable) {
        if (state == 2) {
          throw new ProtocolException(104, StringTable.get(247,26,29));
        }
        try {
          openSocket();
          receiveThread = new ReceiveThread(daemon);
          receiveThread.start();
          state = 2;
        }
        catch (IOException e) {
          closeSocket();
          throw new ProtocolException(e);
        }
      }
      else if (state == 2) {
        closeSocket();
      }
    }
  }

  public void setConnected(boolean enable) {
    synchronized (lock) {
      if (state == 2) {
        throw new ProtocolException(117, StringTable.get(342,52,125));
      }
      connectedMode = enable;
    }
  }

  /**
   * While active outside connected mode, the new host is resolved and applied to the packet at
   * once; if resolution fails, remoteHost keeps its old value. Connected mode refuses the change
   * with code 114.
   */
  public void setRemoteHost(String value) {
    synchronized (lock) {
      if (value == null) {
        value = "";
      }
      if (state == 2) {
        if (!connectedMode) {
          try {
            packet.setAddress(InetAddress.getByName(value));
          }
          catch (UnknownHostException e) {
            throw new ProtocolException(e);
          }
        }
        else {
          throw new ProtocolException(114, StringTable.get(660,52,24));
        }
      }
      remoteHost = value;
    }
  }

  public void setReady(boolean value) {
    synchronized (lock) {
      ready = value;
      lock.notifyAll();
    }
  }

  /**
   * While active this reports the socket's bound address, which can differ from the configured
   * localHost; otherwise it reports the configured value.
   */
  public String getLocalHost() {
    synchronized (lock) {
      if (state != 2) {
        return localHost;
      }
      final String result = socket.getLocalAddress().getHostAddress();
      return result;
    }
  }

  public int getLocalPort() {
    synchronized (lock) {
      if (state == 2) {
        return socket.getLocalPort();
      }
      return localPort;
    }
  }

  /**
   * Bind-time settings such as this port are refused with their own code while state is 2, because
   * openSocket reads them only when binding.
   */
  public void setLocalPort(int port) {
    synchronized (lock) {
      if (state == 2) {
        throw new ProtocolException(106, StringTable.get(608,52,15));
      }
      localPort = port;
    }
  }

  public void setLocalHost(String value) {
    synchronized (lock) {
      if (state == 2) {
        throw new ProtocolException(107, StringTable.get(556,52,111));
      }
      localHost = value == null ? "" : value;
    }
  }

  public void setReadTimeout(int millis) {
    synchronized (lock) {
      if (state == 2) {
        throw new ProtocolException(112, StringTable.get(394,56,97));
      }
      readTimeout = millis;
    }
  }

  /**
   * While active, the size is applied to the socket first, so a SocketException leaves the stored
   * value unchanged.
   */
  public void setSendBufferSize(int value) {
    synchronized (lock) {
      if (state == 2) {
        try {
          socketOps.setUdpSendBuffer(socket, value);
        }
        catch (SocketException e) {
          throw new ProtocolException(e);
        }
      }
      sendBufferSize = value;
    }
  }

  public void setRemotePort(int port) {
    synchronized (lock) {
      if (state == 2) {
        if (!connectedMode) {
          packet.setPort(port);
        }
        else {
          throw new ProtocolException(115, StringTable.get(712,56,22));
        }
      }
      remotePort = port;
    }
  }

  public void setReuseAddress(boolean enable) {
    synchronized (lock) {
      if (state == 2) {
        throw new ProtocolException(113, StringTable.get(492,64,57));
      }
      reuseAddress = enable;
    }
  }

  /**
   * Besides setting the socket option, the new size is picked up by the receive thread at the top
   * of its next loop.
   */
  public void setReceiveBufferSize(int value) {
    synchronized (lock) {
      if (state == 2) {
        try {
          socketOps.setUdpReceiveBuffer(socket, value);
        }
        catch (SocketException e) {
          throw new ProtocolException(e);
        }
      }
      receiveBufferSize = value;
    }
  }

  /**
   * Only stored; no socket call here uses ttl.
   */
  @Override
  public void setTtl(int value) {
    ttl = value;
  }

  @Override
  public int getTtl() {
    return ttl;
  }

  /**
   * A ProtocolException from shutting down is swallowed, so close completes after the base close.
   */
  @Override
  public void close() {
    synchronized (lock) {
      super.close();
      try {
        setActive(false);
      }
      catch (ProtocolException e) {
      }
    }
  }

  /**
   * Options are matched by names from StringTable. A bare entry reads the current value as text;
   * otherwise the entry's value is written and an empty string returned. Names not matched here go
   * to the base class.
   */
  @Override
  public String dispatch(ConfigEntry config) {
    StringBuilder output = null;
    byte[] data = null;
    if (config.matchesName(StringTable.get(0,8,7))) {
      if (!config.bare) {
        config.getIntValue();
        throw new ProtocolException(702, StringTable.get(215,32,25));
      }
      // This option is read-only and always reports 0.
      output = new StringBuilder();
      output.append("");
      output.append(0);
    }
    else if (config.matchesName(StringTable.get(8,14,90))) {
      if (!config.bare) {
        setReuseAddress(config.getBoolValue());
        return "";
      }
      output = TextBuilder.create("");
      boolean flag = reuseAddress;
      output.append(flag);
    }
    else if (config.matchesName(StringTable.get(22,13,50))) {
      if (!config.bare) {
        setConnected(config.getBoolValue());
        return "";
      }
      output = TextBuilder.create("");
      boolean flag = connectedMode;
      output.append(flag);
    }
    else if (config.matchesName(StringTable.get(35,13,51))) {
      if (!config.bare) {
        setReadTimeout(config.getIntValue());
        return "";
      }
      output = TextBuilder.create("");
      output.append(readTimeout);
    }
    else if (config.matchesName(StringTable.get(48,12,57))) {
      if (!config.bare) {
        setReceiveBufferSize(config.getIntValue());
        return "";
      }
      output = TextBuilder.create("");
      output.append(receiveBufferSize);
    }
    else if (config.matchesName(StringTable.get(60,13,9))) {
      if (!config.bare) {
        setSendBufferSize(config.getIntValue());
        return "";
      }
      output = TextBuilder.create("");
      output.append(sendBufferSize);
    }
    else if (config.matchesName(StringTable.get(73,15,90))) {
      // This option is accepted and ignored, and it returns an empty string for both reads and
      // writes.
      return "";
    }
    else if (config.matchesName(StringTable.get(88,12,39))) {
      if (!config.bare) {
        socket = (DatagramSocket)(Object)config.value;
        return "";
      }
      output = TextBuilder.create("");
      output.append(socket);
    }
    else if (config.matchesName(StringTable.get(100,10,14))) {
      if (!config.bare) {
        config.getIntValue();
        throw new ProtocolException(702, StringTable.get(181,34,1));
      }
      // This option is read-only and always reports 0.
      output = new StringBuilder();
      output.append("");
      output.append(0);
    }
    else if (config.matchesName(StringTable.get(110,16,55))) {
      if (!config.bare) {
        retryOnError = config.getBoolValue();
        return "";
      }
      return retryOnError ? StringTable.get(126,4,121) : StringTable.get(130,5,78);
    }
    else if (config.matchesName(StringTable.get(135,9,11))) {
      if (config.bare) {
        return getLocalHost();
      }
      setLocalHost(config.value);
      return "";
    }
    else if (config.matchesName(StringTable.get(144,9,63))) {
      if (!config.bare) {
        setLocalPort(config.getIntValue());
        return "";
      }
      output = TextBuilder.create("");
      output.append(getLocalPort());
    }
    else if (config.matchesName(StringTable.get(153,8,60))) {
      if (!config.bare) {
        ttl = config.getIntValue();
        return "";
      }
      output = TextBuilder.create("");
      output.append(ttl);
    }
    else if (config.matchesName(StringTable.get(161,10,110))) {
      if (!config.bare) {
        setReady(config.getBoolValue());
        return "";
      }
      output = TextBuilder.create("");
      boolean flag = ready;
      output.append(flag);
    }
    else if (config.matchesName(StringTable.get(171,10,68)) && !config.bare) {
      data = CodecUtil.decodeMode8Bytes(config.value);
      if (data != null && data.length != 0) {
        sendData(data, 0, data.length);
      }
      return "";
    }
    else {
      return super.dispatch(config);
    }
    return output.toString();
  }


}
