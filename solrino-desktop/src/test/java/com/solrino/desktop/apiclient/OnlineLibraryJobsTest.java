/*
 * Runs seven online-library jobs end to end against a test server started with version "1.1.3":
 * the library tree, advanced search with paging and sorting, opening and caching previews,
 * downloads, update checks, and behaviour while the server is down. Methods run in name order
 * (job1 to job7) because later jobs rely on shared state, such as the items-per-page setting and a
 * restarted or stopped server. Searches go either straight to the online source (id 100), which is
 * blocked on, or through AppModel, whose results and errors reach a registered handler that fills
 * the searchEvents queue for shown() to read. Downloaded bytes are compared with catalogue files.
 */
package com.solrino.desktop.apiclient;

import static com.solrino.desktop.DesktopTestSupport.*;
import static com.solrino.desktop.OnlineTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.solrino.constants.SoundFileQuality;
import com.solrino.desktop.asynctasks.BulkDownloadOriginalQualitySoundFilesTask;
import com.solrino.desktop.asynctasks.CheckForUpdateTask;
import com.solrino.desktop.asynctasks.LoadMediaTask;
import com.solrino.desktop.dto.LDAudioLibrarySearchResult;
import com.solrino.desktop.dto.LDMediaSearchResult;
import com.solrino.desktop.jpa.LDAudioCategory;
import com.solrino.desktop.jpa.LDAudioLibrary;
import com.solrino.desktop.jpa.LDAudioclip;
import com.solrino.desktop.models.AppAsyncTasksMonitor;
import com.solrino.desktop.models.AppModel;
import com.solrino.desktop.models.IAppModelMediaSearchCycleEventHandler;
import com.solrino.desktop.models.ILibSource;
import com.solrino.desktop.models.LibSourceFactory;
import com.solrino.desktop.models.MediaModel;
import com.solrino.desktop.SolrinoAppSettings;
import com.solrino.desktop.ui.components.EditableLibTreeCell;
import com.solrino.desktop.ui.viewmodels.CategoryTreeItem;
import com.solrino.desktop.ui.viewmodels.LibraryTreeItemLoadStatus;
import com.solrino.desktop.ui.viewmodels.ChannelSelectorItem;
import com.solrino.desktop.ui.viewmodels.LibrarySelectionPath;
import com.solrino.desktop.utils.MediaUtil;
import com.solrino.wave.gui.WaveformCanvas;
import com.solrino.web.dto.MediaSearchCriteria;
import com.solrino.web.dto.MediaSearchCriteria.SearchTypes;
import com.solrino.web.dto.SoundChannel;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

import javafx.concurrent.Task;
import javafx.concurrent.Worker;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** The online-library jobs of issue 8, through SolrinoLibSource and SolrinoApiClient as the program joins them. */
@TestMethodOrder(MethodOrderer.MethodName.class)
class OnlineLibraryJobsTest {

    /**
     * The online source with id 100, shared by every job once it is found after AppModel is
     * initialised.
     */
    private static ILibSource src;
    /**
     * Receives each search result or Throwable from the AppModel handler; it is unbounded, so the
     * handler never blocks when adding.
     */
    private static final BlockingQueue<Object> searchEvents = new LinkedBlockingQueue<>();
    /**
     * A fresh temporary directory for each test, used as the target of every download.
     */
    @TempDir
    File dir;

    @BeforeAll
    static void startProgramAgainstStandIn() throws Exception {
        // The jobs that change the server version restore "1.1.3" before they end.
        start("1.1.3");
        fx(() -> {
            AppModel.getInstance().init(0L, false);   // as MainWindow: the online source is listed
            AppModel.getInstance().addCycleEventHandler(new IAppModelMediaSearchCycleEventHandler() {
                // Every search is let through by returning true; only results and errors are
                // queued.
                @Override public boolean onSearchStarting(MediaSearchCriteria c) { return true; }
                @Override public void onSearchResult(LDMediaSearchResult r) { searchEvents.add(r); }
                @Override public void onSearchError(Throwable t) { searchEvents.add(t); }
            });
            return null;
        });
        src = LibSourceFactory.findSourceById(100);
        // Stops all jobs early if the online source was not listed by init.
        assertNotNull(src, "the online source is listed");
        fx(() -> { AppModel.getInstance().setSelectedLibSource(src); return null; });   // the AcmeAudio tab
        Thread.sleep(500);
    }

    /**
     * Keeps the server's order, so assertions on these lists also check ordering.
     */
    private static List<String> uids(LDMediaSearchResult r) {
        return r.getItems().stream().map(LDAudioclip::getUid).collect(Collectors.toList());
    }

    /**
     * Blocks until the Single completes; a failed request makes blockingGet throw, which job7
     * relies on.
     */
    private static LDMediaSearchResult search(MediaSearchCriteria c) {
        return src.searchAudioclips(c).blockingGet();
    }

    private static LDAudioclip clip(String keyword) {
        MediaSearchCriteria c = new MediaSearchCriteria(SearchTypes.Advanced, 100);
        c.setKeyword(keyword);
        // Takes the first hit of a keyword search and throws IndexOutOfBoundsException if nothing
        // matched.
        return search(c).getItems().get(0);
    }

    /** Applies criteria through AppModel (as the panels do) and returns the next result the list receives. */
    private static LDMediaSearchResult shown(java.util.concurrent.Callable<?> action) throws Exception {
        // Clearing first keeps an earlier event from being taken as the answer to this action;
        // poll returns null after 20 seconds, so a timeout fails with "got null".
        searchEvents.clear();
        fx(action);
        Object e = searchEvents.poll(20, TimeUnit.SECONDS);
        assertTrue(e instanceof LDMediaSearchResult, "search result, got " + e);
        return (LDMediaSearchResult) e;
    }

    private static File run(Task<?> t) throws Exception {
        AppAsyncTasksMonitor.getInstance().startTask(t);
        // The message is a Supplier, so the task's exception is read only when the assertion
        // fails.
        assertEquals(Worker.State.SUCCEEDED, awaitEnd(t), () -> "task failed: " + t.getException());
        return (File) fx(t::getValue);
    }

    @Test
    void job1_librariesCategoriesAndTheirClips() throws Exception {
        // loadLibraries is an Observable; blockingFirst takes its first emission, and the timeout
        // turns a silent source into an error after 20 seconds.
        LDAudioLibrarySearchResult libs = src.loadLibraries(true).timeout(20, TimeUnit.SECONDS).blockingFirst();
        assertEquals(List.of("Nature Sounds (4)", "Urban Foley (4)"), libs.getItems().stream()
                .map(l -> String.format("%s (%d)", l.getName(), l.getAudioclipCount())).collect(Collectors.toList()));
        // The total is the sum of the two library counts: 4 + 4 = 8.
        assertEquals(8L, src.observeTotalAudioclipCount().blockingFirst());   // "ALL LIBRARIES (8)"
        LDAudioLibrary nature = libs.getItems().iterator().next();
        // The lookup by id returns the very object from the list, not an equal copy.
        assertSame(nature, src.getLibraryById(nature.getId()));

        // The server's four root categories are followed by the NO_CATEGORY constant, which is
        // checked by identity.
        List<LDAudioCategory> roots = List.copyOf(src.observeCategories().timeout(20, TimeUnit.SECONDS).blockingFirst());
        assertEquals(List.of("Animals", "Foley", "Vehicles", "Weather", "NOT CATEGORIZED"),
                roots.stream().map(LDAudioCategory::getName).collect(Collectors.toList()));
        assertSame(LDAudioCategory.NO_CATEGORY, roots.get(4));
        LDAudioCategory weather = roots.get(3);
        List<LDAudioCategory> subs = List.copyOf(src.getSubcategories(weather).blockingGet());   // expanding "Weather"
        assertEquals(List.of("Rain", "Thunder", "Wind"), subs.stream().map(LDAudioCategory::getName).collect(Collectors.toList()));
        // a tree cell that showed "Weather" is reused for "Rain" while scrolling; then "Weather" is expanded
        CategoryTreeItem shownBefore = new CategoryTreeItem(weather), shownNow = new CategoryTreeItem(subs.get(0));
        EditableLibTreeCell cell = fx(() -> new EditableLibTreeCell(false) { @Override public void delete() { } });
        // The cell first shows "Weather", is reused for "Rain", and then the earlier item is set
        // to Loading; its text must stay "Rain".
        fx(() -> { cell.updateItem(shownBefore, false); cell.updateItem(shownNow, false); shownBefore.setLoadStatus(LibraryTreeItemLoadStatus.Loading); return null; });
        assertEquals("Rain", fx(cell::getText));

        // selecting a library, a category, a subcategory, ALL CATEGORIES and NOT CATEGORIZED
        LibrarySelectionPath byLib = new LibrarySelectionPath(src, LibrarySelectionPath.SelectionTypes.ByLibrary);
        byLib.setLibrary(nature);
        // Selecting a library yields its four clips in uid order.
        assertEquals(List.of("birds-dawn", "rain-light", "thunder", "wind-gust"), uids(search(byLib.buildCriteria())));
        LibrarySelectionPath byCat = new LibrarySelectionPath(src, LibrarySelectionPath.SelectionTypes.ByCategory);
        byCat.setCategory(weather);
        // Weather holds three clips, and choosing its "Rain" subcategory narrows them to one.
        assertEquals(3, search(byCat.buildCriteria()).getItems().size());
        byCat.setSubcategory(subs.get(0));
        assertEquals(List.of("rain-light"), uids(search(byCat.buildCriteria())));
        byCat.setSubcategory(null);
        // NULL_CATEGORY stands for ALL CATEGORIES, so the total is all 8 clips; NO_CATEGORY yields
        // only the clip without a category.
        byCat.setCategory(LDAudioCategory.NULL_CATEGORY);
        assertEquals(8, search(byCat.buildCriteria()).getTotalItems());
        byCat.setCategory(LDAudioCategory.NO_CATEGORY);
        assertEquals(List.of("test-tone"), uids(search(byCat.buildCriteria())));

        // the same selection applied through AppModel reaches the list
        LibrarySelectionPath sel = new LibrarySelectionPath(src, LibrarySelectionPath.SelectionTypes.ByLibrary);
        sel.setLibrary(nature);
        // The criteria go through AppModel on the fx helper, and the result is taken from the
        // handler's queue.
        LDMediaSearchResult listed = shown(() -> AppModel.getInstance().applySearchCriteria(src, sel.buildCriteria(), true));
        // The same library selection as above, now received by the list: four items.
        assertEquals(4, listed.getItems().size());
    }

    @Test
    void job2_advancedSearchPagingAndSorting() throws Exception {
        MediaSearchCriteria adv = new MediaSearchCriteria(SearchTypes.Advanced, 100);
        adv.setKeyword("dog");
        assertEquals(List.of("dog-bark"), uids(search(adv)));
        adv.setKeyword(null);
        // The keyword is cleared, so only the exclusion and the category filter: Weather without
        // "rain" leaves thunder and wind-gust.
        adv.setKeywordNotContaining("rain");
        adv.setCategory("Weather");
        assertEquals(List.of("thunder", "wind-gust"), uids(search(adv)));
        adv.setSubcategory("Wind");
        assertEquals(List.of("wind-gust"), uids(search(adv)));

        // through AppModel with 3 clips a page: page 1, page 3, then sorted by duration, longest first
        SolrinoAppSettings.getInstance().setMediaItemsPerPage(3);
        MediaSearchCriteria all = new MediaSearchCriteria(SearchTypes.Advanced, 100);
        LDMediaSearchResult p1 = shown(() -> AppModel.getInstance().applySearchCriteria(src, all, true));
        // 8 clips at 3 per page give 3 pages: 3 on page 1, 3 on page 2 and 2 on page 3.
        assertEquals(List.of(3, 8, 3), List.of(p1.getItems().size(), (int) p1.getTotalItems(), p1.getTotalPages()));
        LDMediaSearchResult p3 = shown(() -> { AppModel.getInstance().setPageNumber(3); return null; });
        assertEquals(2, p3.getItems().size());
        // Page 3 starts at the 7th clip (2 full pages of 3, plus 1), so orderNum counts across all
        // pages.
        assertEquals(7, p3.getItems().get(0).getOrderNum());
        // This criteria object carries only the ordering; setOrdering applies it to the current
        // search.
        MediaSearchCriteria sort = new MediaSearchCriteria();
        sort.setOrderBy("duration");
        sort.setDescendingOrder(true);
        LDMediaSearchResult sorted = shown(() -> { AppModel.getInstance().setOrdering(sort); return null; });
        List<Integer> durations = sorted.getItems().stream().map(LDAudioclip::getDuration).collect(Collectors.toList());
        // The comparator b - a sorts in descending order; the list must already be in that order.
        assertEquals(durations.stream().sorted((a, b) -> b - a).collect(Collectors.toList()), durations);
        // A new ordering starts again from the first page, index 0.
        assertEquals(0, sorted.getPageIndex());
    }

    private static LoadMediaTask open(MediaModel model) throws Exception {
        // The test never starts this task; it only waits for it to end.
        LoadMediaTask t = fx(model::createLoadTask);   // as AudioViewerController.updateLoadTask
        assertEquals(Worker.State.SUCCEEDED, awaitEnd(t));
        assertNotNull(t.getOutputFile(), "opened file");
        return t;
    }

    @Test
    void job3_openOnlineClipPreviewCachedDrawnAndOneChannel() throws Exception {
        LDAudioclip rain = clip("rain");
        MediaModel model = new MediaModel(src, rain);
        // The preview is written under the soundfiles_cache directory.
        File preview = open(model).getOutputFile();
        assertTrue(preview.getPath().contains("soundfiles_cache"));
        // The preview matches the high-quality mp3 in the catalogue byte for byte.
        assertArrayEquals(Files.readAllBytes(catalogueFile("Nature Sounds", "rain-light.hq.mp3").toPath()), Files.readAllBytes(preview.toPath()));
        assertEquals(SoundFileQuality.PREVIEW_HIGH, model.getQuality());   // the viewer's preview label
        // The decoded preview has two channels and at least one frame, so there is something to
        // draw.
        assertEquals(2, model.getWaveModel().getChannelCount());           // what the waveform draws
        assertTrue(model.getWaveModel().getFrameCount() > 0);
        assertTrue(src.getCacheResponse(rain, (byte) 0, SoundFileQuality.PREVIEW_LOW).isHit());

        // opening it again is served from the cache (same file, no new download)
        MediaModel again = new MediaModel(src, clip("rain"));
        // A second model for the same clip gets the same cached file.
        assertEquals(preview, open(again).getOutputFile());

        // one channel: the channel list comes from the server, then that channel's preview loads
        long end = System.currentTimeMillis() + 20_000;
        while (again.getChannels() == null && System.currentTimeMillis() < end) Thread.sleep(50);
        // The channel list arrives asynchronously, so it is polled every 50 ms for up to 20
        // seconds before this check.
        assertEquals(2, again.getChannels().size(), "sound channels of an online clip");
        // Choosing channel 2 makes the next load fetch that channel's own preview.
        fx(() -> { again.setChannelSelection(new ChannelSelectorItem(2, WaveformCanvas.ChannelMode.SeparateChannels, "Ch.2")); return null; });
        File ch2 = open(again).getOutputFile();
        assertArrayEquals(Files.readAllBytes(catalogueFile("Nature Sounds", "rain-light.ch2.mp3").toPath()), Files.readAllBytes(ch2.toPath()));
        // Channel 2's preview is cached under channel byte 2, apart from the channel-0 preview.
        assertEquals(ch2, src.getCacheResponse(rain, (byte) 2, SoundFileQuality.PREVIEW_LOW).getFile());
    }

    @Test
    void job4_downloadOriginalWavAndCutOfSelection() throws Exception {
        LDAudioclip wind = clip("wind");
        File original = new File(dir, "wind-gust.wav");
        // With no start and no end, the whole original file is downloaded.
        Task<File> whole = MediaUtil.downloadAudioclip(src, wind, original, null, null);   // viewer, no selection
        assertEquals(Worker.State.SUCCEEDED, awaitEnd(whole), () -> "" + whole.getException());
        assertArrayEquals(Files.readAllBytes(catalogueFile("Nature Sounds", "wind-gust.wav").toPath()), Files.readAllBytes(original.toPath()));

        // a selection of channel 2 from 0.25 s to 0.75 s
        File cut = new File(dir, "wind-gust-cut-1.wav");
        // The cut runs from 250 ms to 750 ms on channel 2.
        run(SolrinoApiClient.getInstance().downloadAudioClip(wind.getUid(), (byte) 2, Duration.millis(250), Duration.millis(750), cut));
        AudioFileFormat f = AudioSystem.getAudioFileFormat(cut);
        assertEquals(1, f.getFormat().getChannels());
        // A 0.5 s cut has half the frame rate in frames; at 44100 frames per second that is 22050.
        assertEquals(Math.round(0.5 * f.getFormat().getFrameRate()), f.getFrameLength());
    }

    @Test
    void job5_rowDownloadAndBulkDownloadOfCheckedRows() throws Exception {
        LDAudioclip horn = clip("horn");
        File row = new File(dir, "row/car-horn.wav");
        // The row file sits in a subdirectory, which is created first.
        row.getParentFile().mkdirs();
        Task<File> t = MediaUtil.saveAudioclipToFile(src, horn, row, null, null);
        assertEquals(Worker.State.SUCCEEDED, awaitEnd(t), () -> "" + t.getException());
        // The saved file matches the catalogue original byte for byte.
        assertArrayEquals(Files.readAllBytes(catalogueFile("Urban Foley", "car-horn.wav").toPath()), Files.readAllBytes(row.toPath()));

        MediaSearchCriteria c = new MediaSearchCriteria(SearchTypes.Advanced, 100);
        // Each bulk file is compared with a "Nature Sounds" file, so these rows are the clips of
        // library 1.
        c.setLibraryId(1);
        List<LDAudioclip> checked = search(c).getItems();
        File bulkDir = new File(dir, "bulk");
        bulkDir.mkdirs();
        BulkDownloadOriginalQualitySoundFilesTask bulk = new BulkDownloadOriginalQualitySoundFilesTask(src, checked, bulkDir, 4);
        run0(bulk);
        for (LDAudioclip a : checked) {
            assertArrayEquals(Files.readAllBytes(catalogueFile("Nature Sounds", a.getFilename()).toPath()),
                    Files.readAllBytes(new File(bulkDir, a.getFilename()).toPath()), a.getFilename());
            // Each bulk-downloaded clip is either marked as cached or found in the cache at
            // ORIGINAL quality.
            assertTrue(src.isCached(a) || src.getCacheResponse(a, (byte) 0, SoundFileQuality.ORIGINAL).isHit());
        }
    }

    private static List<String> windowTitles() throws Exception {
        // Collects the titles of all open Stages and drops the null ones.
        return fx(() -> Window.getWindows().stream().filter(w -> w instanceof Stage).map(w -> ((Stage) w).getTitle())
                .filter(java.util.Objects::nonNull).collect(Collectors.toList()));
    }

    @Test
    void job6_checkForUpdatesNewerOpensDialogOlderIsUpToDate() throws Exception {
        // "1.1.10" is newer because its last part, 10, is greater than 2; compared as text it
        // would sort before "1.1.2".
        restartServer("1.1.10");   // newer than 1.1.2, though not as text
        CheckForUpdateTask task = new CheckForUpdateTask(false);
        run0(task);
        // The task reports the version that the restarted server announces.
        assertEquals("1.1.10", task.getResponse().getVersion());

        // A newer version opens an "Update available" window, polled for every 100 ms for up to 20
        // seconds.
        fx(() -> { AppAsyncTasksMonitor.getInstance().checkForUpdates(false); return null; });   // Help > Check for Updates
        long end = System.currentTimeMillis() + 20_000;
        while (!windowTitles().contains("Update available") && System.currentTimeMillis() < end) Thread.sleep(100);
        assertTrue(windowTitles().contains("Update available"));
        // The dialog is hidden so that the check below can assert it does not come back.
        fx(() -> { Window.getWindows().stream().filter(w -> w instanceof Stage && "Update available".equals(((Stage) w).getTitle()))
                .findFirst().ifPresent(Window::hide); return null; });

        // An equal version gives only the notification "The app is up-to-date." and no dialog.
        restartServer("1.1.2");   // the program's own version
        CheckForUpdateTask older = new CheckForUpdateTask(true);
        run0(older);
        assertEquals("1.1.2", older.getResponse().getVersion());
        fx(() -> { AppAsyncTasksMonitor.getInstance().checkForUpdates(false); return null; });
        waitFor(() -> notificationTexts().contains("The app is up-to-date."));
        assertFalse(windowTitles().contains("Update available"));
        // Puts the server back at the version the other jobs expect.
        restartServer("1.1.3");
    }

    /**
     * Like run, but for tasks whose value is not a File; it only checks success.
     */
    private static void run0(Task<?> t) throws Exception {
        AppAsyncTasksMonitor.getInstance().startTask(t);
        assertEquals(Worker.State.SUCCEEDED, awaitEnd(t), () -> "task failed: " + t.getException());
    }

    /** The libraries of the next (forced) load: listens before the load starts, as the tree does. */
    private static int reloadedLibraryCount() {
        // skip(1) drops the first emission and waits for the next one. cache() together with the
        // early subscribe registers the listener before the forced load, so its emission cannot be
        // missed.
        io.reactivex.Single<LDAudioLibrarySearchResult> next =
                src.loadLibraries(false).skip(1).firstOrError().timeout(20, TimeUnit.SECONDS).cache();
        next.subscribe((r, e) -> { });
        src.loadLibraries(true);
        // The test waits here for the cached emission, up to the 20-second timeout.
        return next.blockingGet().getItems().size();
    }

    @Test
    void job7_serverStoppedEachJobFailsAndTheProgramGoesOn() throws Exception {
        // The clip is found while the server is still up; the rest of the job runs with the server
        // stopped.
        LDAudioclip thunder = clip("thunder");
        stopServer();
        try {
            MediaSearchCriteria c = new MediaSearchCriteria(SearchTypes.Advanced, 100);
            // The search fails because blockingGet rethrows the request's error.
            assertThrows(Exception.class, () -> search(c));
            // Even with the server stopped, the forced reload still emits the two libraries.
            assertEquals(2, reloadedLibraryCount());
            assertThrows(Exception.class, () -> src.observeCategories().blockingFirst());
            assertThrows(Exception.class, () -> src.getSubcategories(LDAudioCategory.NO_CATEGORY).blockingGet());
            // the list hears of the failed search
            searchEvents.clear();
            // Setting the page number through AppModel starts another search, and the list must
            // receive a Throwable.
            fx(() -> { AppModel.getInstance().setPageNumber(null); return null; });
            assertTrue(searchEvents.poll(20, TimeUnit.SECONDS) instanceof Throwable);

            LoadMediaTask open = fx(new MediaModel(src, thunder)::createLoadTask);   // the viewer hears onLoadFailed
            assertEquals(Worker.State.FAILED, awaitEnd(open));
            File dest = new File(dir, "thunder.wav");
            Task<File> dl = MediaUtil.saveAudioclipToFile(src, thunder, dest, null, null);
            assertEquals(Worker.State.FAILED, awaitEnd(dl));
            // A failed save leaves no partial file at the destination.
            assertFalse(dest.exists());
            BulkDownloadOriginalQualitySoundFilesTask bulk = new BulkDownloadOriginalQualitySoundFilesTask(src, List.of(thunder), dir, 4);
            AppAsyncTasksMonitor.getInstance().startTask(bulk);
            assertEquals(Worker.State.FAILED, awaitEnd(bulk));   // the bulk dialog shows the failure
            CheckForUpdateTask upd = new CheckForUpdateTask(false);
            AppAsyncTasksMonitor.getInstance().startTask(upd);
            assertEquals(Worker.State.FAILED, awaitEnd(upd));
        } finally {
            // Runs even if an assertion above fails, so the server is restarted at the version the
            // rest of this job expects.
            restartServer("1.1.3");
        }
        // the program goes on: the same source answers again once the server is back
        assertEquals(2, reloadedLibraryCount());
        // Once the server is back, the same source again loads the four root categories plus NOT
        // CATEGORIZED.
        assertEquals(5, src.observeCategories().timeout(20, TimeUnit.SECONDS).blockingFirst().size());
    }
}
