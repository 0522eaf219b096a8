/*
 * Builds table cells that show the icon of the library an audio clip belongs to, keyed by the
 * integer library id in the column. For a SolrinoLibSource the icon is a remote GIF per id, loaded
 * once and kept in a map shared by all cells of this factory. For a LocalLibSource it is a bundled
 * image loaded on first use. Each cell shows the icon with the library name as tooltip, and clears
 * itself when the row is empty or the source does not know the id.
 */
package com.solrino.desktop.ui.components;

import com.solrino.desktop.jpa.LDAudioLibrary;
import com.solrino.desktop.jpa.LDAudioclip;
import com.solrino.desktop.models.ILibSource;
import com.solrino.desktop.models.LocalLibSource;
import com.solrino.desktop.models.SolrinoLibSource;
import com.solrino.desktop.ui.controllers.MediaListController;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javafx.scene.control.ContentDisplay;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.util.Callback;

public class MediaListLibraryIconTableCellFactory implements Callback<TableColumn<LDAudioclip, Integer>, TableCell<LDAudioclip, Integer>> {

    /**
     * Shared by all cells, so each remote logo is requested once per factory; entries are never
     * removed.
     */
    private final Map<Integer, Image> imageCache = new HashMap<>();
    private final Map<Integer, LDAudioLibrary> libraryMap = new HashMap<>();

    private final MediaListController controller;

    private Image defaultIcon = null;

    public MediaListLibraryIconTableCellFactory(MediaListController controller) {
        this.controller = controller;
    }

    public final void setLibraries(Collection<LDAudioLibrary> libraries) {
        // Replaces the whole map; a null collection leaves it empty, and duplicate ids keep the
        // last library.
        libraryMap.clear();

        if (libraries != null) {
            for (LDAudioLibrary audioLibrary : libraries) {
                libraryMap.put(audioLibrary.getId(), audioLibrary);
            }
        }
    }

    public Image getDefaultIcon() {
        // Read from the classpath on first request and reused afterwards.
        if (defaultIcon == null) {
            defaultIcon = new Image(this.getClass().getClassLoader().getResourceAsStream("ui/images/local_library_icon.png"));
        }
        return defaultIcon;
    }

    @Override
    public TableCell<LDAudioclip, Integer> call(TableColumn<LDAudioclip, Integer> column) {
        return new LibraryIconTableCell();
    }

    private class LibraryIconTableCell extends TableCell<LDAudioclip, Integer> {

        private StackPane container;
        private ImageView iconView;
        private Tooltip tooltip;

        private void ensureNodes(boolean empty) {
            // refresh always passes false, so the nodes are created on the first update and reused
            // after that.
            if ((!isEditable() || !empty) && (iconView == null)) {
                iconView = new ImageView();
                tooltip = new Tooltip("");
                iconView.setFitWidth(20);
                iconView.setFitHeight(20);
                container = new StackPane(iconView);
            }
        }

        private void clearCell() {
            tooltip.setText("");
            iconView.setImage(null);
            setText("");
            setGraphic(null);
            setContentDisplay(ContentDisplay.TEXT_ONLY);
        }
        
        private void updateLibraryIcon(Integer id) {
            ILibSource libSource = controller.getLibSource();
            // The library is looked up through the current source on every update.
            LDAudioLibrary lib = libSource.getLibraryById(id);
        
            if(lib != null) {
                setText(lib.getName());
                tooltip.setText(lib.getName());
                if(libSource instanceof SolrinoLibSource) {
                    
                    if(imageCache.get(id) == null) {
                        // The second argument loads the image in the background, so the UI thread
                        // is not blocked while the logo downloads.
                        Image image = new Image("https://www.library-logos.example/getLibraryHtml/getSmallLogo/" + id + ".gif", true);
                        imageCache.put(id, image);
                        iconView.setImage(image);
                    } else {
                        iconView.setImage(imageCache.get(id));
                    }
                } else if(libSource instanceof LocalLibSource) {
                    iconView.setImage(getDefaultIcon());
                }

                setGraphic(container);
                // Text is set too, but GRAPHIC_ONLY shows just the icon; the name still appears in
                // the tooltip.
                setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                Tooltip.install(container, tooltip);   
                
            } else {
                clearCell();
            }
        }

        public void refresh(Integer item, boolean empty) {
            ensureNodes(false);

            // Empty rows and rows with no id both clear the cell.
            if (empty || (item == null)) {
                clearCell();
            } else {
                updateLibraryIcon(item);
            }
        }

        @Override
        public void updateItem(Integer item, boolean empty) {
            super.updateItem(item, empty);
            refresh(item, empty);
        }
    }
}
