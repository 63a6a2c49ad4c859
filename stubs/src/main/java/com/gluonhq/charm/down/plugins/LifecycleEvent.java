// Stand-in for com.gluonhq.charm.down.plugins.LifecycleEvent, the device-services app pause/resume event (not fetched).
package com.gluonhq.charm.down.plugins;

public enum LifecycleEvent {
    PAUSE, RESUME
}
