/*
 * Pairs a style sheet file with an active flag and is created through the of factory. Equality
 * compares canonical paths and the flag, so two File objects that spell the same location
 * differently still match. The hash uses only the canonical path and falls back to the raw File
 * hash when canonicalization fails.
 */
package com.oracle.javafx.authoring.css;

import java.io.File;
import java.io.IOException;

/**
 *  The StyleSheet object 
 */
public class Css {
    private final File cssFile;
    
    private boolean active;
    
    private Css(File file) {
        this.cssFile = file;
    }
    
    public void setActive(boolean active) {
        this.active = active;
    }
    
    public boolean isActive() {
        return active;
    }
    
    public static Css of(File file, boolean active) {
        Css styleSheet = new Css(file);
        styleSheet.setActive(active);
        return styleSheet;
    }
    
    public File getFile() {
        return cssFile;
    }
    
    @Override
    public String toString() {
        return cssFile.getPath();        
    }
    
    @Override
    public int hashCode() {
        int hash = 7;
        // The active flag is left out, so two sheets that differ only in that flag share a hash
        // but are not equal.
        hash = 23 * hash + (this.cssFile != null ? canonicalHash() : 0);
        return hash;
    }
    
    private int canonicalHash() {
        try {
            return this.cssFile.getCanonicalPath().hashCode();
        } catch (final IOException e) {
            // When the path cannot be resolved, the plain File hash is used instead, so hashing
            // never throws.
            return this.cssFile.hashCode();
        }
    }
    
    @Override
    public boolean equals(Object obj) {
        try {
            if (!(obj instanceof Css)) {
                return false;
            }

            final Css other = (Css) obj;
            final String pa = this.getFile().getCanonicalPath();
            final String pb = other.getFile().getCanonicalPath();
            
            return (pa.equals(pb) && this.isActive() == other.isActive());
            
        } catch (final IOException e) {
            // If either path fails to resolve, the two sheets are reported as unequal.
            return false;
        }
    }  
}
