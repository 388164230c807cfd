/*
 * Collects BusEvent posts from the default EventBus into a thread-safe queue, so tests can wait
 * for one event code. It registers in the constructor and unregisters in close.
 */
package com.ralvelix.app;

import static org.junit.Assert.assertNotNull;

import com.ralvelix.app.event.BusEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Records the app's bus events, from any thread, until closed. */
public final class Events implements AutoCloseable {
    private final BlockingQueue<BusEvent<?>> queue = new LinkedBlockingQueue<>();

    public Events() {
        EventBus.getDefault().register(this);
    }

    @Subscribe
    public void onEvent(BusEvent<?> event) {
        queue.add(event);
    }

    /** The next event with this code, waiting up to 5 s for it. */
    public BusEvent<?> next(int code) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        BusEvent<?> event;
        do {
            // Polls until the deadline and drops events with other codes. Math.max keeps each
            // timeout at 1 ms or more, and a null poll means time ran out.
            event = queue.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
        } while (event != null && event.getCode() != code);
        assertNotNull("no event " + code, event);
        return event;
    }

    public boolean isEmpty() {
        return queue.isEmpty();
    }

    @Override
    public void close() {
        EventBus.getDefault().unregister(this);
    }
}
