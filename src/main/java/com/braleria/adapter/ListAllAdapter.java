package com.braleria.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.braleria.android.R;
import com.braleria.model.MiniRecycler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

import net.midario.khtoolbox.foundation.KHUnitedStates;

/**
 * Adapter for displaying all recyclers.
 */
public class ListAllAdapter extends BaseAdapter implements SectionIndexer
{
    private static final int NORMAL_ROW = 0;
    private static final int TITLE_ROW = 1;
    private static final int VIEW_COUNT = 2;

    private ArrayList<MiniRecycler> mRecyclers;
    /**
     * Maps the position of each title row to its state name. A position that is not a key here is
     * a normal row.
     */
    private HashMap<Integer, String> mIndexes;
    /**
     * State code mapped to the position of its title row, used to jump to a section.
     */
    private HashMap<String, Integer> mStateIndexer;
    private Activity mActivity;
    /**
     * State codes in the order of the sorted full state names.
     */
    private String[] mSections;

    /**
     * Initializes the adapter.
     * 
     * @param activity
     *            The activity to use to manage any resources.
     * @param list
     *            The list of recyclers to display.
     * @param indexes
     *            The map of indexes associated with recyclers and states.
     */
    public ListAllAdapter(Activity activity, ArrayList<MiniRecycler> list, HashMap<Integer, String> indexes)
    {
        mActivity = activity;
        mRecyclers = list;
        mIndexes = indexes;

        mStateIndexer = new HashMap<String, Integer>();

        // If two positions carry the same state, the code keeps whichever position the map yields
        // last.
        Set<Integer> keys = mIndexes.keySet();
        for (Integer i : keys)
        {
            mStateIndexer.put(KHUnitedStates.getAbbreviationFromState(mIndexes.get(i)), i);
        }

        // Create the alphabetized section names
        ArrayList<String> states = new ArrayList<String>(mIndexes.values());
        // Sorting runs on the full names before they are turned into codes, so section order
        // follows the names, not the codes.
        Collections.sort(states);

        int size = states.size();
        for (int i = 0; i < size; i++)
        {
            states.set(i, KHUnitedStates.getAbbreviationFromState(states.get(i)));
        }

        mSections = new String[states.size()];
        states.toArray(mSections);
    }

    /**
     * Two layouts, so any recycled view handed to getView was built for the same row type.
     */
    public int getViewTypeCount()
    {
        return VIEW_COUNT;
    }

    /**
     * This method returns the size of the list.
     * 
     * @return The size of the list.
     */
    public int getCount()
    {
        return (mRecyclers != null) ? mRecyclers.size() : 0;
    }

    public int getItemViewType(int position)
    {
        // A title row still stands for a recycler; it only adds the state header to that
        // recycler's row.
        String temp = mIndexes.get(position);
        return temp != null ? TITLE_ROW : NORMAL_ROW;
    }

    /**
     * This returns the recycler id at the given position.
     * 
     * @param position
     *            The position of the object to return.
     * @return The recycler id at the given position (Integer). 0 if there is no
     *         list.
     */
    public Object getItem(int position)
    {
        // Returns the recycler id boxed as an Integer, not the MiniRecycler itself.
        return (mRecyclers != null) ? mRecyclers.get(position).getId() : 0;
    }

    /**
     * Returns the id of the object at the given position.
     * 
     * @param position
     *            The position of the object to return.
     * @return The id of the object at the given position.
     */
    public long getItemId(int position)
    {
        return position;
    }

    static class ListAllNormalHolder
    {
        public TextView name;
        public View preferredImage;
    }

    static class ListAllTitleHolder
    {
        public TextView state;
        public TextView name;
        public View preferredImage;
    }

    /**
     * Gets the view for the row at the given position.
     * 
     * @param position
     *            The position of the row to return.
     * @param v
     *            The View to put the row information into.
     * @return The view for the row at the given position.
     */
    public View getView(final int position, View v, ViewGroup parent)
    {
        View view = null;

        final MiniRecycler r = mRecyclers.get(position);

        if (getItemViewType(position) == NORMAL_ROW)
        {
            ListAllNormalHolder holder;

            if (v == null)
            {
                view = mActivity.getLayoutInflater().inflate(R.layout.list_all_row, parent, false);

                holder = new ListAllNormalHolder();

                holder.name = (TextView) view.findViewById(R.id.list_all_name);
                holder.preferredImage = view.findViewById(R.id.list_all_premium_image);
                view.setTag(holder);
            }
            else
            {
                view = v;
                holder = (ListAllNormalHolder) view.getTag();
            }

            holder.name.setText(r.getName());
            if (r.isPremium())
            {
                holder.preferredImage.setVisibility(View.VISIBLE);
                // Style and image visibility are set in both branches because a recycled row may
                // still carry the other state.
                holder.name.setTextAppearance(mActivity, R.style.PreferredRow);
            }
            else
            {
                holder.preferredImage.setVisibility(View.GONE);
                holder.name.setTextAppearance(mActivity, R.style.NonPreferredRow);
            }
        }
        else
        {
            ListAllTitleHolder holder;

            if (v == null)
            {
                view = mActivity.getLayoutInflater().inflate(R.layout.list_row_title, parent, false);

                holder = new ListAllTitleHolder();

                holder.state = (TextView) view.findViewById(R.id.state);
                holder.name = (TextView) view.findViewById(R.id.recycler_name);
                holder.preferredImage = view.findViewById(R.id.list_all_title_image);
                view.setTag(holder);
            }
            else
            {
                view = v;
                holder = (ListAllTitleHolder) view.getTag();
            }

            // Title rows show the state and also the recycler's own name and premium marker.
            holder.state.setText(r.getState());
            holder.name.setText(r.getName());
            if (r.isPremium())
            {
                holder.preferredImage.setVisibility(View.VISIBLE);
                holder.name.setTextAppearance(mActivity, R.style.PreferredRow);
            }
            else
            {
                holder.preferredImage.setVisibility(View.GONE);
                holder.name.setTextAppearance(mActivity, R.style.NonPreferredRow);
            }
            
        }

        return view;
    }

    public int getPositionForSection(int section)
    {
        // Every code in mSections is a key of mStateIndexer, since both are built from the same
        // index map.
        return mStateIndexer.get(mSections[section]);
    }

    public int getSectionForPosition(int position)
    {
        // The last section whose title row is at or before the position.
        int section = 0;
        for (int i = 0; i < mSections.length; i++)
        {
            if (getPositionForSection(i) <= position)
            {
                section = i;
            }
        }
        return section;
    }

    public Object[] getSections()
    {
        return mSections;
    }
}
