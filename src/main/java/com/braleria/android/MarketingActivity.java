/*
 * First splash screen, whose only control starts the second splash screen and then closes this
 * one.
 */
package com.braleria.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * Splash screen; the start button leads on to MarketingActivityTwo.
 */
public class MarketingActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.marketing_splash_screen);

		mStartButton = findViewById(R.id.splash_start_button);
		mStartButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The intent is addressed by an action string equal to MarketingActivityTwo's full
				// class name, so it resolves only through an intent filter declaring that action.
				// finish() keeps this screen out of the back stack.
				Intent intent = new Intent(MarketingActivityTwo.class.getName());
				startActivity(intent);
				finish();
			}
		});
	}

	private View mStartButton;
}
