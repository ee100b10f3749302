/*
 * Second splash screen. A background thread reads the info text through TableController and posts
 * it to the UI thread, while the start button opens the home screen by its class-name action and
 * finishes this screen.
 */
package com.braleria.android;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.braleria.utilities.BraleRiaDatabaseController;
import com.braleria.utilities.TableController;

/**
 * Displays the info text loaded from the database.
 */
public class MarketingActivityTwo extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.marketing_splash_2);
		mMarketingText = (TextView) findViewById(R.id.marketing_splash_text);
		
		mStartButton = findViewById(R.id.splash_start_button_again);
		mStartButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(MainActivity.class.getName());
				startActivity(intent);
				finish();
			}
		});
		
		createData();
	}
	
	private TextView mMarketingText;
	private View mStartButton;
	
	private void createData ()
	{
		// The query runs off the UI thread. The TextView is touched only in doneCreatingData,
		// which switches back to the UI thread with runOnUiThread.
		Thread thread = new Thread () {
			@Override
			public void run () {
				TableController controller = new TableController(MarketingActivityTwo.this);
				Cursor cursor = controller.getBraleriaInfo();
				String info = "";
				if (cursor != null)
				{
					// The text is column 1 of the first row. With no cursor or no row, an empty
					// string is shown.
					if (cursor.moveToFirst())
						info = cursor.getString(BraleRiaDatabaseController.INFO_MARKET_ORDINAL);
					cursor.close();
				}
				// The text is passed on after the cursor is closed, and the controller is closed
				// only after that.
				doneCreatingData(info);
				controller.close();
			}
		};
		thread.start();
	}
	
	private void doneCreatingData (final String text)
	{
		runOnUiThread(new Runnable () {
			@Override
			public void run () {
				mMarketingText.setText(text);
			}
		});
	}
}
