/*
 * Holds the desktop app's settings in two properties files and serves typed getters and setters
 * over them. The main file, solrino/desktop.properties under the user's home, stores the data
 * path, locale and license details. The custom file, custom.properties, sits inside the data path
 * and so can exist only once a data path is set. Several getters read the main file and then let a
 * custom value override it, while the display and audio setters write only to the custom file. One
 * lazily created instance is shared, and both files are loaded in its constructor and again by
 * reloadConfigs.
 */
package com.solrino.desktop;

import com.solrino.desktop.apiclient.ApiUrlHelper;
import com.solrino.desktop.ui.viewmodels.ChannelSelectorItem;
import com.solrino.media.IWaveformRenderingSettings;
import com.sun.javafx.PlatformUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.scene.paint.Color;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.builder.FileBasedConfigurationBuilder;
import org.apache.commons.configuration2.builder.fluent.Configurations;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SolrinoAppSettings implements IWaveformRenderingSettings
{
	/*
	 * Statics
	 */
	private static final Logger                  logger   = LoggerFactory.getLogger(SolrinoAppSettings.class);
	private static volatile SolrinoAppSettings instance = null;

	public static SolrinoAppSettings getInstance()
	{
		SolrinoAppSettings result = instance;
		if (result == null) {
			synchronized (SolrinoAppSettings.class) {
				result = instance;
				if (result == null)
					instance = result = new SolrinoAppSettings();
			}
		}
		return result;
	}

	/**
	 * Fallback values used when a key is missing and to seed a new main file. The nine channel
	 * colors cover channel indexes 0 to 8.
	 */
	private class ConfigDefaults
	{
		final String dataPath;
		final String   defaultLocale                  = "en_US";
		final int      defaultItemsPerPage            = 100;
		final int      defaultWavAutoDownloadLength   = 0;

		final String[] defaultChannelColors = {
				"#003066",
				"#003066",
				"#336666",
				"#eeeeee",
				"#808000",
				"#008000",
				"#803000",
				"#800080",
				"#A52A2A"
		};

		/**
		 * 1024 * 1024 * 1024 = 1073741824 bytes, one GiB, which still fits in an int.
		 */
		final int      defaultCacheSizeLimit          = 1024 * 1024 * 1024; // in bytes

		/**
		 * For now at least, default values will be calculated in runtime
		 * including the paths within the home folder...
		 */
		ConfigDefaults(String userHome)
		{
			// The default data folder is solrino directly under the user's home, the same folder
			// that holds desktop.properties.
			dataPath = Paths.get(userHome, "solrino").toString();
		}
	}

	/*
	 * Members
	 */
	private final String                         userHome;
	private final ApiUrlHelper                   apiUrlHelper;
	private final ConfigDefaults                 defaults;

	/* properties */
	private Configuration                        settingsConfig = null;
	private Configuration                        customConfig = null;
	private boolean                              enabled = false;
	@SuppressWarnings ("unused")
	private Throwable                            loadError    = null;


	/**
	 * Private / Hidden constructor ensures a singleton of AppSettings
	 */
	private SolrinoAppSettings()
	{
		userHome = System.getProperty("user.home");
		defaults = new ConfigDefaults(userHome);
		apiUrlHelper = new ApiUrlHelper();
		// The custom file's location is derived from app.data.path in the main file, so the main
		// file must be loaded before the custom one can be found.
		loadSettingsFile();
		/*
		 * Note it is important to call the loadSettingsFile() first!
		 */
		loadCustomConfig();
	}


	/**
	 * Rereads both files in the same order as the constructor. A failed load leaves the earlier
	 * configuration object in place and records the error in loadError.
	 */
	public void reloadConfigs()
	{
		loadSettingsFile();
		loadCustomConfig();
	}


	/*
	 * Config related methods
	 */

	private File getSettingsFile()
	{
		return Paths.get(userHome, "solrino/desktop.properties").toFile();
	}


	private void loadSettingsFile()
	{
		Configurations configs = new Configurations();
		try {
			File configFile = getSettingsFile();
			// A missing main file is created together with its folder, filled with defaults and
			// written out at once. An existing file is loaded as it is, without defaults merged
			// in.
			if (!configFile.exists()) {
				configFile.getParentFile().mkdirs();
				configFile.createNewFile();
				FileBasedConfigurationBuilder<PropertiesConfiguration> builder = configs.propertiesBuilder(configFile);
				settingsConfig = builder.getConfiguration();
				applyDefaults();
				saveSettings();
			}
			else {
				settingsConfig = configs.properties(configFile);
			}
		} catch (Exception e) {
			// Errors are only logged and kept in loadError, so settingsConfig may stay null after
			// a failed first load.
			logger.error(null, e);
			loadError = e;
		}
	}

	public void saveSettings() throws Exception
	{
		Configurations configs = new Configurations();
		File configFile = getSettingsFile();
		if (!configFile.exists()) {
			configFile.getParentFile().mkdirs();
			configFile.createNewFile();
		}

		// Use the builder and copy the contents of the builtin configuration to the actual config file
		FileBasedConfigurationBuilder<PropertiesConfiguration>   builder = configs.propertiesBuilder(configFile);
		// The file's configuration is cleared first, so the saved file holds exactly the in-memory
		// keys. The in-memory settings are then rebuilt and appended before saving.
		builder.getConfiguration().clear();
		copyConfigValues(settingsConfig);
		builder.getConfiguration().append(settingsConfig);
		builder.save();
	}

	public void applyDefaults()
	{
		settingsConfig.setProperty("app.data.path", defaults.dataPath);
		settingsConfig.setProperty("app.ui.locale", defaults.defaultLocale);
		settingsConfig.setProperty("ui.medialist.itemsperpage", defaults.defaultItemsPerPage);
		for (int i = 1; i <= 8; i++) {
			// Index 0 of the color table is skipped here; channels 1 to 8 get the keys
			// audio.channels.color1 to audio.channels.color8.
			settingsConfig.setProperty("audio.channels.color" + i, defaults.defaultChannelColors[i]);
		}
	}


	/*
	 * Custom config
	 */

	private File getCustomFile()
	{
		// Returns null while no data path is set, which makes loadCustomConfig leave customConfig
		// null.
		if (!StringUtils.isBlank(getDataPath())) {
			return Paths.get(getDataPath(), "custom.properties").toFile();
		}
		return null;
	}


	private void loadCustomConfig()
	{
		Configurations configs = new Configurations();
		try {
			File configFile = getCustomFile();
			if (configFile == null) {
				customConfig = null;
				return;
			}
			// As with the main file, a missing custom file is created, but it is saved empty, with
			// no defaults.
			if (!configFile.exists()) {
				configFile.getParentFile().mkdirs();
				configFile.createNewFile();
				FileBasedConfigurationBuilder<PropertiesConfiguration> builder = configs.propertiesBuilder(configFile);
				customConfig = builder.getConfiguration();
				builder.save();
			}
			else {
				customConfig = configs.properties(configFile);
			}
		} catch (IOException | ConfigurationException e) {
			logger.error(null, e);
			loadError = e;
		}
	}

	public void saveCustomConfig() throws Exception
	{
		// Nothing is written while no custom configuration is loaded.
		if (customConfig == null) {
			return;
		}
		Configurations configs = new Configurations();
		File configFile = getCustomFile();
		if (!configFile.exists()) {
			configFile.getParentFile().mkdirs();
			configFile.createNewFile();
		}

		// Use the builder and copy the contents of the builtin configuration to the actual config file
		FileBasedConfigurationBuilder<PropertiesConfiguration>   builder = configs.propertiesBuilder(configFile);
		builder.getConfiguration().clear();
		copyConfigValues(customConfig);
		builder.getConfiguration().append(customConfig);
		builder.save();
	}

	public File getStatusFile()
	{
		// Resolved under the current data path each time it is called.
		return Paths.get(getDataPath(), "app_status.json").toFile();
	}



	/*
	 * Custom methods
	 */

	public void setEnabled(boolean isEnabled)
	{
		enabled = isEnabled;
	}

	public ApiUrlHelper getApiUrlHelper()
	{
		return apiUrlHelper;
	}


	/*
	 * Getters / Setters
	 */

	public String getAppVersion()
	{
		return "1.1.2";
	}

	public String getProductId()
	{
		return "4699";
	}

	public void setLicenseType(int licenseType)
	{
		settingsConfig.setProperty("app.license.type", licenseType);
	}

	public String getLicenseEmail()
	{
		return settingsConfig.getString("app.license.email", null);
	}

	public void setLicenseEmail(String email)
	{
		settingsConfig.setProperty("app.license.email", email);;
	}

	public String getLicenseFirstName()
	{
		return settingsConfig.getString("app.license.firstname", null);
	}

	public void setLicenseFirstName(String firstName)
	{
		settingsConfig.setProperty("app.license.firstname", firstName);;
	}

	public String getLicenseLastName()
	{
		return settingsConfig.getString("app.license.lastname", null);
	}

	public void setLicenseLastName(String lastName)
	{
		settingsConfig.setProperty("app.license.lastname", lastName);
	}

	public void setLicenseToken(String token)
	{
		settingsConfig.setProperty("app.license.token", token);
	}

	public String getDataPath()
	{
		return settingsConfig.getString("app.data.path", null);
	}

	public void setDataPath(String appdataPath)
	{
		settingsConfig.setProperty("app.data.path", appdataPath);
	}

	public int getMediaItemsPerPage()
	{
		// Lookup order is custom file, then main file, then the built-in default. For example, a
		// main value of 100 and a custom value of 50 gives 50.
		int result = settingsConfig.getInt("ui.medialist.itemsperpage", defaults.defaultItemsPerPage);
		if (customConfig != null) {
			result = customConfig.getInt("ui.medialist.itemsperpage", result);
		}
		return result;
	}

	public void setMediaItemsPerPage(int itemsPerPage)
	{
		// Writes straight to customConfig, so it needs a loaded custom configuration, which means
		// a configured data path. The same holds for the other custom setters.
		customConfig.setProperty("ui.medialist.itemsperpage", itemsPerPage);
	}

	public long getCacheSizeLimit()
	{
		long result = settingsConfig.getLong("app.cache.sizelimit", defaults.defaultCacheSizeLimit);
		if (customConfig != null) {
			result = customConfig.getLong("app.cache.sizelimit", result);
		}
		return result;
	}

	public void setCacheSizeLimit(long sizeLimit)
	{
		customConfig.setProperty("app.cache.sizelimit", sizeLimit);
	}

	public Locale getLocale()
	{
		String locale = settingsConfig.getString("app.ui.locale", defaults.defaultLocale);
		if (customConfig != null) {
			locale = customConfig.getString("app.ui.locale", locale);
		}

		// The locale string is split on underscores: en_US gives language en and country US, one
		// part gives a language only, and three parts add a variant. Any other part count keeps
		// the en/UK fallback.
		String[] parts = locale.split("_");

		Locale result = new Locale("en", "UK");
		switch (parts.length) {
			case 1:
				result = new Locale(parts[0]);
				break;
			case 2:
				result = new Locale(parts[0], parts[1]);
				break;
			case 3:
				result = new Locale(parts[0], parts[1], parts[2]);
				break;
		}

		return result;
	}


	public ResourceBundle getResourceBundle()
	{
		ResourceBundle res;
		// On macOS the lang_mac bundle replaces the default lang bundle; both are resolved for the
		// configured locale.
		if (PlatformUtil.isMac()) {
			res = ResourceBundle.getBundle("bundles/lang_mac", this.getLocale());
		}
		else {
			res = ResourceBundle.getBundle("bundles/lang", this.getLocale());
		}
		return res;
	}


	public int getWavAutoDownloadLength()
	{
		int result = settingsConfig.getInt("audio.wav_auto_download_len", defaults.defaultWavAutoDownloadLength);
		if (customConfig != null) {
			result = customConfig.getInt("audio.wav_auto_download_len", result);
		}
		return result;
	}

	public Color getAudioTrackColor(int channelIndex)
	{
		// Valid indexes are 0 to 8, matching the nine default colors. Anything outside that range
		// returns the first default color instead of failing.
		if (channelIndex < 0 || channelIndex > 8) {
			return Color.web(defaults.defaultChannelColors[0]);
		}
		else {
			String result = settingsConfig.getString("audio.channels.color" + channelIndex, defaults.defaultChannelColors[channelIndex]);
			if (customConfig != null) {
				result = customConfig.getString("audio.channels.color" + channelIndex, result);
			}
			return Color.web(result);
		}
	}

	/**
	 * Each component is scaled to 0-255 and truncated, so 0.5 becomes 127 (7f), and the result is
	 * written as a #rrggbb hex string.
	 */
	public void setAudioTrackColor(int channelIndex, javafx.scene.paint.Color color)
	{
		// Note: convert to int to lose precision
		customConfig.setProperty("audio.channels.color" + channelIndex,
				String.format("#%02x%02x%02x",	(int)(255 * color.getRed()),
												(int)(255 * color.getGreen()),
												(int)(255 * color.getBlue())
				)
		);
	}


	public ChannelSelectorItem getDefaultChannelMode()
	{
		String def = ChannelSelectorItem.allSeparate.toString();
		// Reads only the custom file. A missing key, or any stored value that matches neither
		// allMixed nor allSeparate, resolves to allSeparate.
		String result = customConfig.getString("audio.channels.default_mode", def);

		if (ChannelSelectorItem.allMixed.equals(result)) {
			return ChannelSelectorItem.allMixed;
		}
		else if (ChannelSelectorItem.allSeparate.equals(result)) {
			return ChannelSelectorItem.allSeparate;
		}
		else {
			return ChannelSelectorItem.allSeparate;
		}
	}

	public void setDefaultChannelMode(ChannelSelectorItem mode)
	{
		customConfig.setProperty("audio.channels.default_mode", mode.toString());
	}


	public boolean isAutoUpdateCheckEnabled()
	{
		// Reads only the custom file; automatic update checks stay on unless the key is stored as
		// false.
		return customConfig.getBoolean("app.update.auto_check_enabled", /*defaultValue*/true);
	}


	public void setAutoUpdateCheckEnabled(boolean enabled)
	{
		customConfig.setProperty("app.update.auto_check_enabled", enabled);
	}


	public void resetToDefaults() throws Exception
	{
		// Resets only the custom overrides: the cache limit, the page size and all nine channel
		// colors 0 to 8. The locale and data path in the main file are left untouched, and both
		// files are then saved.
		setCacheSizeLimit(defaults.defaultCacheSizeLimit);
		setMediaItemsPerPage(defaults.defaultItemsPerPage);
		for (int i = 0; i < defaults.defaultChannelColors.length; i++) {
			setAudioTrackColor(i, Color.web(defaults.defaultChannelColors[i]));
		}

		saveSettings();
		saveCustomConfig();
	}


	/*
	 * Private methods
	 */

	private void copyConfigValues(Configuration config)
	{
		// Snapshots every key and value into a map, clears the configuration and sets them back.
		// The keys are kept, but their order follows the HashMap's iteration order.
		Map<String, Object> properties = new HashMap<String, Object>();

		Iterator<String> it = config.getKeys();
		while (it.hasNext()) {
			String key = it.next();
			properties.put(key, config.getProperty(key));
		}

		config.clear();
		for (String key : properties.keySet()) {
			config.setProperty(key, properties.get(key));
		}
	}

} // class
