package com.oracle.javafx.authoring.controls.messages;

import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.Project;
import com.oracle.javafx.authoring.util.Utils;

import java.util.List;

import javafx.animation.FadeTransition;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.beans.value.WeakChangeListener;
import javafx.collections.ListChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.ImageViewBuilder;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.util.Duration;

/**
 * UI Control showing custom information related to the current project.  The default implementation
 * only shows warnings but it could display any kind of information.  Its primary purpose is to display
 * messages that are not related to any view or related to any explicit actions performed by the user.  In such
 * case, the framework will likely fail silently so it a good thing to display a message.  The messages might also
 * come from a background operation such as a compilation in background that fails.
 */
public final class MessagesIndicator extends Button {
  /**
   * Single reused banner that flashes the latest message beside the indicator; only one can be on
   * screen at a time.
   */
  private class TransientMessage extends GridPane {
    private final ImageView warningView = new ImageView(warning);
    private Label messageLabel = new Label();

    private TransientMessage() {
      getStyleClass().add("transient-message");
      GridPane.setHgrow(warningView, Priority.NEVER);
      GridPane.setHgrow(messageLabel, Priority.ALWAYS);
      addColumn(0, warningView);
      addColumn(1, messageLabel);
    }

    /**
     * Moves the banner into the right container, fades it out after 2 s over 1 s, then detaches
     * it. Info messages go to the info container only while the indicator button is hidden;
     * otherwise every message uses the warning container.
     */
    private void animate(final Project.Message msg) {
      List<String> styleclasses = getStyleClass();
      styleclasses.remove("transient-message-info");
      Pane owner = warningContainer;

      // Detach from both containers first, since a previous animation may still be running and the
      // node cannot have two parents.
      warningContainer.getChildren().remove(this);
      infoContainer.getChildren().remove(this);

      if (msg instanceof Project.InfoMessage) {
        styleclasses.add("transient-message-info");
        if (!isShown()) {
          owner = infoContainer;
        }
      }

      // Info messages show text only; the warning icon is re-added for any other kind.
      if (msg instanceof Project.InfoMessage) {
        getChildren().remove(warningView);
      } else if (!getChildren().contains(warningView)) {
        getChildren().add(warningView);
      }

      // Reset opacity because an interrupted fade may have left the node partly transparent.
      setOpacity(1.0);
      owner.getChildren().add(this);
      FadeTransition ft = new FadeTransition(Duration.millis(1000.0), this);
      messageLabel.setText(msg.getMessage());
      ft.setFromValue(1.0);
      ft.setToValue(0);
      ft.setDelay(Duration.millis(2000.0));
      // The handler removes the banner from the container it was added to, even if a later call
      // moved it elsewhere.
      final Pane finalOwner = owner;
      ft.setOnFinished(new EventHandler<ActionEvent>() {
        @Override
        public void handle(ActionEvent event) {
          finalOwner.getChildren().remove(TransientMessage.this);
        }
      });
      ft.play();
    }
  }

  private final TransientMessage transientMessage = new TransientMessage();
  private final MessagesList msgList;
  private final Pane warningContainer;
  private final Pane infoContainer;
  private Project project;

  /**
   * Create the messages widget.
   * @param frame the frame required to keep track of the area where we should display the messages popup.
   * @param warningContainer the warning message container.
   * @param infoContainer the info message container.
   */
  public MessagesIndicator(Frame frame, Pane warningContainer, Pane infoContainer) {
    assert frame != null;
    assert warningContainer != null;
    assert infoContainer != null;

    this.warningContainer = warningContainer;
    this.infoContainer = infoContainer;
    msgList = new MessagesList();
    // The weak wrapper lets the frame drop this listener once the indicator is collected; the
    // strong reference in the field keeps it alive until then.
    frame.titleHeightProperty().addListener(new WeakChangeListener(titleHeightListener));
    frame.projectProperty().addListener(new ChangeListener<Project>() {
      @Override
      public void changed(ObservableValue<? extends Project> observable, Project old, Project newValue) {
        initProject(old, newValue);
      }
    });
    initProject(null, frame.getProject());

    setMinWidth(-1.0);
    setGraphic(ImageViewBuilder.create().image(warning).build());
    getStyleClass().add("messages-button-indicator");
    setGraphicTextGap(0.0);
    setOnAction(new EventHandler<ActionEvent>() {
      @Override
      public void handle(ActionEvent event) {
        showList();
      }
    });
  }

  /**
   * The project must be non-null, as it is dereferenced without a check; existing messages are
   * flashed at once.
   */
  private void initProject(Project oldProject, Project newProject) {
    if (oldProject != null) {
      oldProject.messagesProperty().removeListener(messagesListener);
    }
    project = newProject;
    if (!project.getMessages().isEmpty()) {
      printMessages(newProject.getMessages());
    }
    project.messagesProperty().addListener(messagesListener);
    updateCounter();
  }

  /**
   * Detaches from the current project so it stops driving this control.
   */
  public void clear() {
    assert project != null;
    project.messagesProperty().removeListener(messagesListener);
  }

  private final ChangeListener<Number> titleHeightListener = new ChangeListener<Number>() {
    @Override
    public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
      // The button is kept 2 px shorter than the title bar and the banner label 1 px shorter, e.g.
      // a title of 30 gives 28 and 29.
      double value = newValue.doubleValue() - 1.0;
      setMaxHeight(value - 1.0);
      setPrefHeight(value - 1.0);
      setMinHeight(value - 1.0);
      transientMessage.messageLabel.setMaxHeight(value);
      transientMessage.messageLabel.setPrefHeight(value);
      transientMessage.messageLabel.setMinHeight(value);
    }
  };

  /**
   * The counter and list count only non-info messages, but the banner is driven by every added
   * message, including info ones.
   */
  private final ListChangeListener<Project.Message> messagesListener
          = new ListChangeListener<Project.Message>() {
    @Override @SuppressWarnings("unchecked")
    public void onChanged(Change<? extends Project.Message> change) {
      updateCounter();

      List<Project.Message> filtered = filterMessages();

      if (filtered.isEmpty()) {
        // If there is no more message we close
        // automatically the window
        msgList.hide();
      }

      while (change.next()) {
        if (change.wasAdded()) {
          List<? extends Project.Message> added = change.getAddedSubList();
          if ((added != null) && !added.isEmpty()) {
            // While the popup is open, additions refresh it instead of flashing a banner.
            if (!msgList.isShowing()) {
              printMessages(added);
            } else {
              msgList.refresh(filtered);
            }
          }
        } else if (change.wasRemoved()) {
          msgList.refresh(filtered);
        }
      }
    }
  };

  private static final Image warning = Utils.getImage(Frame.class, "images/ui/warning.png");

  /**
   * The button hides itself when no non-info message remains, which also sends info banners to the
   * info container.
   */
  private void updateCounter() {
    int size = filterMessages().size();
    setText("" + size);
    if (size == 0) {
      setVisible(false);
    } else {
      setVisible(true);
    }
  }

  /**
   * Until the container is in the scene graph, printing is deferred to its first non-null parent.
   * A listener is added on each deferred call and never removed.
   */
  private void printMessages(final List<? extends Project.Message> messages) {
    if (warningContainer.getParent() == null) {
      warningContainer.parentProperty().addListener(new ChangeListener<Parent>() {
        @Override
        public void changed(ObservableValue<? extends Parent> observable, Parent oldParent, Parent newParent) {
          if (newParent != null) {
            doPrintMessages(messages);
          }
        }
      });
    } else {
      doPrintMessages(messages);
    }
  }

  private void showList() {
    if (warningContainer.getParent() == null) {
      warningContainer.parentProperty().addListener(new ChangeListener<Parent>() {
        @Override
        public void changed(ObservableValue<? extends Parent> observable, Parent oldParent, Parent newParent) {
          if (newParent != null) {
            doShowList();
          }
        }
      });
    } else {
      doShowList();
    }
  }

  /**
   * Width comes from scene coordinates, so without a scene the popup is shown a frame later.
   */
  private void doShowList() {
    if (warningContainer.getScene() == null) {
      // The container requires a layout setup to be able to get a width so
      // we need to postpone the calculation until the scene is set.
      Utils.doNextFrame(new Runnable() {
        public void run() {
          double width = getMessagesPopupWidth();
          msgList.show(width, warningContainer, filterMessages());
        }
      });
    } else {
      double width = getMessagesPopupWidth();
      msgList.show(width, warningContainer, filterMessages());
    }
  }

  private List<Project.Message> filterMessages() {
    List<Project.Message> lst = Utils.newList();
    for (Project.Message msg : project.getMessages()) {
      if (!(msg instanceof Project.InfoMessage)) {
        lst.add(msg);
      }
    }
    return lst;
  }

  /**
   * Depending on the size of the project panel we might decide to display
   * the animation in a different place, need to check and update the behaviour
   * accordingly.
   *
   * @return true if the messages widget is visible.
   */
  private boolean isShown() {
    return this.isVisible();
  }

  /**
   * The popup spans from the info container's left edge to the button's right edge, less 5 px;
   * e.g. 100 to 400 gives 295.
   */
  private double getMessagesPopupWidth() {
    Bounds boundsButton = localToScene(getBoundsInLocal());
    Bounds boundsParent = infoContainer.localToScene(infoContainer.getBoundsInLocal());
    return boundsButton.getMaxX() - boundsParent.getMinX() - 5;
  }

  private long lastReceivedMessage = 0L;
  private void doPrintMessages(List<? extends Project.Message> messages) {
    // If we do not have any message to print we just leave
    if (messages.isEmpty()) return;

    // When we get messages that are really close to one another we will show
    // the custom popup window directly rather than just putting the messages
    // one above each others
    long now = System.currentTimeMillis();

    boolean showList = false;
    // A second batch within 250 ms of the previous one opens the full list instead of relying only
    // on the banner.
    if (now - lastReceivedMessage < 250) {
      showList = true;
    }

    lastReceivedMessage = now;

    for (Project.Message msg : messages) {
      if (msg instanceof Project.ThrowableMessage) {
        Utils.println(msg.getMessage(), ((Project.ThrowableMessage) msg).getThrowable());
      }
    }

    if (messages.size() > 1 || showList) {
      showList();
    }

    // Only the first message of a batch is flashed.
    Project.Message msg = messages.get(0);
    transientMessage.animate(msg);
  }
}
