/*
 * Round-trips every library item, effects included, through the designer's insert path and FXML
 * save and load. For each item, roundTrip picks a target in BASE from the transferable's MIME type
 * and inserts inside a transaction. It then saves with SaveFxml, reads that file back with
 * LoadFxml, compares the inserted and loaded objects' class and simple writable properties, and
 * checks that a second save gives the same text. All items run in one FX call and are undone after
 * each one, and failures are gathered into one string so that every failing item is reported.
 */
package com.oracle.javafx.authoring.persist;

import static com.oracle.javafx.authoring.Program.fx;
import static org.junit.jupiter.api.Assertions.*;

import com.oracle.javafx.authoring.DesignerTool;
import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.Program;
import com.oracle.javafx.authoring.Project;
import com.oracle.javafx.authoring.controls.Transferable;
import com.oracle.javafx.authoring.dictionary.relation.ComponentPath;
import com.oracle.javafx.authoring.dictionary.relation.ComponentReference;
import com.oracle.javafx.authoring.library.LibraryCategory;
import com.oracle.javafx.authoring.library.LibraryItem;
import com.oracle.javafx.authoring.model.transactions.Transaction;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.util.IoUtilities;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javafx.css.StyleOrigin;
import javafx.css.StyleableProperty;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.MenuBar;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Paint;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Every item of the library, inserted as the Insert menu does, saves with SaveFxml, opens again with LoadFxml as a
 * project does and saves again to the same FXML, keeping the inserted object's kind and its set properties.
 */
class LibraryRoundTripTest {

    /** Targets for the items that need one: a control (effects, popups), a menu, a table and a tab pane. */
    private static final String BASE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<?import javafx.scene.control.*?>\n<?import javafx.scene.layout.*?>\n"
            + "<AnchorPane prefHeight=\"400.0\" prefWidth=\"600.0\" xmlns:fx=\"http://javafx.com/fxml\">\n"
            + "  <children>\n    <Button text=\"Target\" />\n"
            + "    <MenuBar>\n      <menus>\n        <Menu text=\"Menu\" />\n      </menus>\n    </MenuBar>\n"
            + "    <TableView />\n    <TabPane />\n  </children>\n</AnchorPane>\n";

    /**
     * JUnit supplies this directory, and each item overwrites Saved.fxml in it.
     */
    @TempDir
    File dir;

    @Test
    void everyLibraryItemSavesOpensAndSavesAgainTheSame() throws Exception {
        File base = new File(dir, "Base.fxml");
        IoUtilities.saveUTF8(base, BASE);
        Frame first = Program.start();
        assertTrue(fx(() -> DesignerTool.loadFXMLLayout(first, base)));
        Program.settle();
        // The frame is looked up through the project opened for base, not taken as the one
        // Program.start answered.
        Frame frame = fx(() -> Frame.get(Project.findFor(base)));
        // The category list is copied, so adding EFFECTS leaves the shared list unchanged.
        List<LibraryCategory> categories = new ArrayList<>(LibraryCategory.CATEGORIES);
        categories.add(LibraryCategory.EFFECTS);
        // All in one FX call: the insert lays the node out itself, and letting the frame redraw between the
        // items would take half a second each. Undo takes the document back to BASE after each item.
        String failures = fx(() -> {
            StringBuilder all = new StringBuilder();
            for (LibraryCategory category : categories) {
                for (LibraryItem item : category.getItems()) {
                    String failure;
                    try {
                        // Any Throwable becomes this item's failure text, so one bad item does not
                        // stop the loop over the rest.
                        failure = roundTrip(frame, item);
                    } catch (Throwable t) {
                        t.printStackTrace();
                        failure = t.toString();
                    }
                    // Undo runs until the history is empty, even after a failure, so the next item
                    // starts again from BASE.
                    while (frame.getProject().getUndoHistory().canUndo()) {
                        frame.getProject().getUndoHistory().undo();
                    }
                    if (failure != null) {
                        all.append('\n').append(category.getDisplayName()).append('/')
                                .append(item.getDisplayName()).append(": ").append(failure);
                    }
                }
            }
            return all.toString();
        });
        // An empty string means no item failed. Otherwise each line reads "Category/Item: reason".
        assertEquals("", failures);
        assertEquals(List.of(), Program.errors);
    }

    /** Inserts the item where the program would take it, then answers what went wrong, or null. */
    private String roundTrip(Frame frame, LibraryItem item) throws Exception {
        Project project = frame.getProject();
        Pane root = (Pane) project.getScreenData().getRootElement().getNode();
        Transferable trans = item.createTransferable(project);
        String mime = (String) trans.getMimeType();
        ComponentPath rootPath = project.getRootPath();
        // The child indices follow BASE: 0 Button, 1 MenuBar, 2 TableView, 3 TabPane. The menu
        // path goes through the bar to its first Menu.
        ComponentPath button = rootPath.append(root.getChildren().get(0));
        ComponentPath menu = rootPath.append(root.getChildren().get(1)).append(((MenuBar) root.getChildren().get(1)).getMenus().get(0));
        // Effects, tooltips and context menus target the Button. Tabs target the TabPane, table
        // columns the TableView, and menus and menu items the Menu. Anything else goes into the
        // root pane.
        switch (mime) {
            case "application/fx-effect": case "application/fx-tooltip": case "application/fx-context-menu":
                project.getSelection().select(button);
                break;
            case "application/fx-tab":
                project.getSelection().select(rootPath.append(root.getChildren().get(3)), new ComponentReference[0]);
                break;
            case "application/fx-table-column":
                project.getSelection().select(rootPath.append(root.getChildren().get(2)), new ComponentReference[0]);
                break;
            case "application/fx-menu-item": case "application/fx-menu":
                project.getSelection().select(menu, new ComponentReference[0]);
                break;
            default:
                project.getSelection().select(rootPath);
        }
        if (!frame.getStageView().getSelection().canInsertTransferable(trans)) {
            return "refused";
        }
        // The transaction wraps the insert so the undo loop can take it back. It is closed before
        // the result is inspected.
        Transaction t = project.getTransactionManager().create("transaction.add.element");
        frame.getStageView().getSelection().insertTransferable(trans, t);
        t.close();
        // For a root-level item, the new node is expected as the fifth child, after BASE's four.
        Object inserted = inserted(root, mime);
        if (inserted == null) {
            return "nothing inserted";
        }
        File file = new File(dir, "Saved.fxml");
        String text = new SaveFxml(project, project.getScreenData().getRootElement(), file).save();
        IoUtilities.saveUTF8(file, text);
        // The saved file is loaded without a project, in STATIC edit mode, the same way a project
        // opens it.
        Element reopened = new LoadFxml(FXMLDocument.of(file), Project.EditMode.STATIC).loadScreenData().getRootElement();
        Object loaded = inserted((Pane) reopened.getNode(), mime);
        // The reopened tree is saved a second time with no project, and the text is compared with
        // the first save at the end.
        String again = new SaveFxml(null, reopened, file).save();
        // The classes must match exactly, so a subclass or superclass coming back counts as a
        // failure.
        if (loaded == null || loaded.getClass() != inserted.getClass()) {
            return "came back as " + loaded + "\n" + text;
        }
        // The first call fills styled, and the second call adds to it and removes all of it from
        // actual. A property styled on the inserted object is therefore left out of both maps.
        Set<String> styled = new HashSet<>();
        Map<String, Object> expected = properties(inserted, styled);
        Map<String, Object> actual = properties(loaded, styled);
        if (!expected.equals(actual)) {
            // This keeps only the expected entries that are missing or different. For example,
            // expected {Text=A, Visible=true} against actual {Text=A, Visible=false} reports
            // "properties lost {Visible=true} came back [Visible=false]".
            expected.entrySet().removeAll(actual.entrySet());
            return "properties lost " + expected + " came back " + actual.keySet().stream()
                    .filter(expected::containsKey).map(k -> k + "=" + actual.get(k)).toList() + "\n" + text;
        }
        // null means the item passed every check.
        return text.equals(again) ? null : "saved again differently:\n" + text + "---\n" + again;
    }

    /**
     * Each kind is looked for where its target keeps it, taking the last element of a list target.
     */
    private static Object inserted(Pane root, String mime) {
        List<Node> children = root.getChildren();
        Button button = (Button) children.get(0);
        switch (mime) {
            case "application/fx-effect": return button.getEffect();
            case "application/fx-tooltip": return button.getTooltip();
            case "application/fx-context-menu": return button.getContextMenu();
            case "application/fx-tab": return last(((TabPane) children.get(3)).getTabs());
            case "application/fx-table-column": return last(((TableView<?>) children.get(2)).getColumns());
            case "application/fx-menu-item": case "application/fx-menu":
                return last(((MenuBar) children.get(1)).getMenus().get(0).getItems());
            // The answer is null while the root still has only BASE's four children.
            default: return children.size() > 4 ? children.get(4) : null;
        }
    }

    private static Object last(List<?> list) {
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    /** The values of the object's writable properties of simple types, but those set by a style sheet. */
    private static Map<String, Object> properties(Object o, Set<String> styled) throws Exception {
        // A TreeMap sorts the property names, so failure messages list them in a stable order.
        Map<String, Object> values = new TreeMap<>();
        for (Method m : o.getClass().getMethods()) {
            String n = m.getName();
            // Only public, parameterless instance getters with a get or is prefix are read. For
            // example, getClass gives "Class", which is not a simple type, so it is skipped.
            if (m.getParameterCount() == 0 && !Modifier.isStatic(m.getModifiers()) && (n.startsWith("get") || n.startsWith("is"))) {
                Class<?> type = m.getReturnType();
                // For example, "isVisible" gives "Visible" and "getText" gives "Text".
                String name = n.substring(n.startsWith("is") ? 2 : 3);
                boolean simple = type.isPrimitive() || type == String.class || type.isEnum() || Paint.class.isAssignableFrom(type)
                        || Number.class.isAssignableFrom(type);
                try {
                    // getMethod throws NoSuchMethodException when no setter takes exactly the
                    // getter's return type, and the catch below skips that property.
                    if (simple && o.getClass().getMethod("set" + name, type) != null) {
                        values.put(name, m.invoke(o)); // before asking for the property, which may make it anew
                        Object p = property(o, name);
                        // A non-null origin other than USER means the value came from CSS (user
                        // agent, author or inline) rather than from the document, so it is not
                        // compared.
                        if (p instanceof StyleableProperty && ((StyleableProperty<?>) p).getStyleOrigin() != null
                                && ((StyleableProperty<?>) p).getStyleOrigin() != StyleOrigin.USER) {
                            styled.add(name);
                        }
                    }
                } catch (NoSuchMethodException readOnly) {
                    // not a set property
                }
            }
        }
        // Every name styled in this call or an earlier one is dropped.
        values.keySet().removeAll(styled);
        return values;
    }

    private static Object property(Object o, String name) {
        try {
            // The name is lower-cased at its first letter, so "Text" becomes "textProperty". Any
            // reflective failure answers null.
            return o.getClass().getMethod(Character.toLowerCase(name.charAt(0)) + name.substring(1) + "Property").invoke(o);
        } catch (ReflectiveOperationException none) {
            return null;
        }
    }
}
