package cn.jpush.im.android.common;

import java.util.ArrayDeque;

/** Thread-safe FIFO of the messages waiting while the notifier is stopped. */
final class MessageQueue {
    private final ArrayDeque<Object> items = new ArrayDeque<>();
    /** Number of queued items. */
    volatile int count;

    synchronized void add(Object item) {
        items.add(item);
        // count is refreshed under the lock, so readers that skip the lock see the size after the
        // last change.
        count = items.size();
    }

    /** Removes and returns the head, or null when empty. */
    synchronized Object poll() {
        Object item = items.poll();
        count = items.size();
        return item;
    }

    synchronized boolean isNotEmpty() {
        return !items.isEmpty();
    }

    synchronized void clear() {
        items.clear();
        // Reset along with the deque so count never reports items that are gone.
        count = 0;
    }
}
