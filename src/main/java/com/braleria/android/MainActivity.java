/*
 * Home screen that routes every main button through one click handler, which opens another screen,
 * hands a web address to the system, or shows a version-check dialog. onCreate must run first: it
 * looks up each view, stores it in a field and registers this activity as its listener, and
 * onClick then matches the clicked view against those fields by reference. onCreate also reads the
 * installed version name into mAndroidVersion. The version button later compares that name with
 * the version string held by SettingsManager and shows the outcome in a dialog that cannot be
 * cancelled.
 */
package com.braleria.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.braleria.utilities.SettingsManager;

import net.midario.apispecific.GingerBread;

/**
 * Serving as the one OnClickListener for all buttons keeps navigation in a single method. Adding a
 * button means adding a field, registering it in onCreate and adding a branch in onClick.
 */
public class MainActivity extends Activity implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		// initialize all the main buttons:
		mLocatorButton = this.findViewById(R.id.locator_button);
		mLocatorButton.setOnClickListener(this);
		mPricingButton = this.findViewById(R.id.pricing_button);
		mPricingButton.setOnClickListener(this);
		mContainerButton = this.findViewById(R.id.containers_button);
		mContainerButton.setOnClickListener(this);
		mWhatsThisButton = this.findViewById(R.id.whats_this_button);
		mWhatsThisButton.setOnClickListener(this);
		mMetalListButton = this.findViewById(R.id.metal_list_button);
		mMetalListButton.setOnClickListener(this);
		mAboutUsButton = this.findViewById(R.id.about_us_button);
		mAboutUsButton.setOnClickListener(this);
		mBraleriaPhone = this.findViewById(R.id.braleria_call);
		mBraleriaPhone.setOnClickListener(this);
		mBraleriaUrlButton = this.findViewById(R.id.ql_braleria_url);
		mBraleriaUrlButton.setOnClickListener(this);
		mYoutubeButton = this.findViewById(R.id.ql_youtube);
		mYoutubeButton.setOnClickListener(this);
		mFacebookButton = this.findViewById(R.id.ql_fb);
		mFacebookButton.setOnClickListener(this);
		mTwitterButton = this.findViewById(R.id.ql_twitter);
		mTwitterButton.setOnClickListener(this);
		mEpaButton = this.findViewById(R.id.ql_questions);
		mEpaButton.setOnClickListener(this);

		// Only this view is cast to Button, because its label is rewritten with the version below.
		mVersionButton = (Button) this.findViewById(R.id.version_button);
		mVersionButton.setOnClickListener(this);
		
		// The label starts as "Version" and gains the version name only if the package lookup
		// succeeds, for example "Version 2.1". On failure mAndroidVersion is set empty, which the
		// version check treats as current.
		String buttonText = "Version";
		try
		{
			PackageManager manager = this.getPackageManager();
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			mAndroidVersion = info.versionName;
			buttonText += (" " + mAndroidVersion);
		}
		catch (Exception e)
		{
			mAndroidVersion = "";
		}
		mVersionButton.setText(buttonText);
		
		// The helper is called only on API level 9 and above, so older platforms never reach it.
		if (Build.VERSION.SDK_INT > 8)
		{
			GingerBread.turnOffScrollFade(findViewById(R.id.main_scroll));
		}
	}
	
	private View mLocatorButton;
	private View mPricingButton;
	private View mContainerButton;
	private View mWhatsThisButton;
	private View mMetalListButton;
	private View mAboutUsButton;
	private View mBraleriaPhone;
	private View mBraleriaUrlButton;
	private View mYoutubeButton;
	private View mFacebookButton;
	private View mTwitterButton;
	private Button mVersionButton;
	private View mEpaButton;
	private String mAndroidVersion;
	
	@Override
	public void onClick(View view)
	{
		// Views are compared by identity with the fields set in onCreate. A click from any other
		// view falls through every branch and does nothing.
		if (view == mLocatorButton)
		{
			Intent intent = new Intent(this, LocatorMapActivity.class);
			startActivity(intent);
		}
		else if (view == mPricingButton)
		{
			// The pricing entry reuses SelectNearbyActivity and passes it a mode as a string
			// extra, so the key and value must match what that activity reads.
			Intent intent = new Intent (this, SelectNearbyActivity.class);
			intent.putExtra(
					"com.braleria.android.selectnearbyactivity.intenttype", 
					"10");
			startActivity(intent);
		}
		else if (view == mContainerButton)
		{
			Intent intent = new Intent(this, ContainersActivity.class);
			startActivity(intent);
		}
		else if(view == mWhatsThisButton)
		{
			Intent intent = new Intent(this, WhatsThisActivity.class);
			startActivity(intent);
		}
		else if (view == mMetalListButton)
		{
			Intent intent = new Intent(this, MetalListActivity.class);
			startActivity(intent);
		}
		else if (view == mAboutUsButton)
		{
			Intent intent = new Intent(this, AboutActivity.class);
			startActivity(intent);
		}
		else if (view == mBraleriaPhone)
		{
			// This branch and the four below pass a web address to ACTION_VIEW, so the system
			// picks a browser or a matching app to open it.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.company.example/home/products"));
			startActivity(intent);
		}
		else if (view == mBraleriaUrlButton)
		{
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.company.example"));
			startActivity(intent);
		}
		else if (view == mFacebookButton)
		{
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/pages/Example-App/100000000000000#!/pages/Example-App/100000000000000"));
			startActivity(intent);
		}
		else if (view == mYoutubeButton)
		{
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/user/exampleapp"));
			startActivity(intent);
		}
		else if (view == mTwitterButton)
		{
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://twitter.com/exampleapp"));
			startActivity(intent);
		}
		else if (view == mEpaButton)
		{
			Intent intent = new Intent(this, EpaActivity.class);
			startActivity(intent);
		}
		else if (view == mVersionButton)
		{
			// The online version string comes from SettingsManager's shared instance and is not
			// fetched here. A null or empty value is handled below as "no information".
			SettingsManager settingsManager = SettingsManager.getInstance();
			String onlineVersion = settingsManager.getVersionNumber();
			String message = "";
			
			// With no version on either side there is nothing to compare, so the user is told the
			// app is current.
			if (onlineVersion == null || onlineVersion.equals("") ||
					mAndroidVersion == null || mAndroidVersion.equals(""))
			{
				message = "Your app is current.";
			}
			else
			{
				// -10 marks a value that was not parsed. A numeric comparison is made only when
				// both versions parse to values above -1.
				double webVersion = -10;
				double appVersion = -10;
				// Equal strings skip the numeric parse, so identical names that are not numbers,
				// such as "2.1.3", still report current.
				if (mAndroidVersion.equals(onlineVersion))
				{
					message = "Your app is current.";
				}
				else
				{
					// Example: app "2.0" and online "2.1" parse to 2.0 < 2.1, which gives the
					// update message. A name like "2.1.3" makes Double.parseDouble throw,
					// webVersion is reset to -10, and the current message is shown.
					try
					{
						webVersion = Double.parseDouble(onlineVersion);
						appVersion = Double.parseDouble(mAndroidVersion);
					}
					catch (Exception e)
					{
						webVersion = -10;
					}
					if (appVersion > -1 && webVersion > -1)
					{
						if (appVersion < webVersion)
						{
							message = "There is an update to braleRia. Please check the Android Market.";
						}
						else
						{
							message = "Your app is current.";
						}
					}
					else
					{
						message = "Your app is current.";
					}
				}
			}
			showVersionMessage(message);
		}
	}
	
	/**
	 * The dialog is not cancelable, so Back does not close it. Only OK, whose listener cancels the
	 * dialog, dismisses it.
	 */
	private void showVersionMessage(String message)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Version check");
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Builds a send intent typed message/rfc822, so mainly mail apps offer to handle it, prefilled
	 * with a recipient and a subject from resources. The intent is wrapped in a chooser so the
	 * user picks the app each time.
	 */
	@SuppressWarnings("unused")
	private void handleEmail()
	{

		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("message/rfc822");

		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@company.example"});
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, this.getResources().getString(R.string.braleria_email_subject));
		
		startActivity(Intent.createChooser(emailIntent, "Send email with:"));
	}	
}
