/*
 * Rebuilds the cached_media table as a new copy that keeps only rows with ch 0, sourceId 100 and
 * preview false, then removes the soundfiles folder under the app data path. Flyway calls migrate
 * with a JdbcTemplate, and the SQL steps run in order before the file cleanup.
 */
package db.migration;

import com.solrino.desktop.SolrinoAppSettings;

import java.io.File;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;
import org.flywaydb.core.api.migration.spring.SpringJdbcMigration;
import org.springframework.jdbc.core.JdbcTemplate;

public class V2_1__update_cached_media implements SpringJdbcMigration {
    @Override
    public void migrate(final JdbcTemplate jdbcTemplate) throws Exception {
        jdbcTemplate.execute("CREATE TABLE IF NOT EXISTS `cached_media1` ( `id` UUID DEFAULT UUID(), `sourceId` INT DEFAULT NULL, `uid` varchar(10) DEFAULT NULL, `ch` TINYINT DEFAULT NULL, `filename` LONGVARCHAR(500) DEFAULT NULL, `preview` BOOLEAN DEFAULT NULL, `quality` TINYINT DEFAULT 0, `last_access` TIMESTAMP DEFAULT CURRENT_TIMESTAMP(), `filesize` INT DEFAULT 0, PRIMARY KEY (`id`))");
        // Only these five columns are copied, so each row gets a new UUID id, quality 0, filesize
        // 0 and the current time as last_access.
        jdbcTemplate.execute("INSERT INTO `cached_media1` ( `sourceId`, `uid`, `ch`, `filename`, `preview` ) SELECT `sourceId`, `uid`, `ch`, `filename`, `preview`\n" +
                " FROM `cached_media` WHERE ch=0 and sourceId=100 and preview=false");
        // The old table must be dropped before the rename, because the new table takes its name.
        jdbcTemplate.execute("DROP TABLE IF EXISTS `cached_media`");
        jdbcTemplate.execute("ALTER TABLE `cached_media1` RENAME TO `cached_media`");
        jdbcTemplate.execute("CREATE INDEX IF NOT EXISTS IDX_CACHED_MEDIA_sourceId_uid_ch ON cached_media(sourceId, uid, ch)");

        File soundfilesDir = Paths.get(SolrinoAppSettings.getInstance().getDataPath(),"soundfiles").toFile();
        if (soundfilesDir.exists() && soundfilesDir.isDirectory()) {
            File[] mp3Files = soundfilesDir.listFiles((dir, name) -> name.matches(".*\\.mp3"));
            for (File mp3File: mp3Files) {
                FileUtils.deleteQuietly(mp3File);
            }
            // deleteDirectory removes the folder and anything still in it, and throws an
            // IOException if that fails, which propagates out of migrate.
            FileUtils.deleteDirectory(soundfilesDir);
        }
    }
}
