package com.braleria.android;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.braleria.adapter.ContainerAdapter;
import com.braleria.model.BusinessContainer;
import com.braleria.utilities.TableController;

import java.util.ArrayList;

import net.midario.apispecific.GingerBread;

/**
 * Shows the containers of one recycler and lets the user enter a quantity for each. Containers
 * with a nonzero count are forwarded to ContainerMetalActivity along with the user's details.
 */
public class ContainerSelectActivity extends ListActivity
{
	public static final String RECYCLER_ID = "com.braleria.android.containerselectactivity.recyclerId";
	public static final String USER_NAME = "com.braleria.android.containerselectactivity.name";
	public static final String USER_PHONE = "com.braleria.android.containerselectactivity.phone";
	public static final String USER_EMAIL = "com.braleria.android.containerselectactivity.email";
	
	private ContainerAdapter mAdapter;
	
	// prevent updating the UI on dead activities
	private boolean mShouldLoad;
	// passed RID
	private String mRecyclerId;
	// persist user data
	private String mPhone;
	private String mName;
	private String mEmail;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.container_select_screen);
		
		// getExtras() returns null when the intent has no extras, so this activity must always be
		// started with them.
		Bundle temp = getIntent().getExtras();
		mRecyclerId = temp.getString(RECYCLER_ID);
		mPhone = temp.getString(USER_PHONE);
		mName = temp.getString(USER_NAME);
		mEmail = temp.getString(USER_EMAIL);
		
		// navigate to main activity
		View mainButton = findViewById(R.id.cform2_back_to_main);
		mainButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent i = new Intent(ContainerSelectActivity.this, MainActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);			
			} 			
		});
		
		// confirm selection
		View confirmButton = findViewById(R.id.container_confirm_request);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				handleConfirmation();
			} 			
		});
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		// The data loads on a start that has no list yet. A list already shown is kept when the
		// activity comes back into view, with the quantities entered in it.
		mShouldLoad = true;
		if (getListAdapter() == null)
			createData();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		mShouldLoad = false;
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		mShouldLoad = true;
	}
	
	private void createData()
	{
		
		// create new thread
		Thread t = new Thread()
		{
			@Override
			public void run()
			{
				// open database
				TableController tc = new TableController(ContainerSelectActivity.this);
				// create cursor from data connection
				Cursor c = tc.getBusinessContainersByRecyclerId(mRecyclerId);
				
				// A null cursor and an empty cursor are handled the same way, by showing the
				// empty-list text.
				if (c != null && c.getCount() != 0)
				{
					// setup the adapter and refresh view
					mAdapter = new ContainerAdapter(ContainerSelectActivity.this, c);					
					doneCreatingData();
				} else
				{
					mAdapter = null;
					doneNoData();
				}
				
				// close cursor
				if (c != null)
					c.close();
				
				// close database
				tc.close();
			}
		};
		
		// start thread
		t.start();
	}
	
	private void doneCreatingData()
	{
		
		/* call back is needed since UI operations cannot be performed outside the main thread */
		
		// if activity not active, do nothing
		if (!mShouldLoad)
			return;
		
		// update UI
		runOnUiThread(new Runnable() 
		{	
			public void run()
			{				
				// set the list adapter
				setListAdapter(mAdapter);
				
				ListView lv = ContainerSelectActivity.this.getListView();
				
				// turn off scroll fade
				if (Build.VERSION.SDK_INT > 8)
					GingerBread.turnOffScrollFade(lv);

				lv.setOnItemClickListener(new AdapterView.OnItemClickListener() 
				{
					public void onItemClick(AdapterView<?> parent, View view, int position, long id)
					{		
						// assign a private position val
						final int index = position;
						
						AlertDialog.Builder alert = new AlertDialog.Builder(ContainerSelectActivity.this);

						final EditText input = new EditText(ContainerSelectActivity.this);
						// force a number input type
						input.setInputType(InputType.TYPE_CLASS_NUMBER);

						alert.setView(input);
						alert.setTitle("Please enter a quantity:");

						alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog, int whichButton) 
							{
								String value = input.getText().toString().trim();
								
								// parseInt throws on empty text and on values outside the int
								// range. Both land in the catch below.
								try
									{
										// attempt to parse value to a number
										int count = Integer.parseInt(value);
										
										// set item size
										mAdapter.updateItem(index, count);
										
									} catch (NumberFormatException e)
									{
										// non number input
										// check if the value is empty
										if (value != null && !value.trim().equals(""))
										{
											Toast.makeText(ContainerSelectActivity.this, "Error: '"+ value +"' is not a number or is too large.", Toast.LENGTH_LONG).show();
										}
									}
							}
						});

						alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog, int whichButton) 
							{
							    dialog.cancel();
							}
						});

						alert.show();
					}				
				});			
			}
		});		
	}
	
	private void doneNoData()
	{
		if (!mShouldLoad)
			return;
		
		// update UI
		runOnUiThread(new Runnable() 
		{	
			public void run()
			{				
				// remove animation
				findViewById(R.id.container_pbar).setVisibility(View.GONE);				
				// show txt
				TextView tv = (TextView) findViewById(R.id.container_no_data);
				tv.setText(getResources().getString(R.string.empty_list));
				tv.setVisibility(View.VISIBLE);
			}
		});
	}
	
	private void handleConfirmation()
	{		
		// mAdapter is null until a non-empty load has finished, and also after a load that found
		// no data.
		if (mAdapter != null)
		{			
			ArrayList<BusinessContainer> allContainers = mAdapter.getItemList();
			// make a new string arraylist (business_container_id::::count)
			ArrayList<String> usefulContainers = new ArrayList<String>();
			int size = allContainers.size();
			for (int i = 0; i < size; i++)
			{
				BusinessContainer current = allContainers.get(i);
				int count = current.getCount();
				// Zero counts are skipped. Each kept entry has the form id::::count, so container
				// 42 with count 3 becomes "42::::3".
				if (count != 0)
				{
					int containerId = current.getContainerId();
					usefulContainers.add(containerId+"::::"+count);
				}
				
			}
			if (usefulContainers.size() > 0)
			{
				String[] containerArray = new String[usefulContainers.size()];
				usefulContainers.toArray(containerArray);
				
				// change activity
				Intent i = new Intent(this, ContainerMetalActivity.class);
				// These keys are the ones ContainerMetalActivity reads. They are not this class's
				// own constants.
				i.putExtra("com.braleria.android.containermetalactivity.recyclerId", mRecyclerId);
				i.putExtra("com.braleria.android.containermetalactivity.name", mName);
				i.putExtra("com.braleria.android.containermetalactivity.email", mEmail);
				i.putExtra("com.braleria.android.containermetalactivity.phone", mPhone);
				i.putExtra("com.braleria.android.containermetalactivity.types", containerArray);
				startActivity(i);
			} else
			{
				Toast.makeText(this, "No container quantities provided.", Toast.LENGTH_LONG).show();
			}
			
		} else
		{
			Toast.makeText(this, "There is nothing to confirm.", Toast.LENGTH_SHORT).show();
		}
	}
}
