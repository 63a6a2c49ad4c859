// Stand-in for com.gluonhq.charm.down.Platform, the device-services platform query (not fetched): always a desktop.
package com.gluonhq.charm.down;

public final class Platform {

    private Platform() {
    }

    public static boolean isDesktop() {
        return true;
    }
}
