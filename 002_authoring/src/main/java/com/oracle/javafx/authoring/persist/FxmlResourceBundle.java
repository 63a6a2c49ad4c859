/*
 * A resource bundle for FXML text that never reports a key as missing. A value comes from an
 * optional parent bundle first, then from a properties catalog loaded from a file, and otherwise
 * from a "%" placeholder built from the key. setI18nCatalogFile replaces the catalog and remembers
 * which file it came from.
 */
package com.oracle.javafx.authoring.persist;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.ResourceBundle;

public final class FxmlResourceBundle extends ResourceBundle {

    private Properties catalog; //NOPMD
    private File catalogFile;

    public FxmlResourceBundle() {
        this(null);
    }

    public FxmlResourceBundle(final ResourceBundle parent) {
        this.parent = parent;
        catalog = new Properties();
    }

    @Override
    public void setParent(final ResourceBundle parent) {
        this.parent = parent;
    }

    @Override
    protected Object handleGetObject(final String key) {
        // Parent values win; missing keys fall back to the catalog, then to "%" plus the last key
        // part, so "app.title" gives "%title".
        return parent != null && parent.containsKey(key) ? parent.getObject(key)
                                                         : catalog.getProperty(key, "%" + lastItemOf(key));
    }

    @Override
    public Enumeration<String> getKeys() {
        // Only the parent's keys are listed; catalog keys are never enumerated, and with no parent
        // the enumeration is empty.
        return parent != null ? parent.getKeys() : new Enumeration<String>() {

            @Override
            public boolean hasMoreElements() {
                return false;
            }

            @Override
            public String nextElement() {
                throw new NoSuchElementException();
            }
        };
    }

    @Override
    public boolean containsKey(final String key) { // every key is reported as present
        return true;
    }

    public void setI18nCatalogFile(final File catalogFile) throws IOException {
        // A null file resets the catalog to empty. If opening or loading fails, the exception
        // propagates before either field changes, so the old catalog and file stay; once opened,
        // the stream is closed even when load throws.
        if (catalogFile != null) {
            final InputStream is = new BufferedInputStream(new FileInputStream(catalogFile));
            try {
                final Properties prop = new Properties();
                prop.load(is);
                catalog = prop;
            } finally {
                is.close();
            }
        } else {
            catalog = new Properties();
        }
        this.catalogFile = catalogFile;
    }

    public File getI18nCatalogFile() {
        return catalogFile;
    }

    public Properties getI18nProperties() {
        return catalog;
    }

    private static String lastItemOf(final String key) {
        final int lastPos = key.lastIndexOf('.');
        // A key without a dot is returned whole, so "title" gives "title".
        if (lastPos < 0) {
            return key;
        }
        // "a.b" gives "b"; a key ending in "." gives back the whole key.
        final String lastWord = key.substring(lastPos + 1).trim();
        // Because of the trim, a blank tail as in "a. " also counts as empty, so the whole key is
        // returned.
        return lastWord.isEmpty() ? key : lastWord;
    }
}
