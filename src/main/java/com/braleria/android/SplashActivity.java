/*
 * Shows a splash layout while a worker thread refreshes reference data, then opens the marketing
 * screen. The thread asks the feed controllers for everything since the stored last-query date,
 * saves the reported version number, and writes default containers, default metals and info
 * through TableController. The stored date advances only when something was written. mShouldLoad,
 * cleared in onStop, keeps the thread from starting the next screen once the splash has stopped.
 */
package com.braleria.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.braleria.model.DefaultContainer;
import com.braleria.model.DefaultMetal;
import com.braleria.model.BraleRiaInfo;
import com.braleria.utilities.GetInitialFeedController;
import com.braleria.utilities.SettingsManager;
import com.braleria.utilities.TableController;
import com.braleria.utilities.VersionFeedController;

import java.util.ArrayList;

public class SplashActivity extends Activity {

	private boolean mShouldLoad;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.initial_splash_screen);
		mShouldLoad = true;
		startBackgroundThread();
	}

	@Override
	protected void onStop() {
		super.onStop();
		mShouldLoad = false;
	}

	private void startBackgroundThread() {
		Thread t = new Thread() {
			@Override
			public void run() {
				TableController tc = null;
				try {
					// Set when either list is non-empty or the info reports changes; decides
					// whether the last-query date is advanced.
					boolean somethingUpdated = false;
					tc = new TableController(SplashActivity.this);
					SettingsManager sm = SettingsManager.getInstance();
					String lastDate = sm.getLastQueryDateForGetInitial(SplashActivity.this);
					GetInitialFeedController jifc = new GetInitialFeedController(lastDate);
					VersionFeedController vfc = new VersionFeedController(lastDate);
					// The version number is saved before any table work, so it stays saved even if
					// a later step throws.
					sm.setVersionNumber(vfc.getAndroidVersion());

					ArrayList<DefaultContainer> dcs = jifc.getDefaultContainers();
					// A null list is skipped; an empty one writes nothing and does not count as an
					// update.
					if (dcs != null) {
						if (dcs.size() > 0) {
							somethingUpdated = true;
						}

						for (DefaultContainer dc: dcs) {
							tc.updateDefaultContainer(dc);
						}
					}

					ArrayList<DefaultMetal> dms = jifc.getDefaultMetals();
					if (dms != null) {
						if (dms.size() > 0) {
							somethingUpdated = true;
						}
						for (DefaultMetal dm: dms) {
							tc.updateDefaultMetal(dm);
						}
					}

					BraleRiaInfo info = jifc.getInfo();
					if (info != null) {
						// Info is written only when it reports something to update.
						if (info.anythingToUpdate()) {
							somethingUpdated = true;
							tc.updateBraleRiaInfo(info);
						}
					}

					if (somethingUpdated) {
						sm.setLastQueryDateForGetInitial(SplashActivity.this);
					}
					tc.close();
				} catch (Exception e) {
					// Any failure skips the date update, so the next start asks for the same
					// period again, and control still continues to the next screen.
					Log.e("SplashActivity", e.getMessage());
					// A failed refresh still closes the database.
					if (tc != null)
						tc.close();
				}

				// The intent uses MarketingActivity's class name as its action string, so it
				// resolves through an intent filter declaring that action.
				if (mShouldLoad) {
					startActivity(new Intent(MarketingActivity.class.getName()));
					finish();
				}
			}
		};
		t.start();
	}
}
