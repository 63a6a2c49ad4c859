/*
 * Supplies JavaScript behaviors for dropping onto elements: built either from a behavior type
 * name, whose prototype is then resolved lazily on the first createBehaviorFor call, or from a
 * ready prototype. When the element's project scripts are a Scripts instance, the standard
 * behavior's .js resource is copied into the project source directory under a fresh numbered name,
 * the project is rechecked, and the loaded prototype whose name equals the copied file's name is
 * kept; otherwise the scripts' standard prototype is used. Each call then returns a behavior
 * around a new prototype instance.
 */
package com.oracle.javafx.authoring.dnd;

import com.oracle.javafx.authoring.AbstractProject;
import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.Project;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.runtime.JsBehavior;
import com.oracle.javafx.authoring.script.AbstractScripts;
import com.oracle.javafx.authoring.script.ScriptInstance;
import com.oracle.javafx.authoring.script.ScriptPrototype;
import com.oracle.javafx.authoring.script.Scripts;
import com.oracle.javafx.authoring.util.IoUtilities;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

/** A Transferable that provides behaviors written in JavaScript */
public class JsBehaviorTransferable extends BehaviorTransferable {

    /** Constructor */
    public JsBehaviorTransferable(String behaviorType) {
        this.behaviorType = behaviorType;
        this.scriptPrototype = null;
    }

    /** Constructor */
    public JsBehaviorTransferable(ScriptPrototype scriptPrototype) {
        this.behaviorType = scriptPrototype.getPrototypeName();
        this.scriptPrototype = scriptPrototype;
    }

    /**
     * Returns true if the createBehaviorFor method will lazily resolve a
     * prototype.
     */
    public boolean isLazy() {
        return ( this.scriptPrototype == null);
    }

    /** {@inheritDoc} */
    @Override
    public JsBehavior createBehaviorFor(Element element) {

        // A prototype found here is stored in the field, so later calls skip the copy and only
        // create new instances.
        if ( isLazy() ) {
            
            AbstractProject project = projectFor(element);
            AbstractScripts scripts = project.getScripts();
            if ( scripts instanceof Scripts) {

                // copy-in the new prototype file from the classpath resources
                Project prj = Project.forElement(element);
                File copiedFile =
                        copyStandardBehavior(this.getBehaviorType(), prj.getSrcDir());
                prj.checkForUpdates();
                Set<ScriptPrototype> protos = prj.getScripts().getLoadedPrototypes();
                String name = copiedFile.getName();
                for (ScriptPrototype proto : protos) {
                    // The comparison uses the whole file name, including the numeric suffix and
                    // the .js extension.
                    if ( name.equals(proto.getPrototypeName()) ) {
                        scriptPrototype = proto;
                        break;
                    }
                }

            } else {
                // use the standard prototype directly
                this.scriptPrototype = scripts.getStandardPrototype(this.getBehaviorType());
            }
        }

        // Every behavior gets its own instance, even though the prototype is shared.
        ScriptInstance instance = this.scriptPrototype.newInstance();
        return new JsBehavior(instance);
    }

    public String getBehaviorType() {
        return behaviorType;
    }

    protected AbstractProject projectFor(Element element) {
        AbstractProject project = AbstractProject.forElement(element);
        // A document opened from FXML stores no project on its root node: the open one is used.
        return project != null ? project : Project.forElement(element);
    }

    private static File copyStandardBehavior(String standardBehavior, File srcDir) {
        // For the data source behavior only, an existing copy numbered 0 is returned, so repeated
        // drops share that one file.
        String dataSourcePrototype = "ActiveVisitsDataSource";
        if (dataSourcePrototype.equals(standardBehavior)) {
            // reuse an existing copy of the data source prototype
            File f = new File(srcDir, dataSourcePrototype + "0.js");
            if ( f.exists() ) {
                System.out.println("Workaround for DTL-1800");
                return f;
            }
        }
        File file = newFile(standardBehavior, srcDir);

        String fullName = "/com/oracle/javafx/authoring/runtime/behaviors/"
                + standardBehavior + ".js";
        // The absolute path is resolved against the classpath through Frame's class.
        InputStream in = Frame.class.getResourceAsStream(fullName);
        try {
            IoUtilities.writeStream(in, file);
        } catch ( IOException ioe ) {
            // Wrapping the failure as unchecked lets createBehaviorFor keep a signature without
            // IOException.
            throw new RuntimeException(ioe);
        }
        return file;
    }

    private static File newFile(String standardBehavior, File srcDir) {
        int count = 0;
        // The suffix counts up from 0 to the first unused name: if X0.js and X1.js exist, X2.js is
        // returned.
        File f = new File(srcDir, standardBehavior + String.valueOf(count++) + ".js");
        while ( f.exists() ) {
            f = new File(srcDir, standardBehavior + String.valueOf(count++) + ".js");
        }
        return f;
    }

    /**
     * Stays null until a lazy instance resolves it, which is what isLazy reports.
     */
    private ScriptPrototype scriptPrototype;
    private final String behaviorType;

}
