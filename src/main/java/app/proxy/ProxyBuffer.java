package app.proxy;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

import org.slf4j.Logger;

/**
 * A connection's bytes on their way through the proxy. Between operations the buffer is drained
 * from position to limit; in read mode it is being filled.
 */
public class ProxyBuffer {
    public ByteBuffer buffer;
    public boolean readMode;
    /** Bytes the stream from inputStream() has handed out. */
    public int consumed;
    /** Key of the channel these bytes go on to; bytes read from a channel ask it for OP_WRITE. */
    public SelectionKey consumer;

    public ProxyBuffer(int connectionId, int capacity) {
        buffer = ByteBuffer.allocate(capacity);
        buffer.flip();
    }

    public void setReadMode(boolean readMode) {
        if (readMode != this.readMode) {
            if (readMode) {
                buffer.compact();
            } else {
                buffer.flip();
            }
            this.readMode = readMode;
        }
    }

    public int remaining() {
        setReadMode(false);
        return buffer.remaining();
    }

    public int freeSpace() {
        return buffer.capacity() - remaining();
    }

    /** Appends all the bytes, growing the buffer if they do not fit. */
    public void put(byte[] bytes) {
        if (freeSpace() < bytes.length) {
            ByteBuffer bigger = ByteBuffer.allocate(buffer.remaining() + bytes.length);
            bigger.put(buffer).flip();
            buffer = bigger;
        }
        setReadMode(true);
        buffer.put(bytes);
        setReadMode(false);
    }

    /** Appends what fits of src. */
    public void put(ByteBuffer src) {
        setReadMode(true);
        int n = Math.min(src.remaining(), buffer.remaining());
        ByteBuffer part = src.duplicate();
        part.limit(part.position() + n);
        buffer.put(part);
        src.position(part.position());
        setReadMode(false);
    }

    /** A stream over the bytes held, or null when there are none; release() drops what it read. */
    public InputStream inputStream() {
        if (remaining() == 0) {
            return null;
        }
        consumed = 0;
        final ByteBuffer view = buffer.duplicate();
        return new InputStream() {
            @Override
            public int read() {
                if (!view.hasRemaining()) {
                    return -1;
                }
                consumed++;
                return view.get() & 0xff;
            }
        };
    }

    public void release() {
        setReadMode(false);
        buffer.position(buffer.position() + consumed);
        consumed = 0;
    }

    /** @return the bytes read, or -1 at the end of the stream; leaves the buffer in read mode */
    public int readFrom(SocketChannel channel) throws IOException {
        setReadMode(true);
        int n = channel.read(buffer);
        if (n > 0 && consumer != null && consumer.isValid()) {
            consumer.interestOps(consumer.interestOps() | SelectionKey.OP_WRITE);
        }
        return n;
    }

    /** @return the bytes written, at most maxWrite, or -1 when the channel has gone */
    public int writeTo(SocketChannel channel, Logger log, long maxWrite) throws IOException {
        setReadMode(false);
        int limit = buffer.limit();
        buffer.limit(buffer.position() + (int) Math.min(buffer.remaining(), maxWrite));
        try {
            return channel.write(buffer);
        } catch (IOException e) {
            log.debug("Write failed: {}", e.getMessage());
            return -1;
        } finally {
            buffer.limit(limit);
        }
    }

    public void reset() {
        buffer.clear().flip();
        readMode = false;
        consumed = 0;
    }
}
