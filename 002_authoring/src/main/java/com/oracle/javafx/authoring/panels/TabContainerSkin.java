package com.oracle.javafx.authoring.panels;

import com.oracle.javafx.authoring.Style;
import com.oracle.javafx.authoring.XmlElement;
import com.oracle.javafx.authoring.util.LayoutHelper;
import com.oracle.javafx.authoring.util.Utils;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.SkinBase;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Stop;
import javafx.scene.shape.ArcTo;
import javafx.scene.shape.ClosePath;
import javafx.scene.shape.Line;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.PathElement;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Text;

/**
 * Skin class for {@link TabContainer}. Draws a row of tabs across the top and shows the content
 * of the selected tab below them.
 * 
 * There is a TabView class which represents each tab. The tab has the ability to choose between
 * Text and ImageView representations of its name, depending upon whether an icon is set.
 */
public class TabContainerSkin extends SkinBase<TabContainer> {

  // the behavior that handles the keys of the control
  private final TabContainerBehavior behavior;


  private static final int PADDING = 2;
  /** the minimum pref height of a tab */
  public static final int TAB_HEIGHT = 15;

  /** the default toolbar */
  private static final int TOOLBAR_HEIGHT = 24;

  /**
   * Y of the line between the tab row and the content area; the bottom fill and the inner border
   * both start here.
   */
  private static final double TOOLBAR_BOTTOM = 43.0;

  /** corner radius for framed tabs */
  private static final int CORNER_RADIUS = 7;
  /** the gap between the tabs */
  private static final int TAB_GAP = 5;

  /**
   * create the skin for a TabContainer
   * 
   * @param ctrl the control associated w/ this skin
   */
  public TabContainerSkin(final TabContainer ctrl) {
    super(ctrl);
    behavior = new TabContainerBehavior(ctrl);


    // create the background and background border
    tabsBackground.setFill(Style.COLOR_40);
    // Arc width and height are diameters, so twice the radius gives corners of CORNER_RADIUS.
    tabsBackground.setArcWidth(2 * CORNER_RADIUS);
    tabsBackground.setArcHeight(2 * CORNER_RADIUS);
    // TODO: What is this really over-all performance hit for
    tabsBackground.setCache(true);
    tabsBackground.setSmooth(true);
    tabsBackgroundBorder = new Rectangle();
    tabsBackgroundBorder.setFill(null);
    tabsBackgroundBorder.setStroke(Style.COLOR_57);
    tabsBackgroundBorder.setArcWidth(2 * CORNER_RADIUS);
    tabsBackgroundBorder.setArcHeight(2 * CORNER_RADIUS);
    tabsBackgroundBorder.setSmooth(true);

    // the tab header labels, separators and click areas
    tabLabels = new Group();
    tabSeparators = new Group();
    tabClickRects = new Group();

    // the border for the selected tab
    selectedTabBorder = new Path();
    selectedTabBorder.setStroke(Style.COLOR_19);

    selectedTabBottomFill = new Rectangle();
    selectedTabBottomFill.setFill(Style.COLOR_40);
    selectedTabBottomFill.setStroke(Style.COLOR_69);
    selectedTabBottomFill.setX(1);
    // Starts one pixel above the toolbar bottom so its stroke overlaps the lower edge of the
    // selected tab outline.
    selectedTabBottomFill.setY(TOOLBAR_BOTTOM - 1);
    selectedTabBottomFill.setSmooth(true);

    // the inner border of the selected tab- can't have a regular stroke
    // because the contents- icon, label, and fill- would get the focus color
    selectedTabInnerBorder = new Path();
    // Must run after the inner border path exists, because it sets that path's stroke.
    setTabTopBorder();

    // the fill for the top part of the selected tab
    selectedTabTopFill = new Path();
    selectedTabTopFill.setStroke(null);
    Stop[] stops = new Stop[] {new Stop(0, Style.COLOR_89),
        new Stop(0.1f, Style.COLOR_64), new Stop((PADDING + TAB_HEIGHT + 2) / TOOLBAR_BOTTOM, Style.COLOR_40)};
    LinearGradient selectedTabGradient =
        new LinearGradient(0, 0, 0, 1, true, CycleMethod.NO_CYCLE, stops);
    selectedTabTopFill.setFill(selectedTabGradient);

    // Swaps the displayed content so only the selected tab's content is a child of the skin.
    ctrl.selectedTabProperty().addListener(new InvalidationListener() {

      @Override
      public void invalidated(final Observable valueModel) {
        Tab selectedTab = ctrl.getSelectedTab();
        Tab oldSelectedTab = ctrl.getOldSelectedTab();
        if (oldSelectedTab != null) {
          // The old selection's content is removed before the new one is added, so two contents
          // never show at the same time.
          getChildren().remove(oldSelectedTab.getContent());
        }

        if (selectedTab != null) {
          // Adding at the end puts the content above all the chrome added in the constructor.
          getChildren().add(getChildren().size(), selectedTab.getContent());
        }

        requestLayout();
        requestFocus();
      }

    });

    // gain focus
    focusedProperty().addListener(new InvalidationListener() {

      @Override
      public void invalidated(final Observable valueModel) {
        boolean focused = isFocused();
        // The bottom fill stroke and the inner border gradient both follow focus, so both change
        // whenever focus changes.
        selectedTabBottomFill.setStroke(focused ? Style.FOCUS_COLOR : Style.COLOR_69);
        setTabTopBorder();
      }

    });

    // add nodes
    getChildren().clear();
    // This order is the paint order: background, separators and borders first, then labels, with
    // the click areas on top so they receive mouse clicks.
    getChildren().addAll(tabsBackground, tabsBackgroundBorder, tabSeparators, selectedTabBorder,
        selectedTabBottomFill, selectedTabTopFill, selectedTabInnerBorder, tabLabels, tabClickRects);

    setFocusTraversable(true);
  }

  /**
   * The view of a single tab: its label or icon, separator, click area and content
   */
  public class TabView extends Tab {

    /**
     * Create a TabView of a given name
     * 
     * @param name
     */
    public TabView(final String name) {
      // Each TabView is tied to the control of the skin that created it.
      super(TabContainerSkin.this.getControl());
      ((Rectangle) content).setSmooth(true);
      icon = new ImageView();
      separator = new Line();
      separator.setEndY(11);
      separator.setStroke(Style.COLOR_60);
      separator.setSmooth(true);
      // The click area height is fixed at TOOLBAR_HEIGHT - 5 = 19; its width is set later during
      // layout.
      clickRect = new Rectangle(0, TOOLBAR_HEIGHT - 5);
      clickRect.setFill(Color.TRANSPARENT);
      clickRect.setSmooth(true);
      this.name = name;
      label = new Text();
      // The label is the top node until an icon is set or showIcon(true) is called.
      node = label;
      icon.setId(name);
      label.setId(name);
      // don't translate user-defined categories
      label.setText(name);
      label.setFont(Style.SMALL_FONT);
      label.setFill(Style.TEXT_PAINT);
      // Centres the text's ascent in the tab height below the padding: 2 + a + (15 - a) / 2.
      label.setLayoutY(PADDING + Style.SMALL_FONT_ASCENT + (TAB_HEIGHT - Style.SMALL_FONT_ASCENT)
          / 2);
      icon.setLayoutY(3);
    }

    /**
     * show the icon instead of the label for this tab
     */
    @Override
    public void showIcon(final boolean showIcon) {
      // Only changes which node is reported as the top node; the header group is refilled by
      // updateTabContents.
      if (showIcon) {
        node = icon;
      } else {
        node = label;
      }
    }

    @Override
    public void setShortName(final String shortName) {
      super.setShortName(shortName);
      label.setText(shortName);
    }


    // the node for the tab
    private Node node;


    /**
     * get the top node of the tab (label/icon)
     * 
     * @return the node
     */
    private Node getTopNode() {
      return node;
    }


    // the name of the tab
    private String name;

    /**
     * return the name of the tab
     * 
     * @return the name
     */
    @Override
    public String getName() {
      return name;
    }

    /**
     * set the image of the icon node with the icon
     */
    @Override
    public void setIcon(final Image icon) {
      // A null image is ignored, so the tab keeps its current top node.
      if (icon != null) {
        showIcon = true;
        this.icon.setImage(icon);
        node = this.icon;
      }
    }

    // the primary content node for the tab
    private Node content = new Rectangle();

    @Override
    public Node getContent() {
      return content;
    }

    @Override
    public void setContent(final Node content) {
      this.content = content;
    }

    // other sub components
    private Text label;
    private ImageView icon;
    private Line separator;
    private Rectangle clickRect;

    /**
     * set the width
     * 
     * @param width , the set width
     */
    private void setWidth(final double width) {
      // The tab width is stored as the click area width, so setting one sets the other.
      clickRect.setWidth(width);
    }

    /**
     * 
     * get the assigned width of the tab
     * 
     * @return the width
     */
    private double getWidth() {
      return clickRect.getWidth();
    }

    // when true the icon replaces the label on the tab
    private boolean showIcon = false;

  }

  // ------------------------------------------------------------------
  // Tab Management
  // ------------------------------------------------------------------
  /**
   * return a new tab
   * 
   * @param name
   * @return the new tab
   */
  public Tab newTab(final String name) {
    return new TabView(name);
  }

  private Tab getSelectedTab() {
    return getControl().getSelectedTab();
  }

  @SuppressWarnings("unchecked")
  private ObservableList<TabView> getTabs() {
    // Unchecked cast: every tab in the control is expected to be a TabView made by newTab.
    ObservableList<TabView> tv = (ObservableList<TabView>) getControl().getTabs();
    return tv;
  }

  protected void clearContentTab() {
    // With no selected tab, null is passed to remove.
    Node content = getSelectedTab() == null ? null : getSelectedTab().getContent();
    getChildren().remove(content);
  }


  // -------------------------------------------------------------------
  // Section to handle the look and feel drawing parts of the class
  // Some of the initialization goes in the constructor some goes in
  // the layout code
  // -------------------------------------------------------------------

  // the background
  private Rectangle tabsBackground = new Rectangle();
  private Rectangle tabsBackgroundBorder;

  // each of the tabs
  private Group tabLabels;
  private Group tabSeparators;

  private Group tabClickRects;

  // the selected tab paths
  private Path selectedTabBorder;
  private Rectangle selectedTabBottomFill;
  private Path selectedTabInnerBorder;
  private Path selectedTabTopFill;

  /**
   * update the top border color for the selected tab
   */
  private void setTabTopBorder() {
    Stop[] stops = new Stop[] {new Stop(0, Style.COLOR_140), new Stop(0.05f, Style.COLOR_103),
        new Stop(1, isFocused() ? Style.FOCUS_COLOR : Style.COLOR_69)};
    LinearGradient innerBorderGradient =
        new LinearGradient(0, 0, 0, 1, true, CycleMethod.NO_CYCLE, stops);
    selectedTabInnerBorder.setStroke(innerBorderGradient);
  }


  /**
   * Clears the tab header nodes, then adds the label, separator and click area of each tab in
   * {@link TabContainer#getTabs()}.
   * 
   * @return a list of mouse click handlers, one for each tab
   */
  @SuppressWarnings("unchecked")
  ObservableList<EventHandler<MouseEvent>> updateTabContents() {

    // grab a reference to the TabView for all tabs
    ObservableList<Node> labelNodes = FXCollections.observableArrayList();
    // The header groups are rebuilt in tab order, so child order in each group matches getTabs().
    for (TabView tab : getTabs()) {
      labelNodes.add(tab.getTopNode());
    }
    tabLabels.getChildren().clear();
    tabLabels.getChildren().addAll(labelNodes);

    // grab the separator line references
    ObservableList<Line> lines = FXCollections.observableArrayList();
    for (TabView tab : getTabs()) {
      lines.add(tab.separator);
    }
    tabSeparators.getChildren().clear();
    tabSeparators.getChildren().addAll(lines);

    // grab the clickable rectangles
    ObservableList<Rectangle> rectangles = FXCollections.observableArrayList();
    for (TabView tab : getTabs()) {
      rectangles.add(tab.clickRect);
    }
    tabClickRects.getChildren().clear();
    tabClickRects.getChildren().addAll(rectangles);

    // setup the listeners
    ObservableList<EventHandler<MouseEvent>> mouseListeners =
        FXCollections.observableArrayList();
    for (TabView tab : getTabs()) {

      EventHandler<MouseEvent> mouseListener = new EventHandler<MouseEvent>() {
        @Override
        public void handle(MouseEvent e) {
          // Each handler selects the tab it was built for, which triggers the content swap in the
          // selection listener.
          getControl().setSelectedTab(tab);
        }
      };

      tab.clickRect.setOnMouseClicked(mouseListener);
      mouseListeners.add(mouseListener);
    }
    requestLayout();
    return mouseListeners;
  }

  @Override
  protected double computePrefWidth(final double width, double topInset, double rightInset,
      double bottomInset, double leftInset) {
    double maxX = 0;
    ObservableList<Node> contentNodes = FXCollections.observableArrayList();
    for (TabView t : getTabs()) {
      contentNodes.add(t.content);
    }
    // Only managed content nodes affect the preferred size.
    for (Node node : Utils.getManaged(contentNodes)) {
      maxX = Math.max(maxX, node.getLayoutBounds().getMinX() + node.getLayoutX()
    
          + node.prefWidth(node.getLayoutBounds().getHeight()));
    }
    // Preferred width is the right edge of the widest content plus PADDING on each side.
    return maxX + PADDING + PADDING;
  }

  @Override
  protected double computePrefHeight(final double height, double topInset, double rightInset,
      double bottomInset, double leftInset) {
    double maxY = 0;
    ObservableList<Node> contentNodes = FXCollections.observableArrayList();
    for (TabView t : getTabs()) {
      contentNodes.add(t.content);
    }
    for (Node node : Utils.getManaged(contentNodes)) {
      maxY = Math.max(maxY, node.getLayoutBounds().getMinY() + node.getLayoutY()
    
          + node.prefHeight(node.getLayoutBounds().getHeight()));
    }
    // Preferred height also reserves TAB_HEIGHT for the tab row besides the padding.
    return maxY + PADDING + TAB_HEIGHT + PADDING;
  }

  final void initSize() {
  }


  /**
   * 
   * Save the serialized data's current state: the name of the selected tab, unless it is the
   * first one.
   */
  public void save(final XmlElement element) {
    if (element != null) {
      if (getTabs().size() > 0) {
        // The first tab is the default selection, so its name is written only when another tab is
        // selected.
        if (getTabs().size() > 1 && !getSelectedTab().equals(getTabs().get(0))) {
          element.setAttribute("selected", getSelectedTab().getName());
        }
        for (TabView tab : getTabs()) {
        }
      }
    }
  }

  /**
   * 
   * Restore the selected tab from the serialized data.
   */
  public void load(final XmlElement element) {
    if (element == null) {
      return;
    }

    String currentTab = element.getAttribute("selected");
    // A tab name that matches no tab leaves the selection unchanged.
    if (currentTab.length() > 0) {
      for (TabView tab : getTabs()) {
        if (tab.getName().equals(currentTab)) {
          getControl().setSelectedTab(tab);
          break;
        }
      }
    }
    for (TabView tab : getTabs()) {
    }
  }

  @Override
  protected void layoutChildren(double contentX, double contentY, double contentWidth,
      double contentHeight) {
    // the background shifts depending upon the components placement and parent's size
    tabsBackgroundBorder.setWidth(getWidth());
    tabsBackground.setWidth(getWidth());
    // The tab row background is at most 29 pixels tall, and shorter when the control is shorter.
    double backgroundHeight = Math.min(getHeight(), 29);
    tabsBackgroundBorder.setHeight(backgroundHeight);
    tabsBackground.setHeight(backgroundHeight);
    selectedTabBottomFill.setWidth(getWidth() - PADDING);
    selectedTabBottomFill.setHeight(getHeight() - TOOLBAR_BOTTOM);

    // place the content
    LayoutHelper.positionNode(getSelectedTab().getContent(), PADDING, 21);
    LayoutHelper.resizeNode(getSelectedTab().getContent(), getWidth() - 2 * PADDING,
        getHeight() - 21);


    /*
     * check that all of the tab labels will fit such that we can evenly divide the width amongst
     * them, if not, then we won't display anything
     */
    boolean fits = true;
    double tabX = 0;
    for (TabView tab : getTabs()) {
      tabX += tab.getTopNode().prefWidth(tab.getTopNode().getLayoutBounds().getHeight())
          + TAB_GAP;
      // If the summed label widths plus gaps exceed the width, no tab header is positioned on this
      // pass.
      if (tabX > getWidth()) {
        fits = false;
        break;
      }
    }

    // due to the extras, we might now choose to not display anything
    if (fits == true) {

      // since it fits, we'll add more space between the tabs
      int extra = (int) (getWidth() - tabX) / getTabs().size();

      // limit the extra space per tab
      if (extra > 30) {
        extra = 30;
      }

      // iterate thru the tabs space them over
      tabX = 0;
      for (TabView tab : getTabs()) {

        // place the labels and sizes
        double labelWidth = tab.getTopNode().getLayoutBounds().getWidth();
        tab.setWidth(labelWidth + TAB_GAP + extra);

        // position the label
        tab.getTopNode().setLayoutX(tabX + (tab.getWidth() - labelWidth) / 2);

        // position and size the rectangle
        tab.clickRect.setLayoutX(tabX);

        // The separator sits at a tab's left edge, so the first tab has none.
        if (getTabs().indexOf(tab) == 0) {
          // don't display the separator before the first tab
          tab.separator.setVisible(false);
        } else {
          // display the separator before the other tabs
          tab.separator.setVisible(true);
          // position the separator
          LayoutHelper.positionNode(tab.separator, tabX, 4);
        }

        // change the path for the selected tab
        if (tab.equals(getSelectedTab())) {


          // draw the border around the selected tab
          ObservableList<PathElement> outerBorder = FXCollections.observableArrayList();
          ObservableList<PathElement> outerLeft;


          // On the first tab the outline starts with a rounded top-left corner at the control
          // edge; on other tabs it runs along the lower toolbar edge and rises at tabX.
          if (getTabs().indexOf(tab) == 0) {
            // start the first tab
            outerLeft = FXCollections.observableArrayList();

            ArcTo firstTabArc = new ArcTo();
            firstTabArc.setX(CORNER_RADIUS);
            firstTabArc.setY(0);
            firstTabArc.setRadiusX(CORNER_RADIUS);
            firstTabArc.setRadiusY(CORNER_RADIUS);
            firstTabArc.setSweepFlag(true);

            outerLeft.addAll(//
                new LineTo(0, CORNER_RADIUS), firstTabArc);

          } else {
            // start other tabs
            outerLeft = FXCollections.observableArrayList();

            ArcTo leftCornerArc = new ArcTo();
            leftCornerArc.setX(CORNER_RADIUS);
            leftCornerArc.setY(PADDING + TAB_HEIGHT + 2);
            leftCornerArc.setRadiusX(CORNER_RADIUS);
            leftCornerArc.setRadiusY(CORNER_RADIUS);
            leftCornerArc.setSweepFlag(true);

            ArcTo rightCornerArc = new ArcTo();
            rightCornerArc.setX(tabX + CORNER_RADIUS);
            rightCornerArc.setY(0);
            rightCornerArc.setRadiusX(CORNER_RADIUS);
            rightCornerArc.setRadiusY(CORNER_RADIUS);
            rightCornerArc.setSweepFlag(true);

            outerLeft.addAll(//
                new LineTo(0, PADDING + TAB_HEIGHT + 2 + CORNER_RADIUS), //
                leftCornerArc, //
                new LineTo(tabX, PADDING + TAB_HEIGHT + 2), //
                new LineTo(tabX, CORNER_RADIUS), //
                rightCornerArc);

          }

          ObservableList<PathElement> outerRight;
          // A tab ending within 10 pixels of the right edge is treated as the last one, so its
          // outline follows the control's right edge.
          if (tabX + tab.getWidth() > getWidth() - 10) {
            // end the last tab
            outerRight = FXCollections.observableArrayList();
            ArcTo edgeArc = new ArcTo();
            edgeArc.setX(getWidth());
            edgeArc.setY(CORNER_RADIUS);
            edgeArc.setRadiusX(CORNER_RADIUS);
            edgeArc.setRadiusY(CORNER_RADIUS);
            edgeArc.setSweepFlag(true);
            outerRight.addAll(//
                new LineTo(getWidth() - CORNER_RADIUS, 0), //
                edgeArc, //
                new LineTo(getWidth(), getHeight()));

          } else {

            // end other tabs
            outerRight = FXCollections.observableArrayList();

            ArcTo tabEndArc = new ArcTo();
            tabEndArc.setX(tabX + tab.getWidth());
            tabEndArc.setY(CORNER_RADIUS);
            tabEndArc.setRadiusX(CORNER_RADIUS);
            tabEndArc.setRadiusY(CORNER_RADIUS);
            tabEndArc.setSweepFlag(true);

            ArcTo edgeBottomArc = new ArcTo();
            edgeBottomArc.setX(getWidth());
            edgeBottomArc.setY(PADDING + TAB_HEIGHT + 2 + CORNER_RADIUS);
            edgeBottomArc.setRadiusX(CORNER_RADIUS);
            edgeBottomArc.setRadiusY(CORNER_RADIUS);
            edgeBottomArc.setSweepFlag(true);


            outerRight.addAll(//
                new LineTo(tabX + tab.getWidth() - CORNER_RADIUS, 0), //
                tabEndArc, //
                new LineTo(tabX + tab.getWidth(), PADDING + TAB_HEIGHT + 2), //
                new LineTo(getWidth() - CORNER_RADIUS, PADDING + TAB_HEIGHT + 2), //
                edgeBottomArc, //
                new LineTo(getWidth(), getHeight()));

          }

          // finished constructing the border of the selected tab
          outerBorder.add(new MoveTo(0, getHeight()));
          outerBorder.addAll(outerLeft);
          outerBorder.addAll(outerRight);
          outerBorder.add(new ClosePath());
          selectedTabBorder.getElements().clear();
          selectedTabBorder.getElements().addAll(outerBorder);


          // draw the inner border of the selected tab
          ObservableList<PathElement> innerBorder = FXCollections.observableArrayList();
          ObservableList<PathElement> innerLeft;

          // The inner border repeats the outer one shifted in by one pixel with radius
          // CORNER_RADIUS - 1, and ends at TOOLBAR_BOTTOM rather than the full height.
          if (getTabs().indexOf(tab) == 0) {
            // start the first tab
            innerLeft = FXCollections.observableArrayList();

            ArcTo innerFirstArc = new ArcTo();
            innerFirstArc.setX(CORNER_RADIUS);
            innerFirstArc.setY(1);
            innerFirstArc.setRadiusX(CORNER_RADIUS - 1);
            innerFirstArc.setRadiusY(CORNER_RADIUS - 1);
            innerFirstArc.setSweepFlag(true);

            innerLeft.addAll(//
                new LineTo(1, CORNER_RADIUS), innerFirstArc);

          } else {
            // start other tabs

            innerLeft = FXCollections.observableArrayList();

            ArcTo innerLeftCornerArc = new ArcTo();
            innerLeftCornerArc.setX(CORNER_RADIUS);
            innerLeftCornerArc.setY(PADDING + TAB_HEIGHT + 3);
            innerLeftCornerArc.setRadiusX(CORNER_RADIUS - 1);
            innerLeftCornerArc.setRadiusY(CORNER_RADIUS - 1);
            innerLeftCornerArc.setSweepFlag(true);

            ArcTo innerRightCornerArc = new ArcTo();
            innerRightCornerArc.setX(tabX + CORNER_RADIUS);
            innerRightCornerArc.setY(1);
            innerRightCornerArc.setRadiusX(CORNER_RADIUS - 1);
            innerRightCornerArc.setRadiusY(CORNER_RADIUS - 1);
            innerRightCornerArc.setSweepFlag(true);

            innerLeft.addAll(//
                new LineTo(1, PADDING + TAB_HEIGHT + 2 + CORNER_RADIUS), //
                innerLeftCornerArc, //
                new LineTo(tabX + 1, PADDING + TAB_HEIGHT + 3), //
                new LineTo(tabX + 1, CORNER_RADIUS), //
                innerRightCornerArc);

          }

          ObservableList<PathElement> innerRight;
          if (tabX + tab.getWidth() > getWidth() - 10) {

            // end the last tab
            innerRight = FXCollections.observableArrayList();
            ArcTo innerEdgeArc = new ArcTo();
            innerEdgeArc.setX(getWidth() - 1);
            innerEdgeArc.setY(CORNER_RADIUS);
            innerEdgeArc.setRadiusX(CORNER_RADIUS - 1);
            innerEdgeArc.setRadiusY(CORNER_RADIUS - 1);
            innerEdgeArc.setSweepFlag(true);
            innerRight.addAll(//
                new LineTo(getWidth() - CORNER_RADIUS, 1), innerEdgeArc, //
                new LineTo(getWidth() - 1, TOOLBAR_BOTTOM));

          } else {
            // end other tabs
            innerRight = FXCollections.observableArrayList();
            ArcTo innerTabEndArc = new ArcTo();
            innerTabEndArc.setX(tabX + tab.getWidth() - 1);
            innerTabEndArc.setY(CORNER_RADIUS);
            innerTabEndArc.setRadiusX(CORNER_RADIUS - 1);
            innerTabEndArc.setRadiusY(CORNER_RADIUS - 1);
            innerTabEndArc.setSweepFlag(true);
            ArcTo innerEdgeBottomArc = new ArcTo();
            innerEdgeBottomArc.setX(getWidth() - 1);
            innerEdgeBottomArc.setY(PADDING + TAB_HEIGHT + 3 + CORNER_RADIUS);
            innerEdgeBottomArc.setRadiusX(CORNER_RADIUS - 1);
            innerEdgeBottomArc.setRadiusY(CORNER_RADIUS - 1);
            innerEdgeBottomArc.setSweepFlag(true);
            innerRight.addAll(//
                new LineTo(tabX + tab.getWidth() - CORNER_RADIUS, 1), //
                innerTabEndArc, //
                new LineTo(tabX + tab.getWidth() - 1, PADDING + TAB_HEIGHT + 3), //
                new LineTo(getWidth() - CORNER_RADIUS, PADDING + TAB_HEIGHT + 3), //
                innerEdgeBottomArc, 
                new LineTo(getWidth() - 1, TOOLBAR_BOTTOM));

          }

          // finished constructing the inner border of the selected tab
          innerBorder.add(new MoveTo(1, TOOLBAR_BOTTOM));
          innerBorder.addAll(innerLeft);
          innerBorder.addAll(innerRight);
          selectedTabInnerBorder.getElements().clear();
          selectedTabInnerBorder.getElements().addAll(innerBorder);

          ObservableList<PathElement> topFillElements = FXCollections.observableArrayList();
          // The top fill reuses the inner border's elements closed into a shape, so the gradient
          // fills exactly inside the inner border.
          topFillElements.addAll(selectedTabInnerBorder.getElements());
          topFillElements.add(new ClosePath());

          selectedTabTopFill.getElements().clear();
          selectedTabTopFill.getElements().addAll(topFillElements);
        }

        // next tab
        tabX += tab.getWidth();
      }
    }
  }


  // ------------------------------------------------------------------
  // The skin's node calls of the old skin (which was itself a node) go to the control, whose
  // children the skin's nodes now are.
  // ------------------------------------------------------------------

  /** the control of this skin */
  public TabContainer getControl() {
    return getSkinnable();
  }

  /** the behavior that handles the keys of the control */
  public TabContainerBehavior getBehavior() {
    return behavior;
  }

  private double getWidth() {
    return getSkinnable().getWidth();
  }

  private double getHeight() {
    return getSkinnable().getHeight();
  }

  private void requestLayout() {
    getSkinnable().requestLayout();
  }

  /** give the keyboard focus to the control */
  public void requestFocus() {
    getSkinnable().requestFocus();
  }

  private boolean isFocused() {
    return getSkinnable().isFocused();
  }

  private ReadOnlyBooleanProperty focusedProperty() {
    return getSkinnable().focusedProperty();
  }

  private void setFocusTraversable(boolean value) {
    getSkinnable().setFocusTraversable(value);
  }
}
