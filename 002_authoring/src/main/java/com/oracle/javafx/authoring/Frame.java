/*
 * Builds and runs one editor window per project: a Stage whose root StackPane holds a menu bar
 * over a content split pane, which shows the left area, the center column with the stage view and
 * the right area side by side. A static registry lists the open frames; make creates and registers
 * a frame and restores saved layout, show builds the UI, and close tears it down, records the
 * layout and closes the project. Listeners on the current project reload it, refresh CSS or
 * re-check connections. replaceProject moves these listeners to a new project while keeping the
 * window. The frame also keeps weakly held drop targets, the current tool and a lazily made bottom
 * area.
 */
package com.oracle.javafx.authoring;

import org.scenicview.ScenicView;
import com.oracle.javafx.authoring.controls.DropTarget;
import com.oracle.javafx.authoring.controls.FileExtensions;
import com.oracle.javafx.authoring.controls.messages.MessagesIndicator;
import com.oracle.javafx.authoring.css.CssUtils;
import com.oracle.javafx.authoring.dictionary.ContextMenuController;
import com.oracle.javafx.authoring.dictionary.InlineEditController;
import com.oracle.javafx.authoring.dictionary.relation.ComponentPath;
import com.oracle.javafx.authoring.droptargetinfo.DropTargetInfo;
import com.oracle.javafx.authoring.internal.AreaPanel;
import com.oracle.javafx.authoring.internal.NativeDragSupport;
import com.oracle.javafx.authoring.model.ObjectListener;
import com.oracle.javafx.authoring.model.transactions.AbstractAction;
import com.oracle.javafx.authoring.panels.CssInfoPanel;
import com.oracle.javafx.authoring.panels.MessagePanel;
import com.oracle.javafx.authoring.panels.layers.HierarchyPanel;
import com.oracle.javafx.authoring.persist.FXMLConnectableSupport;
import com.oracle.javafx.authoring.persist.FXMLDocument;
import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.preferences.SBPreferences;
import com.oracle.javafx.authoring.stage.ToolType;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.util.Utils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javafx.animation.PauseTransition;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.WeakInvalidationListener;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableObjectValue;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Orientation;
import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.SceneBuilder;
import javafx.scene.control.SplitPane;
import javafx.scene.image.Image;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageBuilder;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

/**
 * One instance is one window tied to one project at a time. Static fields are shared by all
 * frames: the open-frame list, the default size and the sizes read from the tool stylesheet.
 */
public class Frame {

    /**
     * The CSS panel goes below the main split pane in the vertical content panel, and divider 0.7
     * gives it the lower 30 percent. cssPanel exists only after show ran with assertions enabled,
     * so contentPanel is never null here. A second call while the panel is shown does nothing.
     */
    public void showCssPanel() {
        if (cssPanel != null && !contentPanel.getItems().contains(cssPanel)) {
            contentPanel.getItems().add(cssPanel);
            contentPanel.setDividerPosition(0, 0.7);
            cssPanel.setEnabled(true);
        }
    }

    /**
     * Removing a panel that is not shown changes nothing; the panel stays disabled until
     * showCssPanel enables it again.
     */
    public void hideCssPanel() {
        if (cssPanel != null) {
            contentPanel.getItems().remove(cssPanel);
            cssPanel.setEnabled(false);
        }
    }

    /**
     * False when no CSS panel was made, that is, before show or when assertions were off during
     * show.
     */
    public boolean cssPanelShown() {
        return cssPanel != null && contentPanel.getItems().contains(cssPanel);
    }

    /**
     * Hooks the Mouse picking to trigger view of the associated css rules
     *
     */
    public void cssPicking(MouseEvent e) {
        // Events are dropped while the panel is hidden, so the panel only gets picks while it is
        // in the content panel.
        if (cssPanelShown()) {
            cssPanel.cssPicking(e);
        }
    }

    

    /**
     * Applied with setMinWidth and setMinHeight in the constructor.
     */
    private static final double MINIMUM_WINDOW_WIDTH = 640.0;
    private static final double MINIMUM_WINDOW_HEIGHT = 480.0;

    /**
     * Strip above the stage view: one HBox in which the selection bar takes all spare width and
     * the messages indicator keeps its preferred width.
     */
    private class TopArea extends StackPane {

        private MessagePanel selectionBar;
        private MessagesIndicator msgIndicator;

        private TopArea() {

            selectionBar = new MessagePanel(Frame.this);
            getStylesheets().addAll(CssUtils.THEME_CSS, CssUtils.MESSAGE_BAR_CSS);
            getStyleClass().addAll("SCENE_BUILDER_THEME", "top-panel");
            HBox title = new HBox(1.0);
            getChildren().add(title);

            // The indicator is given the selection bar and this strip, so it must be made after
            // selectionBar.
            msgIndicator = new MessagesIndicator(Frame.this, selectionBar, this);


            // workaround for RT-23223
            CssUtils.workaroundForRT23223(msgIndicator); 

            // Grow constraints are stored on the child node, so they hold whether set before or
            // after the child joins the HBox.
            HBox.setHgrow(selectionBar, Priority.ALWAYS);

            title.getChildren().addAll(selectionBar, msgIndicator);

            HBox.setHgrow(selectionBar, Priority.ALWAYS);
            HBox.setHgrow(msgIndicator, Priority.NEVER);


        }

        private MessagePanel getSelectionBar() {
            return selectionBar;
        }

        /**
         * Called from close to empty both parts before the frame's UI is cleared.
         */
        private void clear() {
            selectionBar.clear();
            msgIndicator.clear();
        }
    }

   /**
    * Used by initFrameUi when saved settings give no width or height. close overwrites both with
    * the closing window's size, cut to int, so frames restored later fall back to that size.
    */
   private static int defaultWidth = 1280;
    private static int defaultHeight = 800;


    private static final double defaultLeftHorizontalDividerPosition = 0.5;

    /**
     * Panel that the right area selects when a frame is made and when saved settings name none.
     */
    private static final String defaultRightSelectedPanel = AreaPanel.PROPERTIES_PANEL;
    /**
     * Keys shared by getUISettings, initFrameUi and the saveUISettings writers. x, y, width and
     * height sit at the top level; visibility, dividers and the selected panel sit under left and
     * right.
     */
    private final static String UI_X = "x";
    private final static String UI_Y = "y";
    private final static String UI_WIDTH = "width";
    private final static String UI_HEIGHT = "height";
    private final static String UI_LEFT = "left";
    private final static String UI_RIGHT = "right";

    private final static String UI_HORIZONTAL_DIVIDER_POSITION = "horizontalDividerPosition";
    private final static String UI_VERTICAL_DIVIDER_POSITION = "verticalDividerPosition";
    private final static String UI_VISIBLE = "visible";  
    private final static String UI_SELECTED = "selected"; 
    // These hold values read from the tool stylesheet

    private static double cssLeftVerticalDividerPosition = 0.0;

    private static double cssLeftPanelMinWidth = 0.0;
    private static double cssLeftPanelMaxWidth = 0.0;
    private static double cssRightVerticalDividerPosition = 0.0;
    private static double cssRightPanelMinWidth = 0.0;
    private static double cssRightPanelMaxWidth = 0.0;
    private static double cssRightPanelLabelWidth = 0.0;
    private static double cssColorChooserTextFieldWidth = 0.0;
    private static double cssToolWidth=0;
    private static double cssToolHeight=0;
    

    private double leftVerticalDividerPosition;
    private double rightVerticalDividerPosition;

    static {
        // Runs once when the class loads, before any frame exists. Each value is cast to Double
        // and unboxed, so a lookup that yields null or a non-Double throws here and fails
        // initialisation of the whole class.
        String styleClass = CssUtils.TOOL;

        cssLeftVerticalDividerPosition = (Double) CssUtils.getValueFor(styleClass,"-tool-left-divider-position").convert(null);
        cssLeftPanelMinWidth = (Double) CssUtils.getValueFor(styleClass,"-tool-left-panel-min-width").convert(null);
        cssLeftPanelMaxWidth = (Double) CssUtils.getValueFor(styleClass,"-tool-left-panel-max-width").convert(null);

        cssRightVerticalDividerPosition = (Double) CssUtils.getValueFor(styleClass,"-tool-right-divider-position").convert(null);
        cssRightPanelMinWidth = (Double) CssUtils.getValueFor(styleClass,"-tool-right-panel-min-width").convert(null);
        cssRightPanelMaxWidth = (Double) CssUtils.getValueFor(styleClass,"-tool-right-panel-max-width").convert(null);
        cssRightPanelLabelWidth = (Double) CssUtils.getValueFor(styleClass,"-tool-right-panel-label-width").convert(null);
        cssColorChooserTextFieldWidth = (Double) CssUtils.getValueFor(styleClass,"-tool-color-chooser-text-field-width").convert(null); 
        
        cssToolWidth= (Double) CssUtils.getValueFor(styleClass,"-tool-width").convert(null);
        cssToolHeight= (Double) CssUtils.getValueFor(styleClass,"-tool-height").convert(null);
    }
    /**
     * Created during field initialisation, before the constructor body runs, with a reference to
     * this frame.
     */
    private InlineEditController inlineEditController = new InlineEditController(this);

    public static double getLeftPanelMinWidth() {
        return cssLeftPanelMinWidth;
    }

    public static double getLeftPanelMaxWidth() {
        return cssLeftPanelMaxWidth;
    }

    public static double getRightPanelMinWidth() {
        return cssRightPanelMinWidth;
    }

    public static double getRightPanelMaxWidth() {
        return cssRightPanelMaxWidth;
    }

    public static double getRightPanelLabelWidth() {
        return cssRightPanelLabelWidth;
    }

    private ContextMenuController contextMenuController = new ContextMenuController(this);

    public final static double MENUBAR_HEIGHT = 20;
    private final StackPane rootParent = new StackPane(); // Content pane
                                                          // of the
                                                          // Stage

    private static List<Frame> frames = new ArrayList<>();

    /**
     * Returns a read-only copy, so callers can loop over it while close removes frames from the
     * live list without a ConcurrentModificationException.
     */
    public static List<Frame> getFrames() {
        List<Frame> list = new ArrayList<>(frames);
        return Collections.unmodifiableList(list);
    }

    public StageView getStageView() {
        return stageView;
    }

    private void setStageView(StageView stageView) {
        this.stageView = stageView;
    }

    private final FocusContext focusContext;
    private SplitPane splitPane;
    /**
     * Set through setDropTargetInfo and exposed read-only by dropTargetInfoProperty.
     */
    private final ObjectProperty<DropTargetInfo> dropTargetInfoProperty = new SimpleObjectProperty<>(null);
    /**
     * Weak references, so a registered target that nothing else holds can be garbage collected.
     * getDropTarget skips cleared entries.
     */
    private final List<WeakReference<DropTarget>> dropTargetList = new ArrayList<>();

    /**
     * Private; frames come from make, which also registers the frame and builds the side areas.
     * The project is set first because getTitle reads it for the stage title.
     */
    private Frame(Project project) {
        setProject(project);

        // Scene and stage start at the stylesheet's tool size. initFrameUi later overrides this
        // with saved values when the project has recent settings.
        scene = SceneBuilder.create().width(cssToolWidth).height(cssToolHeight).root(rootParent).build();


        String name;
        // A different icon file is picked for each platform group; any other platform gets the
        // solid 16-pixel icon.
        if (Utils.IS_MAC || Utils.IS_WINDOWS_7) {
            name = "icon-alpha.png";
        } else if (Utils.IS_LINUX || Utils.IS_WINDOWS_VISTA) {
            name = "icon-alpha-16.png";
        } else {
            name = "icon-solid-16.png";
        }
        final Image icon = Utils.getImage(Frame.class, "images/ui/" + name);

        // Close requests go to onCloseRequested, which can consume the event to keep the window
        // open.
        stage = StageBuilder.create().title(getTitle()).onCloseRequest(new EventHandler<WindowEvent>() {
            @Override
            public void handle(WindowEvent event) {
                onCloseRequested(event);
            }
        }).resizable(true).icons(icon).width(cssToolWidth).height(cssToolHeight).scene(scene).build();

        if (stage.isShowing()) {
            stage.hide();
        }

        stage.setMinWidth(MINIMUM_WINDOW_WIDTH);
        stage.setMinHeight(MINIMUM_WINDOW_HEIGHT);

        splitPane = new SplitPane();
        splitPane.setId("frameSplitPane");
        splitPane.getStyleClass().addAll("JFX_SB_MainFrame_SplitPane");

        focusContext = new FocusContext(this);

  // Passing null as the old project means there are no listeners to unhook yet.
  initFrame(null, project);

// Any value of the scenic system property, even an empty one, schedules ScenicView on this scene
// ten seconds after construction.
if (System.getProperty("scenic")!=null) {
            PauseTransition pt = new PauseTransition(Duration.seconds(10));
          pt.setOnFinished(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    ScenicView.show(scene);
                }
            });
            pt.play();      
        }
 
    }
        
    /**
     * Moves the transaction, refresh-count and project-event listeners from old to project. The
     * listeners are final fields, so removal finds the same objects that were added. Without this
     * step a replaced project would keep notifying this frame.
     */
    private void initFrame(final Project old, Project project) {
        if (old != null) {
            old.getTransactionManager().removeObjectListener(tranListener);
            old.refreshCountProperty().removeListener(refreshListener);
            old.removeProjectEventListener(projectListener);
        }

        project.getTransactionManager().addObjectListener(tranListener);
        project.refreshCountProperty().addListener(refreshListener);
        project.addProjectEventListener(projectListener);
    }
    
    private boolean alertShowing;

    /**
     * Unmanaged, the node is not sized or positioned by the root StackPane, so it keeps the
     * position its owner sets, drawn above the rest of the UI.
     */
    public void addDnDVisual(Node node) {
        node.setManaged(false);

        rootParent.getChildren().add(node);
    }

    public void removeDnDVisual(Node node) {

        rootParent.getChildren().remove(node);
    }

    /**
     * Removing first means registering a target again moves it to the end of the list instead of
     * listing it twice.
     */
    public void addDropTarget(DropTarget target) {
        removeDropTarget(target);
        dropTargetList.add(new WeakReference<>(target));
    }

    public void removeDropTarget(DropTarget target) {
        // The loop stops right after the removal, because continuing a for-each after changing the
        // list would throw ConcurrentModificationException. Only the first match goes, and
        // addDropTarget keeps at most one entry per target.
        for (WeakReference<DropTarget> wr : dropTargetList) {
            if (wr.get() == target) {
                dropTargetList.remove(wr);
                break;
            }
        }
    }


    public ObservableObjectValue<DropTargetInfo> dropTargetInfoProperty() {
        return dropTargetInfoProperty;
    }


    public DropTargetInfo getDropTargetInfo() {
        return dropTargetInfoProperty.getValue();
    }

    public void setDropTargetInfo(DropTargetInfo value) {
        dropTargetInfoProperty.setValue(value);
    }

    public FocusContext getFocusContext() {
        return focusContext;
    }

    /**
     * Each message goes to the current project's message list with no emitter. The asserts run
     * only when assertions are enabled.
     */
    public void printInfo(String message) {
        assert message != null;

        project.get().addInfoMessage(null, message);
    }

    public void printInfo(String message, Object... messageArguments) {
        assert message != null;
        project.get().addInfoMessage(null, message, messageArguments);
    }


    public void printWarning(String message) {
        assert message != null;
        // The cast selects the emitter overload. A bare null would match both printWarning(String,
        // MessageEmitter) and printWarning(String, Object...) and fail to compile as ambiguous.
        printWarning(message, (MessageEmitter) null);
    }

    public void printWarning(String message, MessageEmitter emitter) {
        assert message != null;
        project.get().addWarningMessage(emitter, message);
    }

    public void printWarning(String message, MessageEmitter emitter, Object... messageArguments) {
        assert message != null;
        project.get().addWarningMessage(emitter, message, messageArguments);
    }

    public void printWarning(String message, Object... messageArguments) {
        assert message != null;
        // The cast picks the emitter overload over the Throwable one, which a bare null would also
        // match.
        printWarning(message, (MessageEmitter) null, messageArguments);
    }

    public void printWarning(String message, Throwable ex, Object... messageArguments) {
        assert message != null;
        project.get().addWarningMessage(null, ex, message, messageArguments);
    }

    /**
     * Passes the emitter to the project's removeMessage, the counterpart of the printWarning
     * overloads that take an emitter.
     */
    public void clearWarning(MessageEmitter emitter) {
        project.get().removeMessage(emitter);
    }

    /**
     * Find the DropTarget nodes in the current scene (if any) located under the
     * (x,y) point.
     */
    public List<DropTarget> getDropTarget(double x, double y) {
        // x and y are scene coordinates, and each target converts them to its own space. For an
        // untransformed node laid out at (100, 50), the scene point (130, 60) becomes (30, 10)
        // before the contains test. Only Node targets attached to a scene can match. Overlapping
        // targets are all returned, in registration order.
        List<DropTarget> targetList = new ArrayList<>();
        for (WeakReference<DropTarget> wr : dropTargetList) {
            DropTarget dt = wr.get();
            if (dt != null && dt instanceof Node) {
                Node node = (Node) dt;
                if (node.getScene() != null) {
                    Point2D p = node.sceneToLocal(x, y);
                    if (node.contains(p)) {
                        targetList.add(dt);
                    }
                }
            }
        }
        return targetList;
    }

    
    /**
     * Picks the restoring path when the project has recent settings, and default layout otherwise.
     * The stage is not shown yet; show must be called next.
     */
    public static Frame make(Project project) {
        Project.RecentProject recentProject = Project.getRecentProject(project);
        Frame frame;
        if (recentProject != null) {
            frame = Frame.makeFrame(project, recentProject);
        } else {
            frame = Frame.makeFrame(project);
        }
        return frame;
    }

    /**
     * The frame joins the registry before its areas are built. The vertical divider positions
     * start from the stylesheet values.
     */
    private static Frame makeFrame(Project project) {
        Frame frame = new Frame(project);

        frames.add(frame);

        frame.leftVerticalDividerPosition = cssLeftVerticalDividerPosition;
        frame.rightVerticalDividerPosition = cssRightVerticalDividerPosition;

          // The left area starts visible with its inner divider halfway.
          AreaPanel left = AreaPanel.getLeftArea(frame);

        left.setId("leftFrame"); 
        left.getStyleClass().addAll(new String[]{"SCENE_BUILDER_THEME","tool-left-area"});

        left.setVisible(true);
        left.setDividerPositions(0.5);
        frame.left = left;

        AreaPanel right = AreaPanel.getRightArea(frame);

        right.setId("rightFrame"); 
        right.getStyleClass().addAll(new String[]{"SCENE_BUILDER_THEME","tool-right-area"});
        
        right.setVisible(true);

        frame.right = right;
        right.selectPanel(defaultRightSelectedPanel);

        return frame;
    }

    /**
     * Matches with equals and returns the first frame found, or null. It loops over the snapshot
     * from getFrames.
     */
    public static Frame get(Project project) {
        for (Frame frame : getFrames()) {
            if (frame.getProject().equals(project)) {
                return frame;
            }
        }

        return null;
    }

    /**
     * Matches by identity with the frame's own scene.
     */
    public static Frame get(Scene scene) {
        for (Frame frame : getFrames()) {
            if (frame.getScene() == scene) {
                return frame;
            }
        }

        return null;
    }

    /**
     * initFrameUi reads left and right, so it must run after makeFrame has set them.
     */
    private static Frame makeFrame(Project project, Project.RecentProject recent) {
        Frame frame = makeFrame(project);
        initFrameUi(frame, recent);
        return frame;
    }

    /**
     * Settings come from the map form produced by getUISettings when the recent project holds one,
     * and otherwise from the loaded XML. Any missing key keeps the default set just below. With
     * neither source the window gets position (0,0) and the default size, which the screen checks
     * then adjust.
     */
    private static void initFrameUi(Frame frame, Project.RecentProject recent) {

        double x = 0;
        double y = 0;
        double width = defaultWidth;
        double height = defaultHeight;
        // These zeros matter only when neither source exists; both branches otherwise fall back to
        // the stylesheet divider positions.
        double leftVertDivPos = 0;
        double rightVertDivPos = 0;
        double leftHoriDivPos = defaultLeftHorizontalDividerPosition;
        boolean leftVisible = true;
        boolean rightVisible = true;
        String rightSelectedPanel = defaultRightSelectedPanel;

        Map<String, Object> uiSettings = recent.getFrameUISettings();
        if (uiSettings == null) {  
            final XmlElement loadedSettings = recent.getLoadedUISettings();
            if (loadedSettings != null) {
                x = StateHandler.getDouble(loadedSettings, UI_X, x);
                y = StateHandler.getDouble(loadedSettings, UI_Y, y);
                width = StateHandler.getDouble(loadedSettings, UI_WIDTH, width);
                height = StateHandler.getDouble(loadedSettings, UI_HEIGHT, height);
                
                XmlElement left = loadedSettings.findChild(UI_LEFT);
                leftVisible = StateHandler.getBoolean(left, UI_VISIBLE, leftVisible);
                leftVertDivPos = StateHandler.getDouble(left, UI_VERTICAL_DIVIDER_POSITION, cssLeftVerticalDividerPosition);
                leftHoriDivPos = StateHandler.getDouble(left, UI_HORIZONTAL_DIVIDER_POSITION, leftHoriDivPos);
                
                XmlElement right = loadedSettings.findChild(UI_RIGHT);
                rightVisible = StateHandler.getBoolean(right, UI_VISIBLE, rightVisible);
                rightVertDivPos = StateHandler.getDouble(right, UI_VERTICAL_DIVIDER_POSITION, cssRightVerticalDividerPosition);
                rightSelectedPanel = StateHandler.getString(right, UI_SELECTED, rightSelectedPanel);
            }

        } else {

            x = getValue(uiSettings, UI_X, x);
            y = getValue(uiSettings, UI_Y, y);
            width = getValue(uiSettings, UI_WIDTH, width);
            height = getValue(uiSettings, UI_HEIGHT, height);
            
            // An empty map for a missing section makes each lookup below return its default.
            Map<String,Object>left=getValue(uiSettings, UI_LEFT, Collections.EMPTY_MAP);
            leftVisible = getValue(left, UI_VISIBLE, leftVisible);
            leftVertDivPos = getValue(left, UI_VERTICAL_DIVIDER_POSITION, cssLeftVerticalDividerPosition);            
            leftHoriDivPos = getValue(left, UI_HORIZONTAL_DIVIDER_POSITION, leftHoriDivPos);          
            
            Map<String,Object> right=getValue(uiSettings, UI_RIGHT, Collections.EMPTY_MAP);
            rightVisible = getValue(right, UI_VISIBLE, rightVisible);
            rightVertDivPos = getValue(right, UI_VERTICAL_DIVIDER_POSITION, cssRightVerticalDividerPosition);
                           
            rightSelectedPanel = getValue(right, UI_SELECTED, rightSelectedPanel);
        }

        // The screen is the one holding the saved top-left corner, found with a 1x1 rectangle.
        // When that point is on no screen, the primary screen is used.
        ObservableList<Screen> screens = Screen.getScreensForRectangle(x, y, 1, 1);
        Screen screen = screens.isEmpty() ? Screen.getPrimary() : screens.get(0);
        Rectangle2D bounds = screen.getVisualBounds();

        // Example on a screen with maxX 1920: x 1500 and width 1280 reach 2780, so width becomes
        // 420. With x 2000, x is first reset to 0 and width becomes 1920.
        if (x + width > bounds.getMaxX()) {
            if (x > bounds.getMaxX()) {
                x = 0;
            }
            width = bounds.getMaxX() - x;
        }

        // The same rule vertically: a window past the bottom edge is shortened, and a top edge
        // below the screen moves to 0.
        if (y + height > bounds.getMaxY()) {
            if (y > bounds.getMaxY()) {
                y = 0;
            }
            height = bounds.getMaxY() - y;
        }

        // make sure stage isn't loaded off screen
        if (width < 100) {
            // Example: x 1850 and width 1280 on a 1920-wide screen are clamped to width 70, which
            // is under 100, so width becomes half the screen, 960.
            width = bounds.getWidth() / 2;
        }
        if (height < 100) {
            height = bounds.getHeight() / 2;
        }

        // A negative coordinate on either axis resets both to 100. This also moves windows saved
        // on a screen placed left of or above the origin.
        if (x < 0 || y < 0) {
            x = y = 100;
        }

        // Initialize UI
        frame.stage.setWidth(width);
        frame.stage.setHeight(height);
        frame.stage.setX(x);
        frame.stage.setY(y);
        // The stored positions take effect when show or a visibility change calls updateSplitPane.
        frame.leftVerticalDividerPosition = leftVertDivPos;
        frame.rightVerticalDividerPosition = rightVertDivPos;
        
        AreaPanel leftFrame = frame.getLeft();
        leftFrame.setVisible(leftVisible);
        leftFrame.setDividerPositions(leftHoriDivPos);
        
        AreaPanel rightFrame = frame.getRight();
        rightFrame.setVisible(rightVisible);
        // A null name leaves the right area with the panel makeFrame selected.
        if (rightSelectedPanel != null) {
            rightFrame.selectPanel(rightSelectedPanel);
        }
    }

    /**
     * The cast is unchecked because of erasure, so a stored value of the wrong type is not caught
     * here. It fails as a ClassCastException where the caller assigns the result, for example a
     * String stored under visible.
     */
    private static <T> T getValue(Map<String, Object> values, String key, T defaultValue) {
        T val = defaultValue;
        final Object obj = values.get(key);
        if (obj != null) {
            T typedVal = (T)obj;
            val = typedVal;
        }
        return val;
    }

    /**
     * While this flag is set, close returns without doing anything.
     */
    void alertShown() {
        this.alertShowing = true;
    }

    void alertHidden() {
        this.alertShowing = false;
    }

    boolean isAlertShowing() {
        return alertShowing;
    }

    /**
     * Accepts jar files and anything the media file filter accepts.
     */
    static class ResourcesFilter implements FileFilter {

        @Override
        public boolean accept(File file) {
            if (FileExtensions.isJarFile(file)) {
                return true;
            } else {
                FileFilter mediaFilter = FileExtensions.MEDIA_FILE_FILTER;
                return mediaFilter.accept(file);
            }
        }
    }

    /**
     * The left area is searched before the right; the first area that has the title wins, and null
     * means neither has it.
     */
    public Node getPanel(String title) {
        for (AreaPanel panel : new AreaPanel[]{left, right}) {
            Node pane = panel.getPanel(title);
            if (pane != null) {
                return pane;
            }
        }
        return null;
    }

    /**
     * Selects the panel in every area that contains the title, not just the first.
     */
    public void selectPanel(String title) {
        for (AreaPanel panel : new AreaPanel[]{left, right}) {
            if (panel.contains(title)) {
                panel.selectPanel(title);
            }
        }
    }

    /**
     * True if either area has the panel selected.
     */
    public boolean isSelected(String title) {
        boolean selected = false;
        for (AreaPanel panel : new AreaPanel[]{left, right}) {
            selected |= panel.isSelected(title);
        }
        return selected;
    }

    public void front() {
        getStage().toFront();
    }

    public void hideStage() {
        getStage().hide();
    }

    public void showStage() {
        getStage().show();
    }

    private boolean closed;

    public boolean isClosed() {
        return closed;
    }

    /**
     * True only when exactly one frame is open and it is this one.
     */
    public boolean isLastFrame() {
        return frames.size() == 1 && frames.get(0) == this;
    }

    /**
     * Repeated requests after close are ignored. The stage view is focused before DesignerTool
     * decides whether the frame may close.
     */
    private void onCloseRequested(WindowEvent event) {
        if (isClosed()) {
            return;
        }

        if (stageView.isFocused() == false) {
            stageView.requestFocus();
        }

        if (DesignerTool.canCloseFrame(this)) {
            close();
        } else {
            // Consume WindowEvent to prevent default window closing operation
            event.consume();
        }
    }

    /**
     * closed is set before any teardown, so a nested call during the steps below returns at once.
     */
    public void close() {
        if (isClosed() || isAlertShowing()) {
            return;
        }
        closed = true;
        
        

        Previewer.close(this);
        CssUtils.close(this);
        // For the last frame with exit requested, the tool exits directly. The stage steps in the
        // else branch are skipped, but the listener and UI teardown below still run.
        if (isLastFrame() && DesignerTool.isExitRequested()) {
            DesignerTool.exit();
        } else {
            // Read before the removal, because isLastFrame checks the live list.
            boolean wasLastFrame = isLastFrame();
            frames.remove(this);
            
            // The closing window's size becomes the default for frames restored later.
            defaultWidth = (int)getStage().getWidth();
            defaultHeight = (int)getStage().getHeight();

            hideStage();
            // The layout is captured with getUISettings while the stage and areas are still
            // intact, and handed to the project's close.
            getProject().close(getUISettings());
            getStage().close();    
            
            // Remove root of the scene to ensure that the lifecycle of
            // the nodes created for this frame is properly ended
            NodeSequence.getChildren(getStage().getScene()).clear();

            // Checked after this frame left the list, so exit wins over the last-frame notice.
            if (DesignerTool.isExitRequested()) {
                DesignerTool.exit();
            } else if (wasLastFrame) {
                DesignerTool.lastFrameClosed();
            }
        }

        // getProject still returns the closed frame's project; clearing its selection comes before
        // the listeners are unhooked below.
        Project old = getProject();
        if (old != null) {
            old.getSelection().clear(); // So that listeners are unplugged
        }

        // applicationMenu is set only in show, so a frame that was never shown skips this UI
        // teardown.
        if (applicationMenu != null) {
            applicationMenu.clear();
            topArea.clear();
            // getPanel returns null when neither area has a hierarchy panel, hence the check.
            HierarchyPanel hierarchy = (HierarchyPanel) getPanel(AreaPanel.HIERARCHY_PANEL);
            if (hierarchy != null) {
                hierarchy.clear();
            }
            topVBox.getChildren().clear();
            centerVBox.getChildren().clear();

            stageView.close();
            // The same handler object added in show, so the filter is really removed.
            stageView.removeEventFilter(MouseEvent.MOUSE_PRESSED, stageViewEventFilter);
            if (backgroundStyleListener != null) {
                // The listener is removed from the preferences and the field cleared, so a second
                // pass cannot remove it twice.
                SBPreferences.getPreferences().backgroundStyleClass().removeListener(backgroundStyleListener);
                backgroundStyleListener = null;
            }
            splitPane.getItems().clear();

        }

        // Unhooks the same three listeners that initFrame added, then closes the project if the
        // steps above left it open.
        if (old != null) {
            old.getTransactionManager().removeObjectListener(tranListener);
            old.refreshCountProperty().removeListener(refreshListener);
            old.removeProjectEventListener(projectListener);
            if (old.isClosed() == false) {
                old.close();
            }
        }

        rootParent.getChildren().clear();

        if (cssPanel != null) {
            cssPanel.close();
        }

    }

    /**
     * IOException is rethrown unchecked, with the project name in the message.
     */
    public void saveProject() {
        try {
            getProject().save();

        } catch (IOException ex) {
            throw new RuntimeException("Failed to save Project '" + getProject().getProjectName() + "'", ex);
        }
    }

    /**
     * Every model change is passed to FXMLConnectableSupport.checkConnectable with this frame; the
     * two unknown-change callbacks do nothing.
     */
    private final ObjectListener tranListener = new ObjectListener() {
        @Override
        public void change(AbstractAction action, ActionType type, Object object, Prop property,
                Element actor) {
            FXMLConnectableSupport.checkConnectable(Frame.this, action, property, type);
        }

        @Override
        public void unknownChangesStarting(Project project) {
        }

        @Override
        public void unknownChanges(Project project) {
        }
    };

    /**
     * Showing or hiding either side area rebuilds the split pane so hidden areas take no space.
     */
    private final InvalidationListener visiblePropertyListener = new InvalidationListener() {
        @Override
        public void invalidated(Observable observable) {
            updateSplitPane(centerVBox);
        }
    };

    
    /**
     * Each width change of an area stores the split pane's current divider, so updateSplitPane and
     * getUISettings reuse the layout the user set.
     */
    private final InvalidationListener rightWidthInvalidationListener = new InvalidationListener() {
        @Override
        public void invalidated(Observable observable) {
            rightVerticalDividerPosition = computeRightDividerPosition();
        }
    };

    
    private final InvalidationListener leftWidthInvalidationListener = new InvalidationListener() {
        @Override
        public void invalidated(Observable observable) {
            leftVerticalDividerPosition = computeLeftDividerPosition();
        }
    };

    
    /**
     * Any mouse press inside the stage view, seen before its children, moves focus to the stage
     * view.
     */
    private final EventHandler<MouseEvent> stageViewEventFilter
            = new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent me) {
                    stageView.requestFocus();
                }
            };
    private final Scene scene; // The foreground Scene, containing all the UI
    private final Stage stage; // The Stage for this tool window
    private SplitPane contentPanel;
    private ApplicationMenu applicationMenu;
    /**
     * Any change of the project's refresh count rebuilds the hierarchy root through
     * refreshProject.
     */
    private final ChangeListener<Number> refreshListener = new ChangeListener<Number>() {
        @Override
        public void changed(ObservableValue<? extends Number> observable, Number oldValue,
                Number newValue) {
            refreshProject();
        }
    };

    /**
     * An external edit of the file goes through reloadProject. A CSS change reloads the author
     * stylesheets and refreshes the CSS panel only while it is shown.
     */
    private final ProjectEventListener projectListener = new ProjectEventListener() {
        @Override
        public void handleProjectEvent(ProjectEvent e) {
            if (e.getType() == ProjectEvent.Type.EXTERNAL_EDIT) {
                reloadProject();
            } else if (e.getType() == ProjectEvent.Type.CSS_CHANGED) {
                    CssUtils.loadAuthorCssFiles(Frame.this);
                    if (Frame.this.cssPanelShown()) {
                        cssPanel.refresh();
                    }

            }
        }
    };

    private CssInfoPanel cssPanel;

    public CssInfoPanel getCssPanel() {
        return cssPanel;
    }

    private StageView stageView;
    private NativeDragSupport nativeDragSupport;

    /**
     * Listeners of projectProperty see each replacement made here.
     */
    private void setProject(Project project) {
        this.project.set(project);
    }
    private ObjectProperty<Project> project = new SimpleObjectProperty<>();

    public Project getProject() {
        return project.get();
    }

    public ObjectProperty<Project> projectProperty() {
        return project;
    }

    /**
     * Needs a project with screen data loaded.
     */
    public Element getRootElement() {
        return this.getProject().getScreenData().getRootElement();
    }

    /**
     * null before show, since topArea is made there.
     */
    public MessagePanel getSelectionBar() {
        if (topArea == null) {
            return null;
        }
        return topArea.getSelectionBar();
    }

    public InlineEditController getInlineEditController() {
        return inlineEditController;
    }

    public ContextMenuController getContextMenuController() {
        return contextMenuController;
    }

    public AreaPanel getRight() {
        return right;
    }

    public AreaPanel getLeft() {
        return left;
    }

    private final SimpleDoubleProperty titleHeightProperty = new SimpleDoubleProperty(0.0);

    public SimpleDoubleProperty titleHeightProperty() {
        return titleHeightProperty;
    }

    public void setTitleHeightProperty(double d) {
        titleHeightProperty.setValue(d);
    }

    private AreaPanel right;
    private AreaPanel left;

    private TopArea topArea;

    /**
     * Builds the whole window UI. make must run first, because left and right are used here
     * without checks.
     */
    public void show() {


        // The stage view gets focus rendering, the focus-on-press filter and drop-target
        // registration before it joins the scene.
        stageView = new StageView();
        stageView.setFrame(this);
        stageView.setManaged(true);

        getFocusContext().addFocusRenderer(stageView);



        stageView.addEventFilter(MouseEvent.MOUSE_PRESSED, stageViewEventFilter);
        addDropTarget(stageView);
        // The selection is cleared now, and the root path is selected only after the stage is
        // shown.
        getProject().getSelection().clear();

        contentPanel = new SplitPane();
        
        contentPanel.getStyleClass().addAll("JFX_SB_MainFrame_SplitPane");

        // The CSS panel and the vertical content orientation exist only when assertions are
        // enabled; otherwise the CSS panel methods do nothing.
        if (Utils.assertionsEnabled) {
            contentPanel.setOrientation(Orientation.VERTICAL);
            cssPanel = new CssInfoPanel(this);
        }
        applicationMenu = new ApplicationMenu(this);
        VBox vbox = new VBox();
        vbox.getStylesheets().addAll(CssUtils.THEME_CSS, CssUtils.TOOL_ROOT_CSS);
        vbox.getStyleClass().add("SCENE_BUILDER_THEME");
        // Menu bar on top, with the content panel taking all remaining height.
        vbox.getChildren().addAll(applicationMenu.getMenuBar(), contentPanel);
        VBox.setVgrow(contentPanel, Priority.ALWAYS);

        topVBox = vbox;
        rootParent.getChildren().addAll(vbox);

        VBox center = new VBox();

        // The class list is copied before any background class is added, so
        // updateCenterStyleClasses can always reset to it.
        List<String> origStyleClass = Utils.newList(center.getStyleClass());
        center.getStylesheets().add(CssUtils.CONTENT_VIEW_CSS);
        updateCenterStyleClasses(center, origStyleClass);

        // Held in a field so close can detach it from the shared preferences.
        backgroundStyleListener = new ChangeListener<SBPreferences.BG_STYLE_CLASS>() {
            @Override
            public void changed(ObservableValue<? extends SBPreferences.BG_STYLE_CLASS> observable, SBPreferences.BG_STYLE_CLASS oldValue, SBPreferences.BG_STYLE_CLASS newValue) {
               updateCenterStyleClasses(center, origStyleClass);
            }
        };
        SBPreferences.getPreferences().backgroundStyleClass().addListener(backgroundStyleListener);

        center.setId("JFX_SB_ContentArea");

        topArea = new TopArea();
        // Top strip, then stage view, then the bottom area if getBottom already made it; otherwise
        // getBottom adds it later.
        center.getChildren().setAll(topArea, stageView);
        if (bottom != null) {
            center.getChildren().add(bottom);
        }
        centerVBox = center;

        VBox.setVgrow(stageView, Priority.ALWAYS);

           // Side area widths are limited by the stylesheet bounds read at class load.
           left.setMinWidth(getLeftPanelMinWidth());            
           left.setMaxWidth(getLeftPanelMaxWidth());
        
           right.setMinWidth(getRightPanelMinWidth());              
           right.setMaxWidth(getRightPanelMaxWidth());
       
        splitPane.setOrientation(Orientation.HORIZONTAL);

        updateSplitPane(center);
        HBox.setHgrow(center, Priority.ALWAYS);

        contentPanel.getItems().addAll(splitPane);
 
        // Weak wrappers, so the areas' properties do not keep the listeners alive on their own.
        // The final fields hold them as long as the frame exists.
        left.visibleProperty().addListener(new WeakInvalidationListener(visiblePropertyListener));
        right.visibleProperty().addListener(new WeakInvalidationListener(visiblePropertyListener));
        
        right.widthProperty().addListener(new WeakInvalidationListener(rightWidthInvalidationListener));
        left.widthProperty().addListener(new WeakInvalidationListener(leftWidthInvalidationListener));

        nativeDragSupport = new NativeDragSupport(this);
        stage.show();
        getProject().getSelection().select(getProject().getRootPath());
        
        // Assumes the left area holds the library panel.
        left.getPanel(AreaPanel.LIBRARY_PANEL).requestFocus();

    }
 private VBox centerVBox;
 private VBox topVBox;
 private ChangeListener<SBPreferences.BG_STYLE_CLASS> backgroundStyleListener;
 
 /**
  * Example: original classes [a] and a preference change from P to Q give [a, Q], not [a, P, Q],
  * because the list is reset before the current background class is added.
  */
 private void updateCenterStyleClasses(Parent center, List<String> orig) {
        center.getStyleClass().setAll(orig);
        center.getStyleClass().addAll(SBPreferences.getPreferences().getBackgroundStyleClass().name());
 }   
    
    /**
     * Rebuilds the items from scratch for the four visibility cases. With both sides visible and
     * stored positions 0.2 and 0.8, the items are left, center, right with dividers at 0.2 and
     * 0.8. With only the right visible, they are center and right with one divider at the right
     * position.
     */
    private void updateSplitPane(Node center) {
       splitPane.getItems().clear();

       // Side areas keep their width when the window is resized, so only the center grows or
       // shrinks.
       SplitPane.setResizableWithParent(left, false);
       SplitPane.setResizableWithParent(right, false);
       
       if (left.isVisible()) {
            if (right.isVisible()) {
                splitPane.getItems().addAll(left, center, right);
                splitPane.setDividerPositions(leftVerticalDividerPosition, rightVerticalDividerPosition);
            } else {
                splitPane.getItems().addAll(left, center);
                splitPane.setDividerPositions(leftVerticalDividerPosition);
            }
        } else {
            if (right.isVisible()) {
                splitPane.getItems().addAll(center, right);
                splitPane.setDividerPositions(rightVerticalDividerPosition);
            } else {
                splitPane.getItems().addAll(center);
            }
        }
    }

    public Scene getScene() {
        return scene;
    }

    public Stage getStage() {
        return stage;
    }

    /**
     * 0 when the left area is hidden or the split pane has no divider; otherwise the first
     * divider, which is the left one whenever the left area is shown.
     */
    private double computeLeftDividerPosition() {
        if (splitPane == null
                || splitPane.getDividerPositions().length == 0
                || left.isVisible() == false) {
            return 0d;
        }
        return splitPane.getDividerPositions()[0];        
    }

    /**
     * With the left area visible the right divider is the second of two; without it, it is the
     * only one.
     */
    private double computeRightDividerPosition() {
        if (splitPane == null
                || splitPane.getDividerPositions().length == 0
                || right.isVisible() == false) {
            return 0d;
        }
        if (left.isVisible()) {
            assert splitPane.getDividerPositions().length > 1;
            return splitPane.getDividerPositions()[1];
        }
        return splitPane.getDividerPositions()[0];   
    }

    public SplitPane getContentPanel() {
        return contentPanel;
    }

    public ApplicationMenu getApplicationMenu() {
        return applicationMenu;
    }

    public void refreshTitle() {
         getStage().setTitle(getTitle());
    }
        
    /**
     * The title is a fixed prefix plus the current project's name; refreshTitle reapplies it after
     * a rename.
     */
    private String getTitle() {
       return  "JavaFX Scene Builder - " + project.get().getProjectName();
    }

    public void onClose() {
        close();
    }

    /**
     * Writes whichever settings form the recent project holds, the map form first, and writes
     * nothing when it has neither.
     */
    public static void saveUISettings(XmlElement ui, Project.RecentProject recent) {
        Map<String, Object> uiSettings = recent.getFrameUISettings();
        if (uiSettings == null) {
            final XmlElement loaded = recent.getLoadedUISettings();
            if (loaded != null) {
                saveUISettings(ui, loaded);
            }
        } else {
            saveUISettings(ui, uiSettings);
        }
    }
    
    /**
     * Copies the loaded XML recursively: each child becomes a new child with the same tag and its
     * own copy, then the attributes of this level are set.
     */
    private static void saveUISettings(XmlElement ui, XmlElement uiSettings) {
       Iterator<XmlElement> children = uiSettings.iterator();
       while (children.hasNext()) {
            XmlElement child = children.next();
            XmlElement newChild = ui.addChild(child.getTagName()); 
            saveUISettings(newChild, child);            
        }        
       for(Map.Entry<String,String>attr: uiSettings.getAttributes().entrySet()) {
           ui.setAttribute(attr.getKey(),attr.getValue());
       }
    }
    
    /**
     * Nested maps become child elements and other values become attributes through string
     * concatenation. For example {x=10.0, left={visible=true}} gives x="10.0" and a child left
     * with visible="true". A null value is written as the text null.
     */
    private static void saveUISettings(XmlElement ui, Map<String, Object> uiSettings) {
        for (Map.Entry<String, Object> entry : uiSettings.entrySet()) {
            Object val = entry.getValue();
            String key = entry.getKey();
            if (val instanceof Map) {
                Map<String, Object> map = (Map) val;
                XmlElement e = ui.addChild(key);
                saveUISettings(e, map); 
            } else {
                ui.setAttribute(key, val + "");
            }
        }
    }

    /**
     * Builds the nested map that initFrameUi and saveUISettings read. The vertical positions are
     * the stored fields, while the left area's inner divider is read live.
     */
    public Map<String, Object> getUISettings() {
        Map<String, Object> settings = new HashMap<>();
        settings.put(UI_X, getStage().getX());
        settings.put(UI_Y, getStage().getY());
        settings.put(UI_WIDTH, getStage().getWidth());
        settings.put(UI_HEIGHT, getStage().getHeight());
        
        Map<String, Object> left = new HashMap<>();
        left.put(UI_VISIBLE, getLeft().isVisible());
        left.put(UI_VERTICAL_DIVIDER_POSITION,leftVerticalDividerPosition);    
        // 0.0 when the left area has no inner divider.
        left.put(UI_HORIZONTAL_DIVIDER_POSITION,getLeft().getDividerPositions().length==0?0.0:getLeft().getDividerPositions()[0]);        
        settings.put(UI_LEFT, left);
        
        Map<String, Object> right = new HashMap<>();
        right.put(UI_VISIBLE, getRight().isVisible());
        right.put(UI_VERTICAL_DIVIDER_POSITION, rightVerticalDividerPosition);
        
        // The selected key is left out when nothing is selected, so a restore keeps its default.
        String selectedTitle = getRight().getSelectedTitle();
        if (selectedTitle != null) {
            right.put(UI_SELECTED, selectedTitle);
        }
        settings.put(UI_RIGHT, right);
        return settings;
    }

    /**
     * Assumes a hierarchy panel is in one of the areas.
     */
    private void refreshProject() {
        HierarchyPanel lp = (HierarchyPanel) getPanel(AreaPanel.HIERARCHY_PANEL);
        lp.updateRoot();
    }

    /**
     * Returns quietly after fileExists showed its popup. A dirty project gets the reload popup
     * instead of being replaced at once.
     */
    void reloadProject() {
        if (fileExists() == false) {
            return;
        }
        if (getProject().isDirty()) {
            VTPopup<?> popup = VTPopup.buildReloadPopup(Frame.this);
            popup.show();
        } else {
            updateProject();
        }
    }

    /**
     * Has a side effect: when the FXML file is gone it shows the file-deleted popup before
     * returning false.
     */
    boolean fileExists() {
        if (getProject().getProjectFxmlFile().exists() == false) {
            VTPopup<?> popup = VTPopup.buildFileDeletedPopup(Frame.this);
            popup.show();
            return false;
        }
        return true;
    }

    /**
     * Catches any Throwable from reload. A parse error is reported as a warning with its localised
     * parse message, and other failures as info. If the file vanished meanwhile, the deleted-file
     * popup is shown. The current project stays in place in every failure case.
     */
    void updateProject() {
        Project reloaded;
        try {
            reloaded = Project.reload(getProject());
        } catch (Throwable ex) {
            Utils.println(ex.toString(), ex);
            if (getProject().getProjectFxmlFile().exists()) {
                if (ex instanceof FXMLDocument.FxmlParseException) {
                    FXMLDocument.FxmlParseException fex = (FXMLDocument.FxmlParseException) ex;
                    printWarning(MessageFormat.format(Utils.getI18N().getString("project.file.reloaded.fail"),
                            fex.getLocalisedParseMessage()));
                } else {
                    printInfo(MessageFormat.format(Utils.getI18N().getString("project.file.reloaded.fail"),
                            ex.getMessage()));
                }
            } else {
                VTPopup<?> popup = VTPopup.buildFileDeletedPopup(Frame.this);
                popup.show();
            }
            return;
        }
        replaceProject(reloaded, false);
        printInfo(MessageFormat.format(Utils.getI18N().getString("project.file.reloaded.info"),
                getProject().getProjectFxmlFile().getName()));
    }

    /**
     * With reuseUi and saved settings, the saved layout is applied first. The old project is read
     * before setProject, so initFrame can move the listeners off it. The new project then gets its
     * CSS, the hierarchy root is rebuilt and the new root path is selected.
     */
    private void replaceProject(Project newProject, boolean reuseUi) {
        Project.RecentProject recentProject = Project.getRecentProject(newProject);
        if (reuseUi && recentProject != null) {
            Frame.initFrameUi(Frame.this, recentProject);
        }
        Project old = getProject();
        Frame.this.initFrame(old, newProject);
        Frame.this.setProject(newProject);
        newProject.refreshCss();
        HierarchyPanel lp = (HierarchyPanel) getPanel(AreaPanel.HIERARCHY_PANEL);
        lp.updateRoot();
        getProject().getSelection().clear();
        getProject().getSelection().select(
                ComponentPath.root(getProject().getScreenData().getRootElement().getNode()));
    }

    /**
     * Only an untitled project with no unsaved changes is replaced, keeping the window and
     * applying saved layout. The return value tells the caller whether it happened.
     */
    public boolean replaceBlankDocument(Project newOne) {
        if (getProject().isUntitledProject() && getProject().isDirty() == false) {
            replaceProject(newOne, true);
            stage.setTitle(getTitle());
            return true;
        }
        return false;
    }

    /**
     * Same file check as reloadProject, but it reloads even when the project is dirty, dropping
     * unsaved edits.
     */
    void revertToSave() {
        if (fileExists() == false) {
            return;
        }
        updateProject();
    }

    /** Hides the flyout popups (palettes shown over the frame) that the frame's window owns. */
    public void dismissUndocked() {
        // Loops over a copy, since hiding a window can change the live window list. Only showing
        // popups owned by this stage are hidden.
        for (javafx.stage.Window w : new java.util.ArrayList<>(javafx.stage.Window.getWindows())) {
            if (w instanceof javafx.stage.PopupWindow && w.isShowing()
                    && ((javafx.stage.PopupWindow) w).getOwnerWindow() == getStage()) {
                w.hide();
            }
        }
    }

    // Drop targets of the older tree drag support (controls/NodeModel.DropTarget; typed Object so
    // that the main frame does not depend on that support): layer rows and the glassed side panels
    // register while they are shown.

    private final List<WeakReference<Object>> treeDropTargetList = new ArrayList<>();

    /**
     * A caller whose argument is typed DropTarget gets the DropTarget overload at compile time, so
     * this list only gets arguments typed Object. Registering again moves the entry to the end.
     */
    public void addDropTarget(Object treeDropTarget) {
        removeDropTarget(treeDropTarget);
        treeDropTargetList.add(new WeakReference<>(treeDropTarget));
    }

    public void removeDropTarget(Object treeDropTarget) {
        // Also drops entries whose object was garbage collected.
        treeDropTargetList.removeIf(wr -> wr.get() == null || wr.get() == treeDropTarget);
    }

    /** The registered tree drop targets that are still alive, in registration order. */
    public List<Object> getTreeDropTargets() {
        // Returns a new list, so changes to it leave the registry alone.
        List<Object> result = new ArrayList<>();
        for (WeakReference<Object> wr : treeDropTargetList) {
            if (wr.get() != null) {
                result.add(wr.get());
            }
        }
        return result;
    }

    // The frame's current tool, for the older tool bar and message bar and the tools of the older
    // stage surface (stage/Tool). The property is made on first use and only a change of tool
    // reaches the stage view's tool router, so a frame whose tool no one sets never starts it.

    /** The selection (edit) tool. */
    public static final ToolItem SELECT_TOOL = new ToolItem(ToolType.SELECT_TOOL);

    /** The browse (play) tool, with which mouse and keys reach the content itself. */
    public static final ToolItem PLAY_TOOL = new ToolItem(ToolType.PLAY_TOOL);

    /**
     * Not public, so it is reached only through setToolByType.
     */
    private static final ToolItem WIRE_TOOL = new ToolItem(ToolType.WIRE_TOOL);

    private ObjectProperty<ToolItem> tool;

    /**
     * The current tool, the selection tool until another is set. Each change puts a tool of the new
     * item's type in place on the stage view's tool router.
     */
    public ObjectProperty<ToolItem> toolProperty() {
        // The listener fires only on a change, so creating the property with the selection tool
        // does not touch the tool router.
        if (tool == null) {
            tool = new SimpleObjectProperty<>(this, "tool", SELECT_TOOL);
            tool.addListener(new ChangeListener<ToolItem>() {
                @Override
                public void changed(ObservableValue<? extends ToolItem> observable, ToolItem oldTool, ToolItem newTool) {
                    // Before show there is no stage view; the new tool is only stored, and show
                    // does not apply it.
                    if (newTool != null && stageView != null) {
                        stageView.getInteractionManager().setToolByType(newTool.getType());
                    }
                }
            });
        }
        return tool;
    }

    public ToolItem getTool() {
        // Reading the tool does not create the property.
        return tool == null ? SELECT_TOOL : tool.get();
    }

    public void setTool(ToolItem item) {
        toolProperty().set(item);
    }

    /** Makes the frame's tool item of the given type the current tool. */
    public void setToolByType(ToolType type) {
        // A type with no matching item leaves the current tool unchanged.
        for (ToolItem item : new ToolItem[]{SELECT_TOOL, PLAY_TOOL, WIRE_TOOL}) {
            if (item.getType() == type) {
                setTool(item);
                return;
            }
        }
    }

    private AreaPanel bottom;

    /**
     * The bottom area (the console), made hidden on first use; while shown it sits under the stage
     * view.
     */
    public AreaPanel getBottom() {
        // Made once, hidden at once, and bound so it takes layout space only while visible. When
        // show already ran, the area is appended to the center column; otherwise show adds it.
        if (bottom == null) {
            bottom = AreaPanel.getBottomArea(this);
            bottom.setId("bottomFrame");
            bottom.getStyleClass().add("SCENE_BUILDER_THEME");
            bottom.onHide();
            bottom.managedProperty().bind(bottom.visibleProperty());
            if (centerVBox != null) {
                centerVBox.getChildren().add(bottom);
            }
        }
        return bottom;
    }
}
