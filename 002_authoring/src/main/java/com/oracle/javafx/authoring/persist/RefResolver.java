package com.oracle.javafx.authoring.persist;

import com.oracle.javafx.authoring.AbstractProject;
import com.oracle.javafx.authoring.dnd.JsBehaviorTransferable;
import com.oracle.javafx.authoring.script.AbstractScripts;
import com.oracle.javafx.authoring.script.ScriptPrototype;

import javafx.fxd.FXDException;
import javafx.fxd.FXDLoader;

/**
 * Resolves the external references of a loaded FXD document (written as {@code #ext:Name}, the
 * behavior type of a saved behavior) to what creates the behavior again: a
 * {@link JsBehaviorTransferable} for a script prototype of the project or a standard one. A
 * reference that names no known behavior resolves to an {@link Unknown}, which the loader skips.
 */
public class RefResolver implements FXDLoader.ExternalResolver {

    /** The reference that could not be resolved. */
    public static final class Unknown {
        /**
         * The id as written in the document.
         */
        public final String ref;

        Unknown(String ref) {
            this.ref = ref;
        }

        @Override
        public String toString() {
            return "Unknown[" + ref + "]";
        }
    }

    private final AbstractProject project;

    public RefResolver(AbstractProject project) {
        this.project = project;
    }

    @Override
    public Object resolve(String id, Class type, FXDLoader.ResolutionContext context) throws FXDException {
        // With no project or no scripts, every id resolves to Unknown.
        AbstractScripts scripts = project == null ? null : project.getScripts();
        if (scripts != null) {
            // A prototype loaded from the project's own scripts wins over a standard one.
            for (ScriptPrototype proto : scripts.getLoadedPrototypes()) {
                // An exact, case-sensitive match on the name. The first match in
                // getLoadedPrototypes order wins.
                if (id.equals(proto.getPrototypeName())) {
                    return new JsBehaviorTransferable(proto);
                }
            }
            try {
                // An unknown name may come back as null or as a RuntimeException; both end in
                // Unknown.
                ScriptPrototype standard = scripts.getStandardPrototype(id);
                if (standard != null) {
                    return new JsBehaviorTransferable(standard);
                }
            } catch (RuntimeException ex) {
                // no standard behavior of that name: unknown below
            }
        }
        // Never null: an unresolved id always yields an Unknown, whatever type and context ask
        // for.
        return new Unknown(id);
    }
}
