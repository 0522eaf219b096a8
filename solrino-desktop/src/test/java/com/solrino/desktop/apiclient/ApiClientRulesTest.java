/*
 * Runs the program against a loopback HttpServer that records every request and answers with fixed
 * replies, and checks what the API client puts on the wire and how downloaded previews are cached.
 * The handler appends the method, the URI and whether an X-Auth-Token header was present to
 * requests, and the request body to bodies. It sends an empty page for paths ending in
 * /audioclips, an empty array for /categories, a 404 for any high-quality preview of a uid
 * starting with "lq", and a few plain bytes for everything else. The two lists are shared by all
 * tests, so each test clears them before the calls it inspects.
 */
package com.solrino.desktop.apiclient;

import static com.solrino.desktop.DesktopTestSupport.*;
import static com.solrino.desktop.OnlineTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solrino.constants.SoundFileQuality;
import com.solrino.desktop.asynctasks.OpenMediaFileTask;
import com.solrino.desktop.jpa.LDAudioCategory;
import com.solrino.desktop.jpa.LDAudioclip;
import com.solrino.desktop.models.AppAsyncTasksMonitor;
import com.solrino.desktop.models.ILibSource;
import com.solrino.desktop.models.LibSourceFactory;
import com.solrino.desktop.models.AppModel;
import com.solrino.web.dto.MediaSearchCriteria;
import com.solrino.web.dto.MediaSearchCriteria.SearchTypes;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.concurrent.Task;
import javafx.concurrent.Worker;
import javafx.util.Duration;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What the client puts on the wire, and how a downloaded preview is cached; against a server that records each request. */
class ApiClientRulesTest {

    /** "METHOD path?query X-Auth-Token=<present> body". */
    private static final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Holds one entry per request, at the same index as in requests. Both lists are
     * CopyOnWriteArrayList because the server's handler thread writes them while the test thread
     * reads them.
     */
    private static final List<String> bodies = new CopyOnWriteArrayList<>();
    private static HttpServer recorder;
    private static ILibSource src;
    /**
     * This is an instance field, so JUnit gives each test a fresh temporary directory.
     */
    @TempDir
    File dir;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the operating system pick a free port, and a backlog of 0 asks for the
        // system default.
        recorder = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        recorder.createContext("/", ex -> {
            // Only the presence of the token header is recorded, never its value.
            requests.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " token=" + ex.getRequestHeaders().containsKey("X-Auth-Token"));
            // The body is read before the response is sent; for a GET it is recorded as an empty
            // string.
            bodies.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String path = ex.getRequestURI().getPath();
            // The search reply carries pageNumber 2, and the search test expects getPageIndex() to
            // be 1, one less.
            byte[] body = path.endsWith("/audioclips") ? "{\"pageNumber\":2,\"pageSize\":5,\"totalItems\":0,\"items\":[]}".getBytes()
                    : path.endsWith("/categories") ? "[]".getBytes() : "ID3 preview bytes".getBytes();
            // A 404 for "lq…" previews means no high-quality preview exists for that clip; every
            // other path gets 200 with the body's exact length.
            ex.sendResponseHeaders(path.contains("/high_quality_previews/lq") ? 404 : 200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        recorder.start();
        startProgram(recorder.getAddress().getPort());
        // AppModel is initialised before the source with id 100 is looked up, the same order the
        // other test uses.
        fx(() -> { AppModel.getInstance().init(0L, false); return null; });
        src = LibSourceFactory.findSourceById(100);
    }

    @AfterAll
    static void stop() {
        recorder.stop(0);
    }

    @Test
    void theSearchCriteriaGoAsTheJsonBodyOfThePost() throws Exception {
        MediaSearchCriteria c = new MediaSearchCriteria(SearchTypes.Advanced, 100);
        c.setKeyword("rain -thunder");
        c.setKeywordNotContaining("drizzle");
        c.setCategory("Weather");
        c.setSubcategory("Rain");
        c.setLibraryId(7);
        c.setPageNumber(2);
        c.setPageSize(5);
        c.setOrderBy("duration");
        c.setDescendingOrder(true);
        // The lists are cleared only after the criteria are built, so index 0 is the search POST
        // and index 1 the categories GET.
        requests.clear();
        bodies.clear();
        assertEquals(1, src.searchAudioclips(c).blockingGet().getPageIndex());
        assertEquals("POST /api/v1/audioclips token=true", requests.get(0));
        // The body is parsed as JSON, so the order of its keys does not matter.
        JsonNode sent = new ObjectMapper().readTree(bodies.get(0));
        assertEquals("Advanced", sent.get("searchType").asText());
        assertEquals(100, sent.get("libSourceId").asInt());
        assertEquals(7, sent.get("libraryId").asInt());
        assertEquals("rain -thunder", sent.get("keyword").asText());
        assertEquals("drizzle", sent.get("keywordNotContaining").asText());
        assertEquals("Weather", sent.get("category").asText());
        assertEquals("Rain", sent.get("subcategory").asText());
        assertEquals(List.of(2, 5), List.of(sent.get("pageNumber").asInt(), sent.get("pageSize").asInt()));
        assertEquals("duration", sent.get("orderBy").asText());
        assertTrue(sent.get("descendingOrder").asBoolean());

        // subcategories are asked for by the parent's name
        LDAudioCategory weather = new LDAudioCategory("Big Weather");
        // The sid is set, but the request carries only the parent's name, form-encoded: "Big
        // Weather" becomes "Big+Weather".
        weather.setSid(4);
        src.getSubcategories(weather).blockingGet();
        assertEquals("GET /api/v1/categories?parentCategory=Big+Weather token=true", requests.get(1));
    }

    @Test
    void aCutSendsChannelAndStartAndEndMillis_theWholeClipNone() throws Exception {
        requests.clear();
        // A cut of channel 2 from 1500 ms to 4250.5 ms is expected as startMillis=1500.0 and
        // endMillis=4250.5, written as doubles.
        Task<?> cut = SolrinoApiClient.getInstance().downloadAudioClip("ab12", (byte) 2, Duration.millis(1500), Duration.millis(4250.5), new File(dir, "cut.wav"));
        Task<?> whole = SolrinoApiClient.getInstance().downloadAudioClip("ab12", null, null, null, new File(dir, "whole.wav"));
        // The tasks run one after the other and each is awaited, so requests holds the cut first
        // and the whole clip second.
        for (Task<?> t : List.of(cut, whole)) {
            AppAsyncTasksMonitor.getInstance().startTask(t);
            assertEquals(Worker.State.SUCCEEDED, awaitEnd(t));
        }
        // Stripping the fixed prefix and the token suffix leaves only the query; sorting its parts
        // makes their order irrelevant.
        String q = requests.get(0).replaceAll("^GET /api/v1/audio/ab12\\?| token=true$", "");
        assertEquals(List.of("channel=2", "endMillis=4250.5", "startMillis=1500.0"), List.of(q.split("&")).stream().sorted().toList());
        // With channel, start and end all null, the request has no query string at all.
        assertEquals("GET /api/v1/audio/ab12 token=true", requests.get(1));
    }

    @Test
    void aDownloadedPreviewIsCachedAndServedFromTheCacheNextTime() throws Exception {
        LDAudioclip clip = new LDAudioclip();
        clip.setUid("cc34");
        assertFalse(src.getCacheResponse(clip, (byte) 0, SoundFileQuality.PREVIEW_LOW).isHit());
        requests.clear();
        // The task asks for PREVIEW_LOW, yet the request goes to the high-quality preview path,
        // which the recorder answers with 200.
        File first = open(clip);
        assertEquals(List.of("GET /api/v1/high_quality_previews/cc34 token=true"), requests);
        assertTrue(first.getParentFile().getName().equals("soundfiles_cache") && first.getName().endsWith(".mp3"));

        assertEquals(first, open(clip));   // no second request, the same file
        assertEquals(1, requests.size());
        // The cache answers a low-quality request with the PREVIEW_HIGH file it holds.
        assertEquals(SoundFileQuality.PREVIEW_HIGH, src.getCacheResponse(clip, (byte) 0, SoundFileQuality.PREVIEW_LOW).getQuality());
        assertFalse(src.getCacheResponse(clip, (byte) 0, SoundFileQuality.ORIGINAL).isHit(), "a preview never stands for the original");

        // a cached file that has gone is a miss, and the clip is fetched again
        assertTrue(first.delete());
        // The cache looks at the file on disk, so a deleted file counts as a miss even though an
        // entry was made.
        assertFalse(src.getCacheResponse(clip, (byte) 0, SoundFileQuality.PREVIEW_LOW).isHit());
        open(clip);
        assertEquals(2, requests.size());
        LDAudioclip lq = new LDAudioclip();   // no high-quality preview: the fast one is cached as what it is
        lq.setUid("lq56");
        // The high-quality preview of "lq56" gets a 404, so what gets cached must not answer a
        // PREVIEW_HIGH request.
        open(lq);
        assertFalse(src.getCacheResponse(lq, (byte) 0, SoundFileQuality.PREVIEW_HIGH).isHit());

        // a clip without a uid is cached under its id; clearing it (a failed load) removes the file too
        LDAudioclip noUid = new LDAudioclip();
        File wav = new File(dir, "take.wav");
        java.nio.file.Files.write(wav.toPath(), new byte[] { 1, 2 });
        // The clip has no uid; caching still succeeds and is looked up under the same empty clip.
        src.cacheAudioclipFile(noUid, (byte) 0, wav, SoundFileQuality.ORIGINAL);
        assertTrue(src.getCacheResponse(noUid, (byte) 0, SoundFileQuality.ORIGINAL).isHit());
        src.clearCacheFile(noUid, (byte) 0);
        // The original file itself is gone after clearing, so the cache entry refers to that file
        // rather than to a copy.
        assertFalse(wav.exists());
    }

    /**
     * Opens a clip at PREVIEW_LOW through the task monitor, as the viewer does, and returns the
     * file the task produced once it has succeeded.
     */
    private static File open(LDAudioclip clip) throws Exception {
        OpenMediaFileTask t = new OpenMediaFileTask(src, clip, SoundFileQuality.PREVIEW_LOW);
        AppAsyncTasksMonitor.getInstance().startTask(t);
        assertEquals(Worker.State.SUCCEEDED, awaitEnd(t));
        return t.getOutputFile();
    }
}
