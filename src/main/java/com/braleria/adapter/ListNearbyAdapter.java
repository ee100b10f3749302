/*
 * Shows a list of recyclers with each business name and its distance from a device location given
 * at construction. The constructor takes the caller's list as is and keeps the location, and
 * getView reads both each time a row is drawn. Each row is inflated once, and its views are kept
 * in a holder on the view's tag for reuse.
 */
package com.braleria.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.braleria.android.R;
import com.braleria.model.Recycler;
import com.braleria.utilities.DistanceCalculator;

import java.util.ArrayList;

/**
 * This is the adapter for the list of nearby recyclers.
 */
public class ListNearbyAdapter extends BaseAdapter
{
    /**
     * The constructor never leaves this null, so getCount and getItem always read this list.
     */
    private ArrayList<Recycler> mNearbyRecyclers;
    private Activity mActivity;
    /**
     * Fixed when the adapter is built, so distances do not follow later device movement.
     */
    private GeoPoint mMyLocation;

    /**
     * Initializes the nearby list adapter.
     * 
     * @param activity
     *            The activity to use to manage the resources.
     * @param recyclers
     *            The list of nearby recyclers.
     * @param myLocation
     *            The location of the device when the list is opened.
     */
    public ListNearbyAdapter(Activity activity, ArrayList<Recycler> recyclers, GeoPoint myLocation)
    {
        mActivity = activity;
        mMyLocation = myLocation;

        // A null list is replaced by an empty one, giving zero rows instead of a failure.
        if (recyclers != null)
        {
            mNearbyRecyclers = recyclers;
        }
        else
        {
            mNearbyRecyclers = new ArrayList<Recycler>();
        }
    }

    public int getCount()
    {
        return (mNearbyRecyclers != null) ? mNearbyRecyclers.size() : 0;
    }

    public Object getItem(int position)
    {
        return (mNearbyRecyclers != null) ? mNearbyRecyclers.get(position) : null;
    }

    public long getItemId(int position)
    {
        return position;
    }

    /**
     * Kept in the row's tag so the findViewById lookups run only when a row is first inflated.
     */
    class NearbyRecyclerCell
    {
        TextView name;
        TextView distance;
    }

    public View getView(int position, View v, ViewGroup parent)
    {
        View view = null;
        NearbyRecyclerCell holder;

        if (v == null)
        {
            view = mActivity.getLayoutInflater().inflate(R.layout.recent_normal_row, parent, false);

            holder = new NearbyRecyclerCell();
            holder.name = (TextView) view.findViewById(R.id.list_name);
            holder.distance = (TextView) view.findViewById(R.id.list_distance);

            view.setTag(holder);
        }
        else
        {
            view = v;
            // A recycled row already carries the holder set when it was inflated.
            holder = (NearbyRecyclerCell) view.getTag();

        }

        Recycler r = mNearbyRecyclers.get(position);

        holder.name.setText(r.getBusinessName());
        // Distance text is worked out again on every bind from the stored location and the
        // recycler's point.
        holder.distance.setText(DistanceCalculator.getDistanceBetweenPointsAsString(mMyLocation, r.getGeoPoint()));

        return view;
    }
}
