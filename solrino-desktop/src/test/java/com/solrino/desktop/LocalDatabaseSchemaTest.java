/*
 * Sets user.home to a new temp folder, then builds the Spring context from spring.xml, so the
 * settings and the H2 database are created under that folder. The first test checks where the
 * database file lands, the Flyway state and one index. The other two save, read and delete rows
 * through the repositories and LocalDatastoreService. All tests share one context and one
 * database, and each test removes the rows it adds.
 */
package com.solrino.desktop;

import static org.junit.jupiter.api.Assertions.*;

import com.solrino.desktop.jpa.*;
import com.solrino.desktop.services.LocalCacheFileService;
import com.solrino.desktop.services.LocalDatastoreService;
import com.solrino.web.dto.MediaSearchCriteria;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.flywaydb.core.Flyway;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.data.domain.Page;
import org.springframework.jdbc.core.JdbcTemplate;

import javax.sql.DataSource;

/** spring.xml on an empty data folder: Flyway runs V1 (SQL) and V2_1 (Java), then each entity makes a repository round trip. */
class LocalDatabaseSchemaTest {

    /**
     * One context for the whole class, so every test writes to the same database; it is built in
     * createContext and closed in close.
     */
    private static GenericXmlApplicationContext ctx;
    private static File home;

    @BeforeAll
    static void createContext() throws Exception {
        // user.home must be set before the context is created, because the data path checked below
        // is derived from it.
        home = Files.createTempDirectory("solrino-db-home").toFile();
        System.setProperty("user.home", home.getPath());
        ctx = new GenericXmlApplicationContext("spring.xml");
    }

    @AfterAll
    static void close() {
        // Stays null when the context constructor threw, so close must not touch it then.
        if (ctx != null) ctx.close();
    }

    @Test
    void migrationsCreateTheDatabaseInTheDataFolder() {
        // The data path is user.home plus "solrino", for example /tmp/solrino-db-home42 gives
        // /tmp/solrino-db-home42/solrino; the H2 file localdb.mv.db sits inside it.
        assertEquals(new File(home, "solrino").getPath(), SolrinoAppSettings.getInstance().getDataPath());
        assertTrue(new File(home, "solrino/localdb.mv.db").isFile());
        Flyway flyway = ctx.getBean(Flyway.class);
        // Current version 2.1 with nothing pending means the migration chain ran to its end.
        assertEquals("2.1", flyway.info().current().getVersion().getVersion());
        assertEquals(0, flyway.info().pending().length);
        JdbcTemplate jdbc = new JdbcTemplate(ctx.getBean(DataSource.class));
        // Exactly one row for this index name at ordinal position 1 shows that the index exists
        // and is defined once.
        assertEquals(Integer.valueOf(1), jdbc.queryForObject(
                "SELECT COUNT(*) FROM INFORMATION_SCHEMA.INDEXES WHERE INDEX_NAME='IDX_CACHED_MEDIA_SOURCEID_UID_CH' AND ORDINAL_POSITION=1", Integer.class));
        assertNotNull(ctx.getBean(LocalDatastoreService.class));
        assertNotNull(ctx.getBean(LocalCacheFileService.class));
    }

    @Test
    void libraryCategoryAndClipRoundTrip() {
        LDAudioLibraryRepository libs = ctx.getBean(LDAudioLibraryRepository.class);
        LDAudioCategoryRepository cats = ctx.getBean(LDAudioCategoryRepository.class);
        LDAudioclipRepository clips = ctx.getBean(LDAudioclipRepository.class);
        LocalDatastoreService datastore = ctx.getBean(LocalDatastoreService.class);

        LDAudioLibrary lib = new LDAudioLibrary("Doors");
        lib.setSourceId(1);
        // The saved library's generated lid becomes the clip's library id below.
        lib = libs.save(lib);
        assertNotNull(lib.getLid());

        LDAudioCategory root = new LDAudioCategory("Foley");
        root.setSourceId(1);
        root.setUserId(0L);
        // The root is saved with parent id 0, the one findRootCategories returns; the sub category
        // takes the root's generated lid as its parent.
        root.setParentId(0);
        root = cats.save(root);
        LDAudioCategory sub = new LDAudioCategory("Wood");
        sub.setSourceId(1);
        sub.setUserId(0L);
        sub.setParentId(root.getLid());
        cats.save(sub);
        // get(0) works only while these are the only categories for source 1 and user 0; the
        // categories are deleted at the end for that reason.
        assertEquals("Foley", datastore.findRootCategories(1, 0L).get(0).getName());
        assertEquals("Wood", datastore.findSubCategories(1, 0L, root).get(0).getName());

        LDAudioclip clip = new LDAudioclip();
        clip.setSourceId(1);
        clip.setUserId(0L);
        clip.setLibraryId(lib.getLid());
        clip.setFilename("door_creak.wav");
        clip.setDescription("Old wooden door creaks open");
        clip.setLocalFileUri(new File(home, "door_creak.wav").toURI().toString());
        clip.setDuration(2500);
        clip.setChannels((byte) 2);
        clip.setBitDepth(24);
        clip.setSampleRate(48000);
        clip = clips.save(clip);
        assertTrue(clip.getLid() > 0);

        LDAudioclip read = clips.findOne(clip.getLid());
        assertEquals("Old wooden door creaks open", read.getDescription());
        assertEquals(Byte.valueOf((byte) 2), read.getChannels());
        // The per-library count must be 1 here, since exactly one clip was saved for this library.
        assertEquals(1, datastore.findLibrariesWithCounts(1, 0L).getItems().get(0).getAudioclipCount());

        // the native (Querydsl SQL, H2 REGEXP) search the media list runs over audio_clips
        MediaSearchCriteria byKeyword = new MediaSearchCriteria(MediaSearchCriteria.SearchTypes.ByLibrary, 1);
        byKeyword.setLibraryId(lib.getLid());
        // "wooden" occurs only in the description, not the filename, so a hit shows that the
        // description is searched; page 1 of size 50, ordered by duration.
        byKeyword.setKeyword("wooden");
        byKeyword.setPageNumber(1);
        byKeyword.setPageSize(50);
        byKeyword.setOrderBy("duration");
        Page<LDAudioclip> found = datastore.searchAudioclips(1, 0L, byKeyword);
        assertEquals(1, found.getTotalElements());
        assertEquals("door_creak.wav", found.getContent().get(0).getFilename());

        // The clip count also drops to 0, so deleteLibrary removes the library's clips too.
        datastore.deleteLibrary(lib);
        assertEquals(0, clips.count());
        assertEquals(0, libs.count());
        // Categories are not linked to the library and survive deleteLibrary, so they are deleted
        // here.
        cats.delete(cats.findAll());
        assertEquals(0, cats.count());
    }

    @Test
    void cachedMediaRoundTrip() {
        LDCachedMediaRepository cache = ctx.getBean(LDCachedMediaRepository.class);
        LDCachedMedia m = new LDCachedMedia();
        // Source 100, uid "12345" and channel 1 form the key that the lookup below uses.
        m.setSourceId(100);
        m.setUid("12345");
        m.setCh((byte) 1);
        m.setFilename("12345_1.mp3");
        m.setPreview(true);
        m.setFilesize(2048);
        cache.save(m);
        // The id is read from the same object that was passed to save, not from its return value.
        assertNotNull(m.getId());

        LDCachedMedia read = cache.findFirstBySourceIdAndUidAndCh(100, "12345", (byte) 1);
        assertEquals(m.getId(), read.getId());
        // The test never sets lastAccess, yet it is filled after the save.
        assertNotNull(read.getLastAccess());
        // The only entry, a preview of 2048 bytes, is counted as deletable, so the total equals
        // its size.
        assertEquals(Long.valueOf(2048), cache.getTotalDeletableCachedFilesize());
        List<LDCachedMedia> deletable = cache.findAllDeletableCachedItems(
                new org.springframework.data.domain.PageRequest(0, 10)).getContent();
        assertEquals(1, deletable.size());
        cache.delete(read);
        assertEquals(0, cache.count());
    }
}
