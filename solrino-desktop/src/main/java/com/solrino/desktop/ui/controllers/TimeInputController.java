/*
 * Turns four text fields for hours, minutes, seconds and milliseconds into one Duration. Each
 * field gets a formatter whose value property is watched. Any change recomputes the total in
 * updateDuration and stores it in the duration property.
 */
package com.solrino.desktop.ui.controllers;

import com.solrino.desktop.ui.helpers.PaddedLimittedIntegerTextFormatter;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.util.Duration;

/**
 * Custom input widget to get the time.
 */
public class TimeInputController implements Initializable {

    @FXML
    private TextField hhInput;

    @FXML
    private TextField mmInput;

    @FXML
    private TextField ssInput;

    @FXML
    private TextField sssInput;

    private TextFormatter hoursFormatter;

    private TextFormatter minutesFormatter;

    private TextFormatter secondsFormatter;

    private TextFormatter millisFormatter;

    /**
     * Starts at Duration.ZERO and gets a new Duration on each field change.
     */
    private ObjectProperty<Duration> duration = new SimpleObjectProperty<Duration>(Duration.ZERO);

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        hoursFormatter = new PaddedLimittedIntegerTextFormatter(2, 0L, Integer.MAX_VALUE);
        // Minutes and seconds are limited to 0–59 and milliseconds to 0–999, so each field stays
        // within its unit and never carries into the next.
        minutesFormatter = new PaddedLimittedIntegerTextFormatter(2, 0L, 59L);
        secondsFormatter = new PaddedLimittedIntegerTextFormatter(2, 0L, 59L);
        millisFormatter = new PaddedLimittedIntegerTextFormatter(3, 0L, 999L);

        hhInput.setTextFormatter(hoursFormatter);
        mmInput.setTextFormatter(minutesFormatter);
        ssInput.setTextFormatter(secondsFormatter);
        sssInput.setTextFormatter(millisFormatter);

        // These are invalidation listeners; reading getValue in updateDuration revalidates each
        // property, so the next edit fires again.
        hoursFormatter.valueProperty().addListener(observable -> updateDuration());
        minutesFormatter.valueProperty().addListener(observable -> updateDuration());
        secondsFormatter.valueProperty().addListener(observable -> updateDuration());
        millisFormatter.valueProperty().addListener(observable -> updateDuration());
    }

    /**
     * Casting the raw Object values to long unboxes them, so each formatter value must be a Long
     * for the cast to succeed.
     */
    private void updateDuration() {
        // Each value is cast to long before multiplying, so the largest hour count, Integer.MAX_VALUE ×
        // 3600000, still fits and stays exact as a double. For example, 01:02:03.004 gives 3600000
        // + 120000 + 3000 + 4 = 3723004 ms.
        double millis = ((long)hoursFormatter.getValue()) * TimeUnit.HOURS.toMillis(1)
                      + ((long)minutesFormatter.getValue()) * TimeUnit.MINUTES.toMillis(1)
                      + ((long)secondsFormatter.getValue()) * TimeUnit.SECONDS.toMillis(1)
                      + ((long)millisFormatter.getValue());
        duration.setValue(Duration.millis(millis));
    }
}
