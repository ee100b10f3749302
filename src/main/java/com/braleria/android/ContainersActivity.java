/*
 * Shows the containers start screen with two buttons: one goes back to MainActivity, and the other
 * opens SelectNearbyActivity with a fixed intent-type extra.
 */
package com.braleria.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class ContainersActivity extends Activity
{	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);		
		
		setContentView(R.layout.container_screen);
		
		// navigate to main activity
		View mainButton = findViewById(R.id.container_back_to_main);
		mainButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent i = new Intent(ContainersActivity.this, MainActivity.class);
				// FLAG_ACTIVITY_CLEAR_TOP finishes every activity stacked above an existing
				// MainActivity in the task, so Back from there does not return to this screen.
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			} 			
		});
		
		// start containers form
		View startButton = findViewById(R.id.container_start_button);
		startButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent i = new Intent(ContainersActivity.this, SelectNearbyActivity.class);
				i.putExtra("com.braleria.android.selectnearbyactivity.intenttype", "11");
				startActivity(i);
			}
		});		
	}
}
