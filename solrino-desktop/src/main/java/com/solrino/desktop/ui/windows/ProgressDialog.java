package com.solrino.desktop.ui.windows;

import com.solrino.desktop.SolrinoAppSettings;
import com.solrino.desktop.ui.controllers.ProgressDialogController;

import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.MenuItem;
import javafx.scene.image.Image;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/** Stage where a progress bar is shown. The progress bar is bound to a <code>Task<T></code> 
 * 	Events raised by the <em>Task</em> may close the dialog--even in case of failure. */
public class ProgressDialog extends Stage implements EventHandler<WorkerStateEvent> {
	private Scene scene;
	private Task task;
	private ProgressDialogController controller;

	/** Option flags. */
	private int flags = 0;

	/** True if a <em>close event</em> must be confirmed. */
	private boolean confirmCloseRequest = false;

	/** If true, the dialog will be closed when either the task is done or failed. */
	private boolean closeWhenDone = false;

	/** If true, the run-in-background button is visible. */
	private boolean showRunInBgButton = false;

	/** If true, the task is started when the dialog is shown. */
	private boolean autoStart = false;

	/** Task's original handler for the succeeded event. */
	private EventHandler onSucceeded;

	/** Task's original handler for the failed event. */
	private EventHandler onFailed;

	/** Task's original handler for the cancelled event. */
	private EventHandler onCancelled;

	/** optional title. */
	private String title;
	
	/** associated to the menu item to show dialog. */
	private MenuItem menuItem;

	/** CTOR requires a parent.
	 * @param parent is the owner.
	 * @throws Exception */
	public ProgressDialog(Stage parent, Task task, int dialogFlags) throws Exception {
		this(parent, task, dialogFlags, "");
	}

	/** CTOR requires a parent.
	 * @param parent is the owner.
	 * @throws Exception */
	public ProgressDialog(Stage parent, Task task, int dialogFlags, String title) throws Exception {
		this.title = title;
		// Order matters here. title must be set before initialize and setTask read it, and
		// initialize loads the controller that setFlags and setTask call.
		initialize(parent);
		setFlags(dialogFlags);
		setTask(task);

		// The task is started only if it is not already running. It runs on a daemon thread so it
		// does not keep the JVM alive on exit.
		this.setOnShown(event -> {
			if (autoStart && this.task != null && !this.task.isRunning()) {

				Thread t = new Thread(this.task);
				t.setDaemon(true);
				t.start();
			}
		});

	}

	/** Sets behavior of the dialog. */
	public final void setFlags(int flags) {
		this.flags = flags;
		confirmCloseRequest = (flags & 4) != 0;
		closeWhenDone = (flags & 1) != 0;
		showRunInBgButton = (flags & 8) != 0;
		autoStart = (flags & 0x10) != 0;

		controller.setCancellable(confirmCloseRequest);
		controller.setCancelled(closeWhenDone);
		controller.setRunInBgVisible(showRunInBgButton);
	}

	/** task used to set the progress bar state.
	 * @param newTask NOP if <code>newTask</code> is <em>null</em>. */
	public final void setTask(Task newTask) {
		if (newTask == null) {
			return;
		}

		this.task = newTask;
		// The task's own handlers are saved before this dialog replaces them, so
		// onWorkerStateChanged can still call them.
		this.onSucceeded = newTask.getOnSucceeded();
		this.onFailed = newTask.getOnFailed();
		this.onCancelled = newTask.getOnCancelled();

		// wire this object to intercept task result
		newTask.setOnSucceeded(this);
		newTask.setOnFailed(this);
		newTask.setOnCancelled(this);
		controller.bindTask(newTask);

		// The menu item reopens the dialog. Its label is the title, which is empty with the short
		// constructor.
		this.menuItem = new MenuItem(title);
		this.menuItem.setOnAction(event -> {
			this.showAndWait();
		});

		ModalMonitor.getInstance().addDialog(this);
	}

	/**
	 * Forwards the event to the task's original handler and, if requested, closes the dialog.
	 */
	public void onWorkerStateChanged(WorkerStateEvent event) {
		if (WorkerStateEvent.WORKER_STATE_CANCELLED.equals(event.getEventType())) {
			if (onCancelled != null) {
				onCancelled.handle(event);
			}
		} else if (WorkerStateEvent.WORKER_STATE_FAILED.equals(event.getEventType())) {
			if (onFailed != null) {
				onFailed.handle(event);
			}
		} else if (WorkerStateEvent.WORKER_STATE_SUCCEEDED.equals(event.getEventType())) {
			if (onSucceeded != null) {
				onSucceeded.handle(event);
			}
		} else {
			// Other state changes, such as scheduled or running, neither show the close button nor
			// close the dialog.
			return;
		}

		// The task's original handler has already run by the time the close button appears or the
		// dialog closes.
		controller.showCloseButton();
		if (closeWhenDone) {
			this.close();
		}
	}

	/** Initialize Stage and Scene.
	 * @param parent is the owner of the dialog. */
	private void initialize(Stage parent) throws Exception {
		initModality(Modality.APPLICATION_MODAL);
		initStyle(StageStyle.DECORATED);
		setResizable(false);
		initOwner(parent);
		SolrinoAppSettings settings = SolrinoAppSettings.getInstance();
		FXMLLoader loader = new FXMLLoader(this.getClass().getResource("/ui/fxml/progressdlg.fxml"));
		loader.setResources(settings.getResourceBundle());

		Parent root = loader.load();
		controller = loader.getController();
		controller.setDialog(this);

		// Every close request is consumed, so the window's close control never closes the dialog.
		// With confirmCloseRequest set, it cancels a running task instead.
		this.setOnCloseRequest(event -> {
			if (confirmCloseRequest && controller.isTaskRunning()) {
				controller.cancelTask();
			}
			event.consume();
		});

		scene = new Scene(root, 400, 250);

		this.setScene(scene);
		Image icon32 = new Image(this.getClass().getResourceAsStream("/ui/images/favicon-32.png"));
		Image icon64 = new Image(this.getClass().getResourceAsStream("/ui/images/favicon-64.png"));
		Image icon128 = new Image(this.getClass().getResourceAsStream("/ui/images/favicon-128.png"));
		Image icon256 = new Image(this.getClass().getResourceAsStream("/ui/images/favicon-256.png"));
		Image icon512 = new Image(this.getClass().getResourceAsStream("/ui/images/favicon-512.png"));
		this.getIcons().addAll(icon32, icon64, icon128, icon256, icon512);
		// trim() drops the leading space when the title is empty, giving "Progress".
		this.setTitle((title + " Progress").trim());
	}

	@Override
	public void close() {
		// Closing also unregisters the dialog from the monitor, whereas dismiss() only hides it.
		ModalMonitor.getInstance().removeDialog(this);
		super.close();
	}

	/** hide but not detach from ModalMonitor */
	public void dismiss() {
		this.hide();
	}

	public MenuItem getMenuItem() {
		return this.menuItem;
	}

	@Override
	public void handle(WorkerStateEvent event) {
		onWorkerStateChanged(event);
	}
}
