/*
 * Drives the program's main window through its local-library jobs on WAV files written to a temp
 * folder: importing, browsing, creating and deleting libraries, drag-moving, editing, removing,
 * relinking, export and re-import, search and paging, bulk export and revealing a file. The jobs
 * run in method-name order and build on each other. They share the static controllers, the WAV
 * folder and the datastore. For example, "New Library 1" with clip1..clip3 comes from job01, and
 * "Target" comes from job04. Each job reaches private controls by field name, acts on them, then
 * waits for the tree labels, the table rows, the pagination label or the datastore to show the
 * result.
 */
package com.solrino.desktop.local;

import static com.solrino.desktop.DesktopTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.solrino.desktop.SolriNoDesktop;
import com.solrino.desktop.SolrinoAppSettings;
import com.solrino.desktop.asynctasks.LocalDbExporterTask;
import com.solrino.desktop.asynctasks.LocalDbImporterTask;
import com.solrino.desktop.ui.windows.ProgressDialog;
import com.solrino.desktop.jpa.LDAudioLibrary;
import com.solrino.desktop.jpa.LDAudioclip;
import com.solrino.desktop.models.AppModel;
import com.solrino.desktop.models.LocalLibSource;
import com.solrino.desktop.services.LocalDatastoreService;
import com.solrino.desktop.ui.controllers.LibrariesNavigatorController;
import com.solrino.desktop.ui.controllers.MainController;
import com.solrino.desktop.ui.controllers.MediaListController;
import com.solrino.desktop.ui.viewmodels.LibTreeItem;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import com.sun.javafx.scene.input.DragboardHelper;
import com.sun.javafx.tk.Toolkit;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.scene.control.Menu;
import com.solrino.desktop.models.PersistedAppStatus;
import com.solrino.desktop.models.VolatileAppStatus;
import com.solrino.desktop.ui.windows.ModalMonitor;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;
import javafx.concurrent.Worker;
import javafx.scene.control.TableView;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeView;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The local-library jobs of issue 6, in the main window opened behind the licence check, on WAVs in a temp folder. */
@TestMethodOrder(MethodOrderer.MethodName.class)
class LocalLibraryJobsTest {

    /**
     * Set once in open() and read by every job and helper below, so each job sees the window and
     * data the earlier jobs left.
     */
    static MainController main;
    static MediaListController list;
    static File wavDir;

    @BeforeAll
    static void open() throws Exception {
        // Set before startProgram so the property is already in place when the program starts.
        System.setProperty("solrino.server", "http://127.0.0.1:9");   // the online source stays unreachable
        startProgram();
        main = openMainWindow();
        // The media list controller holds the table, the pagination label and the search box that
        // the helpers read.
        list = field(main, "mediaListController");
        // WAVs are written here by job01 and job06, and job07 moves two of them out to another
        // folder.
        wavDir = Files.createTempDirectory("wavs").toFile();
    }

    @Test
    void job00_keywordSearchOnAFreshDataFolderDoesNotFail() throws Exception {
        // Runs before any import, so the search hits an empty local datastore, and the error
        // notification must not appear for it.
        enterKeyword("door");
        assertTrue(fx(() -> table().getItems().isEmpty()));
        assertFalse(notificationTexts().contains("There was an error encountered while fetching audioclips."));
        // Clears the keyword so that later jobs list their clips unfiltered.
        fx(() -> { ((Button) field(list, "btnClearSearchKeyword")).fire(); return null; });
    }

    @Test
    void job01_importWavFilesIntoANewLibrary() throws Exception {
        List<File> files = new ArrayList<>();
        // clip1 and clip2 are mono and clip3 is stereo, all 44100 Hz, 16-bit and 0.5 s long. For
        // clip3 that is 22050 frames of 4 bytes, 88200 data bytes.
        for (int i = 1; i <= 3; i++) files.add(wav(new File(wavDir, "clip" + i + ".wav"), 44100, 16, i == 3 ? 2 : 1, 0.5));
        File txt = new File(wavDir, "notes.txt");
        Files.writeString(txt.toPath(), "not a wav");
        // The text file is offered with the WAVs, and the three-row check below shows that it adds
        // no clip.
        files.add(txt);
        File cut = new File(wavDir, "cut.wav");   // a WAV cut off inside its format chunk: the import shows its error
        // Keeps only the first 24 bytes of clip1.wav.
        Files.write(cut.toPath(), java.util.Arrays.copyOf(Files.readAllBytes(files.get(0).toPath()), 24));
        files.add(cut);
        TableView<LDAudioclip> table = field(list, "mediaTableView");
        TableColumn<?, ?> library = fx(() -> table.getColumns().stream().filter(c -> "library".equals(c.getId())).findFirst().get());
        // Narrowed before the import, so the later width check can only pass if the column is
        // refitted once the rows arrive.
        fx(() -> { library.setPrefWidth(5); return null; });
        importWavFiles(files);
        // Matches the message's own spelling, "occured".
        waitFor(() -> notificationTexts().stream().anyMatch(t -> t.startsWith("An error occured while importing cut.wav")));

        // Three rows, clip1..clip3: neither notes.txt nor cut.wav becomes a clip.
        waitFor(() -> fx(() -> table.getItems().size()) == 3);
        waitFor(() -> fx(library::getWidth) > 50);   // a fit-to-content column is fitted to "New Library 1"
        LDAudioclip c3 = fx(() -> table.getItems().stream().filter(c -> c.getFilename().equals("clip3.wav")).findFirst().get());
        assertEquals(2, c3.getChannels().intValue());
        assertEquals(16, c3.getBitDepth().intValue());
        assertEquals(44100, c3.getSampleRate().intValue());
        // 0.5 s comes back as 500, which is the duration in milliseconds.
        assertEquals(500, c3.getDuration().intValue());
        waitFor(() -> treeTexts().containsAll(List.of("ALL LIBRARIES (3)", "New Library 1 (3)")));
        // The label reads "Showing first~last of total".
        assertEquals("Showing 1~3 of 3", fx(() -> ((Label) field(list, "lblPagination")).getText()));
        // the status cell of a shown row holds that row's value and is not empty
        TableColumn<LDAudioclip, ?> status = field(list, "openInBrowserColumn");
        // Finds, among row 0's cells, the one bound to the status column and checks that its item
        // equals that column's cell data for row 0.
        assertTrue(fx(() -> row(0).getChildrenUnmodifiable().stream().filter(n -> n instanceof javafx.scene.control.TableCell)
                .map(n -> (javafx.scene.control.TableCell<?, ?>) n)
                .anyMatch(c -> c.getTableColumn() == status && !c.isEmpty() && java.util.Objects.equals(status.getCellData(0), c.getItem()))));
    }

    @Test
    void job02_browseLibrariesListsTheirClips() throws Exception {
        // The library is saved straight through the source, then the libraries are reloaded on the
        // FX thread so that the tree shows it.
        LDAudioLibrary other = LocalLibSource.getInstance().saveLibrary(new LDAudioLibrary("Empty"));
        fx(() -> { LocalLibSource.getInstance().loadLibraries(true); return null; });
        waitFor(() -> treeTexts().containsAll(List.of("ALL LIBRARIES (3)", "New Library 1 (3)", "Empty (0)")));
        selectInTree("Empty");
        // A library with no clips gives an empty table and the "No result found" label instead of
        // a range.
        waitFor(() -> fx(() -> table().getItems().isEmpty() && "No result found".equals(pagination())));
        selectInTree("ALL LIBRARIES");
        waitFor(() -> fx(() -> table().getItems().size() == 3 && "Showing 1~3 of 3".equals(pagination())));
        // the source tabs refreshed: the Local tab stays selected and the model's source is not switched meanwhile
        LibrariesNavigatorController nav = field(main, "libraryNavigatorController");
        // Collects every new value of the selected source while refreshLibraries runs. The
        // listener is removed right after, so only changes made during that call are recorded.
        List<Object> switched = new ArrayList<>();
        fx(() -> {
            javafx.beans.value.ChangeListener<Object> l = (o, was, now) -> switched.add(now);
            AppModel.getInstance().selectedLibSourceProperty().addListener(l);
            main.refreshLibraries();
            AppModel.getInstance().selectedLibSourceProperty().removeListener(l);
            return null;
        });
        // An empty list means the model's source was never switched, not even briefly.
        assertEquals(List.of(), switched);
        java.util.Map<?, Tab> tabs = field(nav, "tabsBySource");
        assertSame(tabs.get(LocalLibSource.getInstance()), fx(() -> ((TabPane) field(nav, "tabPane")).getSelectionModel().getSelectedItem()));
        waitFor(() -> treeTexts().contains("New Library 1 (3)"));
        // Removing "Empty" keeps the tree and library lists of later jobs as they were before this
        // job.
        LocalLibSource.getInstance().deleteLibrary(other);
    }

    @Test
    void job03_createRenameAndDeleteALibrary() throws Exception {
        // The new library appears in the tree under a default name in edit mode.
        fx(() -> { ((Button) field(field(navPane(), "librariesTreePanelController"), "newLibraryButton")).fire(); return null; });
        typeAndEnter(tree(), "Wooden doors");   // the new node opens in edit
        waitFor(() -> treeTexts().contains("Wooden doors (0)"));
        assertTrue(libraryNames().contains("Wooden doors"));
        // The default name must not survive alongside the typed one, so the edit renamed the
        // library rather than adding a second one.
        assertFalse(libraryNames().contains("New Library 2"));

        selectInTree("Wooden doors");
        // The answer thread is started before the Delete key, because the confirmation's
        // showAndWait blocks the fx call that fires the key. The first time the dialog is only
        // closed, so the library must remain.
        answerAlert(null);   // the user declines: closes the confirmation
        fx(() -> { tree().fireEvent(key(KeyCode.DELETE)); return null; });
        assertTrue(libraryNames().contains("Wooden doors"));
        // The second time the user confirms with OK, and the library is removed from the tree and
        // the datastore.
        answerAlert(ButtonType.OK);
        fx(() -> { tree().fireEvent(key(KeyCode.DELETE)); return null; });
        waitFor(() -> !treeTexts().contains("Wooden doors (0)"));
        assertFalse(libraryNames().contains("Wooden doors"));
    }

    @Test
    void job04_dragRowsOntoALibraryMovesThem() throws Exception {
        // "Target" is created here and reused by job05 and job06.
        LDAudioLibrary target = LocalLibSource.getInstance().saveLibrary(new LDAudioLibrary("Target"));
        fx(() -> { LocalLibSource.getInstance().loadLibraries(true); return null; });
        waitFor(() -> treeTexts().contains("Target (0)"));
        selectInTree("New Library 1");
        waitFor(() -> fx(() -> table().getItems().size()) == 3);
        fx(() -> {
            // Row 0 is selected first, because createDragboard works from the table's selection.
            table().getSelectionModel().select(0);
            Method db = MediaListController.class.getDeclaredMethod("createDragboard");
            db.setAccessible(true);
            db.invoke(list);   // as the row's drag-detected handler
            // The drop carries a dragboard built on a local clipboard that holds row 0's file.
            Dragboard board = DragboardHelper.createDragboard(Toolkit.getToolkit().createLocalClipboard());
            ClipboardContent cc = new ClipboardContent();
            cc.putFiles(List.of(new File(table().getItems().get(0).getLocalFileUri())));
            board.setContent(cc);
            TableRow<?> row = row(0);
            TreeCell<?> cell = treeCell("Target");
            try {
                // The event has row 0 as the gesture source and the "Target" cell as both target
                // and gesture target, with MOVE as the transfer mode.
                cell.fireEvent(new DragEvent(row, cell, DragEvent.DRAG_DROPPED, board, 1, 1, 1, 1, TransferMode.MOVE, row, cell, null));
            } catch (IllegalStateException outsideAGesture) {
                // setDropCompleted: only the scene's own drop gesture can take it
            }
            return null;
        });
        // A move, not a copy: Target gains the clip and New Library 1 drops from 3 to 2.
        waitFor(() -> treeTexts().containsAll(List.of("Target (1)", "New Library 1 (2)")));
        // Checks the datastore directly, so the result does not rest only on the tree labels.
        assertEquals(1, datastore().findAudioclipsInLibrary(1, 0L, target).size());
    }

    @Test
    void job05_editClipFieldsInTheTable() throws Exception {
        // Target holds the single clip moved in job04.
        selectInTree("Target");
        waitFor(() -> fx(() -> table().getItems().size()) == 1);
        // Library rows are looked up by name, because the saved-checks search the datastore per
        // library.
        LDAudioLibrary lib1 = datastore().findLibrariesWithCounts(1, 0L).getItems().stream().filter(l -> l.getName().equals("New Library 1")).findFirst().get();
        LDAudioLibrary target = datastore().findLibrariesWithCounts(1, 0L).getItems().stream().filter(l -> l.getName().equals("Target")).findFirst().get();
        // category and subcategory are not among Local's columns
        editUntilSaved("descriptionColumn", ".text-field", n -> { ((TextField) n).setText("Creaky door"); n.fireEvent(key(KeyCode.ENTER)); },
                () -> datastore().findAudioclipsInLibrary(1, 0L, target).stream().anyMatch(c -> "Creaky door".equals(c.getDescription())));
        // Moves the clip back to New Library 1. Afterwards New Library 1 holds 3 clips and Target
        // holds 0, which job06 relies on.
        editUntilSaved("libraryColumn", ".combo-box", n -> {
                    @SuppressWarnings("unchecked")
                    ComboBox<LDAudioLibrary> box = (ComboBox<LDAudioLibrary>) n;
                    box.getSelectionModel().select(box.getItems().stream().filter(l -> l.getName().equals("New Library 1")).findFirst().get());
                },
                () -> datastore().findAudioclipsInLibrary(1, 0L, lib1).stream().anyMatch(c -> "Creaky door".equals(c.getDescription())));
    }

    /** Edits row 0 in a column (as a double-click) until the value is saved: a background reload of the list ends an edit begun meanwhile, and the user edits again. */
    static void editUntilSaved(String column, String editor, java.util.function.Consumer<Node> enter, Callable<Boolean> saved) throws Exception {
        // Stops as soon as the value is saved, with at most 5 attempts. Each attempt starts an
        // edit on row 0, waits 300 ms for the editor to appear and looks it up inside a table cell
        // by style class. If no editor is found, the attempt does nothing and the loop waits 700
        // ms before checking again, so the worst case is about 5 s.
        for (int attempt = 0; attempt < 5 && !saved.call(); attempt++) {
            fx(() -> { table().edit(0, field(list, column)); return null; });
            Thread.sleep(300);
            fx(() -> { Node n = table().lookup(".table-cell " + editor); if (n != null) enter.accept(n); return null; });
            Thread.sleep(700);
        }
        // Fails if none of the attempts saved the value.
        assertTrue(saved.call());
    }

    @Test
    void job06_removeClipsFromALibrary() throws Exception {
        List<File> files = new ArrayList<>();
        // clip4 and clip5 are 22050 Hz, 8-bit, mono and 0.2 s long: 4410 frames of 1 byte each.
        for (int i = 4; i <= 5; i++) files.add(wav(new File(wavDir, "clip" + i + ".wav"), 22050, 8, 1, 0.2));
        // Target was emptied by job05, so the two rows expected after the import are the new
        // clips, which the test expects to land in the selected library.
        selectInTree("Target");
        importWavFiles(files);
        waitFor(() -> fx(() -> table().getItems().size()) == 2);
        // the row's delete button
        answerAlert(ButtonType.OK);
        fx(() -> { ((Button) row(0).lookup(".deleteButton")).fire(); return null; });
        waitFor(() -> fx(() -> table().getItems().size()) == 1);
        // checked rows, then Delete all selected (button; the Delete key and the row menu call the same method)
        fx(() -> { table().getSelectionModel().select(0); return null; });
        clickCheckBox(0, false);
        answerAlert(ButtonType.OK);
        fx(() -> { ((Button) field(list, "btnBulkDelete")).fire(); return null; });
        waitFor(() -> fx(() -> table().getItems().isEmpty()));
        waitFor(() -> treeTexts().contains("Target (0)"));
        // Removing clips deletes only their entries; clip4.wav is still in the WAV folder.
        assertTrue(new File(wavDir, "clip4.wav").isFile(), "files stay on disk");
    }

    @Test
    void job07_relinkAMovedFileAndTheRestOfItsFolder() throws Exception {
        File moved = Files.createTempDirectory("moved").toFile();
        // Only clip1 and clip2 are moved, so clip3 keeps a valid path.
        for (String n : List.of("clip1.wav", "clip2.wav")) Files.move(new File(wavDir, n).toPath(), new File(moved, n).toPath());
        selectInTree("New Library 1");
        // Two rows show the broken-file button and one row, clip3, shows the open-in-file-browser
        // button.
        waitFor(() -> fx(() -> table().getItems().size() == 3 && visible(".brokenButton") == 2 && visible(".openInFileBrowserButton") == 1));
        // the broken-file button's chooser (not drivable headless) answers moved/clip1.wav; relinkAudioclip goes on from there
        LDAudioclip c1 = fx(() -> table().getItems().stream().filter(c -> c.getFilename().equals("clip1.wav")).findFirst().get());
        // Queued before the call below, since autoLinkBrokenFiles asks this question.
        answerAlert(ButtonType.OK);   // "Auto-link Broken Files"
        fx(() -> {
            // clip1 gets its new path saved first. autoLinkBrokenFiles then gets the moved folder
            // and is expected to find clip2 in it.
            c1.setLocalFileUri(new File(moved, "clip1.wav").getAbsolutePath());
            LocalLibSource.getInstance().saveAudioclip(c1);
            Method m = MediaListController.class.getDeclaredMethod("autoLinkBrokenFiles", File.class);
            m.setAccessible(true);
            return m.invoke(list, moved);
        });
        // All three rows show the open button again and none show the broken button.
        waitFor(() -> fx(() -> visible(".brokenButton") == 0 && visible(".openInFileBrowserButton") == 3));
        // clip2 was relinked only through the folder search, and its row now carries the moved
        // path.
        assertTrue(clipRows().stream().anyMatch(r -> r.contains("|clip2.wav|") && r.contains(new File(moved, "clip2.wav").getAbsolutePath())));
    }

    @Test
    void job08_exportAndImportTheLocalLibraries() throws Exception {
        List<String> before = clipRows();   // a blank category comes back as "", not null: the same in the list
        File sdz = new File(wavDir, "libs.sdz");
        Stage stage = fx(() -> (Stage) table().getScene().getWindow());
        // show() does not block; awaitEnd waits for the exporter to finish.
        LocalDbExporterTask export = new LocalDbExporterTask(sdz);
        fx(() -> { new ProgressDialog(stage, export, 31).show(); return null; });
        assertEquals(Worker.State.SUCCEEDED, awaitEnd(export));
        // Deleting every library must also drop their clips, and the empty clipRows check confirms
        // it.
        for (LDAudioLibrary l : datastore().findLibrariesWithCounts(1, 0L).getItems()) LocalLibSource.getInstance().deleteLibrary(l);
        assertTrue(clipRows().isEmpty());

        LocalDbImporterTask importer = new LocalDbImporterTask(sdz);
        // Unlike the export, showAndWait holds this call until the dialog closes.
        fx(() -> { new ProgressDialog(stage, importer, 31).showAndWait(); return null; });
        assertEquals(Worker.State.SUCCEEDED, awaitEnd(importer));
        // The sorted rows before the export and after the import must match field for field.
        assertEquals(before, clipRows());
    }

    @Test
    void job09_searchPageAndSort() throws Exception {
        // Two items per page: 3 clips give "1~2 of 3", then "3~3 of 3".
        SolrinoAppSettings.getInstance().setMediaItemsPerPage(2);
        // Selecting another entry and then ALL LIBRARIES reloads the list with the new page size.
        selectInTree("New Library 1");
        selectInTree("ALL LIBRARIES");
        waitFor(() -> fx(() -> "Showing 1~2 of 3".equals(pagination()) && !(Boolean) field(list, "loading")));   // page moves wait for the search
        // Moves to the second page, which holds the one remaining clip.
        fx(() -> { list.nextPage(); return null; });
        waitFor(() -> fx(() -> "Showing 3~3 of 3".equals(pagination())));
        // "clip2" matches only clip2.wav's filename.
        enterKeyword("clip2");
        waitFor(() -> fx(() -> "Showing 1~1 of 1".equals(pagination()) && table().getItems().get(0).getFilename().equals("clip2.wav")));
        fx(() -> { ((Button) field(list, "btnClearSearchKeyword")).fire(); return null; });
        waitFor(() -> fx(() -> "Showing 1~2 of 3".equals(pagination())));
        fx(() -> {
            TableColumn<LDAudioclip, ?> c = field(list, "filenameColumn");
            c.setSortType(TableColumn.SortType.DESCENDING);
            // Sorts by filename, descending, so clip3.wav comes first.
            table().getSortOrder().setAll(List.of(c));
            return null;
        });
        waitFor(() -> fx(() -> table().getItems().get(0).getFilename().equals("clip3.wav")));
        // the advanced panel: keyword and not-containing, then Reset
        Object adv = field(navPane(), "advancedSearchPanelController");
        // "clip" minus "clip1" leaves clip2 and clip3, two of the three clips.
        fx(() -> {
            ((TextField) field(adv, "searchKeyword")).setText("clip");
            ((TextField) field(adv, "searchKeywordNotContaining")).setText("clip1");
            ((Button) field(adv, "btnSearch")).fire();
            return null;
        });
        waitFor(() -> fx(() -> "Showing 1~2 of 2".equals(pagination())));
        // Reset clears both fields and brings back all three clips.
        fx(() -> { ((Button) field(adv, "btnReset")).fire(); return null; });
        waitFor(() -> fx(() -> "Showing 1~2 of 3".equals(pagination())));
    }

    @Test
    void job10_checkRowsAndBulkExportTheirFiles() throws Exception {
        // 25 per page, so all three clips are on one page and every row index below is shown.
        SolrinoAppSettings.getInstance().setMediaItemsPerPage(25);
        selectInTree("New Library 1");
        waitFor(() -> fx(() -> table().getItems().size()) == 3);
        // The list of checked clips for the local source. It is read on the FX thread, since
        // clicks change it there.
        List<LDAudioclip> checked = VolatileAppStatus.getInstance().getObservableAudioclips(LocalLibSource.getInstance());
        // A plain click checks row 0, then a shift-click on row 2 checks rows 0 to 2: 3 clips in
        // all.
        clickCheckBox(0, false);
        clickCheckBox(2, true);   // the range 0..2
        assertEquals(3, (int) fx(checked::size));
        // The row's context menu clears every check.
        fx(() -> { row(0).getContextMenu().getItems().stream().filter(i -> "Clear All Selection".equals(i.getText())).findFirst().get().fire(); return null; });
        assertTrue(fx(checked::isEmpty));
        // The header check box checks all three clips again.
        fx(() -> { ((CheckBox) field(list, "selectAllCheckBox")).fire(); return null; });
        assertEquals(3, (int) fx(checked::size));

        File out = Files.createTempDirectory("export").toFile();
        PersistedAppStatus.getInstance().setLastWavDownloadDir(out.getPath());   // the folder chosen the first time
        Menu tasks = field(main, "backgroundTasksMenu");
        List<String> entries = new ArrayList<>();
        fx(() -> {
            // Records the text of each entry added to the background-tasks menu. On a later pulse
            // it presses the run-in-background button of every open modal dialog, so the download
            // goes on without a dialog waiting.
            tasks.getItems().addListener((ListChangeListener<MenuItem>) c -> {
                while (c.next()) {
                    for (MenuItem m : c.getAddedSubList()) {
                        entries.add(m.getText());
                        Platform.runLater(() -> ModalMonitor.getInstance().getDialogs().forEach(d -> {   // "Run in background"
                            try { ((Button) field(field(d, "controller"), "btnRunInBg")).fire(); } catch (Exception e) { throw new RuntimeException(e); }
                        }));
                    }
                }
            });
            Button b = field(list, "btnBulkDownload");
            // A primary-button MOUSE_CLICKED event is sent to the bulk download button.
            b.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 1, 1, 1, 1, MouseButton.PRIMARY, 1, false, false, false, false, false, false, false, false, false, true, null));
            return null;
        });
        // Exactly one background task is started for the three checked clips.
        assertEquals(List.of("Downloading Northwind's original sound recordings"), entries);
        // The export is done when the folder holds 3 files, the task menu is empty and the checks
        // are cleared.
        waitFor(() -> out.list().length == 3 && fx(() -> tasks.getItems().isEmpty() && checked.isEmpty()));
        // The exported clip3.wav has the same byte size as its source.
        assertEquals(Files.size(new File(wavDir, "clip3.wav").toPath()), Files.size(new File(out, "clip3.wav").toPath()));
    }

    @Test
    void job11_revealAClipsFile() throws Exception {
        // Skipped unless PATH holds src/test/bin. The test expects the program started from there
        // to write the path it is asked to open into a /tmp log named after this JVM's process id.
        assumeTrue(System.getenv("PATH").contains("src/test/bin"), "needs solrino-desktop/src/test/bin first on PATH (surefire)");
        Path log = Path.of("/tmp", "xdg-open-" + ProcessHandle.current().pid() + ".log");
        // An old log is removed first, so the wait below can only end on a fresh one.
        Files.deleteIfExists(log);
        LDAudioclip c = fx(() -> table().getItems().get(0));
        fx(() -> { ((Button) row(0).lookup(".openInFileBrowserButton")).fire(); return null; });
        waitFor(() -> Files.exists(log));
        // The logged path must be the absolute path of row 0's clip file.
        assertEquals(new File(c.getLocalFileUri()).getAbsolutePath(), Files.readString(log).trim());
        Files.delete(log);
    }

    // ---------------------------------------------------------------------------------------------

    static List<String> clipRows() {
        // One line per clip, across every library. Fields are joined with "|", and a null category
        // or subcategory becomes "". A null field elsewhere would be joined as "null".
        List<String> rows = new ArrayList<>();
        for (LDAudioLibrary l : datastore().findLibrariesWithCounts(1, 0L).getItems()) {
            for (LDAudioclip c : datastore().findAudioclipsInLibrary(1, 0L, l)) {
                rows.add(String.join("|", l.getName(), c.getFilename(), c.getDescription(), c.getLocalFileUri(), java.util.Objects.toString(c.getCategory(), ""),
                        java.util.Objects.toString(c.getSubcategory(), ""), "" + c.getBitDepth(), "" + c.getChannels(), "" + c.getDuration(), "" + c.getSampleRate()));
            }
        }
        // Natural order, so two snapshots compare equal however the datastore ordered the clips.
        rows.sort(null);
        return rows;
    }

    /** Types into the editor a cell of the table or tree opened, then Enter. */
    static void typeAndEnter(Parent owner, String text) throws Exception {
        // Waits until the cell's editor exists, since editing starts after the click or the
        // new-library action.
        waitFor(() -> fx(() -> owner.lookup(".text-field") != null));
        fx(() -> {
            TextField f = (TextField) owner.lookup(".text-field");
            f.setText(text);
            f.fireEvent(key(KeyCode.ENTER));
            return null;
        });
    }

    /** A click on a row's check box: it toggles, then its click handler runs (shift: the range from the last click). */
    static void clickCheckBox(int index, boolean shift) throws Exception {
        fx(() -> {
            // Uses the first check box found in the row.
            CheckBox box = (CheckBox) row(index).lookup(".check-box");
            box.fire();
            // The shift flag is what makes the click handler check a range instead of one row.
            box.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 1, 1, 1, 1, MouseButton.PRIMARY, 1, shift, false, false, false, false, false, false, false, false, true, null));
            return null;
        });
    }

    /** Status-column buttons in the rows on show. */
    static long visible(String styleClass) throws Exception {
        // Keeps only the buttons whose row, three parents up, holds an item, so buttons left in
        // empty rows are not counted.
        return table().lookupAll(styleClass).stream().filter(n -> n.getParent() != null && ((TableRow<?>) n.getParent().getParent().getParent()).getItem() != null).count();
    }

    static TableRow<?> row(int index) throws Exception {
        // Only rows that currently exist are searched, and null comes back when no shown row has
        // that index.
        for (Node n : table().lookupAll(".table-row-cell")) {
            if (((TableRow<?>) n).getIndex() == index) return (TableRow<?>) n;
        }
        return null;
    }

    static TreeCell<?> treeCell(String name) throws Exception {
        for (Node n : tree().lookupAll(".tree-cell")) {
            TreeCell<?> c = (TreeCell<?>) n;
            // Empty cells are skipped, and null comes back when no cell shows the name.
            if (!c.isEmpty() && ((LDAudioLibrary) ((LibTreeItem) c.getItem()).getItem()).getName().equals(name)) return c;
        }
        return null;
    }

    static void enterKeyword(String text) throws Exception {
        fx(() -> {
            TextField box = field(list, "searchText");
            box.setText(text);
            box.fireEvent(key(KeyCode.ENTER));
            return null;
        });
        // Gives the search time to start before the caller checks the table.
        Thread.sleep(500);
    }

    static KeyEvent key(KeyCode code) {
        // A KEY_PRESSED event with no modifier keys, fired straight at a node.
        return new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, false, false, false, false);
    }

    static TableView<LDAudioclip> table() throws Exception {
        return field(list, "mediaTableView");
    }

    static String pagination() throws Exception {
        return ((Label) field(list, "lblPagination")).getText();
    }

    /**
     * Returns the controller of the Local source's pane, which holds the tree panel and the
     * advanced search panel.
     */
    static Object navPane() throws Exception {
        LibrariesNavigatorController nav = field(main, "libraryNavigatorController");
        return nav.getPaneController(LocalLibSource.getInstance());
    }

    static void selectInTree(String name) throws Exception {
        TreeView<LibTreeItem> t = tree();
        fx(() -> {
            // Only the root's direct children are searched. "ALL LIBRARIES" is one of them, and an
            // unknown name leaves the selection as it was.
            for (TreeItem<LibTreeItem> i : t.getRoot().getChildren()) {
                if (((LDAudioLibrary) i.getValue().getItem()).getName().equals(name)) t.getSelectionModel().select(i);
            }
            return null;
        });
    }

    static List<String> libraryNames() {
        // Read from the datastore, not the tree, so it shows what was actually saved.
        return datastore().findLibrariesWithCounts(1, 0L).getItems().stream().map(LDAudioLibrary::getName).collect(Collectors.toList());
    }

    /** Answers the next Alert with the button (null: closes its window), from outside the nested event loop its showAndWait runs. */
    static void answerAlert(ButtonType answer) {
        // Runs on its own thread, because the caller goes on to trigger the dialog, whose
        // showAndWait then blocks the FX call. It is a daemon thread, so a dialog that never comes
        // does not keep the JVM running.
        Thread th = new Thread(() -> {
            try {
                // A showing window whose root is a DialogPane is taken to be the alert.
                waitFor(() -> fx(() -> Window.getWindows().stream().anyMatch(w -> w.isShowing() && w.getScene().getRoot() instanceof DialogPane)));
                fx(() -> {
                    // Iterates over a copy, since answering closes windows and changes the window
                    // list.
                    for (Window w : new ArrayList<>(Window.getWindows())) {
                        if (w.isShowing() && w.getScene().getRoot() instanceof DialogPane) {
                            // A close request stands for the user dismissing the window without
                            // choosing a button.
                            if (answer == null) w.fireEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSE_REQUEST));
                            else ((Button) ((DialogPane) w.getScene().getRoot()).lookupButton(answer)).fire();
                        }
                    }
                    return null;
                });
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        th.setDaemon(true);
        th.start();
    }

    static void importWavFiles(List<File> files) throws Exception {
        // The private import method is invoked on the FX thread with the given files.
        Method m = MainController.class.getDeclaredMethod("importWavFiles", List.class);
        m.setAccessible(true);
        fx(() -> m.invoke(main, files));
    }

    static TreeView<LibTreeItem> tree() throws Exception {
        LibrariesNavigatorController nav = field(main, "libraryNavigatorController");
        // The tree inside the Local source's library panel.
        return nav.getPaneController(LocalLibSource.getInstance()).getLibrariesTreePanelController().getTreeView();
    }

    static List<String> treeTexts() throws Exception {
        TreeView<LibTreeItem> t = tree();
        return fx(() -> {
            List<String> texts = new ArrayList<>();
            for (Node n : t.lookupAll(".tree-cell")) {
                TreeCell<?> c = (TreeCell<?>) n;
                if (c.isEmpty()) continue;
                // Uses the cell's private label when the cell shows no text of its own.
                texts.add(c.getText() != null ? c.getText() : ((Label) field(c, "label")).getText());
            }
            return texts;
        });
    }

    static LocalDatastoreService datastore() {
        // The local datastore service is taken from the running program's Spring context.
        return SolriNoDesktop.getSpringContext().getBean(LocalDatastoreService.class);
    }

    /** A PCM WAV of silence: rate, bits, channels, seconds. */
    static File wav(File f, int rate, int bits, int channels, double seconds) throws Exception {
        // Signed, little-endian PCM. The zero-filled data is silence.
        AudioFormat fmt = new AudioFormat(rate, bits, channels, true, false);
        // The frame count is truncated; 44100 Hz × 0.5 s gives 22050 frames.
        long frames = (long) (rate * seconds);
        byte[] data = new byte[(int) (frames * fmt.getFrameSize())];
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data), fmt, frames), AudioFileFormat.Type.WAVE, f);
        return f;
    }
}
