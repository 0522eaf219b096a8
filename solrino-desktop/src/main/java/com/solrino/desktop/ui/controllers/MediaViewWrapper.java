/*
 * Hosts one audio viewer loaded from FXML and moves its single view pane between a tab in the
 * shared tab pane and its own window; the tab and stage fields record which host is in use. open
 * must be called first: it loads the viewer, wires the toggle and playback handlers and a key
 * filter, adds a tab and a Window-menu radio item, and loads the media model. close undoes all of
 * this and notifies the close handlers. A shared key handler maps Enter, Space and the bracket
 * keys to playback commands and forwards Up/Down to a table.
 */
package com.solrino.desktop.ui.controllers;

import com.solrino.desktop.SolrinoAppSettings;
import com.solrino.desktop.jpa.LDAudioclip;
import com.solrino.desktop.models.ILibSource;
import com.solrino.desktop.models.MediaModel;
import com.solrino.desktop.ui.helpers.IAudioContainerPinToggledEventHandler;
import com.solrino.desktop.ui.helpers.KeyCombinations;
import com.solrino.desktop.ui.helpers.NodeUtils;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Menu;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

/**
 * Audio viewer container including UI nodes
 */
public class MediaViewWrapper {
  /**
   * Set by addTab from the full filename and reused as the window title when the viewer is popped
   * out.
   */
  private String title;
  private final Parent rootParent;
  private final TabPane tabPane;
  private final Menu windowMenu;
  private final ToggleGroup toggleGroup;
  private Pane viewPane;
  private AudioViewerController viewer;
  private Stage stage;
  private Tab tab;
  private ToggleButton pinButton;
  private RadioMenuItem menuItem;
  private ILibSource libSource;
  private LDAudioclip audioclip;
  private MediaModel model;
  /**
   * The same instance serves as a filter on the view pane and as the key handler of a popped-out
   * window's scene.
   */
  private final EventHandler<KeyEvent> keyHandler = new KeyEventHandler();
  /**
   * Because these are sets, adding the same handler twice registers it once, and the order of
   * notification is not defined.
   */
  private final Set<EventHandler<Event>> closeHandlers = new HashSet<>();
  private final Set<EventHandler<Event>> playbackHandlers = new HashSet<>();
  /**
   * This stays null until setPinToggledHandler runs, and the pin listener calls it without a
   * check, so it must be set before any pin toggle.
   */
  private IAudioContainerPinToggledEventHandler pinToggledHandler = null;

  /**
   * The constructor only stores the shared UI; nothing is usable until open runs.
   */
  public MediaViewWrapper(TabPane tabPane, Menu windowMenu, ToggleGroup toggleGroup, Parent rootParent) {
    this.tabPane = tabPane;
    this.windowMenu = windowMenu;
    this.toggleGroup = toggleGroup;
    this.rootParent = rootParent;
  }

  public void open(ILibSource libSource, LDAudioclip audioclip, boolean autoplay) throws IOException {
    this.libSource = libSource;
    this.audioclip = audioclip;

    FXMLLoader loader = new FXMLLoader(getClass().getResource("/ui/fxml/audio_viewer.fxml"));
    loader.setResources(SolrinoAppSettings.getInstance().getResourceBundle());
    this.viewPane = loader.load();
    this.viewer = loader.getController();
    this.viewer.setToggleViewHandler(event -> {
      // Switch places with the stage and the tab
      if (isDocked()) {
        // A docked viewer pops out only if the tab pane has the "docked" style class or holds more
        // than one tab; otherwise the toggle does nothing.
        if (this.tabPane.getStyleClass().contains("docked") || this.tabPane.getTabs().size() > 1) {
          // Move the viewPane from tab to stage
          ((Pane) this.tab.getContent()).getChildren().remove(this.viewPane);
          this.tabPane.getTabs().remove(this.tab);
          this.tab = null;

          openWindow();
        }
      } else if (isWindowed()) {
        // Move the viewPane from stage to tab
        ((Pane) this.stage.getScene().getRoot()).getChildren().remove(this.viewPane);
        // Calling Stage.close directly does not fire onCloseRequest, so moving back to a tab does
        // not dispose the viewer.
        this.stage.close();
        this.stage = null;

        addTab();
      }
    });
    this.viewer.setPlaybackHandler(event -> {
      // The wrapper is the event source, so playback handlers can tell which viewer played.
      Event playbackEvent = new Event(MediaViewWrapper.this, null, EventType.ROOT);
      this.playbackHandlers.forEach(handler -> handler.handle(playbackEvent));
    });
    // As a filter, it sees key presses before the controls inside the view pane.
    this.viewPane.addEventFilter(KeyEvent.KEY_PRESSED, this.keyHandler);

    // Add a tab for the viewer
    addTab();

    // Add to window menu
    String menuLabel;
    // Long base names are cut to 20 characters plus "..."; for example, a 25-character name
    // becomes a 23-character label.
    if (audioclip.getBaseFilename().length() > 20) {
      menuLabel = audioclip.getBaseFilename().substring(0, 20) + "...";
    } else {
      menuLabel = audioclip.getBaseFilename();
    }
    this.menuItem = new RadioMenuItem(menuLabel);
    // The shared toggle group makes selecting this item deselect every other viewer's item.
    this.menuItem.setToggleGroup(this.toggleGroup);
    this.menuItem.setOnAction(event -> selectTab());
    this.menuItem.setSelected(true);
    this.windowMenu.getItems().add(menuItem);

    this.model = new MediaModel(libSource, audioclip);
    this.viewer.loadMedia(this.model, autoplay);
    // The viewer is registered as a listener only after its media is loaded; close removes it
    // first.
    libSource.addAudioclipChangedListener(this.viewer);
  }

  public ILibSource getLibSource() {
    return libSource;
  }

  public LDAudioclip getAudioclip() {
    return audioclip;
  }

  private void addTab() {
    // The tab and window use the full filename, while the menu label uses the base filename.
    this.title = this.audioclip.getFilename();
    this.tab = new Tab(this.title);
    this.tab.setTooltip(new Tooltip(this.audioclip.getFilename()));
    this.tab.setContent(this.viewPane);
    // Closing the tab runs the full close, which also removes the tab.
    this.tab.setOnCloseRequest(event -> {
      this.close();
    });

    // A new, unselected pin button is made on each addTab, so a viewer that is popped out and
    // docked again comes back unpinned.
    this.pinButton = new ToggleButton();
    this.pinButton.getStyleClass().add("pinTabButton");
    this.tab.setGraphic(this.pinButton);
    this.pinButton.selectedProperty().addListener((o, oldValue, newValue) -> {
      this.pinToggledHandler.onPinToggled(this, newValue);
    });
    this.tabPane.getTabs().add(this.tab);

    // Ensure focused
    selectTab();
  }

  private void openWindow() {
    this.stage = new Stage();
    this.stage.setTitle(this.title);
    BorderPane pane = new BorderPane(this.viewPane);
    Scene scene = new Scene(pane);
    scene.setOnKeyPressed(keyHandler);
    // The window is 20 px larger than the view's current size in each direction; for example, a
    // 600x400 view gives a 620x420 window.
    this.stage.setWidth(this.viewPane.getWidth() + 20);
    this.stage.setHeight(this.viewPane.getHeight() + 20);
    this.stage.setScene(scene);
    // Closing the window closes the viewer: its player is disposed and its Window-menu entry removed.
    this.stage.setOnCloseRequest(event -> close());
    this.stage.show();
    // Centering after show lets the stage use its final size.
    this.stage.centerOnScreen();
  }

  /**
   * Handler invoked when audio viewer gets closed.
   * @param handler
   */
  public void addCloseHandler(EventHandler<Event> handler) {
    this.closeHandlers.add(handler);
  }

  /**
   * Handler invoked when the viewer reports playback.
   * @param handler
   */
  public void addPlaybackHandler(EventHandler<Event> handler) {
    this.playbackHandlers.add(handler);
  }

  public AudioViewerController getViewer() {
    return this.viewer;
  }

  /**
   * Selects the tab this audio viewer wraps and makes it visible; a popped-out viewer's window is
   * brought to the front instead.
   */
  public void selectTab() {
    // A popped-out viewer is brought forward instead, since it has no tab.
    if (this.stage != null) {
      this.stage.toFront();
    } else {
      this.tab.getTabPane().getSelectionModel().select(this.tab);
    }
  }

  public boolean isDocked() {
    return this.tab != null;
  }

  public boolean isWindowed() {
    return this.stage != null;
  }

  public Tab getTab() {
    return this.tab;
  }

  public void togglePin() {
    this.pinButton.setSelected(!isPinned());
  }

  public boolean isPinned() {
    return this.pinButton.isSelected();
  }

  /**
   * Close down this audio viewer and all associated UI elements. This also notifies all close handlers.
   */
  public void close() {
    try {
      // Remove as listener
      this.libSource.removeAudioclipChangedListener(this.viewer);

      // This runs while the viewer is still alive, so onHidden reaches it before dispose.
      deactivate();
  
      // Dispose controller
      this.viewer.dispose();

      // Remove tab
      this.tabPane.getTabs().remove(this.tab);

      // Close window
      if (this.stage != null) {
        // Calling Stage.close directly does not fire the stage's close request, so close is not
        // re-entered.
        this.stage.close();
      }

      // Remove menu item
      this.windowMenu.getItems().remove(this.menuItem);
  
      // Notify handlers
      Event event = new Event(this, null, EventType.ROOT);
      for (EventHandler<Event> handler : this.closeHandlers) {
        handler.handle(event);
      }
    } catch (Exception ex) {
      // Any exception skips the remaining steps, including notifying close handlers, and is only
      // printed.
      ex.printStackTrace();;
    }
  }

  public void setPinToggledHandler(IAudioContainerPinToggledEventHandler handler) {
    this.pinToggledHandler = handler;
  }

  public EventHandler<KeyEvent> getKeyHandler() {
    return this.keyHandler;
  }

  public void activate() {
    // activate and deactivate keep the menu selection in step with the viewer's shown or hidden
    // state.
    this.menuItem.setSelected(true);
    this.viewer.onShown();
  }

  public void deactivate() {
    this.menuItem.setSelected(false);
    this.viewer.onHidden();
  }

  private class KeyEventHandler implements EventHandler<KeyEvent> {
    private final KeyCombinations keyCombinations = KeyCombinations.getInstance();

    public void processKey(KeyEvent event) {
      // The handler can be attached elsewhere through getKeyHandler, so non-press events are
      // ignored here.
      if (!KeyEvent.KEY_PRESSED.equals(event.getEventType()))
        return;

      // Filter if this is a docked controller and the tab is not selected
      if (isDocked() && !tab.equals(tabPane.getSelectionModel().getSelectedItem())) {
        // All docked viewers share one tab pane, so a viewer whose tab is not selected ignores
        // keys.
        return;
      }

      // Let text input controls handle this themselves
      Node focusNode = viewPane.getScene().focusOwnerProperty().get();
      // Typing in a text field must not trigger playback shortcuts.
      if ((focusNode instanceof TextInputControl)) {
        // Quick escape
        return;
      }

      // Manual dispatching
      TableView tableView;
      // Events already handled by a control are left alone.
      if (event.isConsumed()) {
        return;
      } else if (this.keyCombinations.isEnter(event)) {
        viewer.playOrStop();
        event.consume();
      } else if (this.keyCombinations.isSpace(event)) {
        viewer.togglePlayPause();
        event.consume();
      } else if (this.keyCombinations.isOpenBracket(event)) {
        viewer.setStartAnchor();
        event.consume();
      } else if (this.keyCombinations.isCloseBracket(event)) {
        viewer.setStopAnchor();
        event.consume();
      } else if (KeyCode.DOWN.equals(event.getCode()) || KeyCode.UP.equals(event.getCode())) {
        // Prevent relocating main tab if the source is a table cell
        tableView = NodeUtils.findAncestor(focusNode, TableView.class);
        // Up/Down pressed while focus or the event target is inside a table are left to that
        // table.
        if (tableView != null) {
          return;
        }

        if (event.getTarget() instanceof Node) {
          Node node = (Node) event.getTarget();
          if (node instanceof TableView) {
            tableView = (TableView) node;
          } else {
            tableView = NodeUtils.findAncestor(node, TableView.class);
          }

          if (tableView != null) {
            return;
          }
        }

        if (NodeUtils.isDescendant(tabPane, focusNode) || tabPane == focusNode) {
          KeyEvent keyEvent = event.copyFor(event.getSource(), tableView);
          // When focus is in the tab pane, the key is re-fired on the first node matching
          // .table-view found in the scene.
          Node node = tabPane.getScene().lookup(".table-view");
          if (node != null) {
            node.fireEvent(keyEvent);
          }
        }
      }
    }

    @Override
    public void handle(KeyEvent event) {
      // Every key event the handler receives goes through processKey.
      processKey(event);
    }
  }
}
