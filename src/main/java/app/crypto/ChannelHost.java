package app.crypto;

/** Marks an owner object that hosts channels (UdpChannel checks for it). */
public interface ChannelHost {
}
