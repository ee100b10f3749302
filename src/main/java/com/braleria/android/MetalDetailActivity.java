/*
 * Detail screen for one metal. It reads a name, a description and an asset image path from the
 * starting intent's extras, shows the two texts, and decodes the image from the app's assets. With
 * no extras bundle at all, each read throws and is caught, so every text stays an empty string. If
 * the asset cannot be opened, the image view is left unchanged.
 */
package com.braleria.android;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

public class MetalDetailActivity extends Activity {

	/**
	 * Extra keys shared with callers; MetalListActivity fills all three before starting this
	 * screen.
	 */
	public static final String METAL_NAME = "com.braleria.android.metaldetailactivity.name";
	public static final String METAL_DESCRIPTION = "com.braleria.android.metaldetailactivity.description";
	public static final String METAL_IMAGE = "com.braleria.android.metaldetailactivity.image";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.metal_detail_screen);

		// button to go back to main screen:
		this.findViewById(R.id.mdetail_back_to_main).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// CLEAR_TOP returns to an existing MainActivity in the task and finishes
						// the activities above it, instead of stacking another home screen.
						Intent mainIntent = new Intent(
								MetalDetailActivity.this, MainActivity.class);
						mainIntent
								.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(mainIntent);
					}
				});

		Bundle b = this.getIntent().getExtras();

		String name = "";
		String description = "";
		String image = "";
		// Each read is wrapped on its own, so a failure in one still lets the others load.
		try {
			name = b.getString(METAL_NAME);
		} catch (Exception e) {
		}
		;
		try {
			description = b.getString(METAL_DESCRIPTION);
			// Only the first character is upper-cased, for example "copper tubing" becomes "Copper
			// tubing". An empty description is left as is.
			if (description.length() > 0) {
				String firstLetter = description.substring(0, 1);
				firstLetter = firstLetter.toUpperCase();
				description = firstLetter + description.substring(1);
			}
		} catch (Exception e) {
		}
		;
		try {
			image = b.getString(METAL_IMAGE);
		} catch (Exception e) {
		}
		;

		TextView textView = (TextView) this.findViewById(R.id.mdetail_name);
		textView.setText(name);

		textView = (TextView) this.findViewById(R.id.mdetail_description);
		textView.setText(description);

		AssetManager am = this.getAssets();
		InputStream is = null;
		Drawable drawable = null;
		// The image extra is a path inside the app's assets. If opening it throws an IOException,
		// is stays null and nothing is set on the image view.
		try {
			is = am.open(image);
		} catch (IOException e) {
		}
		if (is != null) {
			drawable = Drawable.createFromStream(is, "src");
			ImageView imageView = (ImageView) this
					.findViewById(R.id.mdetail_image);
			imageView.setImageDrawable(drawable);
			// The stream is closed once the Drawable has been decoded from it.
			try {
				is.close();
			} catch (IOException e) {
			}
		}
	}
}
