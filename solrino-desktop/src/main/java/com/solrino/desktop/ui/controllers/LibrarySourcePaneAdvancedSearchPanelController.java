/*
 * Drives the advanced search panel for one library source: it fills the keyword, category,
 * subcategory and library fields from the criteria the app model holds for that source. On search
 * it builds fresh criteria from the fields and hands them to the app model. setLibrarySource must
 * come before refresh or a search, because both read the source. The library list loads on an io
 * scheduler and is applied on the FX thread, and reset clears every field and then runs a search.
 */
package com.solrino.desktop.ui.controllers;

import com.solrino.desktop.SolrinoAppSettings;
import com.solrino.desktop.jpa.LDAudioLibrary;
import com.solrino.desktop.models.AppModel;
import com.solrino.desktop.models.ILibSource;
import com.solrino.desktop.ui.helpers.NotificationFactory;
import com.solrino.web.dto.MediaSearchCriteria;

import io.reactivex.rxjavafx.schedulers.JavaFxScheduler;
import io.reactivex.schedulers.Schedulers;

import java.net.URL;
import java.util.Objects;
import java.util.ResourceBundle;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LibrarySourcePaneAdvancedSearchPanelController implements Initializable {

    private static final Logger logger = LoggerFactory.getLogger(LibrarySourcePaneAdvancedSearchPanelController.class);

    @FXML
    private TitledPane advancedSearchPanel;
    @FXML
    private TextField searchKeyword;
    @FXML
    private TextField searchKeywordNotContaining;
    @FXML
    private TextField searchCategory;
    @FXML
    private TextField searchSubcategory;
    @FXML
    private ComboBox<LDAudioLibrary> searchLibrary;
    @FXML
    private Button btnSearch;
    @FXML
    private Button btnReset;

    /**
     * Set by the first setLibrarySource call; later calls are ignored.
     */
    private ILibSource librarySource = null;

    /**
     * Criteria the fields were filled from; replaced by refresh from the model and by each search.
     */
    private MediaSearchCriteria searchCriteria;

    /**
     * Starts false, so the Enter and Escape bindings stay off until this property is set or bound
     * from outside.
     */
    private final BooleanProperty tabSelected = new SimpleBooleanProperty(false);


    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Enter runs search and Escape runs reset only while the source's tab is selected and the
        // panel is expanded. This keeps a hidden panel from capturing those keys.
        final BooleanBinding binding = Bindings.and(tabSelected, advancedSearchPanel.expandedProperty());
        btnSearch.defaultButtonProperty().bind(binding);
        btnReset.cancelButtonProperty().bind(binding);
        this.listenForExpansion();
    }

    public void setLibrarySource(ILibSource librarySource) {
        // Only the first source is kept, so the listener and the field disabling below happen at
        // most once.
        if (this.librarySource != null) {
            return;
        }
        this.librarySource = librarySource;

        if (this.librarySource.isEditable()) {
            // Each library change on an editable source reloads the fields and the library list.
            this.librarySource.addLibraryChangedListener((src, library, mode) -> this.refresh());
        }

        // Sources without categories get empty, disabled category fields, so their searches send
        // empty strings.
        if (!this.librarySource.supportsCategories()) {
            this.searchCategory.setText("");
            this.searchSubcategory.setText("");
            this.searchCategory.setDisable(true);
            this.searchSubcategory.setDisable(true);
        }

        refresh();
    }

    public void refresh() {
        logger.debug("Refreshing advanced search panel for the Libsource: {}", librarySource.toString());

        // The model's stored criteria for this source are used; with none stored, empty advanced
        // criteria for the source id clear the fields.
        this.searchCriteria = AppModel.getInstance().getAdvancedSearch(this.librarySource);
        if (this.searchCriteria == null) {
            this.searchCriteria = new MediaSearchCriteria(
                    MediaSearchCriteria.SearchTypes.Advanced,
                    this.librarySource.getId()
            );
        }
        this.searchCategory.setText(this.searchCriteria.getCategory() != null ? this.searchCriteria.getCategory() : "");
        this.searchSubcategory.setText(this.searchCriteria.getSubcategory() != null ? this.searchCriteria.getSubcategory() : "");
        this.searchKeyword.setText(this.searchCriteria.getKeyword() != null ? this.searchCriteria.getKeyword() : "");
        this.searchKeywordNotContaining.setText(this.searchCriteria.getKeywordNotContaining() != null ? this.searchCriteria.getKeywordNotContaining() : "");

        this.librarySource.loadLibraries(true)
                .subscribeOn(Schedulers.io())
                .observeOn(JavaFxScheduler.platform())
                .subscribe(searchResult -> {
                    // NULL_LIBRARY goes first as the no-filter entry and takes the result's total
                    // count cast to int; a result with total 3 and three items gives four entries,
                    // the first showing count 3.
                    this.searchLibrary.getItems().setAll(LDAudioLibrary.NULL_LIBRARY);
                    LDAudioLibrary.NULL_LIBRARY.setAudioclipCount((int) searchResult.getTotalItems());
                    this.searchLibrary.getItems().addAll(searchResult.getItems());

                    // A null library id selects the no-filter entry; otherwise the item with an
                    // equal id is selected, and if none matches nothing here selects one.
                    if (this.searchCriteria.getLibraryId() == null) {
                        this.searchLibrary.getSelectionModel().select(LDAudioLibrary.NULL_LIBRARY);
                    } else {
                        for (LDAudioLibrary audioLibrary : searchResult.getItems()) {
                            if (Objects.equals(audioLibrary.getId(), this.searchCriteria.getLibraryId())) {
                                this.searchLibrary.getSelectionModel().select(audioLibrary);
                            }
                        }
                    }
                }, throwable -> {
                    // Any error while loading libraries shows a notification and leaves the combo
                    // items as they were.
                    NotificationFactory.createNotification("There was an error encountered while fetching libraries.").showError();
                });
    }

    public TitledPane getAdvancedSearchPanel() {
        return advancedSearchPanel;
    }

    public BooleanProperty getTabSelected() {
        return tabSelected;
    }

    private void listenForExpansion() {
        // Focus the keyword field shortly after the panel is expanded
        advancedSearchPanel.expandedProperty().addListener((observable, wasExpanded, isExpanded) -> {
            if (isExpanded) {
                // The focus request runs 100 ms after expansion and is then queued on the FX
                // thread with runLater.
                PauseTransition p = new PauseTransition(Duration.millis(100));
                p.setOnFinished(event -> Platform.runLater(() -> searchKeyword.requestFocus()));
                p.play();
            }
        });
    }

    @FXML
    private void handleAdvancedSearchAction() {
        // New criteria are built on every search, without editing the stored ones, and always
        // start at page 1 with the page size from the settings.
        MediaSearchCriteria searchCriteria = new MediaSearchCriteria(
                MediaSearchCriteria.SearchTypes.Advanced,
                this.librarySource.getId()
        );

        searchCriteria.setCategory(searchCategory.getText());
        searchCriteria.setSubcategory(searchSubcategory.getText());
        // An empty combo value leaves the library id unset; NULL_LIBRARY's id passes through like
        // any other.
        if (searchLibrary.getValue() != null) {
            searchCriteria.setLibraryId(searchLibrary.getValue().getId());
        }
        searchCriteria.setKeyword(searchKeyword.getText());
        searchCriteria.setKeywordNotContaining(searchKeywordNotContaining.getText());
        searchCriteria.setPageNumber(1);
        searchCriteria.setPageSize(SolrinoAppSettings.getInstance().getMediaItemsPerPage());

        AppModel.getInstance().applySearchCriteria(this.librarySource, searchCriteria, true);
        // Stored only after the model call returns; if applySearchCriteria throws, the previous
        // criteria stay.
        this.searchCriteria = searchCriteria;
    }

    @FXML
    private void handleAdvancedSearchResetAction() {
        searchCategory.setText("");
        searchSubcategory.setText("");
        searchKeyword.setText("");
        searchKeywordNotContaining.setText("");
        // Choosing NULL_LIBRARY rather than clearing the value makes the reset search carry that
        // entry's id.
        searchLibrary.setValue(LDAudioLibrary.NULL_LIBRARY);
        handleAdvancedSearchAction();
    }
}
