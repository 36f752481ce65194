package eventbus.core.model;

/**
 * Names a channel of the bus. Tags are equal when their names are; events on the "ui" tag are
 * handed to their subscribers on the main (UI) thread.
 */
public final class EventTag {

    public static final String UI = "ui";

    private final String name;

    public EventTag(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isUi() {
        return UI.equals(name);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EventTag && ((EventTag) o).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
