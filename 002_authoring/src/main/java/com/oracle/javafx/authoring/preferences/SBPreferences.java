/*
 * Holds the editor's preferences as observable properties of a single shared instance, loaded from
 * the user's Java Preferences node for this package when the class initializes. Listeners
 * recompute the derived parent ring, hover tray and selected tray colors whenever the drop target
 * ring or tray changes. Edits go through an SBPreferencesSession, which snapshots all values on
 * creation and writes changes straight into the shared properties. The session then either
 * persists them with commit or restores the snapshot with cancel. While unit tests run, the
 * top-level getters return fixed values instead of the stored ones.
 */
package com.oracle.javafx.authoring.preferences;

import com.oracle.javafx.authoring.KeepUnused;
import com.oracle.javafx.authoring.panels.layers.ItemPresentation;
import com.oracle.javafx.authoring.util.Utils;

import java.util.prefs.Preferences;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.paint.Color;

public class SBPreferences {

    /**
     * Each constant's toString returns a localized label from the resource bundle, which is what a
     * choice box displays. Storage uses the constant name, not the label.
     */
    public static enum BG_STYLE_CLASS {
        BACKGROUND_01 {
            @Override
            public String toString() {
                return Utils.getI18N().getString("prefs.bg.1");
            }
        },
        @KeepUnused
        BACKGROUND_02 {
            @Override
            public String toString() {
                return Utils.getI18N().getString("prefs.bg.2");
            }
        },        
        @KeepUnused
        BACKGROUND_03 {
        @Override
        public String toString() {
            return Utils.getI18N().getString("prefs.bg.3");
        }
        };        
    }

    /**
     * Stored values are looked up by these exact strings, so changing one leaves values saved
     * under the old key unread.
     */
    private static final String BACKGROUND_STYLE_CLASS  = "SB_BACKGROUND_STYLE_CLASS";
    private static final String TRAY                    = "SB_TRAY";
    private static final String ALIGNMENT_GUIDES        = "SB_ALIGNMENT_GUIDES";
    private static final String DROP_TARGET_RING        = "SB_DROP_TARGET__RING";
    private static final String HIERARCHY_MODE          = "SB_HIERARCHY_MODE";
    private static final String DOCUMENT_WIDTH          = "SB_DOCUMENT_WIDTH";
    private static final String DOCUMENT_HEIGHT         = "SB_DOCUMENT_HEIGHT";
    private static final String GENERATE_ID             = "SB_GENERATE_ID";

    public static SBPreferences getPreferences() {
        return singleton;
    }
    
    private final ObjectProperty<Boolean> generateId = new SimpleObjectProperty<Boolean>();

    public ObjectProperty<Boolean> generateId() {
        return generateId;
    }

    /**
     * Under unit tests this returns true, which differs from DEFAULT_GENERATE_ID. Otherwise the
     * Boolean is unboxed, so the property must not hold null.
     */
    public boolean getGenerateId() {
        if (Utils.isRunningUnitTests()) {
            return true;
        }
        return generateId().get();
    }
    private final ObjectProperty<BG_STYLE_CLASS> bgStyleClass = new SimpleObjectProperty<BG_STYLE_CLASS>();

    public ObjectProperty<BG_STYLE_CLASS> backgroundStyleClass() {
        return bgStyleClass;
    }

    /**
     * Under unit tests this returns BACKGROUND_01 whatever is stored.
     */
    public BG_STYLE_CLASS getBackgroundStyleClass() {
        if (Utils.isRunningUnitTests()) {
            return DEFAULT_BACKGROUND_STYLE_CLASS;
        }
        return bgStyleClass.get();
    }
    
    

    // State of parent ring
    private final ObjectProperty<Color> parentRing = new SimpleObjectProperty<Color>();

    public ObjectProperty<Color> parentRing() {
        return parentRing;
    }

    /**
     * Under unit tests the value is derived from the opaque default ring, giving the same RGB at
     * opacity 0.5.
     */
    public Color getParentRing() {
        if (Utils.isRunningUnitTests()) {
            return makeParentRing(DEFAULT_DROP_TARGET_RING);
        }
        return parentRing().get();
    }
    // State of hover tray
    private final ObjectProperty<Color> hoverTray = new SimpleObjectProperty<Color>();

    public ObjectProperty<Color> hoverTray() {
        return hoverTray;
    }

    /**
     * Under unit tests this is the default tray's blue with opacity forced to 0.4.
     */
    public Color getHoverTray() {
        if (Utils.isRunningUnitTests()) {
            return makeHoverTray(DEFAULT_TRAY);
        }
        return hoverTray().get();
    }

    // State of selectedTray
    private final ObjectProperty<Color> selectedTray = new SimpleObjectProperty<Color>();

    public ObjectProperty<Color> selectedTray() {
        return selectedTray;
    }

    /**
     * Under unit tests this is the default tray's blue with opacity forced to 0.3.
     */
    public Color getSelectedTray() {
        if (Utils.isRunningUnitTests()) {
            return makeSelectedTray(DEFAULT_TRAY);
        }
        return selectedTray().get();
    }

    // State of drop target ring
    private final ObjectProperty<Color> dropTargetRing = new SimpleObjectProperty<Color>();
    public ObjectProperty<Color> dropTargetRing() {
        return dropTargetRing;
    }

    public Color getDropTargetRing() {
        if (Utils.isRunningUnitTests()) {
            return DEFAULT_DROP_TARGET_RING;
        }
        return dropTargetRing().get();
    }

    // State of tray
    private final ObjectProperty<Color> tray = new SimpleObjectProperty<Color>();
    public ObjectProperty<Color> tray() {
        return tray;
    }

    public Color getTray() {
        if (Utils.isRunningUnitTests()) {
            return DEFAULT_TRAY;
        }
        return tray().get();
    }

    // Alignment guides    
    private final ObjectProperty<Color> alignmentGuides = new SimpleObjectProperty<Color>();

    public ObjectProperty<Color> alignmentGuides() {
        return alignmentGuides;
    }

    public Color getAlignmentGuides() {
        if (Utils.isRunningUnitTests()) {
            return DEFAULT_ALIGNMENT_GUIDES;
        }
        return alignmentGuides().get();
    }
    // state of hierarchy mode

    private final ObjectProperty<ItemPresentation.MODE> hierarchyMode = new SimpleObjectProperty<ItemPresentation.MODE>();

    public ObjectProperty<ItemPresentation.MODE> hierarchyMode() {
        return hierarchyMode;
    }

    public ItemPresentation.MODE getHierarchyMode() {
        if (Utils.isRunningUnitTests()) {
            return DEFAULT_MODE;
        }
        return hierarchyMode().get();
    }

    // Width of the document
    private final ObjectProperty<Double> docWidth = new SimpleObjectProperty<Double>();

    public ObjectProperty<Double> documentWidth() {
        return docWidth;
    }

    /**
     * The 600.0 matches DEFAULT_WIDTH. Outside tests the Double is unboxed, so a null property
     * value throws NullPointerException.
     */
    public double getDocumentWidth() {
        if (Utils.isRunningUnitTests()) {
            return 600.0;
        }
        return documentWidth().get().doubleValue();
    }
    private final ObjectProperty<Double> docHeight = new SimpleObjectProperty<Double>();

    public ObjectProperty<Double> documentHeight() {
        return docHeight;
    }

    /**
     * The 400.0 matches DEFAULT_HEIGHT; the same unboxing rule applies.
     */
    public double getDocumentHeight() {
        if (Utils.isRunningUnitTests()) {
            return 400.0;
        }
        return documentHeight().get().doubleValue();
    }
    /**
     * A per-user node whose path is derived from this class's package.
     */
    private static final Preferences prefs = Preferences.userNodeForPackage(SBPreferences.class);
    private static final BG_STYLE_CLASS DEFAULT_BACKGROUND_STYLE_CLASS = BG_STYLE_CLASS.BACKGROUND_01;
    private static final Color DEFAULT_ALIGNMENT_GUIDES    = Color.RED;
    /**
     * Color.rgb takes 0–255 channels and an opacity from 0 to 1.
     */
    private static final Color DEFAULT_TRAY                = Color.rgb(0, 0, 255, 0.2 /* 20% opacity */);
    private static final Color DEFAULT_DROP_TARGET_RING    = Color.rgb(238, 168, 47);
    private static final ItemPresentation.MODE DEFAULT_MODE = ItemPresentation.MODE.INFO;
    private static final double DEFAULT_WIDTH              = 600.0;
    private static final double DEFAULT_HEIGHT             = 400.0;
    private static final boolean DEFAULT_GENERATE_ID       = false;
    /**
     * Must stay declared after prefs and the defaults: static fields initialize in textual order,
     * and the constructor reads them, so an earlier declaration would see prefs as null.
     */
    private static final SBPreferences singleton           = new SBPreferences();

    private SBPreferences() {

        // Registered before the stored values are loaded, so the first set (from null to a color)
        // also fills the derived properties. Without this they would stay null until the user
        // changed a color.
        dropTargetRing.addListener(new ChangeListener<Color>() {

            @Override
            public void changed(ObservableValue<? extends Color> observable, Color oldColor, Color newColor) {
                parentRing.set(makeParentRing(newColor));
            }
        });

        tray.addListener(new ChangeListener<Color>() {

            @Override
            public void changed(ObservableValue<? extends Color> observable, Color oldColor, Color newColor) {
                hoverTray.set(makeHoverTray(newColor));
                selectedTray.set(makeSelectedTray(newColor));
            }
        });
        
        // Colors round-trip as the string from Color.toString, which Color.valueOf parses back.
        // The default is used when the key is absent.
        String dropColor = prefs.get(DROP_TARGET_RING, DEFAULT_DROP_TARGET_RING.toString());
        dropTargetRing.set(Color.valueOf(dropColor));

        String alignmentColor = prefs.get(ALIGNMENT_GUIDES, DEFAULT_ALIGNMENT_GUIDES.toString());
        alignmentGuides.set(Color.valueOf(alignmentColor));

        String trayColor = prefs.get(TRAY, DEFAULT_TRAY.toString());
        tray.set(Color.valueOf(trayColor));

        // An unknown stored name makes valueOf throw IllegalArgumentException, which is caught,
        // leaving mode at DEFAULT_MODE. The first valueOf call simply yields DEFAULT_MODE.
        String hmode = prefs.get(HIERARCHY_MODE, DEFAULT_MODE.name());
        ItemPresentation.MODE mode = ItemPresentation.MODE.valueOf(DEFAULT_MODE.name());
        try {
            mode = ItemPresentation.MODE.valueOf(hmode);
        } catch (IllegalArgumentException ex) {}
        hierarchyMode.set(mode);

        docWidth.set(prefs.getDouble(DOCUMENT_WIDTH, DEFAULT_WIDTH));
        docHeight.set(prefs.getDouble(DOCUMENT_HEIGHT, DEFAULT_HEIGHT));

        generateId.set(prefs.getBoolean(GENERATE_ID, DEFAULT_GENERATE_ID));
        
        // Same fallback as the hierarchy mode: an unrecognized stored name leaves BACKGROUND_01.
        String bg = prefs.get(BACKGROUND_STYLE_CLASS, DEFAULT_BACKGROUND_STYLE_CLASS.name());
        BG_STYLE_CLASS sc = BG_STYLE_CLASS.valueOf(DEFAULT_BACKGROUND_STYLE_CLASS.name());
        try {
            sc = BG_STYLE_CLASS.valueOf(bg);
        } catch (IllegalArgumentException ex) {}
        bgStyleClass.set(sc);

    }

    /**
     * Keeps RGB and halves opacity: the opaque default ring becomes opacity 0.5, and a ring at 0.4
     * becomes 0.2.
     */
    private static Color makeParentRing(Color col) {
        return new Color(col.getRed(), col.getGreen(), col.getBlue(), col.getOpacity() / 2.0);
    }

    /**
     * Keeps RGB but replaces the opacity with 0.3, whatever the input has; the default tray at 0.2
     * becomes 0.3.
     */
    private static Color makeSelectedTray(Color col) {
        return new Color(col.getRed(), col.getGreen(), col.getBlue(), 0.3);
    }

    /**
     * Like makeSelectedTray but with opacity 0.4, so the hover tray is slightly stronger than the
     * selected tray.
     */
    private static Color makeHoverTray(Color col) {
        return new Color(col.getRed(), col.getGreen(), col.getBlue(), 0.4);
    }
    
    /**
     * An inner class, so every session reads and writes the enclosing instance's properties
     * directly. Sessions share the live values and differ only in the snapshot each one took.
     */
    public class SBPreferencesSession {
        private final Color initialTray;
        private final Color initialAlignmentGuides;
        private final Color initialDropTargetRing;
        private final ItemPresentation.MODE initialHierarchyMode;
        private final double initialDocumentWidth;
        private final double initialDocumentHeight;
        private final boolean initialGenerateId;
        private final BG_STYLE_CLASS initialStyleClass;
       
        /**
         * Copies every value at creation time; width, height and generateId are unboxed here, so
         * those properties must be non-null.
         */
        private SBPreferencesSession() {
            initialStyleClass = bgStyleClass.get();
            initialTray = tray.get();
            initialAlignmentGuides = alignmentGuides.get();
            initialDropTargetRing = dropTargetRing.get();
            initialHierarchyMode = hierarchyMode.get();
            initialDocumentWidth = docWidth.get();
            initialDocumentHeight = docHeight.get();
            initialGenerateId = generateId.get();            
        }
        
        public void setHierarchyMode(ItemPresentation.MODE mode) {
            hierarchyMode.set(mode);
        }
        
        public ItemPresentation.MODE getHierarchyMode() {
            return hierarchyMode.get();
        }
        
        public void setBackgroundStyleClass(BG_STYLE_CLASS styleClass) {
            bgStyleClass.set(styleClass);
        }
        
        public BG_STYLE_CLASS getBackgroundStyleClass() {
            return bgStyleClass.get();
        }
        
        public void setAlignmentGuides(Color paint) {
            alignmentGuides.set(paint);
        }
        
        public Color getAlignmentGuides() {
            return alignmentGuides.get();
        }
        
        public void setTray(Color paint) {
            tray.set(paint);
        }
        
        public Color getTray() {
            return tray.get();
        }
        
        public void setDropTargetRing(Color paint) {
            dropTargetRing.set(paint);
        }
                
        public Color getDropTargetRing() {
            return dropTargetRing.get();
        }
        
        public void setDocumentWidth(Double documentWidth) {
            docWidth.set(documentWidth);
        }
        
        public double getDocumentWidth() {
            return docWidth.get();
        }
        
        public void setDocumentHeight(Double documentHeight) {
            docHeight.set(documentHeight);
        }
        
        public double getDocumentHeight() {
            return docHeight.get();
        }
        
        public void setGenerateId(boolean generate) {
            generateId.set(generate);
        }
        
        public boolean getGenerateId() {
            return generateId.get();
        }
        
        /**
         * Writes the current live values, not the snapshot. The snapshot is not updated, so a
         * later cancel on this session would restore the old values in memory while storage keeps
         * the committed ones.
         */
        public void commit() {                        
            prefs.put(TRAY, tray.get().toString());
            prefs.put(ALIGNMENT_GUIDES, alignmentGuides.get().toString());
            prefs.put(DROP_TARGET_RING, dropTargetRing.get().toString());
            prefs.put(HIERARCHY_MODE, hierarchyMode.get().name());
            prefs.putDouble(DOCUMENT_HEIGHT, docHeight.get());
            prefs.putDouble(DOCUMENT_WIDTH, docWidth.get());            
            prefs.putBoolean(GENERATE_ID, generateId.get());
            prefs.put(BACKGROUND_STYLE_CLASS, bgStyleClass.get().name());            
        }
        
        /**
         * Each set fires the property listeners, so the derived ring and tray colors follow the
         * restored values.
         */
        public void cancel() {                         
            tray.set(initialTray);
            alignmentGuides.set(initialAlignmentGuides);
            dropTargetRing.set(initialDropTargetRing);
            hierarchyMode.set(initialHierarchyMode);
            docWidth.set(initialDocumentWidth);
            docHeight.set(initialDocumentHeight);            
            generateId.set(initialGenerateId);
            bgStyleClass.set(initialStyleClass);            
        }
        
        /**
         * Changes the values in memory only; commit is still needed to store them.
         */
        public void revertToDefault() {                          
            tray.set(DEFAULT_TRAY);
            alignmentGuides.set(DEFAULT_ALIGNMENT_GUIDES);
            dropTargetRing.set(DEFAULT_DROP_TARGET_RING);
            hierarchyMode.set(DEFAULT_MODE);
            docWidth.set(DEFAULT_WIDTH);
            docHeight.set(DEFAULT_HEIGHT);   
            generateId.set(DEFAULT_GENERATE_ID);
            bgStyleClass.set(DEFAULT_BACKGROUND_STYLE_CLASS);            
            
        }
        
    }
    
    public SBPreferencesSession newSession() {
        return new SBPreferencesSession();
    }
    
    /**
     * Resets and stores the defaults in one step; the snapshot the session takes is never used.
     */
    public void toDefault() {   
        SBPreferencesSession session = newSession();
        session.revertToDefault();
        session.commit();
    }    
}
