package eventbus.core;

import android.os.Handler;
import android.os.Looper;

import eventbus.core.model.Event;
import eventbus.core.model.EventTag;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The project's single event bus. Services post events (traffic, speed test, network status);
 * screens register for a tag and receive the events carrying it. Events on a ui tag are handed over
 * on the main thread; others on the posting thread. A subscriber unregistered before a queued
 * delivery runs does not get it.
 */
public class EventBus {

    public interface Subscriber {
        void onEvent(Event event);
    }

    private static final EventBus instance = new EventBus();

    /** Subscriber to the tag it listens on, in registration order. */
    private final Map<Subscriber, EventTag> subscribers = new LinkedHashMap<Subscriber, EventTag>();

    public static EventBus getInstance() {
        return instance;
    }

    public synchronized void register(EventTag tag, Subscriber subscriber) {
        if (subscriber != null) {
            subscribers.put(subscriber, tag);
        }
    }

    public synchronized void unregister(Subscriber subscriber) {
        subscribers.remove(subscriber);
    }

    public synchronized boolean isRegistered(Subscriber subscriber) {
        return subscribers.containsKey(subscriber);
    }

    public void post(Event event) {
        if (event == null) {
            return;
        }
        EventTag tag = event.getTag();
        List<Subscriber> targets = new ArrayList<Subscriber>();
        synchronized (this) {
            for (Map.Entry<Subscriber, EventTag> e : subscribers.entrySet()) {
                if (Objects.equals(e.getValue(), tag)) {
                    targets.add(e.getKey());
                }
            }
        }
        boolean onMain = Looper.myLooper() == Looper.getMainLooper();
        for (Subscriber s : targets) {
            if (tag != null && tag.isUi() && !onMain) {
                new Handler(Looper.getMainLooper()).post(new Delivery(s, event));
            } else if (isRegistered(s)) {
                s.onEvent(event);
            }
        }
    }

    /** Hands one event to one subscriber on the main thread, if it is still registered. */
    private final class Delivery implements Runnable {
        final Subscriber subscriber;
        final Event event;

        Delivery(Subscriber subscriber, Event event) {
            this.subscriber = subscriber;
            this.event = event;
        }

        @Override
        public void run() {
            if (isRegistered(subscriber)) {
                subscriber.onEvent(event);
            }
        }
    }
}
