/*
 * Stand-in for the DNS provider's resolvers that the configuration names (dns_hosts), which
 * DnsProbe checks. UDP on 127.0.0.1:53 (DnsProbe fixes port 53).
 */
package app.stubs;

import org.xbill.DNS.AAAARecord;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.TXTRecord;
import org.xbill.DNS.Type;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Answers A and AAAA queries with {@link #address}, adding a TXT "ETPA" record in the additional
 * section when {@link #etpa} is set; a name in {@link #badNames} gets NXDOMAIN. Keeps every query.
 */
public class DnsStub implements AutoCloseable {
    public volatile InetAddress address;
    public volatile boolean etpa;
    public final Set<String> badNames = new CopyOnWriteArraySet<>();
    public final List<Message> queries = new CopyOnWriteArrayList<>();
    private final DatagramSocket socket;
    private final Thread thread;

    public DnsStub(String address, boolean etpa) throws IOException {
        this.address = InetAddress.getByName(address);
        this.etpa = etpa;
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 53));
        thread = new Thread(this::serve, "dns-stub");
        thread.setDaemon(true);
        thread.start();
    }

    private void serve() {
        byte[] buffer = new byte[4096];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                byte[] answer = answer(new Message(Arrays.copyOf(buffer, packet.getLength())));
                socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
            } catch (IOException e) {
                // closed, or a packet that does not parse
            }
        }
    }

    private byte[] answer(Message query) {
        queries.add(query);
        Record question = query.getQuestion();
        Message response = new Message(query.getHeader().getID());
        response.getHeader().setFlag(Flags.QR);
        response.getHeader().setFlag(Flags.AA);
        response.addRecord(question, Section.QUESTION);
        Name name = question.getName();
        if (badNames.contains(name.toString(true))) {
            response.getHeader().setRcode(Rcode.NXDOMAIN);
        } else if (question.getType() == Type.A || question.getType() == Type.AAAA) {
            response.addRecord(address instanceof Inet4Address ? new ARecord(name, DClass.IN, 60, address)
                    : new AAAARecord(name, DClass.IN, 60, address), Section.ANSWER);
            if (etpa) {
                response.addRecord(new TXTRecord(name, DClass.IN, 60, "ETPA"), Section.ADDITIONAL);
            }
        }
        return response.toWire();
    }

    /** Port 53 is free again on return: the socket is only released once the serving thread has left receive. */
    @Override
    public void close() throws InterruptedException {
        socket.close();
        thread.join();
    }
}
