/*
 * Swaps SimpleResolver's IO clients for ones that open one blocking socket per query, let the
 * SocketBinder prepare it, exchange the raw message and return the answer bytes in a future that
 * is already finished when handed back.
 */
package org.xbill.DNS;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;

import org.xbill.DNS.io.IoClientFactory;
import org.xbill.DNS.io.TcpIoClient;
import org.xbill.DNS.io.UdpIoClient;

/**
 * A SimpleResolver that hands every query socket to its SocketBinder before use.
 * Queries are sent with plain blocking sockets, each opened for one query.
 */
public class MoboResolver extends SimpleResolver {
    public SocketBinder socketBinder;

    /** The server address is set with setAddress before a query is sent. */
    public MoboResolver() {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), DEFAULT_PORT));
        setIoClientFactory(new IoClientFactory() {
            @Override
            public TcpIoClient createOrGetTcpClient() {
                // Both clients run the exchange on the calling thread and ignore the parsed query
                // message, using only its wire bytes.
                return (local, remote, query, data, timeout) -> complete(() -> sendTcp(local, remote, data, timeout));
            }

            @Override
            public UdpIoClient createOrGetUdpClient() {
                return (local, remote, query, data, max, timeout) -> complete(() -> sendUdp(local, remote, data, max, timeout));
            }
        });
    }

    public void setSocketBinder(SocketBinder socketBinder) {
        this.socketBinder = socketBinder;
    }

    private interface Exchange {
        byte[] run() throws IOException;
    }

    /**
     * An IOException, including a receive timeout, completes the future exceptionally; unchecked
     * exceptions are thrown to the caller instead.
     */
    private static CompletableFuture<byte[]> complete(Exchange exchange) {
        CompletableFuture<byte[]> result = new CompletableFuture<>();
        try {
            result.complete(exchange.run());
        } catch (IOException e) {
            result.completeExceptionally(e);
        }
        return result;
    }

    private byte[] sendUdp(InetSocketAddress local, InetSocketAddress remote, byte[] data, int max, Duration timeout) throws IOException {
        try (DatagramSocket socket = local == null ? new DatagramSocket() : new DatagramSocket(local)) {
            // The binder sees the socket before connect or send, so its setup applies from the
            // first packet.
            if (socketBinder != null) {
                socketBinder.bind(socket);
            }
            socket.setSoTimeout((int) timeout.toMillis());
            socket.connect(remote);
            socket.send(new DatagramPacket(data, data.length));
            // The buffer holds max bytes; a longer datagram is cut to that size, and only the
            // received length is copied out.
            DatagramPacket packet = new DatagramPacket(new byte[max], max);
            socket.receive(packet);
            byte[] answer = new byte[packet.getLength()];
            System.arraycopy(packet.getData(), 0, answer, 0, answer.length);
            return answer;
        }
    }

    private byte[] sendTcp(InetSocketAddress local, InetSocketAddress remote, byte[] data, Duration timeout) throws IOException {
        try (Socket socket = new Socket()) {
            // Here the binder runs before the local bind as well as before connect.
            if (socketBinder != null) {
                socketBinder.bind(socket);
            }
            if (local != null) {
                socket.bind(local);
            }
            socket.setSoTimeout((int) timeout.toMillis());
            socket.connect(remote, (int) timeout.toMillis());
            OutputStream out = socket.getOutputStream();
            // DNS over TCP prefixes each message with its two-byte big-endian length; a 300-byte
            // query gets 0x01 then 0x2C.
            out.write(new byte[] {(byte) (data.length >> 8), (byte) data.length});
            out.write(data);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            // The reply is framed the same way; readFully throws EOFException if the stream ends
            // before that many bytes.
            byte[] answer = new byte[in.readUnsignedShort()];
            in.readFully(answer);
            return answer;
        }
    }
}
