/*
 * Collects a user's name, phone and email for one recycler and passes them on to
 * ContainerSelectActivity. onCreate reads the recycler id from the launching intent. With an id,
 * it wires the buttons and starts a background thread that applies the recycler feed's containers
 * to the table and then shows either the form or the no-data layout. With no id, it shows the
 * no-data layout at once. mShouldLoad and mLoadDropped are shared by the worker thread and the
 * lifecycle callbacks, so a result that arrives after onStop is held back and the load is repeated
 * in onStart. The next button validates all three fields and either starts the next screen with
 * them as extras or shows a toast naming the fields to re-enter.
 */
package com.braleria.android;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.braleria.model.BusinessContainer;
import com.braleria.utilities.RecyclerFeedController;
import com.braleria.utilities.TableController;

import java.net.MalformedURLException;
import java.util.ArrayList;

/**
 * 
 * Activity that displays user information fields and navigates user to the Container Select Activity.
 *
 */
public class ContainerFormActivity extends Activity implements OnClickListener 
{
	/**
	 * Intent extra key under which the caller passes the recycler id that onCreate reads.
	 */
	public static final String RECYCLER_ID = 
			"com.braleria.android.containersformactivity.recyclerId";
	private View mDataLayout;
	private View mNoDataLayout;
	private View mSpinnerLayout;
	private Button mGoHome;
	private Button mGoNext;
	private EditText mName;
	private EditText mPhone;
	private EditText mEmail;
	private String mRecyclerId;
	/**
	 * True from onCreate or onStart until onStop; the worker thread reads it to decide whether it
	 * may change the views.
	 */
	private boolean mShouldLoad;
	// set when a result came while the activity was stopped
	private boolean mLoadDropped;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.container_edit_screen);        
        mShouldLoad = true;
        
        // Any failure reading the extra, including an intent with no extras bundle, leaves the id
        // null, which selects the no-data branch below.
        try {
			mRecyclerId = getIntent().getExtras().getString(RECYCLER_ID);
		}
		catch(Exception e) {
			mRecyclerId = null;
		}
        
        findViewById(R.id.no_containers_back_button).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ContainerFormActivity.this.finish();		
			}
		});
        
        mDataLayout = findViewById(R.id.container_data);
		mNoDataLayout = findViewById(R.id.container_no_data);
		mSpinnerLayout = findViewById(R.id.container_spinner);
        
        // An empty id counts as missing; the form fields and both buttons are looked up only in
        // this branch.
        if (mRecyclerId != null && !mRecyclerId.equals("")) {
        	mName = (EditText)findViewById(R.id.enter_name);
            mPhone = (EditText)findViewById(R.id.enter_phone);	
            mEmail = (EditText)findViewById(R.id.enter_email);
            
           	mGoHome = (Button) findViewById(R.id.cform_back_to_main);
           	mGoHome.setOnClickListener(this);
           	mGoNext = (Button) findViewById(R.id.container1_next_button);
           	mGoNext.setOnClickListener(this);
        	
        	createData(mRecyclerId);
        }
        else {
			mDataLayout.setVisibility(View.GONE);
			mSpinnerLayout.setVisibility(View.GONE);
			mNoDataLayout.setVisibility(View.VISIBLE);
		}
    }
    
    @Override
    public void onStart() {
    	super.onStart();
    	
    	mShouldLoad = true;
    	// The load is run again from the start, so the feed is fetched anew rather than an old
    	// result being replayed.
    	if (mLoadDropped) {
    		mLoadDropped = false;
    		createData(mRecyclerId);
    	}
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	
    	mShouldLoad = false;
    }
    
    private void createData(final String recyclerId)
	{
		Thread t = new Thread() {
			@Override
			public void run() {
				Cursor c = null;
				TableController tc = new TableController(ContainerFormActivity.this);
				
				// A null id runs no query and calls neither done method, so the layouts keep their
				// current visibility.
				if (recyclerId != null) {
					RecyclerFeedController rfc = null;
					try {
						rfc = new RecyclerFeedController(recyclerId, 
								RecyclerFeedController.FromActivity.CONTAINER_FORM);
					} catch (MalformedURLException e) {
						// Without a feed the stored containers are used as they are
					}
					
					if (rfc != null) {
						// Each feed container is passed to updateBusinessContainer before the
						// query below, so the query reads the table after those updates.
						ArrayList<BusinessContainer> containers = rfc.getContainers();
						for (BusinessContainer bc : containers) {
							tc.updateBusinessContainer(bc);
						}
					}
					
					c = tc.getBusinessContainersByRecyclerId(mRecyclerId);
					
					// A null cursor and an empty one both lead to the no-data layout.
					if (c == null || c.getCount() == 0) {
						doneNoData();
					}
					else {
						doneCreatingData();
					}					
				}
				
				// Closing here is safe because the done methods post only visibility changes and
				// never read the cursor.
				if (c != null) {
					c.close();
				}
				
				tc.close();
			}
		};
		
		t.start();
	}
    
    private void doneCreatingData()
	{
    	// Results arriving after onStop are dropped, and onStart loads them again.
    	mLoadDropped = !mShouldLoad;
    	if (mShouldLoad) { 
    		runOnUiThread(new Runnable() {
    			public void run() {
    				mSpinnerLayout.setVisibility(View.GONE);
    				mNoDataLayout.setVisibility(View.GONE);
    				mDataLayout.setVisibility(View.VISIBLE);
    			}
    		});
    	}
	}
    
    private void doneNoData()
    {
    	// Same drop-and-retry rule as doneCreatingData.
    	mLoadDropped = !mShouldLoad;
    	if (mShouldLoad) { 
    		runOnUiThread(new Runnable() {
    			public void run() {
    	        	mSpinnerLayout.setVisibility(View.GONE);
    				mDataLayout.setVisibility(View.GONE);
    				mNoDataLayout.setVisibility(View.VISIBLE);
    			}
    		});
    	}
    }

	@Override
	public void onClick(View v) {
		if (v == mGoHome) {
			Intent intent = new Intent(this, MainActivity.class);
        	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      		startActivity(intent);
		}
		else if (v == mGoNext) {
			// Fields are checked in the order name, phone, email; once one fails, && skips the
			// checks after it.
			boolean isValid = true;
			
			String validName = mName.getText().toString();
      		String validPhone = mPhone.getText().toString();
      		String validEmail = mEmail.getText().toString();
      		
      		isValid = validateName(validName);
      		isValid = isValid && validatePhone(validPhone);
      		isValid = isValid && validateEmail(validEmail);
      		
      		if (isValid) {
      			Intent intent = new Intent(this, ContainerSelectActivity.class);
	      		intent.putExtra("com.braleria.android.containerselectactivity.recyclerId", mRecyclerId);
	      	    intent.putExtra("com.braleria.android.containerselectactivity.name", validName);
	      		intent.putExtra("com.braleria.android.containerselectactivity.email", validEmail);
	      		intent.putExtra("com.braleria.android.containerselectactivity.phone", validPhone);
	      		startActivity(intent);
      		}
      		else {
      			// The validators are run again to choose the message. The all-three case is
      			// handled first, so in the nested branches at least one field is valid. Example: a
      			// valid name, the phone "12345" and the email "bob" give "Please re-enter your
      			// email and phone number."
      			if (!validateEmail(validEmail) && !validatePhone(validPhone) && !validateName(validName)) {
    				Toast.makeText(this, "Please enter your information.", Toast.LENGTH_SHORT).show();
    			}
    			else if (!validateEmail(validEmail)) {
    				if (!validatePhone(validPhone)) { 
    					Toast.makeText(this, "Please re-enter your email and phone number.", 
    							Toast.LENGTH_SHORT).show();
    				} else if (!validateName(validName)) {
    					Toast.makeText(this, "Please enter re-enter your name and email.", 
    							Toast.LENGTH_SHORT).show();
    				} else { 
    					Toast.makeText(this, "Please re-enter your email.", 
    							Toast.LENGTH_SHORT).show();
    				}
    			}
    			else if (!validatePhone(validPhone)) {
    				if (!validateName(validName)) {
    					Toast.makeText(this, "Please re-enter your name and phone number.", 
    							Toast.LENGTH_SHORT).show();
    				} else {
    					Toast.makeText(this, "Please re-enter your phone number.", 
    							Toast.LENGTH_SHORT).show();
    				}
    			}
    			else {
    				Toast.makeText(this, "Please re-enter your name.", 
    						Toast.LENGTH_SHORT).show();
    			}
      		}
		}
	}

	private boolean validateName(String name)
	{
		// A name made only of whitespace is rejected.
		return name != null && name.trim().length() > 0;
	}
	
    public boolean validateEmail(String email) 
    {
        return email != null && 
        		email.indexOf("@") >= 0 &&
                email.indexOf(".") >= 0 &&
                email.indexOf("@") == email.lastIndexOf("@") &&
                email.trim().indexOf(" ") <= 0 && 
                !email.startsWith("@") &&
                !email.endsWith("@") &&
                !email.startsWith(".") && 
                !email.endsWith(".") &&
                email.indexOf("..") <= 0 &&
                email.indexOf(".@") <= 0 &&
                email.indexOf("@.") <= 0 && 
                email.indexOf("@") <= email.lastIndexOf(".") &&
                email.length() > 4;
    }
	
	/**
	 * 
	 * @param phone
	 * @return True if the phone number the user has entered has at least 8 characters after trimming. 
	 */
	private boolean validatePhone(String phone)
	{
		// Example: "555-0100" has 8 characters and passes, and "5550100" has 7 and fails.
		return phone != null && phone.trim().length() > 7;
	}
}
