package com.gluonhq.impl.charm.listview;

import javafx.event.ActionEvent;

/**
 * Runs the list's pull-to-refresh handler on the FX thread, once a pull has been released past
 * the trigger point.
 */
final class HClosure5 implements Runnable {

    private final CharmListViewSkin<?, ?> skin;

    HClosure5(CharmListViewSkin<?, ?> skin) {
        this.skin = skin;
    }

    @Override
    public void run() {
        // Deferred to the FX thread, so run() may be called from any thread.
        javafx.application.Platform.runLater(() -> {
            // The handler is read when the deferred task runs. If it has been cleared by then,
            // nothing happens.
            if (skin.control.getOnPullToRefresh() != null) {
                skin.control.getOnPullToRefresh().handle(new ActionEvent(skin.control, skin.control));
            }
        });
    }
}
