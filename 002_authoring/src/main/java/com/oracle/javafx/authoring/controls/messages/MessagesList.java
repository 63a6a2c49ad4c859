/*
 * Shows project messages in a drop-down popup, one row per message: a wrapping label and an "x"
 * button that acknowledges that message, then a separator. The first call to show builds the
 * layout and wires the popup; every later show or refresh rebuilds all rows from the list it is
 * given. The showing flag is set by show and cleared by the popup's hiding handler, and isShowing
 * reports that flag rather than asking the popup.
 */
package com.oracle.javafx.authoring.controls.messages;

import com.oracle.javafx.authoring.Project;
import com.oracle.javafx.authoring.presenters.valueeditors.DropDownPopup;
import com.oracle.javafx.authoring.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.WindowEvent;

final class MessagesList {
  private final static int HEIGHT = 200;
  private VBox root;
  private ScrollPane sp;
  private final GridPane gp;
  private final DropDownPopup popup;
  private boolean showing;
  private Button clearAll;

  /**
   * The list most recently rendered by doRefresh; the clear-all button acknowledges exactly these
   * messages.
   */
  private List<? extends Project.Message> messages;
  MessagesList() {
    gp = new GridPane();
    // Labels sit in the growing first column, so the button column keeps its natural width.
    ColumnConstraints col1 = new ColumnConstraints();
    col1.setHgrow(Priority.ALWAYS);
    ColumnConstraints col2 = new ColumnConstraints();
    col2.setHgrow(Priority.NEVER);
    gp.getColumnConstraints().add(col1);
    gp.getColumnConstraints().add(col2);
    gp.getStyleClass().add("messages-table");
    popup = new DropDownPopup(48, 35);

    popup.setOnHiding(new EventHandler<WindowEvent>() {
      @Override
      public void handle(WindowEvent event) {
        showing = false;
      }
    });
  }

  boolean isShowing() {
    return showing;
  }

  void refresh(List<? extends Project.Message> messages) {
    // When the list is empty and the popup is closed, doRefresh still runs and empties the grid.
    if (messages.isEmpty() && popup.isShowing()) {
      popup.hide();
    } else {
      doRefresh(messages);
    }
  }

  private void doRefresh(List<? extends Project.Message> messages) {
    this.messages = messages;
    gp.getChildren().clear();
    // Each message uses two grid rows, so three messages fill rows 0 through 5.
    int i = 0;

    for (final Project.Message msg : messages) {
      Label label = new Label(msg.getMessage());
      label.setWrapText(true);

      Button but = new Button("x");
      but.getStyleClass().add("messages-button-acknowledge");
      but.setOnAction(new EventHandler<ActionEvent>() {
        @Override
        public void handle(ActionEvent event) {
          // The row stays visible until the grid is rebuilt by a later refresh or show.
          msg.setAcknowledge(true);
        }
      });

      gp.addRow(i, label, but);
      i++;
      Separator sep = new Separator();
      GridPane.setColumnSpan(sep, 2);
      gp.addRow(i, sep);
      i++;
    }
  }

  void show(double width, Node owner, List<Project.Message> msgList) {
    // The layout is built only once, so the anchor set here comes from the first owner and is
    // reused by later calls.
    if (root == null) {
      root = new VBox(5.0);
      root.setMinHeight(HEIGHT);
      clearAll = new Button(Utils.getI18N().getString("messages.clear.all"));
      clearAll.getStyleClass().add("messages-clear-button");
      sp = new ScrollPane();
      sp.getStyleClass().add("messages-table");
      sp.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
      VBox.setVgrow(sp, Priority.ALWAYS);
      sp.setContent(gp);


      Separator separator = new Separator();
      root.getChildren().addAll(sp, separator, clearAll);


      // The horizontal scroll bar is disabled, so the grid takes the viewport width and the labels
      // wrap within it.
      sp.viewportBoundsProperty().addListener(new ChangeListener<Bounds>() {
        public void changed(ObservableValue<? extends Bounds> observable, Bounds oldValue, Bounds newValue) {
          gp.setPrefWidth(newValue.getWidth());
        }
      });

      root.setAlignment(Pos.TOP_RIGHT);

      popup.setAnchor(owner);
      popup.setContentMaker(new Callable<Node>() {
        public Node call() throws Exception {
          return root;
        }
      }, "messages-background");
    }
    // The handler is replaced on every show but reads the messages field only when clicked.
    clearAll.setOnAction(new EventHandler<ActionEvent>() {
      @Override
      public void handle(ActionEvent event) {
        /*
         * Forcefully close the popup since we know we will be clearing all
         * the messages and then we won't be in a position to refresh
         * the view.
         */
        List<Project.Message> safeIterable = new ArrayList<Project.Message>();
        safeIterable.addAll(MessagesList.this.messages);
        popup.hide();
        for (Project.Message message : safeIterable) {
          // Invalidate the messages.
          message.setAcknowledge(true);
        }
      }
    });
    doRefresh(msgList);
    // Width is applied only when the popup opens; if it is already open, only the rows change.
    if (!showing) {
      showing = true;
      root.setMaxWidth(width);
      root.setPrefWidth(width);
      popup.doShow();
    }
  }

    void hide() {
        popup.hide();
    }
}
