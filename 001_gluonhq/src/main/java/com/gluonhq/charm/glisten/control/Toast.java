package com.gluonhq.charm.glisten.control;

import java.util.LinkedList;
import java.util.List;

import javafx.util.Duration;

/**
 * Toast is a message that pops up to notify something to the user.
 * The toast disappears after its duration, for instance
 * {@link Message#LENGTH_SHORT}.
 * 
 * Usage example:
 * 
 * <pre>
 * {@code
 * Toast toast = new Toast("Check internet connection.");
 * toast.show();
 * }
 * </pre>
 */
public class Toast extends Message {

    /**
     * One popup is shared by every toast, so only one toast is visible at a time. It is made on
     * the first show, since it needs the running application.
     */
    private static ToastPopup manager;

    /**
     * Queue shared by all toasts and visible to the package.
     */
    static final List<Toast> pending = new LinkedList<>();

    /**
     * Default constructor of Toast.
     */
    public Toast() {
        this("", LENGTH_SHORT);
    }

    /**
     * Creates a Toast with a message to display.
     * @param message the message to display.
     */
    public Toast(String message) {
        this(message, LENGTH_SHORT);
    }

    /**
     * Creates a Toast with a message to display with a specific duration.
     * @param message the message to display
     * @param duration the amount of time to show the message for
     */
    public Toast(String message, Duration duration) {
        setMessage(message);
        setDuration(duration);
    }

    /**
     * Displays the toast message. If another toast is already showing,
     * this toast is queued and shown later.
     */
    @Override
    public void show() {

        if (manager == null) {
            manager = new ToastPopup();
        }
        // While another toast is showing, this one is queued instead of displayed.
        if (manager.isShowing()) {
            pending.add(this);
        } else {
            manager.showToast(this);
        }
    }

    /**
     * Cancels the toast. If the toast is pending, it is removed from the
     * queue; otherwise the showing toast is dismissed.
     */
    @Override
    public void cancel() {
        // A queued toast is only removed from the queue. Otherwise the shared popup is asked to
        // dismiss it.
        if (pending.contains(this)) {
            pending.remove(this);
        } else if (manager != null) {
            manager.dismiss(this);
        }
    }

}
