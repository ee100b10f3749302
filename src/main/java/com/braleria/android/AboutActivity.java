package com.braleria.android;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.braleria.utilities.BraleRiaDatabaseController;
import com.braleria.utilities.TableController;

import net.midario.apispecific.GingerBread;

/**
 * 
 * Activity that displays information about the app.
 * 
 */
public class AboutActivity extends Activity {

	private final String PHONE_NUMBER = "1-800-555-0100";
	private final String WEBSITE = "www.company.example";
	private final String IPHONE = "iPhone";
	private final String ANDROID = "Android";
	private TextView mInfo;
	private boolean mShouldLoad;
	// set when the text came while the activity was stopped
	private boolean mLoadDropped;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.about_screen);
		mShouldLoad = true;
		
		findViewById(R.id.about_back_to_main).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AboutActivity.this, MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
		
		findViewById(R.id.about_button).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent browse = new Intent(Intent.ACTION_VIEW, 
						Uri.parse("http://www.company.example"));
				startActivity(browse);
			}
		});
		
		mInfo = (TextView)findViewById(R.id.about_text);
		
		// The scroll-fade helper is only called on API level 9 or later.
		if (Build.VERSION.SDK_INT > 8) {
			GingerBread.turnOffScrollFade(findViewById(R.id.about_us_sv));
		}
		
		createData();
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		mShouldLoad = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		mShouldLoad = true;
		if (mLoadDropped) {
			mLoadDropped = false;
			createData();
		}
	}
	
	private void createData()
	{
		// The info row is read on a worker thread, and the result is handed back through
		// doneCreatingData.
		Thread t = new Thread() {
			@Override
			public void run() {
				TableController tc = new TableController(AboutActivity.this);
				
				Cursor c = tc.getBraleriaInfo();
				String text = "";
				if (c != null) {
					// Column 2 of the first row holds the text. The phone number is removed, the
					// website starts on its own line, and "iPhone" becomes "Android". With no row
					// the text stays empty.
					if (c.moveToFirst())
						text = c.getString(BraleRiaDatabaseController.INFO_ABOUT_ORDINAL)
							.replace(PHONE_NUMBER, "")
							.replace(WEBSITE, "\n" + WEBSITE)
							.replace(IPHONE, ANDROID);
					c.close();
				}
				tc.close();
				
				doneCreatingData(text);
			}
		};
		
		t.start();
	}
	
	private void doneCreatingData(final String text)
	{
		// After onStop the text is dropped, and onResume loads it again.
		mLoadDropped = !mShouldLoad;
		if (mShouldLoad) { 
			runOnUiThread(new Runnable() {
				public void run() {
					// An empty result, as when no cursor is returned, keeps the layout's own text.
					if (text != null && !text.equals("")) {
						mInfo.setText(text);
					}				
				}
			});
		}
	}
}
