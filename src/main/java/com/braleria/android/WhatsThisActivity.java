/*
 * Screen that lets the user either pick an image from the device gallery or take a new photo, then
 * hands that image's Uri to SelectNearbyActivity. Both paths start another app with
 * startActivityForResult and meet again in onActivityResult, where the request code tells them
 * apart. The camera path first inserts an empty JPEG row into MediaStore and asks the camera to
 * write into it. Its Uri stays in mTakePhotoUri from the click until the result arrives, including
 * across a recreation through onSaveInstanceState and onCreate. A third button returns to
 * MainActivity.
 */
package com.braleria.android;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.Toast;

public class WhatsThisActivity extends Activity {
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult; they only
	 * need to differ from each other.
	 */
	private static final int IMAGE_SELECTION = 1;
	private static final int CAMERA_USE = 2;
	private Button mChooseExisting;
	private Button mTakePhoto;
	/**
	 * Set before the camera starts and read in onActivityResult. The camera result is taken from
	 * this field, not from the returned Intent. It is kept in the saved state, because the system
	 * may recreate this activity while the camera is open.
	 */
	private Uri mTakePhotoUri;
	/**
	 * Bundle key shared by onSaveInstanceState and onCreate; both must use the same string for the
	 * camera Uri to survive recreation.
	 */
	private static final String TAKE_PHOTO_URI = "com.braleria.android.whatsthisactivity.takePhotoUri";

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.whats_this_screen);
		// On first creation there is no saved state, so the field starts as null.
		mTakePhotoUri = savedInstanceState == null ? null : (Uri) savedInstanceState.getParcelable(TAKE_PHOTO_URI);
		
		findViewById(R.id.whats_this_back_to_main).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
		        Intent intent = new Intent(WhatsThisActivity.this, MainActivity.class);
				// With CLEAR_TOP, an existing MainActivity in the task is brought forward and the
				// activities above it, this one included, are finished instead of a new copy being
				// stacked.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
			
		});

		mChooseExisting = (Button) findViewById(R.id.choose_existing_button);
		mChooseExisting.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent imageChooser = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(imageChooser, IMAGE_SELECTION);
				
			}
			
		});

		mTakePhoto = (Button) findViewById(R.id.take_photo_button);
		mTakePhoto.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
    		        // Add an "Images" file via a ContentValues to the
    		        // ContentProvider and open it with the Camera
    		        ContentValues values = new ContentValues(1);
    		        values.put(MediaStore.Images.ImageColumns.MIME_TYPE,
    		                       "image/jpeg");
    		        // Assigned before the camera starts so onActivityResult can read it; the
    		        // camera writes the full picture into this row through EXTRA_OUTPUT.
    		        mTakePhotoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

    				Intent i
					= new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

    		        i.putExtra(MediaStore.EXTRA_OUTPUT, mTakePhotoUri);
					startActivityForResult(i, CAMERA_USE);
				}
				catch( UnsupportedOperationException e) {
					reportError();
				} catch (Exception e) {
					// No camera app, or the picture could not be added.
					reportError();
				}
				
						
			}});
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(TAKE_PHOTO_URI, mTakePhotoUri);
	}

	private void reportError() {
		// Called from the click handler, which already runs on the UI thread, so the toast is
		// shown at once.
		runOnUiThread(new Runnable() {

			public void run() {
				Toast.makeText(WhatsThisActivity.this, getResources().getString(R.string.unsupported),  Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch(requestCode) {
        case IMAGE_SELECTION:

            // A cancelled pick returns a result other than RESULT_OK and is ignored without a
            // message.
            if (resultCode == RESULT_OK) {  
                Uri selectedImage = data.getData();
                if(selectedImage == null) {
                	Toast.makeText(this, "Error: could not retrieve image.", Toast.LENGTH_SHORT).show();
                }
                else {
                	Intent chooseRecycler = new Intent();
                	chooseRecycler.setClass(this, SelectNearbyActivity.class);
                	chooseRecycler.setData(selectedImage);
                	// Both branches send the same extra key and value, so SelectNearbyActivity
                	// receives a picked image and a taken photo in the same way.
                	chooseRecycler.putExtra("com.braleria.android.selectnearbyactivity.intenttype", "22");
                    startActivity(chooseRecycler);
                }
            }
            break;
            
        case CAMERA_USE:
        	if( resultCode == RESULT_OK) {
        		if(mTakePhotoUri == null) {
                	Toast.makeText(this, "Error: could not retrieve image.", Toast.LENGTH_SHORT).show();
        		}
        		else {
                	Intent chooseRecycler = new Intent();
                	chooseRecycler.setClass(this, SelectNearbyActivity.class);
                	chooseRecycler.setData(mTakePhotoUri);
                	chooseRecycler.putExtra("com.braleria.android.selectnearbyactivity.intenttype", "22");
                    startActivity(chooseRecycler);
        		}

            
        	}
        	break;
        }
    }
	
}
