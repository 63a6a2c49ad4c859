/*
 * Shows console output in a scrollable list with a JavaScript command field below it, and captures
 * everything written to System.out and System.err for that list. The constructor swaps both
 * process streams for PrintStreams over ConsoleOutputStream, whose flush splits the buffered text
 * into lines, echoes each line to the saved original stream and hands it to writeText, which
 * appends it on the FX thread. Rows are stored with an "OUT " or "ERR " tag; the cell factory and
 * the copy handler strip it with rawValue, and the tag picks the row colour. The command field
 * keeps a history browsed with Up and Down and runs each entered line through JsShell.
 */
package com.oracle.javafx.authoring;

import com.oracle.javafx.authoring.internal.ViewHandler;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.runtime.JsShell;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Collections;
import java.util.LinkedList;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventDispatchChain;
import javafx.event.EventDispatcher;
import javafx.event.EventHandler;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.input.DataFormat;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.util.Callback;

public class ConsolePanel extends VBox implements ViewHandler {
    public ConsolePanel(final Frame frame) {
        consoleView = new ConsoleView();
        consoleView.setId("ConsoleView");
        consoleView.setItems(text);
        consoleView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        consoleView.setCellFactory(new Callback<ListView<String>, ListCell<String>>() {
            public ListCell<String> call(ListView<String> listView) {
                // Each cell shows its text through a Label graphic so the colour can be set per
                // row; listeners on the item and on the selected state recolour it whenever either
                // changes.
                final ListCell cell = new ListCell();
                final Label label = new Label();
                cell.setGraphic(label);
                cell.itemProperty().addListener(new InvalidationListener(){
                    public void invalidated(Observable observable) {
                        Object item = cell.getItem();
                        if (item instanceof String) {
                            String s = (String) item;
                            // Shows the row without its tag, e.g. "ERR boom" displays as "boom".
                            label.setText(s == null ? "" : rawValue(s));
                            updateTextFill(cell, label);
                        }
                    }
                });
                cell.selectedProperty().addListener(new InvalidationListener(){
                    public void invalidated(Observable observable) {
                        updateTextFill(cell, label);
                    }
                });
                return cell;
            }
            private void updateTextFill(final ListCell cell, final Label label) {
                Object item = cell.getItem();
                if (item instanceof String) {
                    String s = (String) item;
                    // Error rows are red, or purple when selected; all other rows are white, or
                    // chartreuse when selected.
                    label.setTextFill(s.startsWith(ERR)? (cell.isSelected()? Color.PURPLE : Color.RED):
                                      (cell.isSelected()? Color.CHARTREUSE : Color.WHITE));
                }
            }
        });
        barBox = CommandBar.make(frame.getRootElement());
        barBox.setId("CommandBarBox");
        barBox.setEditable(true);
        // Double.NEGATIVE_INFINITY is the USE_PREF_SIZE value, so the VBox keeps the field at its
        // preferred height while the list takes the remaining space through Vgrow.
        barBox.setMaxHeight(Double.NEGATIVE_INFINITY);
        barBox.setMinHeight(Double.NEGATIVE_INFINITY);
        getChildren().addAll(consoleView, barBox);
        VBox.setVgrow(consoleView, Priority.ALWAYS);

        // Redirect stdout and stderr.
        stdout = System.out;
        // The originals are kept before the System streams are replaced because
        // ConsoleOutputStream echoes to them; printing to System.out from inside flush would feed
        // the text back into the same stream.
        stderr = System.err;

        ConsoleOutputStream cos = new ConsoleOutputStream(OUT);
        // Autoflush makes println call flush, so each printed line reaches the list without
        // explicit flushes.
        System.setOut(new PrintStream(cos, true));

        cos = new ConsoleOutputStream(ERR);
        System.setErr(new PrintStream(cos, true));
    }

    /**
     * Strips the three-letter tag plus the following space (4 characters), so "OUT hello" yields
     * "hello"; untagged strings come back unchanged.
     */
    private String rawValue(String value) {
        return (!value.startsWith(ERR) && !value.startsWith(OUT)) ? value
                                                                  : value.substring(4);
    }

    /**
     * Both streams can flush from any thread, so the row is added later on the FX thread, in the
     * order of the calls. The list stays capped near 1000 rows by dropping the oldest before each
     * add.
     */
    synchronized void writeText(final String data) {
        Platform.runLater(new Runnable() {
            @Override public void run() {
                // Removing from the front keeps the newest rows; since the check runs before the
                // add, the list holds at most 1001 rows.
                while (text.size() > MAX_NUM_OF_TEXT_ROWS) {
                    text.remove(0);
                }
                text.add(data);
                // Scrolling to the last index keeps the newest output in view after each add.
                consoleView.scrollTo(text.size()-1);
            }
        });
    }

    @Override public void onShow() {
        shown = true;
        consoleView.setItems(text);
        System.out.print(" ");
    }

    @Override public void onHide() {
        shown = false;
    }

    @Override public boolean isOnShow() {
        return shown;
    }

    // true between onShow and onHide
    private boolean shown = false;

    /**
     * Single-line command entry: Enter runs the text through its own JsShell, Up/Down walk the
     * history, and Ctrl or Meta+V replaces the text with the clipboard, all handled by a
     * dispatcher wrapped around the default one.
     */
    private static class CommandBar extends TextField {
        private CommandBar(Element rootElement) {
            shell = new JsShell(rootElement);
            // The dispatcher must be built before setEventDispatcher, since its constructor
            // captures the current default dispatcher to delegate to; built afterwards it would
            // delegate to itself.
            dispatcher = new CommandBarEventDispatcher();
            setEventDispatcher(dispatcher);
        }

        /**
         * Used instead of the constructor: it wires Enter to action and sets the initial prompt
         * text.
         */
        static CommandBar make(Element rootElement) {
            final CommandBar bar = new CommandBar(rootElement);
            bar.setOnAction(new EventHandler<ActionEvent>(){
                public void handle(ActionEvent e) {
                    bar.action();
                }
            });
            bar.prompt();
            return bar;
        }

        /**
         * Clears the field first, then records and runs non-empty input; afterwards the history
         * index points one past the last entry, so the next Up shows the command just run. Empty
         * input only refreshes the prompt.
         */
        void action() {
            String command = getText();
            clear();
            if (!command.isEmpty()) {
                commands.addLast(command);
                currentCommandIndex = commands.size();
                shell.execute(command);
            }
            prompt();
        }

        private void prompt() {
            // "(...)" signals that the shell is still waiting for more lines of an unfinished
            // command.
            setPromptText(shell.incomplete()? "(...)": "Command");
        }

        private class CommandBarEventDispatcher implements EventDispatcher {
            private final EventDispatcher dispatcher;

            CommandBarEventDispatcher() {
                dispatcher = getEventDispatcher();
            }

            /**
             * Key events go to dispatchKeyEvent and everything else straight to the default
             * dispatcher. Any RuntimeException is logged and the event is returned, so one failing
             * handler does not stop further dispatch.
             */
            public Event dispatchEvent(Event event, EventDispatchChain tail) {
                try {
                    if (event instanceof KeyEvent) {
                        return dispatchKeyEvent((KeyEvent) event, dispatcher, tail);
                    } else {
                        return dispatcher.dispatchEvent(event, tail);
                    }
                } catch(RuntimeException x) {
                    Logger.getLogger(ConsolePanel.class.getName()).log(Level.WARNING,
                        "Unexpected exception", x);
                     return event;
                }
            }
        }

        private Event dispatchKeyEvent(KeyEvent e, EventDispatcher dispatcher, EventDispatchChain tail) {
            final KeyCode code = e.getCode();
            // Both press and release of Up/Down return null, which consumes them so the default
            // TextField caret handling never runs; only the release changes the history.
            if (code == KeyCode.UP || code == KeyCode.DOWN) {
                if (e.getEventType().equals(KeyEvent.KEY_RELEASED)) {
                    if (code == KeyCode.UP) {
                        // Index -1 means no history yet. Example with two commands: after Enter
                        // the index is 2; Up gives 1, then 0, and stays at 0; Down goes back to 1,
                        // and one more Down moves to 2 and clears the field.
                        if( currentCommandIndex >= 0 ) {
                            if( currentCommandIndex > 0 ) {
                                currentCommandIndex--;
                            }
                            setText(commands.get(currentCommandIndex));
                            positionCaret(getText().length());
                        }
                    } else if (code == KeyCode.DOWN) {
                       if( currentCommandIndex < commands.size()-1 ) {
                            currentCommandIndex++;                     
                            setText(commands.get(currentCommandIndex));
                            positionCaret(getText().length());                            
                       } else if( currentCommandIndex == commands.size()-1){
                            currentCommandIndex++;
                            clear();
                       }
                    }

                    // Browsing history drops any partial multi-line input held by the shell; the
                    // prompt is refreshed only when the field ends up empty.
                    shell.cancelIncomplete();
                    if( getText().isEmpty() ) {
                        prompt();
                    }
                }

                return null;
            } else if (code == KeyCode.V) {
                // Ctrl/Meta+V replaces the whole field with the clipboard string instead of
                // inserting at the caret; press and release are both consumed so the default paste
                // does not also run, and an empty clipboard string leaves the field untouched.
                if (e.isControlDown() || e.isMetaDown() ) {
                    if (e.getEventType().equals(KeyEvent.KEY_RELEASED)) {
                        final Clipboard clipboard =
                            Clipboard.getSystemClipboard();
                        if (clipboard.hasString()) {
                            String command = clipboard.getString();
                            if (command.length() > 0) {
                               clear();
                                setText(command);
                                positionCaret(command.length());
                            }
                        }

                    }
                    return null;
                } else {
                    return dispatcher.dispatchEvent(e, tail);
                }
            } else {
                return dispatcher.dispatchEvent(e, tail);
            }
        }

        private final JsShell shell;
        private final CommandBarEventDispatcher dispatcher;
        LinkedList<String> commands = new LinkedList<>();
        int currentCommandIndex = -1;
    }

    /**
     * The log list: Ctrl/Meta+C copies the selected rows, Ctrl/Meta+A selects all and Alt+A clears
     * the selection; other keys go to the default ListView dispatcher.
     */
    private class ConsoleView<T> extends ListView<T> {
        ConsoleView() {
            // As with the command bar, the wrapper is created before setEventDispatcher so it
            // captures the default dispatcher.
            dispatcher = new ConsoleEventDispatcher();
            setEventDispatcher(dispatcher);
        }

        private class ConsoleEventDispatcher implements EventDispatcher {
            private final EventDispatcher dispatcher;

            ConsoleEventDispatcher() {
                dispatcher = getEventDispatcher();
            }

            public Event dispatchEvent(Event event, EventDispatchChain tail) {
                if (event instanceof KeyEvent) {
                    return dispatchKeyEvent((KeyEvent) event, dispatcher, tail);
                } else {
                    return dispatcher.dispatchEvent(event, tail);
                }
            }
        }

        private Event dispatchKeyEvent(KeyEvent e, EventDispatcher dispatcher, EventDispatchChain tail) {
            final KeyCode code = e.getCode();
            if (code == KeyCode.C) {
                if ( e.isControlDown() || e.isMetaDown()) {
                    if (e.getEventType().equals(KeyEvent.KEY_RELEASED)) {
                        // Rows are copied in the selection model's order without their tags, each
                        // followed by a newline, e.g. "OUT a" and "ERR b" become "a\nb\n"; an
                        // empty selection puts an empty string on the clipboard.
                        ObservableList<String> selection = consoleView.getSelectionModel().getSelectedItems();
                        String toClipboard = "";

                        for( String s: selection ) {
                            toClipboard += rawValue(s) + "\n";
                        }

                        final Clipboard clipboard =
                            Clipboard.getSystemClipboard();
                        clipboard.setContent(Collections.singletonMap(DataFormat.PLAIN_TEXT, (Object) toClipboard));
                    }
                    return null;
                } else {
                    return dispatcher.dispatchEvent(e, tail);
                }
            } else if (code == KeyCode.A) {
                if (e.isControlDown() || e.isMetaDown() ) {
                    if (e.getEventType().equals(KeyEvent.KEY_RELEASED)) {
                        consoleView.getSelectionModel().clearSelection();
                        consoleView.getSelectionModel().selectAll();
                    }
                    return null;
                } else if( e.isAltDown() ) {
                    if (e.getEventType().equals(KeyEvent.KEY_RELEASED)) {
                        consoleView.getSelectionModel().clearSelection();
                    }
                    return null;
                } else {
                    return dispatcher.dispatchEvent(e, tail);
                }
            } else {
                return dispatcher.dispatchEvent(e, tail);
            }
        }

        private final ConsoleEventDispatcher dispatcher;
    }

    /**
     * Buffers bytes written through its PrintStream until flush, then turns the buffer into tagged
     * rows; one instance exists per stream, and prefix "OUT" routes the echo to stdout while any
     * other prefix routes it to stderr.
     */
    private class ConsoleOutputStream extends ByteArrayOutputStream {

        String prefix = "";

        ConsoleOutputStream(String prefix) {
            this.prefix = prefix;
            lineSeparator = System.getProperty("line.separator");
        }

        @Override
        public void flush() throws IOException {
            try {
                String record;
                // Reading and resetting under the stream's own lock keeps writes from other
                // threads out of the gap between the two steps, so no bytes are lost or shown
                // twice.
                synchronized (this) {
                    record = this.toString();
                    super.reset();
                }

                // A flush of nothing, or of a bare line separator, adds no row.
                if (record.length() == 0 || record.equals(lineSeparator)) {
                    // avoid empty records
                    return;
                }

                // Text without "\n" becomes one row; otherwise it is split on "\n", and
                // StringTokenizer drops empty tokens, so "a\n\nb" gives only the rows "OUT a" and
                // "OUT b".
                if (record.indexOf("\n") == -1) {
                    if (prefix.equals(OUT)) {
                        stdout.println(record);
                    } else {
                        stderr.println(record);
                    }
                    writeText(prefix + " " + record);
                } else {
                   StringTokenizer st = new StringTokenizer(record, "\n");
                   while (st.hasMoreTokens()) {
                       String tok = st.nextToken();
                       if (prefix.equals(OUT)) {
                           stdout.println(tok);
                       } else {
                           stderr.println(tok);
                       }
                       writeText(prefix + " " + tok);
                   }
                }
            } catch (Throwable t) {
                // Any failure, including one from the echo or writeText, is printed to the saved
                // stderr instead of being thrown back to the writer.
                t.printStackTrace(stderr);
            }
        }

        private String lineSeparator;
    }

    private static int MAX_NUM_OF_TEXT_ROWS = 1000;
    /**
     * Tags stored at the start of each row; rawValue relies on each being three characters
     * followed by a space.
     */
    private static String OUT = "OUT";
    private static String ERR = "ERR";
    private final ConsoleView<String> consoleView;
    /**
     * Shared by writeText and the view; it is only changed inside runLater tasks, on the FX
     * thread.
     */
    private ObservableList<String> text = FXCollections.observableArrayList();
    private final TextField barBox;
    /**
     * The process streams from before the constructor replaced them; the echo and error reporting
     * in ConsoleOutputStream write here.
     */
    final PrintStream stdout;
    final PrintStream stderr;
}
