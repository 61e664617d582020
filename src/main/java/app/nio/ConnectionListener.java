package app.nio;

import java.io.IOException;
import java.nio.channels.Selector;

/** Told on the loop thread when it may register its channels with the loop's selector. */
public interface ConnectionListener {

    void onSelectorChanged(ConnectionListener.Info info) throws IOException;

    void onSelector(Selector selector);

    /** The loop's selector and the recycler that takes connections back. */
    class Info {
        public final Selector selector;
        public final HandlerRecycler recycler;

        public Info(Selector selector, HandlerRecycler recycler) {
            this.selector = selector;
            this.recycler = recycler;
        }
    }
}
