// Stand-in for com.gluonhq.charm.down.plugins.LifecycleService, the device-services app pause/resume service (not
// fetched); a desktop has none, so Services.get never returns one.
package com.gluonhq.charm.down.plugins;

public interface LifecycleService {

    void addListener(LifecycleEvent event, Runnable listener);

    void removeListener(LifecycleEvent event, Runnable listener);
}
