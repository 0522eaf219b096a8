/*
 * Keeps one shared TurboActivate handle plus two flags: whether the license counts as genuine and
 * whether a trial is running. getTurboActivate creates the handle lazily and runs the first
 * genuine check. Every other method that talks to TurboActivate reads the field directly, so
 * getTurboActivate must run first. Activation, deactivation and trial calls update the flags,
 * which callers read through isGenuine and isTrialActive. submitRegistration sends registration
 * details through the API client and stores the outcome in the app settings.
 */
package com.solrino.desktop;

import com.solrino.desktop.apiclient.SolrinoApiClient;
import com.solrino.desktop.ui.helpers.NotificationFactory;
import com.solrino.web.dto.RegisterProductApiRequest;
import com.solrino.web.dto.RegisterProductApiResponse;
import com.wyday.turboactivate.IsGenuineResult;
import com.wyday.turboactivate.TurboActivate;
import com.wyday.turboactivate.TurboActivateException;

import java.io.File;
import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SolrinoAppLicenseHelper
{
	/*
	 * Statics
	 */
	private static final Logger               logger   = LoggerFactory.getLogger(SolrinoAppLicenseHelper.class);
	/**
	 * Volatile so that the double-checked locking in getInstance hands a fully built helper to
	 * other threads.
	 */
	private static volatile SolrinoAppLicenseHelper    instance = null;

	public static SolrinoAppLicenseHelper getInstance()
	{
		SolrinoAppLicenseHelper result = instance;
		if (result == null) {
			synchronized (SolrinoAppLicenseHelper.class) {
				result = instance;
				if (result == null)
					instance = result = new SolrinoAppLicenseHelper();
			}
		}
		return result;
	}

	/*
	 * Members
	 */
	// TurboActivate product GUID
	private final String   productKey      = "YOUR-TURBOACTIVATE-GUID";
	/**
	 * Day counts passed to TurboActivate: trialDays is used for trial use, extension and
	 * remaining-day queries, while genuineCheckDays and graceDays are used only for the first
	 * IsGenuine check.
	 */
	private final int      trialDays       = 34;
	private final int      licenseType     = 2;
	private final int      genuineCheckDays = 90;
	private final int      graceDays       = 14;

	private TurboActivate  turboActivate      = null;

	/* State */
	private boolean        genuine        = false;
	private boolean        trialActive    = false;

	/**
	 * Hidden constructor
	 * To ensure singleton
	 */
	@SuppressWarnings("unused")
	private SolrinoAppLicenseHelper()
	{
		// do nothing
	}


	public TurboActivate getTurboActivate() throws Exception
	{
		// The handle is built on the first call only; later calls return the same instance and
		// skip the genuine check.
		if (turboActivate == null) {
			// Initiate TurboActivate
			// and pass our product's local GUID
			String path = null;
			try {
				URI uri = TurboActivate.class.getProtectionDomain().getCodeSource().getLocation().toURI();
				File uriFile = new File(uri.getPath());
				// A code source that is a file, such as a jar, resolves to its parent folder, and
				// a directory is used as it is. Either way the TurboActivate subfolder is
				// appended, so a jar in a lib folder yields lib/TurboActivate. If locating fails,
				// path stays null and is still passed to the constructor.
				path = uriFile.isFile() ? uriFile.getParent() : uriFile.toString();
				path = path + File.separator + "TurboActivate";
			} catch (Exception e) {
				logger.error("error in getting resource location in jar" , e);
			}

			turboActivate = new TurboActivate(productKey, path);

			// Check genuine
			IsGenuineResult gen = turboActivate.IsGenuine(genuineCheckDays, graceDays, true, false);

			// Here an InternetError result still counts as genuine, unlike verifyGenuine, which
			// accepts only Genuine and GenuineFeaturesChanged.
			genuine = (gen == IsGenuineResult.Genuine || gen == IsGenuineResult.GenuineFeaturesChanged || gen == IsGenuineResult.InternetError);
		}
		return turboActivate;
	}


	public int getTrialDays()
	{
		return trialDays;
	}

	public int getLicenseType()
	{
		return licenseType;
	}

	public boolean isGenuine()
	{
		return genuine;
	}

	public void setGenuine(boolean isGenuine)
	{
		genuine = isGenuine;
	}

	public boolean verifyGenuine() throws TurboActivateException
	{
		IsGenuineResult gen = turboActivate.IsGenuine();
		genuine = (gen == IsGenuineResult.Genuine || gen == IsGenuineResult.GenuineFeaturesChanged);
		return genuine;
	}


	public void deactivate() throws TurboActivateException
	{
		turboActivate.Deactivate();
		genuine = false;
	}

	public void deactivateOption(boolean calledByTimer) throws TurboActivateException
	{
		turboActivate.Deactivate(calledByTimer);
		genuine = false;
		// Deactivating through this method also marks the trial as active.
		trialActive = true;
	}

	public void activate() throws TurboActivateException
	{
		turboActivate.Activate();
		// if it fails, it will throw an exception
		genuine = turboActivate.IsActivated();
		// An Activate call that returns while IsActivated still reports false leaves the app in
		// trial mode.
		trialActive = !genuine;
	}

	public int startTrial() throws TurboActivateException
	{
		turboActivate.UseTrial(trialDays);
		int days = turboActivate.TrialDaysRemaining(trialDays);
		// The trial counts as active only while at least one day remains, so zero days means no
		// trial.
		trialActive = (days > 0);
		return days;
	}


	public boolean enableTrial()
	{
		trialActive = true;
		return trialActive;
	}


	public void extendTrial(String extendTrialFilePath) throws TurboActivateException
	{
		turboActivate.ExtendTrial(extendTrialFilePath, trialDays);
	}


	public boolean submitRegistration(RegisterProductApiRequest req)
	{
		boolean success = false;
		RegisterProductApiResponse resp = null;
		try {
			resp = SolrinoApiClient.getInstance().registerProduct(req);
			// Any exception from the client counts as a failure, including one caused by a null
			// response.
			success = resp.isSuccess();
		} catch (Exception ex) {
			success = false;
		}

		try {
			SolrinoAppSettings settings = SolrinoAppSettings.getInstance();
			if (success) {
				/*
				 * Register was successful
				 */
				settings.setLicenseEmail(req.getEmail());
				settings.setLicenseFirstName(req.getFirstName());
				settings.setLicenseLastName(req.getLastName());
				settings.setLicenseType(req.getReqType());
				settings.setLicenseToken(resp.getToken());
			}
			else {
				/*
				 * Invalid data, but no error in server side...
				 * Save the data in order to be able to pre-populate the registration form later on
				 * BUT DON'T SAVE A TOKEN!
				 */
				settings.setLicenseEmail(req.getEmail());
				settings.setLicenseFirstName(req.getFirstName());
				settings.setLicenseLastName(req.getLastName());
				settings.setLicenseType(req.getReqType());
				// Both branches store the same name, email and type and differ only in the token.
				settings.setLicenseToken(null);
			}
			settings.saveSettings();
		} catch (Exception e) {
			// A failure to persist turns the result to false even if the server accepted the
			// registration.
			NotificationFactory.createNotification("There was an error while persisting user settings." + e.getMessage()).showError();
			success = false;
		}
		return success;
	}


	public boolean isTrialActive()
	{
		return trialActive;
	}

}
