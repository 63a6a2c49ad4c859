package com.oracle.javafx.authoring.library;

import com.oracle.javafx.authoring.script.Scripts;

import java.io.File;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * A category of behaviors in the library.
 */
public class BehaviorLibraryCategory extends LibraryCategory {

    BehaviorLibraryCategory(IconFactory iconFactory, String displayName, String hint, final List<LibraryItem> items) {
        super(iconFactory, displayName, hint, items);
    }

    /**
     * The behavior categories of the library: one category holding a JavaScript behavior item for
     * each standard behavior script shipped with the tool (the ".js" files in
     * Scripts.standardScripts), named by its file name without the suffix, in name order.
     */
    public static final ObservableList<LibraryCategory> BEHAVIORS =
            FXCollections.<LibraryCategory>observableArrayList(createStandardBehaviors());

    private static LibraryCategory createStandardBehaviors() {
        List<LibraryItem> items = new ArrayList<LibraryItem>();
        for (String name : standardBehaviorNames()) {
            items.add(new JsBehaviorLibraryItem(name));
        }
        return new BehaviorLibraryCategory(null, "Behaviors", "Behaviors", items);
    }

    /**
     * Lists the standard behavior scripts, whether the resources lie in a folder or in a jar. An
     * unreadable or missing location gives no names.
     */
    private static TreeSet<String> standardBehaviorNames() {
        TreeSet<String> names = new TreeSet<String>();
        URL url = BehaviorLibraryCategory.class.getResource(Scripts.standardScripts);
        if (url == null) {
            return names;
        }
        try {
            if ("file".equals(url.getProtocol())) {
                String[] files = new File(url.toURI()).list();
                if (files != null) {
                    for (String f : files) {
                        if (f.toLowerCase().endsWith(".js")) {
                            names.add(f.substring(0, f.length() - 3));
                        }
                    }
                }
            } else if ("jar".equals(url.getProtocol())) {
                String prefix = Scripts.standardScripts.substring(1);
                JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
                for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
                    String entry = e.nextElement().getName();
                    String rest = entry.startsWith(prefix) ? entry.substring(prefix.length()) : "";
                    if (rest.indexOf('/') == -1 && rest.toLowerCase().endsWith(".js")) {
                        names.add(rest.substring(0, rest.length() - 3));
                    }
                }
            }
        } catch (Exception ex) {
            Logger.getLogger(BehaviorLibraryCategory.class.getName()).log(Level.WARNING, "Cannot list standard behaviors", ex);
        }
        return names;
    }
}
