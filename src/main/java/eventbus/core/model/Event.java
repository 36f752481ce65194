package eventbus.core.model;

/**
 * Base of every event on the project's bus (EventBus). The tag chooses the subscribers: an event
 * reaches only those registered for an equal tag.
 */
public class Event {

    private EventTag tag;

    public void setTag(EventTag tag) {
        this.tag = tag;
    }

    public EventTag getTag() {
        return tag;
    }
}
