/*
 * Carries one queued operation code and its arguments for an FtpConnection, and runs it under the
 * lock object taken from that connection at construction, so the connection must be non-null. run
 * dispatches the code to the matching connection method and then calls notifyAll so threads
 * waiting on that lock can see that the call finished.
 */
package app.crypto;

public class PendingCall{
  public int operation;
  public Object firstArg;
  public String name;
  public Object secondArg;
  public ProtocolException error;
  public byte[] data;
  public String alias;
  public String subject;
  public String message;
  public boolean[] flags;

  public FtpConnection connection;
  public Object lock;

  public PendingCall(FtpConnection conn){
    this.connection = conn;
    this.lock = this.connection.lock;
  }

  // Runs the queued operation while holding the connection's lock, then wakes waiting threads.
  public void run(){
    synchronized(this.lock){
      int task = this.operation;
      // The code is cleared before dispatch, so a repeated run matches no case and only notifies.
      this.operation = 0;

      switch(task){
        case 2:
          this.connection.postMessage(this.message);
          break;
        case 8:
          this.connection.finishWithError(this.error);
          break;
        case 6:
          FtpConnection conn = this.connection;
          ProtocolException err = this.error;
          Object res = this.firstArg;
          Object extra = this.secondArg;

          // The result is dropped unless firstArg is the very object held in the connection's
          // state.token, compared by reference.
          if(conn.state.token != res){
            break;
          }
          if(err != null){
            conn.setError(err);
            conn.bytesRead(CurveNameLookup.decodeLabel(4508, 22, 58), conn.lastError);
          } else {
            conn.bytesRead(CurveNameLookup.decodeLabel(4530, 23, 108), conn.lastError);
          }

          conn.getPendingLine(err, res, extra, true);
          break;
        case 3:
          this.connection.onProxyLine(this.data, this.alias, this.subject, this.message, this.flags);
          break;
        case 5:
          this.connection.getRequestBody(this.error);
          break;
        case 7:
          this.connection.bytesRead(this.name, this.error);
          break;
        case 4:
          this.connection.reportError(this.error);
          break;
      }

      this.lock.notifyAll();
    }
  }

  
}
