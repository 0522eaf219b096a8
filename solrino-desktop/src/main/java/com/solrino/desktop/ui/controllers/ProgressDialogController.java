/*
 * Drives a progress dialog for a JavaFX Task. bindTask ties the bar, spinner and message label to
 * the task's properties. The buttons either cancel the task and close the dialog, or dismiss the
 * dialog while the task keeps running. setDialog must be called before either button is used,
 * because both handlers call the dialog.
 */
package com.solrino.desktop.ui.controllers;

import com.solrino.desktop.ui.windows.ProgressDialog;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;

/**
 * The controller class to control the corresponding fxml window.
 */
public class ProgressDialogController implements Initializable {

    @FXML
    ProgressBar progressBar;

    @FXML
    ProgressIndicator progressIndicator;

    @FXML
    Label progressMsg;

    @FXML
    Button cancelBtn;

    @FXML
    Button btnRunInBg;

    /**
     * Raw Task that stays null until bindTask; isTaskRunning and cancelTask handle that case.
     */
    private Task task;
    private boolean cancellable = false;
    private boolean cancelled = false;
    private boolean runInBgVisible = false;

    private ProgressDialog dialog;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        cancelBtn.setText("Cancel");
    }

    public void bindTask(Task task) {
        this.task = task;
        // Once bound, the controls' progress and text follow the task and can no longer be set
        // directly.
        progressBar.progressProperty().bind(task.progressProperty());
        progressIndicator.progressProperty().bind(task.progressProperty());
        progressMsg.textProperty().bind(task.messageProperty());
    }

    public void setCancellable(boolean cancellable) {
        this.cancellable = cancellable;
        // initial buttons state
        cancelBtn.setDisable(!cancellable);
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public void setRunInBgVisible(boolean value) {
        this.runInBgVisible = value;
        btnRunInBg.setVisible(value);
    }

    public boolean isTaskRunning() {
        return (task != null) && task.isRunning();
    }

    public void cancelTask() {
        if ((task != null) && task.isRunning()) {
            // Passing true interrupts the worker thread if the task is running on one.
            task.cancel(true);
        }
    }

    @FXML
    public void cancelAndClose(ActionEvent event) {
        // The flag is set even when the task has already finished, in which case cancelTask does
        // nothing.
        cancelled= true;
        cancelTask();
        dialog.close();
    }

    /**
     * Hides the dialog with dismiss rather than close and leaves the task running.
     */
    @FXML
    public void runTaskInBg() {
        // proceed to dismiss, keeping task running
        dialog.dismiss();
    }

    /**
     * The null checks let this run before FXML injection. Afterwards the button still calls
     * cancelAndClose, which sets cancelled but cancels only a task that is still running.
     */
    public void showCloseButton() {
        if (cancelBtn != null) {
            cancelBtn.setDisable(false);
            cancelBtn.setText("Close");
            // Made the default button so that Enter closes the dialog.
            cancelBtn.setDefaultButton(true);
        }
        if (btnRunInBg != null) {
            btnRunInBg.setDisable(true);
        }
    }

    public void setDialog(ProgressDialog dialog) {
        this.dialog = dialog;
    }
}
