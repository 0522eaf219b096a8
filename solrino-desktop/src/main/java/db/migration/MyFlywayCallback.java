package db.migration;

import com.solrino.desktop.SolriNoDesktop;

import java.sql.Connection;

import org.flywaydb.core.api.MigrationInfo;
import org.flywaydb.core.api.callback.BaseFlywayCallback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import proguard.annotation.Keep;

/**
 * Keeps ProGuard from renaming or stripping the class, so it stays loadable under this name at
 * runtime.
 */
@Keep
public class MyFlywayCallback extends BaseFlywayCallback {

    /**
     * Logs under the application class's name, so entries appear with the desktop app's own log
     * output.
     */
    private final static Logger LOGGER = LoggerFactory.getLogger(SolriNoDesktop.class);
    /**
     * Called after a single migration has been executed.
     * This is the ideal place to perform additional work after each migration,
     * such as updating a separate schema change log or releasing resources.
     *
     * @param connection The connection to use. This connection already points to the correct schema.
     * @param info       The info of the migration that has just been applied.
     */
    @Override
    public void afterEachMigrate(final Connection connection, final MigrationInfo info) {
        LOGGER.debug("afterEachMigrate function is being called for migration {}", info.getVersion());
    }
}
