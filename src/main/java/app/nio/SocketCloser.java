/*
 * Closes selectable channels; QUIET swallows the IOException a close may throw, so callers need no
 * try block.
 */
package app.nio;

import java.io.IOException;
import java.nio.channels.SelectableChannel;

/** Closes channels quietly. */
public interface SocketCloser {
    SocketCloser QUIET = channel -> {
        try {
            channel.close();
        } catch (IOException e) {
            // Already gone
        }
    };

    void close(SelectableChannel channel);
}
