/*
 * Holds the string ids of nodes in the authoring UI, such as menus, menu items, side panels,
 * layout, paint and font choosers, along with the id fragments used to build menu item ids at run
 * time. The make methods concatenate those fragments, so the ids they return depend on the exact
 * constant values. The remaining static helpers act on a Project. They set stylesheets through a
 * one-off transaction, or import a file or set an i18n catalog through the project's Frame
 * application menu. The class has only static members and a private constructor.
 */
package com.oracle.javafx.authoring.internal;

import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.KeepUnused;
import com.oracle.javafx.authoring.Project;
import com.oracle.javafx.authoring.dictionary.definition.GridPaneComponentDefinition;
import com.oracle.javafx.authoring.model.transactions.Transaction;
import com.oracle.javafx.authoring.persist.PropUtils;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.runtime.ModelProperty;
import com.oracle.javafx.authoring.stage.Selection;

import java.io.File;
import java.io.IOException;

import javafx.collections.ObservableList;
import javafx.scene.Parent;

/** Node identifiers and helper methods. */
public class QEConstants {
    
    /**
     * The four inset constants all have the same value, 14.
     */
    @KeepUnused
    public static final double TOP_INSET = 14;
    
    @KeepUnused
    public static final double BOTTOM_INSET = 14;
    
    @KeepUnused
    public static final double LEFT_INSET = 14;
    
    @KeepUnused
    public static final double RIGHT_INSET = 14;
    
    /**
     * Node ids are compared as exact strings, case included, so changing a value here changes
     * which node the constant finds.
     */
    public static final String ID_MENU_BAR = "menuBar";
    public static final String ID_FILE_MENU = "fileMenu";
    public static final String ID_FILE_MENU_ITEM = "newFXMLFileMenuItem";
    public static final String ID_FILE_ANCHOR_PANE_MENU_ITEM = "newAnchorPaneFXMLFileMenuItem";
    public static final String ID_FILE_BORDER_PANE_MENU_ITEM = "newBorderPaneFXMLFileMenuItem";
    public static final String ID_FILE_STACK_PANE_MENU_ITEM = "newStackPaneFXMLFileMenuItem";
    public static final String ID_OPEN_MENU_ITEM = "openFXMLFileMenuItem";
    public static final String ID_OPEN_RECENT_MENU = "openRecentMenu";
    public static final String ID_REVEAL_MENU_ITEM = "revealMenuItem";
    public static final String ID_REVEAL_INLUDED_MENU_ITEM = "revealIncludedMenuItem";
    public static final String ID_CLOSE_MENU_ITEM = "closeMenuItem";
    public static final String ID_SAVE_MENU_ITEM = "saveMenuItem";
    public static final String ID_SAVE_AS_MENU_ITEM = "saveAsMenuItem";
    public static final String ID_REVERT_MENU_ITEM = "revertToSavedMenuItem";
    public static final String ID_IMPORT_MENU_ITEM = "importMenuItem";
    public static final String ID_PREFERENCES_MENU_ITEM = "preferencesMenuItem";
    public static final String ID_EXIT_MENU_ITEM = "exitMenuItem";
    public static final String ID_EDIT_MENU = "editMenu";
    public static final String ID_UNDO_MENU_ITEM = "undoMenuItem";
    public static final String ID_REDO_MENU_ITEM = "redoMenuItem";
    public static final String ID_CUT_MENU_ITEM = "cutMenuItem";
    public static final String ID_COPY_MENU_ITEM = "copyMenuItem";
    public static final String ID_PASTE_MENU_ITEM = "pasteMenuItem";
    public static final String ID_DUPLICATE_MENU_ITEM = "duplicateMenuItem";
    public static final String ID_DELETE_MENU_ITEM = "deleteMenuItem";
    public static final String ID_SELECT_ALL_MENU_ITEM = "selectAllMenuItem";
    public static final String ID_SELECT_NONE_MENU_ITEM = "selectNoneMenuItem";
    public static final String ID_SELECT_PARENT_MENU_ITEM = "selectParentMenuItem";
    public static final String ID_CROP_MENU_ITEM = "cropSelectedMenuItem";
    public static final String ID_VIEW_MENU = "viewMenu";
    public static final String ID_SHOW_LEFT_SIDE_MENU_ITEM = "showLeftSidePanelMenuItem";
    public static final String ID_SHOW_RIGHT_SIDE_MENU_ITEM = "showRightSidePanelMenuItem";
    public static final String ID_PROPERTIES_TAB_MENU_ITEM = "propertiesTabMenuItem";
    public static final String ID_LAYOUT_TAB_MENU_ITEM = "layoutTabMenuItem";
    public static final String ID_EVENT_TAB_MENU_ITEM = "eventTabMenuItem";
    public static final String ID_LIBRARY_TAB_MENU_ITEM = "libraryTabMenuItem";
    public static final String ID_HIERARCHY_PANEL_MENU_ITEM = "hierarchyPanelMenuItem";
    public static final String ID_SHOW_OUTLINES_MENU_ITEM = "showOutlinesMenuItem";
    public static final String ID_SHOW_SAMPLE_DATA_MENU_ITEM = "showSampleDataMenuItem";
    public static final String ID_SHOW_GUIDES_MENU_ITEM = "showGuidesMenuItem";
    public static final String ID_INSERT_MENU = "insertMenu";
    public static final String ID_ARRANGE_MENU = "arrangeMenu";
    public static final String ID_BRING_TO_FRONT_MENU_ITEM = "bringToFrontMenuItem";
    public static final String ID_SEND_TO_BACK_MENU_ITEM = "sendToBackMenuItem";
    public static final String ID_BRING_FORWARD_MENU_ITEM = "bringForwardMenuItem";
    public static final String ID_SEND_BACKWARD_MENU_ITEM = "sendBackwardMenuItem";
    public static final String ID_WRAP_MENU = "wrapMenu";
    public static final String ID_WRAP_ANCHOR_MENU_ITEM = "groupAnchorSelectionMenuItem";
    public static final String ID_WRAP_GRID_MENU_ITEM = "groupGridPaneSelectionMenuItem";
    public static final String ID_WRAP_HBOX_MENU_ITEM = "groupHBoxSelectionMenuItem";
    public static final String ID_WRAP_SCROLL_MENU_ITEM = "groupScrollPaneSelectionMenuItem";
    public static final String ID_WRAP_SPLIT_MENU_ITEM = "groupSplitPaneSelectionMenuItem";
    public static final String ID_WRAP_GROUP_MENU_ITEM = "groupSelectionMenuItem";
    public static final String ID_WRAP_STACK_MENU_ITEM = "groupStackPaneSelectionMenuItem";
    public static final String ID_WRAP_VBOX_MENU_ITEM = "groupVBoxSelectionMenuItem";
    public static final String ID_UNWRAP_MENU_ITEM = "ungroupMenuItem";
    public static final String ID_PREVIEW_MENU = "previewMenu";
    public static final String ID_PREVIEW_MENU_ITEM = "previewMenuItem";
    public static final String ID_REFRESH_PREVIEW_MENU_ITEM = "refreshPreviewMenuItem";
    public static final String ID_SET_I18N_PREVIEW_CATALOG_MENU_ITEM = "setI18nPreviewCalalogMenuItem";
    public static final String ID_REMOVE_I18N_PREVIEW_CATALOG_MENU_ITEM = "removeI18nPreviewCalalogMenuItem";
    public static final String ID_REVEAL_I18N_PREVIEW_CATALOG_MENU_ITEM = "revealI18nPreviewCalalogMenuItem";
    public static final String ID_GRID_PANE_MENU = "gridPaneMenu";
    public static final String ID_MODIFY_MENU = "modifyMenu";
    public static final String ID_EDIT_INCLUDED_MENU_ITEM = "editIncludedFileMenuItem";
    public static final String ID_FIT_TO_PARENT_MENU_ITEM = "fitToParentMenuItem";
    public static final String ID_USE_COMPUTED_SIZES_MENU_ITEM = "useComputedSizesMenuItem";
    public static final String ID_ADD_EFFECT_MENU = "addEffectMenu";
    public static final String ID_ADD_POPUP_CONTROL_MENU = "addPopupControlMenu";
    public static final String ID_HELP_MENU = "helpMenu";
    public static final String ID_TOOL_HELP_MENU_ITEM = "toolHelpMenuItem";
    public static final String ID_ABOUT_TOOL_MENU_ITEM = "aboutToolMenuItem";
    
    public static final String ID_FRAME_SPLIT_PANE = "frameSplitPane";
    public static final String ID_LEFT_FRAME = "leftFrame";
    public static final String ID_RIGHT_FRAME = "rightFrame";
    public static final String ID_LEFT_TAB_PANE_TOP = "leftTabPaneTop";
    public static final String ID_LEFT_TAB_PANE_BOTTOM = "leftTabPaneBottom";
    public static final String ID_RIGHT_TAB_PANE = "rightTabPane";
    public static final String ID_TEXT_INLINE_EDITING = "textInlineEditing";
    
    public static final String ID_LIBRARY_PANEL = "LibraryPanel";
    public static final String ID_LIBRARY_PANEL_LIST_VIEW = "LibraryPanelListView";

    public static final String ID_LAYERS_TREE_VIEW = "layersTreeView";
    
    public static final String ID_LAYOUT_PRESENTER_TOP = "layoutPresenterTop";
    public static final String ID_LAYOUT_PRESENTER_RIGHT = "layoutPresenterRight";
    public static final String ID_LAYOUT_PRESENTER_BOTTOM = "layoutPresenterBottom";
    public static final String ID_LAYOUT_PRESENTER_LEFT = "layoutPresenterLeft";
    public static final String ID_LAYOUT_PRESENTER_TF_TOP = "layoutPresenterTfTop";
    public static final String ID_LAYOUT_PRESENTER_TF_RIGHT = "layoutPresenterTfRight";
    public static final String ID_LAYOUT_PRESENTER_TF_BOTTOM = "layoutPresenterTfBottom";
    public static final String ID_LAYOUT_PRESENTER_TF_LEFT = "layoutPresenterTfLeft";
    
    public static final String ID_PAINT_CHOOSER_RED_TEXT_FIELD = "paintChooserRedTextField";
    public static final String ID_PAINT_CHOOSER_RED_SLIDER = "paintChooserRedSlider";
    public static final String ID_PAINT_CHOOSER_GREEN_TEXT_FIELD = "paintChooserGreenTextField";
    public static final String ID_PAINT_CHOOSER_GREEN_SLIDER = "paintChooserGreenSlider";
    public static final String ID_PAINT_CHOOSER_BLUE_TEXT_FIELD = "paintChooserBlueTextField";
    public static final String ID_PAINT_CHOOSER_BLUE_SLIDER = "paintChooserBlueSlider";
    public static final String ID_PAINT_CHOOSER_OPACITY_TEXT_FIELD = "paintChooserOpacityTextField";
    public static final String ID_PAINT_CHOOSER_OPACITY_SLIDER = "paintChooserOpacitySlider";
    public static final String ID_PAINT_CHOOSER_HUE_TEXT_FIELD = "paintChooserHueTextField";
    /**
     * This value differs from the hue text field id, so each constant finds its own node.
     */
    public static final String ID_PAINT_CHOOSER_HUE_SLIDER = "paintChooserHueSlider";
    public static final String ID_PAINT_CHOOSER_SATURATION_TEXT_FIELD = "paintChooserSaturationTextField";
    public static final String ID_PAINT_CHOOSER_SATURATION_SLIDER = "paintChooserSaturationSlider";
    public static final String ID_PAINT_CHOOSER_BRIGHTNESS_TEXT_FIELD = "paintChooserBrightnessTextField";
    public static final String ID_PAINT_CHOOSER_BRIGHTNESS_SLIDER = "paintChooserBrightnessSlider";
    public static final String ID_PAINT_CHOOSER_WEB_TEXT_FIELD = "paintChooserWebTextField";
    
    public static final String ID_FONT_CHOOSER_FAMILY = "fontChooserFamily";
    public static final String ID_FONT_CHOOSER_STYLE = "fontChooserStyle";
    public static final String ID_FONT_CHOOSER_SIZE = "fontChooserSize";

    public static final String ID_CSS_SELECTOR_FIELD = "CSS_SELECTOR_FIELD";

    // identifier parts
    public static final String ID_INSERT = "insert";
    /**
     * Fragments concatenated by the make methods: ID_INSERT leads a submenu id, and the others are
     * appended after a name or verb.
     */
    public static final String ID_MENU = "Menu";
    public static final String ID_MENU_ITEM = "MenuItem";
    public static final String ID_ABOVE = "Above";
    public static final String ID_AFTER = "After";
    public static final String ID_BEFORE = "Before";
    public static final String ID_BELOW = "Below";
    public static final String ID_COLUMN = "Column";
    public static final String ID_ROW = "Row";
    public static final String ID_SPAN = "Span";

    // don't create one of me
    private QEConstants() {
    }

    /**
     * Wraps the name without changing its case, for example "Controls" gives "insertControlsMenu".
     */
    public static String makeInsertSubMenuId(String menuName) {
        return ID_INSERT + menuName + ID_MENU;
    }

    /**
     * Appends only the suffix, for example "Button" gives "ButtonMenuItem".
     */
    public static String makeInsertSubMenuItemId(String itemName) {
        return itemName + ID_MENU_ITEM;
    }

    /**
     * Builds the id in a fixed order: lowercased verb, axis word, optional position qualifier,
     * optional "Span", then "MenuItem". For a verb of "Add" with a qualifier, ROW and BEFORE, and
     * no span, the result is "addRowAboveMenuItem". The same with COLUMN and AFTER gives
     * "addColumnAfterMenuItem".
     */
    public static String makeGridMenuItemId(
            Selection.GridAction how, 
            GridPaneComponentDefinition.GridAxis what, 
            Selection.GridPlace where) {

        StringBuilder sb = new StringBuilder();
        // The whole verb is lowercased, not only its first letter, so a verb like "AddNew" becomes
        // "addnew".
        sb.append(how.getVerb().toLowerCase());
        
        switch (what) {
        case ROW:
            sb.append(ID_ROW);
            break;
        case COLUMN:
            sb.append(ID_COLUMN);
            break;
        // Axis values other than ROW and COLUMN add no axis word.
        default:
            break;
        }
        
        // add before/after qualifier if the action takes one
        if (how.hasQualifier()) {
            // The position word depends on the axis: rows use Above/Below and everything else uses
            // Before/After, because the ternary only tests for ROW. A where value other than
            // BEFORE or AFTER adds nothing. When hasQualifier() is false, where is ignored
            // entirely.
            switch (where) {
            case BEFORE:
                sb.append(what == GridPaneComponentDefinition.GridAxis.ROW ? ID_ABOVE : ID_BEFORE);
                break;
            case AFTER:
                sb.append(what == GridPaneComponentDefinition.GridAxis.ROW ? ID_BELOW : ID_AFTER);
                break;
            default:
                break;
            }
        }
        
        // add span qualifier for span operations
        if (how.isSpan()) {
            // The span marker comes after any qualifier, for example "Add" with ROW, BEFORE and
            // span gives "addRowAboveSpanMenuItem".
            sb.append(ID_SPAN);
        }
        
        sb.append(ID_MENU_ITEM);
        return sb.toString();
    }
    
    @KeepUnused
    public static void setStyleSheets(Project project, Element element, ObservableList<String> stylesheets) {
        assert element.getNode() instanceof Parent;
        Parent parent = (Parent)element.getNode();
        // Compares list identity, not contents: an equal but separate list passes this check.
        assert parent.getStylesheets() != stylesheets;
        Transaction trans = project.getTransactionManager().create("set stylesheets");
        ModelProperty ref = ModelProperty.of(PropUtils.Parent_STYLESHEETS);
        trans.setPropertyIfDifferent(element, parent, ref, stylesheets);
        trans.close();
    }
    
    @KeepUnused
    public static void setStyleSheets(Project project, ObservableList<String> stylesheets) {
        setStyleSheets(project, project.getScreenData().getRootElement(), stylesheets);
    }
    
    @KeepUnused
    public static void importFile(Project project, File file) {
        assert project != null;
        assert project.isProjectDisplayed();
        assert Frame.get(project) != null;
        assert file != null;
        Frame.get(project).getApplicationMenu().importFile(file);
    }
    
    @KeepUnused
    public static void setI18nResource(Project project, File file) throws IOException {
        assert project != null;
        assert project.isProjectDisplayed();
        assert Frame.get(project) != null;
        assert file != null;
        Frame.get(project).getApplicationMenu().setI18nCatalog(file);
    }
}
