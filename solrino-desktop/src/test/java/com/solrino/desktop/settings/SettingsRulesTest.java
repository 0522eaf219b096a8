/*
 * Checks the settings singleton against a throwaway home directory, so that its files live under
 * home/solrino. The tests run in method-name order and share the one instance fetched in the
 * setup. Each change of settings goes through custom(), which rewrites custom.properties and
 * reloads. A later test therefore sees whatever an earlier one left in custom.properties until it
 * writes the file again.
 */
package com.solrino.desktop.settings;

import static org.junit.jupiter.api.Assertions.*;

import com.solrino.desktop.SolrinoAppSettings;
import com.solrino.desktop.ui.viewmodels.ChannelSelectorItem;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Properties;

import javafx.scene.paint.Color;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The rules the settings rest on: defaults of a fresh install, custom.properties over desktop.properties, the locale, the colours. */
@TestMethodOrder(MethodOrderer.MethodName.class)
class SettingsRulesTest {

    /**
     * The folder that holds desktop.properties and custom.properties; the first test checks that
     * app.data.path names exactly this path.
     */
    private static Path data;
    private static SolrinoAppSettings settings;

    @BeforeAll
    static void freshHome() throws Exception {
        // user.home is switched before the singleton is first fetched, and the first test's
        // app.data.path check relies on the instance taking its folder from this home.
        Path home = Files.createTempDirectory("solrino-settings-home");
        System.setProperty("user.home", home.toString());
        data = home.resolve("solrino");
        settings = SolrinoAppSettings.getInstance();
    }

    /**
     * Reads one file of the data folder as properties; a missing file makes the reader throw and
     * fails the test.
     */
    private static Properties load(String file) throws Exception {
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(data.resolve(file))) {
            p.load(r);
        }
        return p;
    }

    /**
     * writeString replaces the whole file, so keys from an earlier call vanish; custom("") brings
     * every setting back to the desktop.properties values.
     */
    private static void custom(String text) throws Exception {
        Files.writeString(data.resolve("custom.properties"), text);
        settings.reloadConfigs();
    }

    @Test
    void a_freshInstallWritesTheDefaultsAndCustomPropertiesOverrideThem() throws Exception {
        Properties desktop = load("desktop.properties");
        assertEquals(data.toString(), desktop.getProperty("app.data.path"));
        assertEquals("100", desktop.getProperty("ui.medialist.itemsperpage"));
        assertEquals("#003066", desktop.getProperty("audio.channels.color1"));
        assertTrue(load("custom.properties").isEmpty());
        assertEquals(100, settings.getMediaItemsPerPage());
        // 1024 * 1024 * 1024 = 1073741824 still fits in an int.
        assertEquals(1024 * 1024 * 1024, settings.getCacheSizeLimit());
        assertEquals(ChannelSelectorItem.allSeparate, settings.getDefaultChannelMode());
        assertTrue(settings.isAutoUpdateCheckEnabled());
        assertEquals(Locale.US, settings.getLocale());
        assertEquals(data.resolve("app_status.json").toFile(), settings.getStatusFile());

        // 209715200 is 200 × 1048576, so the cache limit is checked below as 200 * 1048576.
        custom("ui.medialist.itemsperpage = 150\napp.cache.sizelimit = 209715200\naudio.channels.color1 = #ff0000\n"
                + "audio.channels.default_mode = All(mixed)\napp.update.auto_check_enabled = false\n");
        assertEquals(150, settings.getMediaItemsPerPage());
        assertEquals(200 * 1048576, settings.getCacheSizeLimit());
        assertEquals(Color.RED, settings.getAudioTrackColor(1));
        assertEquals(ChannelSelectorItem.allMixed, settings.getDefaultChannelMode());
        assertFalse(settings.isAutoUpdateCheckEnabled());
        assertEquals("100", load("desktop.properties").getProperty("ui.medialist.itemsperpage"), "desktop.properties stays");
    }

    @Test
    void b_theLocaleIsLanguageCountryVariantSeparatedByUnderscores() throws Exception {
        // Each row holds the input, then the expected language, country and variant; "a_b_c_d" has
        // four parts and is expected to give en_UK.
        String[][] cases = {{"de", "de", "", ""}, {"fr_CA", "fr", "CA", ""}, {"ja_JP_JP", "ja", "JP", "JP"}, {"a_b_c_d", "en", "UK", ""}};
        for (String[] c : cases) {
            custom("app.ui.locale = " + c[0] + "\n");
            // The raw input is the failure message, so a broken case names itself.
            assertEquals(new Locale(c[1], c[2], c[3]), settings.getLocale(), c[0]);
        }
    }

    @Test
    void c_aTrackColourSurvivesTheRoundTripThroughCustomProperties() throws Exception {
        // Empties custom.properties so that the locale and colour left by the earlier tests are
        // gone and colour 2 falls back to desktop.properties.
        custom("");
        // 18, 52 and 86 are 0x12, 0x34 and 0x56, so the saved value must read "#123456".
        Color c = Color.rgb(18, 52, 86);
        settings.setAudioTrackColor(3, c);
        settings.saveCustomConfig();
        assertEquals("#123456", load("custom.properties").getProperty("audio.channels.color3"));
        settings.reloadConfigs();
        assertEquals(c, settings.getAudioTrackColor(3));
        assertEquals(Color.web("#336666"), settings.getAudioTrackColor(2), "an unset colour comes from desktop.properties");
        assertEquals(Color.web("#003066"), settings.getAudioTrackColor(9), "out of range: the first default");
    }
}
