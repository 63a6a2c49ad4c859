// Stand-in for com.gluonhq.charm.down.Services, the device-services lookup of the library's maker (not fetched):
// it answers as a desktop, where no device service is registered.
package com.gluonhq.charm.down;

import java.util.Optional;

public final class Services {

    private Services() {
    }

    public static <T> Optional<T> get(Class<T> service) {
        return Optional.empty();
    }
}
