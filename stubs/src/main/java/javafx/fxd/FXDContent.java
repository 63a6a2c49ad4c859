// Stand-in for javafx.fxd.FXDContent of the JavaFX 1.x FXD format loader, which no served package
// provides: what a load of FXD content gives, the root group and the metadata attached to its objects.
package javafx.fxd;

import java.util.IdentityHashMap;
import java.util.Map;
import javafx.scene.Group;

public class FXDContent {
    private final Group root;
    private final Map<Object, Map<String, Object>> metaData;

    public FXDContent(Group root, Map<Object, Map<String, Object>> metaData) {
        this.root = root;
        this.metaData = new IdentityHashMap<>(metaData);
    }

    public Group getRoot() {
        return root;
    }

    /** The metadata saved with obj, or null when it has none. */
    public Map<String, Object> getMetaData(Object obj) {
        return metaData.get(obj);
    }
}
