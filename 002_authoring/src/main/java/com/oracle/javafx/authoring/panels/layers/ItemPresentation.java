/*
 * Builds the row shown for one hierarchy tree item: an optional icon (with a lock badge when the
 * element is locked), the class name, and one switchable detail label that shows presentation
 * info, the fx:id or the node id. updateMode swaps which detail label sits at the end of the row
 * and re-syncs all label texts from the object. inlineEdit opens a single floating text field over
 * the clicked label and commits its text through a transaction when the user confirms. hovered
 * stretches the detail label toward the tree view's right edge, and refresh makes the tree item
 * redraw by resetting its value, recursing into child rows. setChildName puts a child-name icon
 * and a spacer at the front of the row.
 */
package com.oracle.javafx.authoring.panels.layers;

import com.oracle.javafx.authoring.Deprecation;
import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.controls.SmartTextFieldInline;
import com.oracle.javafx.authoring.controls.SmartTextFieldInlineBuilder;
import com.oracle.javafx.authoring.dictionary.ComponentDefinition;
import com.oracle.javafx.authoring.dictionary.ComponentDictionary;
import com.oracle.javafx.authoring.dictionary.InlineEditController;
import com.oracle.javafx.authoring.library.NodeIcons;
import com.oracle.javafx.authoring.model.transactions.Transaction;
import com.oracle.javafx.authoring.panels.layers.item.HierarchyItem;
import com.oracle.javafx.authoring.persist.FxmlObject;
import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.persist.PropUtils;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.runtime.Model;
import com.oracle.javafx.authoring.runtime.ModelProperty;
import com.oracle.javafx.authoring.stage.Selection;
import com.oracle.javafx.authoring.util.Utils;

import java.lang.reflect.Method;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.SceneBuilder;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.LabelBuilder;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.ImageViewBuilder;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

public class ItemPresentation extends HBox {
    private static final double INLINE_EDITOR_MINI_WIDTH = 50;
    /**
     * Style classes on the detail labels; a label carrying READONLY_STYPE ignores clicks in
     * inlineEdit and gets no cursor listeners in updateMode.
     */
    private static final String EDITABLE_STYPE = "hierarchy-editable-info" ;
    private static final String READONLY_STYPE = "hierarchy-readonly-info" ;
    private final HierarchyItem item ;
    private final Label classNameLabel ;
    /**
     * Receives the editor's text when the user confirms an inline edit; each kind of label
     * supplies its own way of writing the value back.
     */
    private static interface MyCallback {
        public void end(String text) ;
    }
    /**
     * Selects which detail label updateMode places at the end of the row.
     */
    public enum MODE {
        INFO,
        FX_ID,
        NODE_ID
    } ;

    /**
     * Stays null when the definition returns no presentation info, so INFO mode then shows no
     * detail label.
     */
    private Label          infoLabel = null ;
    private final Label          fxIdLabel = new Label();
    private Label          nodeIdLabel = new Label();
    /**
     * The detail label currently in the row, or null; inlineEdit and hovered act only on this
     * label.
     */
    private Label          currentLabel = null ;
    private ComponentDefinition.ChildName childName = null ;
    private MODE mode = null ;
    private final FxmlObject fxmlObject ;
    private final ComponentDefinition objectDef ;
    private boolean isHovered = false ;
    /**
     * One inline editor per row, added to the frame's drag-and-drop visual layer on first use and
     * reused for later edits.
     */
    private SmartTextFieldInline editor = SmartTextFieldInlineBuilder.create().build() ;
    /**
     * Scene cursor saved when the pointer enters an editable label, restored when it leaves.
     */
    private Cursor orgiCursor = null ;

    /**
     * The row starts as icon (if any) then class name; the detail label is appended later by
     * updateMode, and setChildName may insert two nodes in front.
     */
    public ItemPresentation(HierarchyItem item, MODE mode) {
        super(1d);
        setAlignment(Pos.CENTER_LEFT);
        setPrefWidth(-1);
        editor.setVisible(false);
        this.item = item ;
        fxmlObject = FxmlObject.make(item.getFxObj());
        // objectDef is dereferenced below without a null check, so every object shown needs a
        // dictionary definition.
        objectDef = ComponentDictionary.lookupDefinition(item.getFxObj().getClass()) ;
        Model model = Model.get(item.getFxObj()) ;
        boolean isIncluded =  Model.isIncluded(model) ;
        Image image = getIcon(isIncluded);
        if ( image != null ) {
            ImageView icon = new ImageView() ;
            icon.setImage(image);
            icon.setMouseTransparent(true);
            getChildren().add(icon);
        }
        String className = item.getFxObj().getClass().getSimpleName() ;
        // Objects from an included model are labelled with an "FXML " prefix and get the included
        // icon from getIcon.
        if ( isIncluded ) {
            className = "FXML " + className ;
        }
        // A min width of Double.NEGATIVE_INFINITY is JavaFX's USE_PREF_SIZE, so the class name
        // never shrinks below its preferred width.
        classNameLabel = LabelBuilder.create().text(className).minWidth(Double.NEGATIVE_INFINITY).build();
        classNameLabel.getStyleClass().add("hierarchy");
        getChildren().add(classNameLabel) ;

        String info = objectDef.getPresentationInfo(item.getFxObj()) ;
        if ( info != null ) {
            infoLabel = new Label() ;
            infoLabel.setPrefWidth(-1);
            infoLabel.setMinWidth(20d) ;

            // Sets both the text and the editable or read-only style class.
            updateInfoLabel();

        }

        fxIdLabel.getStyleClass().add(EDITABLE_STYPE);
        fxIdLabel.setPrefWidth(-1);
        fxIdLabel.setMinWidth(20d) ;
        nodeIdLabel.getStyleClass().add(EDITABLE_STYPE);
        nodeIdLabel.setPrefWidth(-1);
        nodeIdLabel.setMinWidth(20d) ;

    }

    /**
     * Nothing changes when the same child name is set again. Replacing a previous name removes the
     * two front children, the icon and the hidden 3x10 spacer rectangle that were inserted at
     * indexes 0 and 1.
     */
    public void setChildName(ComponentDefinition.ChildName childName) {
        if ( this.childName != childName ) {
            if ( this.childName != null ){
                getChildren().remove(0);
                getChildren().remove(0);
            }
            if ( childName != null ){
                ImageView icon = Helper.getChildImage(childName);
                if ( icon != null ) {
                    getChildren().add(0, icon);
                    Rectangle rec = new Rectangle(3d,10d);
                    rec.setStrokeWidth(0d);
                    rec.setVisible(false);
                    getChildren().add(1, rec);
                }
            }
            this.childName = childName ;
        }
    }

    /**
     * Converts the click's scene coordinates into the current label's local space and reacts only
     * when the click lands inside an editable label; the event is consumed so later handlers do
     * not also process it.
     */
    public void inlineEdit(MouseEvent mouseEvent) {
        if ( currentLabel != null && !currentLabel.getStyleClass().contains(READONLY_STYPE)) {
            Point2D p = currentLabel.sceneToLocal(mouseEvent.getSceneX(), mouseEvent.getSceneY());
            if ( currentLabel.contains(p) ) {
                if ( currentLabel == infoLabel ) {
                    // The info label is editable only when the component definition allows inline
                    // editing.
                    if ( objectDef.isInlineEditable() ) {
                        showInlineEditor(infoLabel, new MyCallback() {


                            public void end(String text) {

                                String propName = "text";
                                // A ComboBox displays its prompt text in this label, so that
                                // property is written instead of text.
                                if (item.getFxObj() instanceof ComboBox) {
                                    propName = "promptText";
                                }
                                // Each commit runs in its own transaction, and
                                // setPropertyIfDifferent leaves the model untouched when the text
                                // is unchanged.
                                Transaction tran = item.getHierarchy().getFrame().getProject().getTransactionManager().create("transaction.set.id");
                                tran.setPropertyIfDifferent(
                                        getElement(),
                                        item.getFxObj(),
                                        ModelProperty.of(Prop.of(item.getFxObj(), propName)),
                                        text);
                                tran.close();
                            }
                        });
                        mouseEvent.consume();
                    }
                } else if ( currentLabel == fxIdLabel ) {
                    showInlineEditor(fxIdLabel, new MyCallback() {
                        public void end(String text) {
                            // An empty entry becomes null, which clears the fx:id rather than
                            // setting it to an empty string.
                            String t = text ;
                            if ( "".equals(t)){
                                t = null ;
                            }
                            final boolean valid = Utils.checkFxIdAndWarnIfInvalid(item.getHierarchy().getFrame().getProject(), fxmlObject, t) ;
                            if ( valid ) {
                                Transaction tran = item.getHierarchy().getFrame().getProject().getTransactionManager().create("transaction.set.id");
                                tran.setPropertyIfDifferent(getElement(), fxmlObject, ModelProperty.of(PropUtils.FxmlObject_FX_ID), t);
                                tran.close();
                            } else {
                                // When the id is rejected (Utils reports the warning), the label
                                // goes back to the object's current fx:id because nothing was
                                // written.
                                fxIdLabel.setText(fxmlObject.getFxId());
                            }
                        }
                    });
                    mouseEvent.consume();
                } else if ( currentLabel == nodeIdLabel ) {
                    showInlineEditor(nodeIdLabel, new MyCallback() {
                        public void end(String text) {
                            Transaction tran = item.getHierarchy().getFrame().getProject().getTransactionManager().create("transaction.set.id");
                            // The node id is written through the object class's "id" property.
                            tran.setPropertyIfDifferent(getElement(), item.getFxObj(), ModelProperty.of(Prop.of(item.getFxObj().getClass(), "id")), text);
                            tran.close();
                        }
                    });
                    mouseEvent.consume();
                }
            }
        }
    }

    /**
     * When the mode changes, the old label loses its cursor listeners and leaves the row, the new
     * one is appended and wired, and needFresh plus refresh make the tree redraw. The text sync
     * below runs on every call, so calling with the current mode still refreshes the label texts.
     */
    public void updateMode(MODE mode) {
        if ( this.mode != mode ) {
            if ( currentLabel != null) {
                if (!currentLabel.getStyleClass().contains(READONLY_STYPE)) {
                    currentLabel.removeEventHandler(MouseEvent.MOUSE_ENTERED, enterListener);
                    currentLabel.removeEventHandler(MouseEvent.MOUSE_EXITED, exitListener);
                }
                getChildren().remove(currentLabel);
            }

            switch (mode) {
                case INFO:
                    currentLabel = infoLabel;
                    break;
                case FX_ID:
                    currentLabel = fxIdLabel;
                    break;
                case NODE_ID:
                    currentLabel = nodeIdLabel;
                    break;
                default:
                    throw new RuntimeException();
            }
            // currentLabel is null here only in INFO mode for objects without presentation info.
            if (currentLabel != null) {
                getChildren().add(currentLabel);
                if (!currentLabel.getStyleClass().contains(READONLY_STYPE)) {
                    currentLabel.addEventHandler(MouseEvent.MOUSE_ENTERED, enterListener);
                    currentLabel.addEventHandler(MouseEvent.MOUSE_EXITED, exitListener);
                }
                needFresh = true;
                refresh();
            }
            this.mode = mode ;
        }
        if ( infoLabel != null ){
            updateInfoLabel();
        }
        if ( !Helper.same( fxIdLabel.getText(),  fxmlObject.getFxId())){
            fxIdLabel.setText(fxmlObject.getFxId());
        }
        // Node ids are read directly; other objects are probed for a public getId by reflection.
        if ( item.getFxObj() instanceof Node ) {
            Node node = (Node)item.getFxObj() ;
            if ( !Helper.same(nodeIdLabel.getText(), node.getId())) {
                nodeIdLabel.setText(node.getId());
            }
        } else {
            try {
                Method m = item.getFxObj().getClass().getMethod("getId");
                String s = (String) m.invoke(item.getFxObj());
                if ( ! Helper.same(s, nodeIdLabel.getText())) {
                    nodeIdLabel.setText(s);
                }
            } catch (Exception e) {
                // When reflection fails, nodeIdLabel becomes null, so a later NODE_ID mode shows
                // no detail label.
                nodeIdLabel = null;
            }
        }
    }

    /**
     * Text longer than 10 characters keeps its first 9 plus "...": "submitButton" (12 chars)
     * becomes "submitBut...", giving "Button submitBut...". A 10-character text is kept whole.
     */
    public String getPresentationInfo() {
        if ( currentLabel != null && currentLabel.getText() != null ) {
            String info = currentLabel.getText();
            if ( info.length() > 10 ) {
                info = info.substring(0,9) + "..." ;
            }
            return classNameLabel.getText() + " " + info;
        } else {
            return classNameLabel.getText() ;
        }
    }

    public boolean isEditing() {
        return editor != null && editor.isVisible() ;
    }

    /**
     * Places the editor over the label by translating it to the label's scene origin, since the
     * editor lives in the frame's overlay. Width runs to the hierarchy's right edge with a floor
     * of 50: a label at x=120 with the edge at 300 gives 180, and at x=280 gives 20, raised to 50.
     * Height is the label's, at least 20.
     */
    private void showInlineEditor(final Label label, final MyCallback callback) {
        editor.setVisible(true);
        String orig = label.getText() ;
        if ( orig == null) {
            orig = "" ;
        }
        editor.setText(orig);
        Point2D p = label.localToScene(0d, 0d) ;
        editor.setTranslateX(p.getX());
        editor.setTranslateY(p.getY());

        double maxX =  item.getHierarchy().localToScene(item.getHierarchy().getLayoutBounds().getMaxX(), 0).getX();
        double width = maxX - p.getX() ;
        if ( width < 50 ) {
            width = 50 ;
        }

        double height = label.getHeight() ;
        if ( height < 20d ) {
            height = 20d ;
        }
        editor.resize(width, height);

        // setOnAction replaces any earlier handler, so only the latest callback runs; Enter
        // commits, hides the editor and returns focus to the hierarchy.
        editor.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent event) {
                callback.end(editor.getText());
                editor.setVisible(false);
                item.getHierarchy().requestFocus();
            }
        });
        editor.addEventHandler(KeyEvent.KEY_PRESSED, new EventHandler<KeyEvent>() {
            public void handle(KeyEvent event) {
                // Escape hides the editor without calling the callback, so nothing is committed.
                if (event.getCode() == KeyCode.ESCAPE) {
                    editor.setVisible(false);
                    item.getHierarchy().requestFocus();
                }
            }
        });
        if  (editor.getParent() == null) {
            item.getHierarchy().getFrame().addDnDVisual(editor);
        }
        // Any change to the hierarchy's layout bounds while editing commits the edit through
        // inlineEditorListener.
        item.getHierarchy().layoutBoundsProperty().addListener(inlineEditorListener);
        // Focus and select-all wait one frame so the editor, just shown and possibly just added to
        // the scene, is in place first.
        Utils.doNextFrame(new Runnable(){
            public void run() {
                editor.requestFocus();
                editor.selectAll();
            }
        });
    }

    /**
     * One-shot: commits a still-visible edit by firing the editor's action handler with a null
     * event, then removes itself.
     */
    private ChangeListener<Bounds> inlineEditorListener  = new ChangeListener<Bounds>() {
        public void changed(ObservableValue observable, Bounds oldValue, Bounds newValue) {
            if ( editor.isVisible() ) {
                editor.getOnAction().handle(null);
            }
            item.getHierarchy().layoutBoundsProperty().removeListener(inlineEditorListener);
        }
    };

    /**
     * Included models always get the fixed Included icon. Otherwise the node icon is used, and a
     * locked element that has a container gets the lock icon composed to its left by rendering a
     * transparent scene into a new image.
     */
    private Image getIcon(boolean included) {

        Image image ;

        if ( included ) {

            image = Utils.getImage(Frame.class, "images/nodeicons/Included.png");

        } else {

            image = NodeIcons.getImage(item.getFxObj());
            if ( image != null && Selection.isLocked(getElement())){
                if ( getElement().getContainer() != null ){
                    final Image lockImage = NodeIcons.getImage("LockIcon");
                    double overlap = -1 ;
                    // With overlap -1, width is icon + lock + 2 and the node icon shifts right by
                    // lock width + 1: a 16px icon and 12px lock give a 30x17 image, icon at x=13,
                    // lock at y=2.
                    Scene scene = SceneBuilder.create().width(image.getWidth()+lockImage.getWidth()-overlap+1).height(
                            image.getHeight()+1).fill(Color.TRANSPARENT).root(
                            new Group(
                                    ImageViewBuilder.create().image(image).translateX(lockImage.getWidth()-overlap).build(),
                                    ImageViewBuilder.create().image(lockImage).translateY((image.getHeight()-lockImage.getHeight())/2d).build()
                            )).build();
                    Object platformImage = Deprecation.renderToImage(scene, null);
                    image = Deprecation.fromPlatformImage(platformImage);

                }
            }

        }

        return image;
    }

    /**
     * Walks up from this item through its parents to the first one whose object is a Node and
     * returns that node's Element, or null when no such item exists.
     */
    private Element getElement() {
        Element e = null ;
        HierarchyItem checking = item ;
        while ( checking != null ) {
            if ( checking.getFxObj() instanceof Node )  {
                e = Element.forNode((Node)checking.getFxObj()) ;
                break ;
            }
            checking = (HierarchyItem)checking.getParent() ;
        }
        return e;
    }

    /**
     * Shows a text cursor while the pointer is over an editable detail label.
     */
    private final EventHandler<MouseEvent> enterListener = new EventHandler<MouseEvent>(){
        public void handle(MouseEvent event) {
            orgiCursor = item.getHierarchy().getFrame().getScene().getCursor();
            item.getHierarchy().getFrame().getScene().setCursor(Cursor.TEXT);
        }
    };

    private final EventHandler<MouseEvent> exitListener = new EventHandler<MouseEvent>(){
        public void handle(MouseEvent event) {
            item.getHierarchy().getFrame().getScene().setCursor(orgiCursor);
        }
    };

    /**
     * Set when the row's layout changed in a way the tree cell must re-render; refresh clears it.
     */
    private boolean needFresh = false ;
    /**
     * On hover, widens the current label so its right edge stops short of the tree view's edge by
     * 14 with a vertical scrollbar or 2 without. Example: edge 400, label right edge 250, width
     * 100, no scrollbar gives 100+400-250-2=248. Leaving restores the computed width (-1).
     */
    public void hovered(boolean hovering ){
        if ( isHovered != hovering && currentLabel != null ){
            if ( hovering ) {
                double hierachyMaxX = item.getHierarchy().getTreeView().localToScene(item.getHierarchy().getLayoutBounds().getMaxX(), 0).getX();
                double currentMaxX = currentLabel.localToScene(currentLabel.getLayoutBounds().getMaxX(), 0).getX();
                double diff = Helper.verticalScrollBarPresent(item.getHierarchy().getTreeView()) ? 14d : 2d;
                if ( currentMaxX < hierachyMaxX - diff ) {
                    double width = currentLabel.getWidth() + hierachyMaxX - currentMaxX - diff;
                    currentLabel.setPrefWidth(width);
                    needFresh = true ;
                }
            }else {
                currentLabel.setPrefWidth(-1d);
            }
        }
        isHovered = hovering ;
    }

    public void refresh(){
        // Setting the value to null and back makes the tree item report a value change, so its
        // cell re-renders this row.
        if ( needFresh ) {
            item.setValue(null);
            item.setValue(this);
            needFresh = false ;
        }
        // Recurses into every child row, which applies only its own pending refresh.
        for ( Object child : item.getChildren() ) {
            if ( ((HierarchyItem)child).getValue() instanceof ItemPresentation ) {
                ItemPresentation ip = (ItemPresentation)((HierarchyItem)child).getValue() ;
                ip.refresh();
            }
        }

    }

    /**
     * Does nothing unless the text differs from the object's current info, so the style is
     * reconsidered only on text changes. Inline-editable definitions become read-only when the
     * property is I18N-typed or the text starts with "%"; otherwise they become editable. Exactly
     * one of the two style classes is kept.
     */
    private void updateInfoLabel(){
        if ( objectDef.isInlineEditable() ){
            String propertyName = InlineEditController.getInlineEditablePropertyName(item.getFxObj());
            ModelProperty modelProperty = ModelProperty.of(Prop.of(item.getFxObj().getClass(), propertyName));
            ModelProperty.ModelPropertyType type = modelProperty.getModelPropertyType(item.getFxObj());
            final boolean i18Mode = type == ModelProperty.ModelPropertyType.I18N ;

            if ( !Helper.same(infoLabel.getText(),objectDef.getPresentationInfo(item.getFxObj())) ) {

                infoLabel.setText(objectDef.getPresentationInfo(item.getFxObj()));
                if ( i18Mode || infoLabel.getText().startsWith("%") ){
                    if ( infoLabel.getStyleClass().contains(EDITABLE_STYPE) ){
                        infoLabel.getStyleClass().remove(EDITABLE_STYPE) ;
                    }
                    if ( !infoLabel.getStyleClass().contains(READONLY_STYPE)) {
                        infoLabel.getStyleClass().add(READONLY_STYPE);
                    }
                } else {
                    if ( infoLabel.getStyleClass().contains(READONLY_STYPE) ){
                        infoLabel.getStyleClass().remove(READONLY_STYPE) ;
                    }
                    if ( !infoLabel.getStyleClass().contains(EDITABLE_STYPE)) {
                        infoLabel.getStyleClass().add(EDITABLE_STYPE);
                    }
                }

            }
        } else {
            // Non-editable definitions only ever gain the read-only style.
            if ( !Helper.same(infoLabel.getText(),objectDef.getPresentationInfo(item.getFxObj())) ) {
                infoLabel.setText(objectDef.getPresentationInfo(item.getFxObj()));
                if ( !infoLabel.getStyleClass().contains(READONLY_STYPE)){
                    infoLabel.getStyleClass().add(READONLY_STYPE);
                }
            }
        }
    }

}
