package com.gluonhq.charm.glisten.control;

/**
 * Hands snackbars to the one shared popup. The popup is created on the first show, because it
 * needs the running application.
 */
final class SnackbarManager {

    private SnackbarPopup popup;

    /**
     * False before the first show, because no popup exists yet.
     */
    boolean isShowing() {
        return popup != null && popup.isShowing();
    }

    void show(Snackbar snackbar) {
        if (popup == null) {
            popup = new SnackbarPopup();
        }
        popup.showSnackbar(snackbar);
    }

    /**
     * A hide before any show does nothing.
     */
    void hide(Snackbar snackbar) {
        if (popup != null) {
            popup.dismiss(snackbar);
        }
    }

}
