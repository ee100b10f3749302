/*
 * Shows an information screen with a button back to MainActivity and a button that opens a fixed
 * web page through an ACTION_VIEW intent, so the system picks the app that views it.
 */
package com.braleria.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

public class EpaActivity extends Activity
{
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// show epa activity
		setContentView(R.layout.epa_screen);
		
		// navigate to main activity
		View mainButton = findViewById(R.id.epa_back_to_main);
		mainButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent i = new Intent(EpaActivity.this, MainActivity.class);
				// Clearing the top goes back to an existing MainActivity instead of stacking
				// another copy above this screen.
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			} 			
		});
		
		// open epa link
		View epaButton = findViewById(R.id.epa_button);
		epaButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) 
			{
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.epa.gov/wastes/conserve/materials/ecycling/basic.htm"));
				startActivity(i);
			}
		});
	}	
}
