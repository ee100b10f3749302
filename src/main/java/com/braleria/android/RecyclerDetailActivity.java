/*
 * Shows the details of one recycler whose id arrives in the launching intent. onCreate wires the
 * click targets and starts a background thread that loads the recycler through
 * RecyclerFeedController and saves it with TableController. That thread then hands off to a
 * UI-thread method that either fills the text views or blanks them, and both paths swap the
 * progress bar for the information panel. mRecycler is shared between the loader thread and the UI
 * thread. Most click actions need it loaded, and each external action asks for confirmation in a
 * dialog before it starts an intent.
 */
package com.braleria.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.braleria.model.Recycler;
import com.braleria.utilities.RecyclerFeedController;
import com.braleria.utilities.TableController;

import java.net.MalformedURLException;

import net.midario.apispecific.GingerBread;

public class RecyclerDetailActivity extends Activity implements View.OnClickListener {

	/**
	 * Extras key for the recycler id. onCreate reads it with getExtras().getString, so callers
	 * must put a String extra under this key.
	 */
	public static final String RECYCLER_ID = "com.braleria.android.recyclerdetailactivity.recyclerId";
	
	private View mCall;
	private View mEmail;
	private View mWeb;
	private View mAddress;
	private View mPricing;
	private View mContainers;
	private View mBackToMain;
	/**
	 * Hidden until loading succeeds; after that, one of its two children is made visible depending
	 * on premium status.
	 */
	private View mPreferredLayout;
	/**
	 * Stays null unless a non-premium recycler is shown, which is why onClick checks it for null
	 * before comparing.
	 */
	private View mOwnThisYard;
	
	/**
	 * Written by the loader thread and read on the UI thread. It stays null until loading
	 * finishes, so every click action that uses it checks for null first.
	 */
	private Recycler mRecycler;
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recycler_screen);
		// SDK_INT above 8 means API 9 or later, so the helper is only called on those versions.
		if (Build.VERSION.SDK_INT > 8) {
			GingerBread.turnOffScrollFade(findViewById(R.id.recycler_detail_scroll));
		}
		// Starting from null makes clicks that arrive before loading finishes do nothing.
		mRecycler = null;
		
		mCall = findViewById(R.id.recycler_call);
		mCall.setOnClickListener(this);
		mEmail = findViewById(R.id.recycler_email);
		mEmail.setOnClickListener(this);
		mWeb = findViewById(R.id.recycler_web);
		mWeb.setOnClickListener(this);
		mAddress = findViewById(R.id.recycler_address);
		mAddress.setOnClickListener(this);
		mPricing = findViewById(R.id.recycler_pricing);
		mPricing.setOnClickListener(this);
		mContainers = findViewById(R.id.recycler_containers);
		mContainers.setOnClickListener(this);
		mBackToMain = findViewById(R.id.recycer_back_to_main);
		mBackToMain.setOnClickListener(this);
		
		mPreferredLayout = findViewById(R.id.preferred_layout);
		mOwnThisYard = null;
		
		
		
		String id = getIntent().getExtras().getString(RECYCLER_ID);
		createData(id);
	}
	
	/**
	 * Runs the feed fetch and the table writes on a new thread so they do not block the UI thread.
	 */
	private void createData(final String recyclerId) {
		
		Thread t = new Thread() {
			public void run() {
				TableController tc = new TableController(RecyclerDetailActivity.this);
				RecyclerFeedController rfc = null;
				// A malformed URL is swallowed and leaves rfc null, which falls through to
				// doneNoData.
				try {
					rfc = new RecyclerFeedController(recyclerId,RecyclerFeedController.FromActivity.RECYCLER_DETAIL);
				} catch (MalformedURLException e) {
				}
				if (rfc != null) {
					String[] specialties = rfc.getSpecialties();
					mRecycler = rfc.getRecycler();
					// Specialties from the feed are applied only when the array is non-empty and a
					// recycler was returned.
					if (specialties != null && specialties.length > 0 && mRecycler != null) {
						mRecycler.setSpecialization(specialties);
					}
					if (mRecycler != null) {
						// Saves the recycler to the table and records its recent-view date along
						// with the premium flag.
						tc.updateRecycler(mRecycler);
						tc.updateRecentRecyclerDate(recyclerId,mRecycler.isPremium());
					}
				}
				// Closes the table controller before either UI callback runs, whether or not a
				// recycler was loaded.
				tc.close();
				
				// The loaded result decides whether the screen is filled or cleared; both branches
				// end by calling swapViews.
				if (mRecycler != null) {
					doneCreatingData();
				}
				else {
					doneNoData();
				}
			}
		};
		t.start();
		
		
	}
	
	private void doneCreatingData() {
		// This method is called from the loader thread, so view updates are posted to the UI
		// thread.
		runOnUiThread(new Runnable() {
			public void run() {
				((TextView)findViewById(R.id.recycler_banner_name)).setText(mRecycler.getBusinessName());
				((TextView)findViewById(R.id.rdetail_about)).setText(mRecycler.getAbout());
				((TextView)findViewById(R.id.rdetail_address1)).setText(mRecycler.getAddress1() + " " + mRecycler.getAddress2());
				((TextView)findViewById(R.id.rdetail_address2)).setText(mRecycler.getCity() + ", " + mRecycler.getState());
				((TextView)findViewById(R.id.rdetail_zipcode)).setText(mRecycler.getZip());
				((TextView)findViewById(R.id.rdetail_email)).setText(mRecycler.getEmail());
				((TextView)findViewById(R.id.rdetail_web)).setText(mRecycler.getUrl());
				((TextView)findViewById(R.id.rdetail_hours)).setText(mRecycler.getOperatingHours());
				((TextView)findViewById(R.id.rdetail_phone)).setText(mRecycler.getPhone());
				((TextView)findViewById(R.id.rdetail_country)).setText(mRecycler.getCountry());
				
				mPreferredLayout.setVisibility(View.VISIBLE);
				
				// Premium recyclers show the preferred_yes view. Others show preferred_no, which
				// becomes the clickable mOwnThisYard.
				if (mRecycler.isPremium()) {
					findViewById(R.id.preferred_yes).setVisibility(View.VISIBLE);
				} else {
					mOwnThisYard = findViewById(R.id.preferred_no);
					mOwnThisYard.setVisibility(View.VISIBLE);
					
					mOwnThisYard.setOnClickListener(RecyclerDetailActivity.this);
				}
				// Builds a bulleted list and skips empty entries. For example,
				// ["Copper","","Brass"] becomes "• Copper\n• Brass\n".
				String[] specials = mRecycler.getSpecializeInArray();
				String specialization = "";
				for (String s : specials) {
					if (!s.equals("")) {
						specialization += "\u2022 " + s +"\n";
					}
				}
				// Removes the trailing newline, so the example above ends as "• Copper\n• Brass".
				if (!specialization.equals("") && specialization.length() > 2) {
					specialization = specialization.substring(0,specialization.length() - 1);
				}
				((TextView)findViewById(R.id.rdetail_specialization)).setText(specialization);
				swapViews();
			}
		});
	}
	
	private void doneNoData() {
		// Clears every field on the UI thread, so the panel appears empty instead of keeping
		// placeholder text.
		runOnUiThread(new Runnable() {
			public void run() {
				((TextView)findViewById(R.id.recycler_banner_name)).setText("");
				((TextView)findViewById(R.id.rdetail_about)).setText("");
				((TextView)findViewById(R.id.rdetail_address1)).setText("");
				((TextView)findViewById(R.id.rdetail_address2)).setText("");
				((TextView)findViewById(R.id.rdetail_zipcode)).setText("");
				((TextView)findViewById(R.id.rdetail_email)).setText("");
				((TextView)findViewById(R.id.rdetail_web)).setText("");
				((TextView)findViewById(R.id.rdetail_hours)).setText("");
				((TextView)findViewById(R.id.rdetail_phone)).setText("");
				((TextView)findViewById(R.id.rdetail_country)).setText("");
				((TextView)findViewById(R.id.rdetail_specialization)).setText("");
				swapViews();
			}
		});
	}
	
	/**
	 * Reveals the information container and hides the progress bar. Both the success and no-data
	 * paths call it once.
	 */
	private void swapViews() {
		findViewById(R.id.recycler_detail_information).setVisibility(View.VISIBLE);
		findViewById(R.id.recycler_detail_progbar).setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		// Matches the clicked view by identity against the views stored in onCreate.
		if (v == mCall) {
			if (mRecycler != null) {
				String number = mRecycler.getPhone();
				// Strips formatting characters, so "(555) 123-4567" becomes "5551234567" for the
				// tel: URI.
				number = number.replace("-", "");
				number = number.replace("(", "");
				number = number.replace(")", "");
				number = number.replace(" ", "");
				number = number.trim();
				
				if (!number.equals("")) {
					handlePhoneCall(number);
				}
			}
		} else if (v == mWeb) {
			if (mRecycler != null) {
				String url = mRecycler.getUrl();
				// Skips the dialog when the recycler has no URL.
				if (url != null && !url.equals("")) {
					handleWeb(url);
				}
			}
		} else if (v == mEmail) {
			if (mRecycler != null) {
				String emailAddress = mRecycler.getEmail();
				if (!emailAddress.equals("")) {
					handleEmail(emailAddress);
				}
			}
		} else if (v == mAddress) {
			if (mRecycler != null) {
				double latitude = mRecycler.getLatitude();
				double longitude = mRecycler.getLongitude();
				String name = mRecycler.getBusinessName();
				// Passes coordinates and the name so the map query can label the pin.
				handleFindOnMap(latitude,longitude,name);
			}
		} else if (v == mPricing) {
			if (mRecycler != null) {
				Intent intent = new Intent(this, PricingActivity.class);
				// The id is turned into a string by concatenating it with "".
				intent.putExtra("com.braleria.android.pricingactivity.recyclerId", "" + mRecycler.getId());
				startActivity(intent);
			}
		} else if (v == mContainers) {
			if (mRecycler != null) {
				Intent intent = new Intent(this, ContainerFormActivity.class);
				intent.putExtra("com.braleria.android.containersformactivity.recyclerId", "" + mRecycler.getId());
				startActivity(intent);
			}
		} else if (v == mBackToMain) {
			Intent intent = new Intent(this, MainActivity.class);
	        // CLEAR_TOP closes any activities above an existing MainActivity in the task instead
	        // of stacking a new one on top.
	        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        startActivity(intent);
		} else if (mOwnThisYard != null && v == mOwnThisYard) {
			// Opens a sign-up page in the browser for recyclers that are not premium.
			Intent browse = new Intent(Intent.ACTION_VIEW,Uri.parse("http://www.recycling-app.example/home/jointoday"));
			startActivity(browse);
		}
	}

	/**
	 * Confirms before calling. Because the dialog is not cancelable, only its two buttons dismiss
	 * it.
	 */
	private void handlePhoneCall(final String number) {
		
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle("Call");
		b.setMessage("Are you sure you wish to call " + mRecycler.getBusinessName() + "?");
		b.setCancelable(false);
		b.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String phone = "tel:" + number;
				
				// ACTION_CALL dials immediately without the dialer's own confirmation, which is
				// why this dialog asks first.
				Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(phone));
				startActivity(callIntent);
			}
		});
		b.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		AlertDialog ad = b.create();
		ad.show();
	}
	
	private void handleFindOnMap(final double latitude, final double longitude, final String name) {
		
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle("Find on Map");
		b.setMessage("Are you sure you wish to find " + mRecycler.getBusinessName() + " on Google maps?");
		b.setCancelable(false);
		b.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Builds a geo query URI. For example, latitude 40.5, longitude -74.2 and the name
				// "Yard" give "geo:0,0?q=40.5,-74.2 (Yard)".
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + latitude + "," + longitude + " (" + name + ")"));
				startActivity(intent);
			}
		});
		b.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		AlertDialog ad = b.create();
		ad.show();
	}
	
	private void handleEmail(final String address) {
		
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle("Send Email");
		b.setMessage("Are you sure you wish to send email to " + mRecycler.getBusinessName() + "?");
		b.setCancelable(false);
		b.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Puts the address into an array because EXTRA_EMAIL expects a String array, not a
				// single String.
				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {address});
				// The message/rfc822 type limits the chooser to apps that handle email.
				emailIntent.setType("message/rfc822");
				startActivity(Intent.createChooser(emailIntent, "Send email with:"));
			}
		});
		b.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		AlertDialog ad = b.create();
		ad.show();
	}
	
	/**
	 * Unlike the other dialogs, this one takes its title, message and button labels from string
	 * resources.
	 */
	private void handleWeb(final String url) {
		
		Resources r = getResources();
		
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(r.getString(R.string.visit_website));
		b.setMessage(r.getString(R.string.confirm_visit) + " " + mRecycler.getUrl() + "?");
		b.setCancelable(false);
		b.setPositiveButton(r.getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String s = url.startsWith("http://") || url.startsWith("https://") ? url : "http://" + url;
				
				Intent browse = new Intent(Intent.ACTION_VIEW,Uri.parse(s));
				startActivity(browse);
			}
		});
		b.setNegativeButton(r.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		AlertDialog ad = b.create();
		ad.show();
		
		
	}
}
