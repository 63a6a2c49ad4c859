// Stand-in for com.gluonhq.charm.down.plugins.DisplayService, the device-services display query (not fetched); a
// desktop has none, so Services.get never returns one.
package com.gluonhq.charm.down.plugins;

public interface DisplayService {

    boolean isTablet();
}
