/*
 * Modal date chooser built on Dialog<LocalDate>. Its content is a DatePickerPane that stacks a
 * swipeable month grid and a scrollable year list in one place, under a header showing the chosen
 * year and date. The dialog's date property links the parts: the pane listens to it to move the
 * month view and the year list, and writes back to it when a day cell is clicked or a year is
 * picked. Months change by chevron buttons or by a horizontal swipe, where two MonthPane instances
 * slide side by side under a clip. The result is set only by the accept button.
 */
package com.gluonhq.charm.glisten.control;

import com.gluonhq.charm.glisten.application.GlassPane;
import com.gluonhq.charm.glisten.application.MobileApplication;
import com.gluonhq.charm.glisten.visual.MaterialDesignIcon;
import com.gluonhq.impl.charm.ui.layout.pane.ContentPane;
import javafx.scene.control.skin.VirtualFlow;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.Month;
import java.time.Period;
import java.time.Year;
import java.time.YearMonth;
import java.time.chrono.ChronoLocalDate;
import java.time.chrono.Chronology;
import java.time.chrono.IsoChronology;
import java.time.format.DateTimeFormatter;
import java.time.format.DecimalStyle;
import java.time.temporal.ChronoUnit;
import java.time.temporal.WeekFields;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.css.PseudoClass;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.DateCell;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollBar;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Rectangle;
import javafx.util.Duration;

public class DatePicker extends Dialog<LocalDate> {

    /**
     * Fraction of the glass pane's shorter side used as the preferred width and height of each
     * calendar pane.
     */
    private static final Double SIZE_RATIO = 0.8;
    /**
     * Read once when the class is initialized; weekday order, weekday names and day digits all
     * follow this locale.
     */
    private static final Locale LOCALE = Locale.getDefault();

    /**
     * Opens on today's date.
     */
    public DatePicker() {
        this(LocalDate.now());
    }

    /**
     * A null date is replaced by today, so the content pane starts from a non-null date. The date
     * is set before the DatePickerPane is created because that pane reads it at construction to
     * pick the initial month and year.
     */
    public DatePicker(LocalDate date) {
        rootNode.getStyleClass().add("charm-date-picker");
        setDate(date != null? date : LocalDate.now());
        setContent(new DatePickerPane(dateProperty()));

        Button acceptBtn = new Button("ACCEPT");
        // Accept copies the current date into the dialog result before hiding; cancel hides
        // without setting a result.
        acceptBtn.setOnAction(e -> {
            setResult(getDate());
            hide();
        });
        Button cancelBtn = new Button("CANCEL");
        cancelBtn.setOnAction(e -> hide());
        // Cancel is added first, so it sits before accept in the button list.
        getButtons().addAll(cancelBtn, acceptBtn);
    }
    /**
     * Java runs this initializer before the constructor body, so setDate in the constructor
     * already has a property to write into. DatePickerPane receives this same property and reads
     * and writes it directly.
     */
    private final ObjectProperty<LocalDate> date = new SimpleObjectProperty<>(this, "date");

    public final ObjectProperty<LocalDate> dateProperty() {
        return date;
    }

    public final LocalDate getDate() {
        return date.get();
    }

    public final void setDate(LocalDate value) {
        date.set(value);
    }

    /**
     * Scrollable list of years from 1900 to 2099. Picking a year is done by clicking it.
     */
    static final class YearListPane extends Region {

        /**
         * CSS pseudo-class applied to the cell that shows the selected year.
         */
        final static PseudoClass YEAR_SELECTED = PseudoClass.getPseudoClass("year-selected");

        /**
         * Number of year rows that fit on screen. It is measured each time the pane starts to fade
         * in, and it is 3 until then.
         */
        private int visibleCount = 3;
        /**
         * Looked up from the list's skin once the skin is installed, and null before that.
         */
        private VirtualFlow flow;
        private ScrollBar scrollBar;
        private ListView<String> yearList;
        
        /**
         * The scroll bar's thumb node, looked up on the first scroll start and then reused. Its
         * opacity also drives the selected-year style in the cells.
         */
        private StackPane thumb;
        /**
         * Built once, on the first scroll finish after the thumb is found, and replayed on later
         * finishes.
         */
        private Timeline fadeTimeline;

        /**
         * The year is set first because the cell factory and the initial selection below both read
         * it.
         */
        public YearListPane(Year year) {
            getStyleClass().add("yearly-calendar");
            this.year.set(year);

            yearList = new ListView<>();
            // The scroll bar and flow exist only after the skin is created, so they are fetched
            // here. The bar is made mouse-transparent so it shows the position but cannot be
            // dragged. The flow is taken as the skin's first child.
            yearList.skinProperty().addListener((observable, oldSkin, newSkin) -> {
                if (newSkin != null) {
                    scrollBar = (ScrollBar) yearList.lookup(".scroll-bar");
                    scrollBar.getStyleClass().add("calendar");
                    scrollBar.setMouseTransparent(true);
                    flow = (VirtualFlow) yearList.getChildrenUnmodifiable().get(0);
                }
            });
            yearList.setCellFactory(listView -> new ListCell<String>() {
                // Per-cell flags. The thumb listener must be added only once per cell even though
                // layout runs many times. alreadySelected records whether this cell holds the
                // selected year.
                private boolean changeListenerAdded = false;
                private boolean alreadySelected = false;
                @Override
                protected void layoutChildren() {
                    // The thumb may not be found until the first scroll, so each layout pass
                    // retries until the listener can be attached. After that, the selected style
                    // is shown only while the cell holds the selected year and the thumb's opacity
                    // is above zero.
                    if (! changeListenerAdded && thumb != null) {
                        thumb.opacityProperty().addListener( (o, ov, nv) -> {
                            pseudoClassStateChanged(YEAR_SELECTED, alreadySelected && (double) nv > 0);
                        });
                        changeListenerAdded = true; // to avoid add listeners again
                    }
                    super.layoutChildren();
                }

                @Override
                protected void updateItem(String item, boolean empty) {
                    super.updateItem(item, empty); 
                    // Empty cells are cleared and skip the rest, so the Integer parsing below only
                    // sees one of the year strings.
                    if (item != null && ! empty) {
                        setText(item);
                    } else {
                        setText(null);
                        setGraphic(null);
                        return;
                    }
                    // Cells are reused for different rows, so the flag and pseudo-class are reset
                    // before being worked out again for the new item.
                    alreadySelected = false;
                    // The year is stored as an Integer so the click handler can compare it without
                    // reparsing the text.
                    setUserData(Integer.valueOf(item));
                    
                    pseudoClassStateChanged(YEAR_SELECTED, false);
                    Node n = getGraphic();

                    // With no graphic, the cell is marked when its year equals the selected one.
                    // With a graphic, the mark depends on the thumb being fully faded.
                    if (n != null) {
                        alreadySelected = (thumb != null && thumb.getOpacity() == 0);
                        pseudoClassStateChanged(YEAR_SELECTED, alreadySelected);
                    } else {
                        alreadySelected = Integer.valueOf(item).equals(getYear().getValue());
                        pseudoClassStateChanged(YEAR_SELECTED, alreadySelected);
                    }
                    
                    // The handler is reassigned on every update so it always reads the user data
                    // of the current item.
                    setOnMouseClicked(mouseEvent -> {
                        // Clicks are ignored while the flow is pannable and for any button other
                        // than the primary one.
                        if (flow.isPannable()|| mouseEvent.getButton() != MouseButton.PRIMARY) {
                            return;
                        }
                        Integer clickedYear = (Integer) getUserData();
                        // Setting a different year fires the year listeners. These reselect and
                        // refresh the list here and update the dialog's date in DatePickerPane.
                        if (!clickedYear.equals(getYear().getValue())) {
                            // When the clicked year is not the current one, it becomes the
                            // selected year.
                            yearProperty().set( Year.of(clickedYear) );
                        }
                    });
                }
            });
            // 200 items, from 1900 inclusive to 2100 exclusive. The same bounds limit month
            // navigation in MonthSwipePane.canNavigate.
            for (int i = 1900; i < 2100; i++) {
                yearList.getItems().add(Integer.toString(i));
            }

            // Each scroll makes the thumb fully visible again.
            yearList.setOnScrollStarted(s -> {
                if (thumb == null) {
                    thumb = (StackPane) yearList.lookup(".thumb");
                }
                if (thumb != null) {
                    thumb.setOpacity(1);
                }
            });
            // After a scroll the thumb stays visible for 1500 ms, then fades linearly to 0 by 2000
            // ms. Replaying the same timeline restarts it from the beginning.
            yearList.setOnScrollFinished(s -> {
                if (thumb != null && fadeTimeline == null) {
                    fadeTimeline = new Timeline();
                    fadeTimeline.getKeyFrames().addAll(
                        new KeyFrame(Duration.millis(0),
                            new KeyValue(thumb.opacityProperty(),
                                    1.0, Interpolator.LINEAR)),
                        new KeyFrame(Duration.millis(1500),
                            new KeyValue(thumb.opacityProperty(),
                                    1.0, Interpolator.LINEAR)),
                        new KeyFrame(Duration.millis(2000),
                            new KeyValue(thumb.opacityProperty(),
                                    0.0, Interpolator.LINEAR))
                    );
                }
                if (fadeTimeline != null) {
                    fadeTimeline.play();
                }
            });
            
            // Runs when the pane starts fading in from fully transparent, which
            // DatePickerPane.setMode triggers when switching to the year view. The visible row
            // count is measured from the flow, then the list scrolls so the selected year lands
            // near the middle. For example, with 7 visible rows and 2024 selected, the top row
            // becomes 2024 - 3 = 2021; for 1901 the top is clamped to 1900.
            opacityProperty().addListener((observable, oldValue, newValue) -> {
                if (oldValue.doubleValue() == 0 && newValue.doubleValue() > 0) {
                    visibleCount = Math.max(0, flow.getLastVisibleCell().getIndex()
                      - flow.getFirstVisibleCell().getIndex() + 1);
                    yearList.scrollTo(Integer.toString(Math.max(1900, getYear().minusYears(visibleCount / 2).getValue() )));
                }
            });
            
            getChildren().addAll(yearList);
            
            // Initial selection. Later year changes reselect the matching string and refresh, so
            // each visible cell recomputes its selected style.
            yearList.getSelectionModel().select(getYear().toString());
            this.year.addListener((obs, ov, nv) -> {
                yearList.getSelectionModel().select(nv.toString());
                yearList.refresh();
            });
        }
        
        @Override
        protected void layoutChildren() {
            // Width and height inside the insets; the list fills all of it.
            final double width = getWidth() - (snappedLeftInset() + snappedRightInset());
            final double height = getHeight() - (snappedTopInset() + snappedBottomInset());
            
            yearList.resizeRelocate(snappedLeftInset(), snappedTopInset(), width, height);
        }
        
        @Override
        protected double computePrefWidth(double height) {
            return prefSideLength();
        }

        @Override
        protected double computePrefHeight(double width) {
            return prefSideLength();
        }

        /**
         * Square side of 80% of the glass pane's shorter side: a 400 x 700 glass pane gives a
         * preferred width and height of 320. It reads the running MobileApplication instance, so
         * one must exist.
         */
        private double prefSideLength() {
            MobileApplication app = MobileApplication.getInstance();
            GlassPane glassPane = app.getGlassPane();
            double w = glassPane.getWidth();
            double h = glassPane.getHeight();
            if (w > h)
                return snapSize(h * SIZE_RATIO);
            return snapSize(w * SIZE_RATIO);
        }

        /**
         * Selected year; starts with the constructor argument.
         */
        private final ObjectProperty<Year> year = new SimpleObjectProperty<>();

        public final Year getYear() {
            return year.get();
        }

        public final void setYear(Year value) {
            year.set(value);
        }

        public final ObjectProperty<Year> yearProperty() {
            return year;
        }
    }

    /**
     * One month page: a 45-pixel header with the month name above a 7 x 7 grid. The grid's first
     * row holds weekday names and the other six rows hold 42 day cells, padded with days of the
     * previous and next month. The shown month is baseMonth plus monthOffset, and changing the
     * offset rebuilds every day cell. A circle drawn beneath the grid marks the picked day when it
     * falls in the shown month.
     */
    static final class MonthPane extends Region {

        
        /**
         * Five pattern letters give the narrow form of the localized day of week.
         */
        private static final DateTimeFormatter WEEKDAY_FORMATTER = DateTimeFormatter.ofPattern("eeeee");
        private static final DateTimeFormatter DAY_FORMATTER = DateTimeFormatter.ofPattern("d");

        /**
         * The month currently drawn, recomputed from baseMonth and monthOffset by each rebuild.
         */
        private YearMonth displayedMonth;
        private final YearMonth baseMonth;
        private final GridPane grid;
        private final HBox header;
        private final Label monthLabel;
        /**
         * Created once and reused across rebuilds, unlike the day cells.
         */
        private final List<DateCell> weekdayCells = new ArrayList<>();
        /**
         * Replaced with 42 new cells, row by row, on each rebuild. Index i sits at grid row i / 7
         * + 1 and column i % 7.
         */
        protected List<DateCell> dayCells = new ArrayList<>();
        /**
         * Date held by each of the 42 cells, with the same indexing as dayCells.
         */
        private LocalDate[] dates;
        private final Circle selectionCircle;

        public MonthPane(YearMonth month) {
            getStyleClass().add("monthly-calendar-pane");
            
            baseMonth = month;
            
            grid = new GridPane();
            grid.setFocusTraversable(true);
            grid.getStyleClass().add("calendar-grid");
            // Negative gaps make neighbouring cells overlap by one pixel.
            grid.setVgap(-1);
            grid.setHgap(-1);

            // build weekday cells
            for (int i = 0; i < 7; i++) {
                DateCell cell = new DateCell();
                cell.getStyleClass().add("day-name-cell");
                weekdayCells.add(cell);
            }
            
            // Hidden until updateSelection finds a picked cell in the shown month.
            this.selectionCircle = new Circle();
            selectionCircle.setVisible(false);
            selectionCircle.getStyleClass().add("circle");
            // Radius is half of one grid row or column, whichever is smaller, so the circle fits
            // inside a cell: a 280 x 350 grid gives min(50, 40) / 2 = 20.
            selectionCircle.radiusProperty().bind(Bindings.createDoubleBinding(
                    () -> Math.min(grid.getHeight() / 7.0, grid.getWidth() / 7.0) / 2.0,
                    grid.widthProperty(), grid.heightProperty()));
            
            monthLabel = new Label();
            monthLabel.getStyleClass().add("year-month-label");
            
            header = new HBox(monthLabel);
            header.getStyleClass().add("year-month-hbox");
            header.setAlignment(Pos.CENTER);

            // The circle is added first, so it is drawn beneath the grid and header.
            getChildren().addAll(selectionCircle, grid, header);
            
            // if the month offset changes, rebuild the calendar page
            monthOffset.addListener(observable -> rebuild());
            // The first build must run here because the listener only reacts to later changes of
            // the offset.
            rebuild();
        }
        
        // date property
        private final ObjectProperty<LocalDate> date = new SimpleObjectProperty<LocalDate>() {
            // Runs on every change of the date. It finds the first of the 42 cells whose item
            // equals the new date and gives it "picked", unless it already has it or belongs to a
            // neighbouring month. It then removes "picked" from every other cell and requests a
            // layout so the circle moves. If no cell holds the date, nothing changes. The loop
            // relies on each cell having an item, which rebuild sets through updateItem.
            @Override protected void invalidated() {
                super.invalidated();
                
                // mark the cell holding the new date as picked, unmark the others
                // and refresh the layout
                for (int i = 0; i < 42; i++) {
                    DateCell cell = dayCells.get(i);
                    if (cell.getItem().equals(get())) {
                        for (int j = 0; j < 42; j++) {
                            DateCell c = dayCells.get(j);
                            if ( c.equals(cell)) {
                                if (c.getStyleClass().contains("picked")
                                        || c.getStyleClass().contains("previous-month")
                                        || c.getStyleClass().contains("next-month")) {
                                    // ok, already set
                                } else {
                                    c.getStyleClass().add("picked");
                                }
                            } else if (c.getStyleClass().contains("picked")) {
                                c.getStyleClass().remove("picked");
                            }
                        }
                        requestLayout();
                        break;
                    }
                }
            }
        };
        public final ObjectProperty<LocalDate> dateProperty() {
            return date;
        }
        
        private final IntegerProperty monthOffset = new SimpleIntegerProperty();
        public final void setMonthOffset(int value) {
            monthOffset.set(value);
        }
        /**
         * The month at the current offset; MonthSwipePane uses it to know which month is shown.
         */
        public final YearMonth getMonth() {
            return baseMonth.plusMonths(monthOffset.get());
        }

        /**
         * Recreates all 42 day cells and refills the grid for baseMonth plus the offset. Fresh
         * cells keep style classes and handlers from the previous month out of the new one.
         */
        private void rebuild() {
            // Shared click handler. Only primary clicks on days of the shown month change the
            // date; clicks on padding days from neighbouring months are ignored.
            final EventHandler<MouseEvent> filter = event -> {
                if (event.getButton() != MouseButton.PRIMARY) {
                    return;
                }
                DateCell cell = (DateCell) event.getSource();
                if (cell.getStyleClass().contains("previous-month")
                        || cell.getStyleClass().contains("next-month")) {
                    return;
                }
                date.set(cell.getItem());
            };

            displayedMonth = baseMonth.plusMonths(monthOffset.get());

            dayCells.clear();
            for (int i = 0; i < 6; i++) {
                for (int j = 0; j < 7; j++) {
                    DateCell cell = new DateCell();
                    cell.addEventHandler(MouseEvent.MOUSE_CLICKED, filter);
                    dayCells.add(cell);
                }
            }
            dates = new LocalDate[42];

            // Constraints and children are cleared before being added back; without this, each
            // rebuild would append another set of rows and columns.
            grid.getColumnConstraints().clear();
            grid.getRowConstraints().clear();
            grid.getChildren().clear();

            // One constraint object is shared by all seven columns and another by all seven rows,
            // each taking 1/7 of the space.
            ColumnConstraints cco = new ColumnConstraints();
            cco.setPercentWidth(100.0 / 7.0);
            for (int i = 0; i < 7; i++) {
                grid.getColumnConstraints().add(cco);
            }

            RowConstraints rco = new RowConstraints();
            rco.setPercentHeight(100.0 / 7.0);
            for (int i = 0; i < 7; i++) {
                grid.getRowConstraints().add(rco);
            }
            
            for (int i = 0; i < 7; i++) {
                grid.add(weekdayCells.get(i), i, 0);
            }
            
            for (int i = 0; i < 6; i++) {
                for (int j = 0; j < 7; j++) {
                    Node cell = dayCells.get(i * 7 + j);
                    grid.add(cell, j, i + 1);
                }
            }

            // Update days of week labels
            LocalDate referenceDate = LocalDate.of(2009, 7, WeekFields.of(LOCALE).getFirstDayOfWeek().getValue() + 12);
            // July 13, 2009 was a Monday. Adding the first day-of-week value (1 for Monday to 7
            // for Sunday) plus 12 therefore gives a date on the locale's first weekday, and the
            // seven columns take the following days in order. With Sunday first, the reference
            // date is July 19 and the headers run Sunday to Saturday.
            for (int i = 0; i < 7; i++) {
                String displayName = WEEKDAY_FORMATTER.withLocale(LOCALE).format(
                        referenceDate.plus(i, ChronoUnit.DAYS));
                DateCell labelCell = weekdayCells.get(i);

                // make sure the header starts with a title-case letter
                int codePoint;
                // Narrow names can be lower case in some locales. The first code point is
                // converted to title case and the rest is kept, with surrogate pairs handled
                // through code point offsets.
                if (displayName.length() > 0 && (!Character.isTitleCase(codePoint = displayName.codePointAt(0)))) {
                    displayName = new String(new int[] { Character.toTitleCase(codePoint) }, 0, 1)
                            + displayName.substring(Character.offsetByCodePoints(displayName, 0, 1));
                }
                labelCell.setText(displayName);
                weekdayCells.get(i).setAlignment(Pos.CENTER);
            }

            // 1 for Monday through 7 for Sunday, as in DayOfWeek.getValue.
            final int firstDayOfWeek = WeekFields.of(LOCALE).getFirstDayOfWeek().getValue();

            // Count of leading cells before the 1st. With Monday first and a month starting on
            // Wednesday, 3 - 1 = 2 cells come from the previous month. With Sunday first and a
            // month starting on Monday, 1 - 7 = -6 wraps to 1.
            int offset = displayedMonth.atDay(1).getDayOfWeek().getValue() - firstDayOfWeek;
            if (offset < 0) {
                offset += 7;
            }
            final int firstRowOffset = offset;
            // -1 marks the length of the shown month as not yet read.
            int daysSize = -1;

            // neighbouring months and the previous month's length, computed lazily
            YearMonth prevYearMonth = null;
            YearMonth nextYearMonth = null;
            int prevMonthLength = -1;
            
            // Update calendar, 42 day cells
            
            Chronology chronology = IsoChronology.INSTANCE;
            for (int i = 0; i < 42; i++) {
                DateCell cell = dayCells.get(i);
                // Every cell starts from the same base style and state before the month-specific
                // classes are added.
                cell.getStyleClass().setAll("cell", "date-cell", "day-cell"); // reset style, all cells
                cell.setDisable(false);
                cell.setStyle(null);
                cell.setGraphic(null);
                cell.setTooltip(null);
                cell.setAlignment(Pos.CENTER);

                try {
                    // Day of the shown month for cell i, used unchanged for cells inside the
                    // month.
                    int dayOffset = i - firstRowOffset + 1;
                    if (daysSize == -1) {
                        daysSize = displayedMonth.lengthOfMonth();
                    }
                    
                    YearMonth ym = displayedMonth;
                    int day = dayOffset;
                    // Leading cells count back from the end of the previous month: with an offset
                    // of 2 and a 31-day previous month, cells 0 and 1 get days 30 and 31.
                    if (i < firstRowOffset) {
                        // previous month
                        if (prevYearMonth == null) {
                            prevYearMonth = displayedMonth.minusMonths(1);
                            prevMonthLength = prevYearMonth.lengthOfMonth();
                        }
                        ym = prevYearMonth;
                        day = i + prevMonthLength - firstRowOffset + 1;
                        cell.getStyleClass().add("previous-month"); // previous & next month cell
                                                                    // style class
                    } else if (i >= firstRowOffset + daysSize) {
                        // next month
                        if (nextYearMonth == null) {
                            nextYearMonth = displayedMonth.plusMonths(1);
                        }
                        // Trailing cells restart at 1: with an offset of 2 and a 30-day month,
                        // cell 32 is day 1 of the next month.
                        ym = nextYearMonth;
                        day = i - daysSize - firstRowOffset + 1;
                        cell.getStyleClass().add("next-month");
                    }
                    // Throws DateTimeException when the year falls outside the supported range,
                    // which the catch turns into a blank disabled cell.
                    final LocalDate date = ym.atDay(day);
                    dates[i] = date;
                    ChronoLocalDate cDate = chronology.date(date);
                    cell.setDisable(false);
                    
                    // Compared with the system date at rebuild time.
                    if (date.equals(LocalDate.now())) {
                        cell.getStyleClass().add("today");
                    }
                    // Only a cell of the shown month is marked picked, matching the check in the
                    // date property.
                    if (date.equals(this.date.get()) &&
                            ! cell.getStyleClass().contains("previous-month")
                            && ! cell.getStyleClass().contains("next-month")) {
                        cell.getStyleClass().add("picked");
                    }
                    
                    // Formats the day number with the locale's digits under the ISO chronology.
                    DecimalStyle ds = DecimalStyle.of(LOCALE);
                    cell.setText(DAY_FORMATTER
                            .withLocale(LOCALE)
                            .withChronology(chronology)
                            .withDecimalStyle(ds)
                            .format(cDate));

                    // Stores the date as the cell's item. The date property's invalidated method
                    // and the click handler both read it back with getItem.
                    cell.updateItem(date, false);
                } catch (DateTimeException ex) {
                    // date is out of range, show an empty disabled cell
                    cell.setText(" ");
                    cell.setDisable(true);
                }
            }
            
            // Header text such as "March 2024": full month name and four-digit year.
            monthLabel.setText(displayedMonth.format(DateTimeFormatter.ofPattern("MMMM yyyy")));            
        }

        
        /**
         * Places the circle over the picked cell. The circle is hidden when there is no date, when
         * the date is in another month, when no cell carries "picked", or when the cell has not
         * been sized yet. The 45 added to y is the header height: the grid is laid out 45 pixels
         * below the top, while the circle sits in this pane's coordinates.
         */
        private void updateSelection() {
            if (date.get() == null || !YearMonth.from(date.get()).equals(displayedMonth)) {
                selectionCircle.setVisible(false);
                return;
            }
            DateCell cell = (DateCell) grid.lookup(".picked");
            if (cell != null) {
                Bounds cellBounds = cell.getBoundsInParent();
                if (cellBounds.getWidth() > 0.0) {
                    selectionCircle.setCenterX(cellBounds.getMinX() + cellBounds.getWidth() / 2.0);
                    selectionCircle.setCenterY(45 + cellBounds.getMinY() + cellBounds.getHeight() / 2.0);
                    selectionCircle.setVisible(true);
                } else {
                    selectionCircle.setVisible(false);
                }
            } else {
                selectionCircle.setVisible(false);
            }
        }
        
        /**
         * The header is fixed at 45 pixels tall and the grid takes the remaining height.
         * updateSelection runs before the children move, and again through Platform.runLater once
         * the grid has laid out its cells and their bounds are current.
         */
        @Override
        protected void layoutChildren() {
            final double width = getWidth() - (snappedLeftInset() + snappedRightInset());
            final double height = getHeight() - (snappedTopInset() + snappedBottomInset());
            
            updateSelection();
            
            header.resizeRelocate(snappedLeftInset(), snappedTopInset(), width, 45);
            grid.resizeRelocate(snappedLeftInset(), snappedTopInset() + 45, width, height - 45);
            
            Platform.runLater(() -> {
                updateSelection();
            });
        }
        
        @Override
        protected double computePrefWidth(double height) {
            return prefSideLength();
        }

        @Override
        protected double computePrefHeight(double width) {
            return prefSideLength();
        }

        private double prefSideLength() {
            MobileApplication app = MobileApplication.getInstance();
            GlassPane glassPane = app.getGlassPane();
            double w = glassPane.getWidth();
            double h = glassPane.getHeight();
            if (w > h)
                return snapSize(h * SIZE_RATIO);
            return snapSize(w * SIZE_RATIO);
        }
    }
    
    /**
     * Month view that changes month by buttons or by a horizontal swipe. Two MonthPane instances
     * share the same base month: currentPane shows the month at monthIndex, and nextPane sits one
     * width to the right or left to hold the neighbouring month during a move. Both panes are
     * translated together. When a move completes, the index changes and syncMonths puts both panes
     * back on the same month at zero translation. A clip hides whichever pane lies outside the
     * visible area.
     */
    static final class MonthSwipePane extends Region {
        enum Direction {
            LEFT, RIGHT;
        }
        
        private final YearMonth baseMonth;
        private final MonthPane currentPane;
        private final MonthPane nextPane;
        
        private final HBox navigation;

        /**
         * Offset from baseMonth of the month shown by currentPane. It is shared by the animation
         * finish handlers and showDate.
         */
        private final AtomicInteger monthIndex;

        private final Rectangle clip;
    
        /**
         * Side on which nextPane is placed: RIGHT means it holds the later month to the right,
         * LEFT the earlier month to the left.
         */
        private Direction direction = Direction.RIGHT;

        private final Interpolator interpolator = Interpolator.SPLINE(0.25, 0.1, 0.25, 1.0);

        /**
         * Signed horizontal drag, kept within one pane width in either direction.
         */
        private double dragOffset;

        /**
         * Gesture flags. scrolling lasts from scroll start until the release animation finishes.
         * dragging is set once the drag passes the threshold. animating covers button navigation.
         * blocked stops a drag that would go past the month range.
         */
        private boolean dragging = false;
        private boolean scrolling = false;
        private boolean animating = false;
        private boolean blocked = false;

        /**
         * Values for the release speed: the start and most recent total deltaX with their times in
         * milliseconds, and the last measured speed in pixels per millisecond.
         */
        private double scrollStartX;
        private double lastX;
        private long scrollStartTime;
        private long lastTime;
        private double velocity;
        private boolean dragStarted;

        public MonthSwipePane(LocalDate date) {
            this.baseMonth = YearMonth.from(date);

            getStyleClass().add("monthly-calendar");
            
            Pane spacer = new Pane();
            HBox.setHgrow(spacer, Priority.ALWAYS);
            navigation = new HBox();
            navigation.getStyleClass().add("navigation");
            navigation.setAlignment(Pos.CENTER);

            currentPane = new MonthPane(baseMonth);
            // Both panes start on the same base month; nextPane gets its own offset only when a
            // move begins.
            nextPane = new MonthPane(baseMonth);

            // Only currentPane holds the date, which dateProperty exposes.
            currentPane.dateProperty().set(date);
            
            monthIndex = new AtomicInteger();

            Button prev = MaterialDesignIcon.CHEVRON_LEFT.button(e -> navigate(Direction.LEFT));
            Button next = MaterialDesignIcon.CHEVRON_RIGHT.button(e -> navigate(Direction.RIGHT));
            navigation.getChildren().addAll(prev, spacer, next);
            // nextPane is added first so it is drawn under currentPane, and navigation last so the
            // chevrons stay above both.
            getChildren().addAll(nextPane, currentPane, navigation);
            
            // A new gesture resets all drag state; the start position and time feed the speed
            // calculation on release.
            setOnScrollStarted(event -> {
                scrolling = true;
                dragOffset = event.getDeltaX();
                lastX = scrollStartX = event.getTotalDeltaX();
                lastTime = scrollStartTime = System.currentTimeMillis();

                dragStarted = false;
                dragging = false;
                blocked = false;

                event.consume();
            });

            // Updates are ignored after the gesture was blocked, while a button animation runs, or
            // outside a started scroll.
            setOnScroll(event -> {
                if (blocked || animating || !scrolling) {
                    return;
                }

                // Pixels per millisecond since the previous event.
                velocity = (event.getTotalDeltaX() - lastX) / (System.currentTimeMillis() - lastTime);
                lastX = event.getTotalDeltaX();
                lastTime = System.currentTimeMillis();

                double dragDistance = event.getTotalDeltaX() - scrollStartX;
                // The panes only start moving once the finger has travelled more than 15 pixels,
                // so small movements do not start a month change.
                if (!dragStarted && Math.abs(dragDistance) > 15) {
                    dragStarted = true;
                }

                if (dragStarted) {
                    dragOffset = event.getTotalDeltaX() < 0 
                            ? Math.max(event.getTotalDeltaX(), -currentPane.getWidth()) 
                            : Math.min(event.getTotalDeltaX(), currentPane.getWidth());

                    // Set up once per drag. A rightward drag (positive offset) goes LEFT to the
                    // previous month, and a leftward one goes RIGHT to the next. If the move is
                    // allowed, nextPane gets the neighbouring month and, when the side changed,
                    // moves to that side. Caching both panes as bitmaps keeps the slide cheap.
                    if (!dragging) {
                        Direction nextDirection = dragOffset > 0 ? Direction.LEFT : Direction.RIGHT;
                        blocked = !canNavigate(nextDirection);
                        
                        if (!blocked) {
                            currentPane.setCache(true);
                            nextPane.setCache(true);
                            
                            nextPane.setMonthOffset(monthIndex.get() + (dragOffset < 0 ? 1 : -1));
                            
                            if (direction != nextDirection) {
                                direction = nextDirection;
                                double width = getWidth() - (snappedLeftInset() + snappedRightInset());
                                nextPane.relocate(snappedLeftInset() + (direction == Direction.RIGHT ? width : -width), snappedTopInset());
                            }
                        }
                        dragging = true;
                    }

                    // Both panes move by the same amount so they stay joined edge to edge.
                    if (!blocked) {
                        currentPane.setTranslateX(dragOffset);
                        nextPane.setTranslateX(dragOffset);
                    }
                }
                event.consume();
            });
            
            setOnScrollFinished(event -> {
                if (blocked || animating) {
                    return;
                }
                // Decides whether the release completes the move or snaps back. A gesture shorter
                // than 300 ms uses its average speed; a longer one uses the last measured speed.
                // The move completes when 500 ms at that speed would cover more than 30% of the
                // width, or when the drag already covers more than 75%. For example, on a
                // 300-pixel pane, 100 pixels in 200 ms gives 0.5 px/ms, a fling of 250 pixels and
                // 83%, so the month changes.
                if (dragging) {
                    double actualDragDistance = event.getTotalDeltaX() - scrollStartX;
                    long time = System.currentTimeMillis() - scrollStartTime;
                    boolean inertiaX = time < 300;
                    double velocityX = inertiaX ? actualDragDistance / time : velocity;
                    
                    double flingDistance = 500 * velocityX;
                    double currentWidth = getWidth() - (snappedLeftInset() + snappedRightInset());
                    double flingPercentage = Math.abs(flingDistance / currentWidth);
                    double dragPercentage = Math.abs(actualDragDistance / currentWidth);
            
                    // calculate end offset (in pixels)
                    dragOffset = event.getTotalDeltaX() < 0
                            ? Math.max(event.getTotalDeltaX(), -currentPane.getWidth())
                            : Math.min(event.getTotalDeltaX(), currentPane.getWidth());

                    // Unsigned distance given the sign of the current direction, so the key frames
                    // below animate translateX from -currentOffset toward -endOffset.
                    double currentOffset = Math.abs(dragOffset) * (direction == Direction.RIGHT ? 1 : -1);
                    double endOffset;
                    if ((flingPercentage > 0.3) || (dragPercentage > 0.75)) {
                        // go to next/previous entry
                        endOffset = currentPane.getWidth() * (direction == Direction.RIGHT ? 1 : -1);
                    } else {
                        // go to current entry
                        endOffset = 0;
                    }
            
                    // A full pane width takes 300 ms, and shorter distances proportionally less.
                    // On a 300-pixel pane, 100 pixels travelled with 200 left lasts 200 ms, while
                    // snapping back from 100 lasts 100 ms.
                    Timeline timeline = new Timeline();
                    timeline.getKeyFrames().addAll(
                        new KeyFrame(Duration.millis(0),
                            new KeyValue(currentPane.translateXProperty(), -currentOffset, interpolator),
                            new KeyValue(nextPane.translateXProperty(), -currentOffset, interpolator)),
                        new KeyFrame(Duration.millis(300 / currentPane.getWidth() * Math.abs(endOffset - currentOffset)),
                            new KeyValue(currentPane.translateXProperty(), -endOffset, interpolator),
                            new KeyValue(nextPane.translateXProperty(), -endOffset, interpolator)));
                    
                    // Only a completed move changes the index; syncMonths then shows the new month
                    // in currentPane and resets both translations. Clearing scrolling ends the
                    // gesture.
                    timeline.setOnFinished(e -> {
                        if (endOffset != 0) {
                            monthIndex.getAndAdd(direction == Direction.RIGHT ? 1 : -1);
                            syncMonths();
                        }
                        currentPane.setCache(false);
                        nextPane.setCache(false);
                        scrolling = false;
                    });
                    timeline.play();
                }
                event.consume();
            });
            
            // Its bounds are set in layoutChildren.
            clip = new Rectangle();
            setClip(clip);
        }

        /**
         * Date of currentPane; listeners here see clicks on day cells.
         */
        public final ObjectProperty<LocalDate> dateProperty() {
            return currentPane.dateProperty();
        }
        public final void showDate(LocalDate date) {
            // Shifts the index by the whole-month distance between the displayed month and the
            // new date's month. For example, moving from a displayed 2024-03 to 2023-11-02 adds
            // -4. The sync comes before the date is set, so the rebuilt cells are the ones that
            // receive "picked".
            monthIndex.getAndAdd(
                    (int) Period.between(currentPane.getMonth().atDay(1),
                            date.withDayOfMonth(1)).toTotalMonths());
            syncMonths();
            currentPane.dateProperty().set(date);
        }

        /**
         * Navigation is a 45-pixel strip over the top of currentPane, level with the month header.
         * nextPane is laid out beside currentPane on the side given by direction. The clip is
         * narrowed by currentPane's left padding on both sides, so the neighbouring pane stays
         * hidden until it slides in.
         */
        @Override
        protected void layoutChildren() {
            final double w = getWidth() - (snappedLeftInset() + snappedRightInset());
            final double h = getHeight() - (snappedTopInset() + snappedBottomInset());
            
            navigation.resizeRelocate(snappedLeftInset(), snappedTopInset(), w, 45);
            
            currentPane.resizeRelocate(snappedLeftInset(), snappedTopInset(), w, h);
            nextPane.resizeRelocate(snappedLeftInset() + (direction == Direction.RIGHT ? w : -w), snappedTopInset(), w, h);
            
            double x = currentPane.paddingProperty().get().getLeft();
            clip.setX(snappedLeftInset() + x);
            clip.setY(snappedTopInset());
            clip.setWidth(w - 2*x);
            clip.setHeight(h);
        }
        
        @Override
        protected double computePrefWidth(double height) {
            return prefSideLength();
        }

        @Override
        protected double computePrefHeight(double width) {
            return prefSideLength();
        }

        /**
         * Same square preferred size as the other calendar panes.
         */
        private double prefSideLength() {
            MobileApplication app = MobileApplication.getInstance();
            GlassPane glassPane = app.getGlassPane();
            double w = glassPane.getWidth();
            double h = glassPane.getHeight();
            if (w > h)
                return snapSize(h * SIZE_RATIO);
            return snapSize(w * SIZE_RATIO);
        }

        /**
         * Blocks going before January 1900 or after December 2099, the same limits as the year
         * list.
         */
        private boolean canNavigate(Direction direction) {
            return !(direction.equals(Direction.LEFT) && currentPane.getMonth().equals(YearMonth.of(1900, Month.JANUARY))
                   || direction.equals(Direction.RIGHT) && currentPane.getMonth().equals(YearMonth.of(2099, Month.DECEMBER)));
        }
                
        /**
         * Button navigation animates both panes a full width, then shifts the index and syncs. It
         * is ignored while another button animation runs or at the range limits. The starting
         * offset comes from any translation already applied, so the duration shrinks to match.
         */
        private void navigate(Direction direction) {
            if (animating || !canNavigate(direction)) {
                return;
            }
            
            animating = true;

            currentPane.setCache(true);
            nextPane.setCache(true);
            
            double currentOffset = Math.abs(currentPane.getTranslateX()) * (direction == Direction.RIGHT ? 1 : -1);
            double endOffset = currentPane.getWidth() * (direction == Direction.RIGHT ? 1 : -1);

            // add the next pane
            nextPane.setMonthOffset(monthIndex.get() + (direction == Direction.RIGHT ? 1 : -1));

            // nextPane is moved only when the side changes, so repeated steps in the same
            // direction keep its position.
            if (this.direction != direction) {
                this.direction = direction;
                double width = getWidth() - (snappedLeftInset() + snappedRightInset());
                nextPane.relocate(snappedLeftInset() + (this.direction == Direction.RIGHT ? width : -width), snappedTopInset());
            }

            Timeline timeline = new Timeline();
            timeline.getKeyFrames().addAll(
                    new KeyFrame(Duration.millis(0),
                            new KeyValue(currentPane.translateXProperty(), -currentOffset, interpolator),
                            new KeyValue(nextPane.translateXProperty(), -currentOffset, interpolator)),
                    new KeyFrame(Duration.millis(300 / currentPane.getWidth() * Math.abs(endOffset - currentOffset)),
                            new KeyValue(currentPane.translateXProperty(), -endOffset, interpolator),
                            new KeyValue(nextPane.translateXProperty(), -endOffset, interpolator)));
            timeline.setOnFinished(e -> {
                monthIndex.getAndAdd(this.direction == Direction.RIGHT ? 1 : -1);
                syncMonths();
                animating = false;

                currentPane.setCache(false);
                nextPane.setCache(false);
            });
            timeline.play();
        }

        /**
         * Both panes get the same offset, so after a move nextPane shows the same month until the
         * next move sets it again. Translations go back to zero so currentPane fills the view.
         */
        private void syncMonths() {
            currentPane.setMonthOffset(monthIndex.get());
            nextPane.setMonthOffset(monthIndex.get());
            currentPane.setTranslateX(0);
            nextPane.setTranslateX(0);
        }

    }
    
    /**
     * Content of the dialog: a header with year and date labels, and a stack holding the year list
     * under the month view. It links three values: the dialog's date, the month view's date and
     * the year list's year, each listener passing changes on to the others. Clicking the header
     * labels switches between the two views.
     */
    static final class DatePickerPane extends ContentPane {

        private static final PseudoClass UNSELECTED_PSEUDO_CLASS = PseudoClass.getPseudoClass("unselected");
        /**
         * Header date such as "Wed, Mar 6" in an English locale.
         */
        private static final DateTimeFormatter HEADER_FORMATTER = DateTimeFormatter.ofPattern("EEE, MMM d", LOCALE);

        private final VBox header;
        private final Label yearLabel;
        private final Label dateLabel;

        private final ObjectProperty<LocalDate> date;
        private final MonthSwipePane monthPane;
        private final YearListPane yearPane;

        /**
         * View currently shown; the year list starts hidden, so MONTHS is the start value.
         */
        private ViewMode mode = ViewMode.MONTHS;

        /**
         * The date must be non-null, since both child panes and both label bindings read it
         * directly.
         */
        public DatePickerPane(ObjectProperty<LocalDate> date) {
            this.monthPane = new MonthSwipePane(date.get());
            this.yearPane = new YearListPane(Year.from(date.get()));

            this.date = date;
            // when this date changes, update month and year
            date.addListener((ov, d, nv) -> {
                // Outside changes to the dialog's date move the month view to that date and select
                // its year.
                monthPane.showDate(nv);
                yearPane.setYear(Year.from(nv));
            });
            
            yearLabel = new Label();
            yearLabel.textProperty().bind(Bindings.createStringBinding( () -> date.get().getYear() + "", date));
            yearLabel.getStyleClass().addAll("year");
            yearLabel.setOnMouseClicked(event -> setMode(ViewMode.YEARS));

            dateLabel = new Label();
            dateLabel.textProperty().bind(Bindings.createStringBinding( () -> HEADER_FORMATTER.format(date.get()), date));
            dateLabel.getStyleClass().addAll("date");
            dateLabel.setOnMouseClicked(event -> setMode(ViewMode.MONTHS));
            
            // The year label starts unselected and the date label selected, matching the start
            // mode.
            yearLabel.pseudoClassStateChanged(UNSELECTED_PSEUDO_CLASS, true);
            dateLabel.pseudoClassStateChanged(UNSELECTED_PSEUDO_CLASS, false);

            // when the date in the month pane changes, update the local date
            // and the year in the year pane
            monthPane.dateProperty().addListener((obs, ov, nv) -> {
                // A click on a day copies the month view's date into the dialog's date and selects
                // its year. If the dialog's date is bound, the change is refused with a
                // RuntimeException.
                if (this.date.isBound()) {
                    throw new RuntimeException(DatePicker.class.getName() + ": A bound value cannot be set.");
                }
                this.date.set(monthPane.dateProperty().get());
                yearPane.yearProperty().set(Year.from(this.date.get()));
            });

            // when the year in the year pane changes, update local date and
            // toggle view back to month pane
            yearPane.yearProperty().addListener((obs, ov, nv) -> {
                // Picking a year keeps the month and day of the month view's date. Only a day that
                // does not exist in the new year can fail, and it is clamped to the month's last
                // day: 2024-02-29 moved to 2023 becomes 2023-02-28.
                if (this.date.isBound()) {
                    throw new RuntimeException(DatePicker.class.getName() + ": A bound value cannot be set.");
                }
                try {
                    LocalDate newDate = LocalDate.of(yearPane.yearProperty().get().getValue(), 
                            monthPane.dateProperty().get().getMonthValue(),
                            monthPane.dateProperty().get().getDayOfMonth());
                    this.date.set(newDate);
                } catch (DateTimeException ex) {
                    // invalid day, check the maximum number of days for the month
                    int upperBound = 31;
                    int currentMonth = monthPane.dateProperty().get().getMonthValue();
                    switch (currentMonth) {
                        case 2:
                            upperBound = IsoChronology.INSTANCE.isLeapYear(yearPane.yearProperty().get().getValue()) ? 29 : 28;
                            break;
                        case 4:
                        case 6:
                        case 9:
                        case 11:
                            upperBound = 30;
                            break;
                    }
                    
                    if (monthPane.dateProperty().get().getDayOfMonth() > upperBound) {
                        LocalDate newDate = LocalDate.of(yearPane.yearProperty().get().getValue(), 
                                monthPane.dateProperty().get().getMonthValue(), upperBound);
                        this.date.set(newDate);
                    }
                }
                // ov is null only when the year had no earlier value; otherwise the view returns
                // to the months.
                if (ov != null) {
                    setMode(ViewMode.MONTHS);
                }
            });

            header = new VBox(yearLabel, dateLabel);
            header.setAlignment(Pos.CENTER_LEFT);
            header.setMaxWidth(Double.MAX_VALUE);
            setHeader(header);
            
            // yearPane is added first, so the month view lies on top; the year list starts
            // invisible and ignores the mouse.
            setCenter(new StackPane(yearPane, monthPane));
            yearPane.setOpacity(0);
            yearPane.setMouseTransparent(true);
        }

        /**
         * Switches views with a 1000 ms cross-fade, and does nothing when called with the current
         * mode. Before the fade, the target view is synced to the dialog's date: the year list
         * gets its year and the month view shows its month. The year list's fade-in from zero also
         * makes it scroll to the selected year. When the fade ends, the hidden view is sent to the
         * back and made mouse-transparent, so clicks only reach the visible view.
         */
        private void setMode(ViewMode fromMode) {
            if (this.mode.equals(fromMode)) {
                return;
            }
            this.mode = fromMode;
            if (fromMode.equals(ViewMode.YEARS)) {
                yearPane.setYear(Year.from(date.get()));
            } else {
                monthPane.showDate(date.get());
            }
            yearLabel.pseudoClassStateChanged(UNSELECTED_PSEUDO_CLASS, fromMode.equals(ViewMode.MONTHS));
            dateLabel.pseudoClassStateChanged(UNSELECTED_PSEUDO_CLASS, fromMode.equals(ViewMode.YEARS));

            Interpolator interpolator = Interpolator.SPLINE(0.25, 0.1, 0.25, 1.0);
            Timeline timeline = new Timeline();
            timeline.getKeyFrames().addAll(
                new KeyFrame(Duration.millis(0),
                        new KeyValue(monthPane.opacityProperty(), fromMode.equals(ViewMode.YEARS) ? 1 : 0, interpolator),
                        new KeyValue(yearPane.opacityProperty(), fromMode.equals(ViewMode.YEARS) ? 0 : 1, interpolator)),
                new KeyFrame(Duration.millis(1000),
                        new KeyValue(monthPane.opacityProperty(), fromMode.equals(ViewMode.YEARS) ? 0 : 1, interpolator),
                        new KeyValue(yearPane.opacityProperty(), fromMode.equals(ViewMode.YEARS) ? 1 : 0, interpolator))
            );
            timeline.setOnFinished(e -> {
                if (fromMode.equals(ViewMode.YEARS)) {
                    monthPane.toBack();
                    monthPane.setMouseTransparent(true);
                    yearPane.setMouseTransparent(false);
                } else {
                    yearPane.toBack();
                    yearPane.setMouseTransparent(true);
                    monthPane.setMouseTransparent(false);
                }
            });
            timeline.play();
        }

    }
    /**
     * The two views of DatePickerPane.
     */
    enum ViewMode {
        YEARS, MONTHS
    }
    
}
