package com.braleria.adapter;

import android.app.Activity;
import android.database.Cursor;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.braleria.android.R;
import com.braleria.model.DefaultMetal;
import com.braleria.utilities.BraleRiaDatabaseController;

import java.util.ArrayList;

/**
 * This is an adapter for the default metal list.
 */
public class DefaultMetalAdapter extends BaseAdapter
{

    /**
     * List type constants accepted by the constructor and setListType.
     */
    public static final int NON_FERROUS = 0;
    public static final int FERROUS = 1;
    public static final int ELECTRONIC = 2;

    private Activity mActivity;
    private ArrayList<DefaultMetal> mCurrentList;
    private ArrayList<DefaultMetal> mNonFerrous;
    private ArrayList<DefaultMetal> mFerrous;
    private ArrayList<DefaultMetal> mElectronic;

    /**
     * Type of the list now shown. A value that is none of the three constants still gets stored,
     * but mCurrentList is left as it was.
     */
    private int mCurrent;

    /**
     * Initializes the adapter.
     * 
     * @param activity
     *            The activity to use to get resources.
     * @param cursor
     *            The cursor containing the metals.
     * @param whichType
     *            The constant representing the type of list to display.
     */
    public DefaultMetalAdapter(Activity activity, Cursor cursor, int whichType)
    {
        mActivity = activity;
        mNonFerrous = new ArrayList<DefaultMetal>();
        mFerrous = new ArrayList<DefaultMetal>();
        mElectronic = new ArrayList<DefaultMetal>();

        if (cursor != null)
        {
            // Columns are read by index: 0 id, 1 name, 2 description, 3 picture path, 4 category.
            int size = cursor.getCount();

            cursor.moveToFirst();
            for (int i = 0; i < size; i++)
            {
                int id = cursor.getInt(BraleRiaDatabaseController.DM_ID_ORDINAL);
                String name = cursor.getString(BraleRiaDatabaseController.DM_NAME_ORDINAL);
                String description = cursor.getString(BraleRiaDatabaseController.DM_DESCRIPTION_ORDINAL);
                String pictureUrl = cursor.getString(BraleRiaDatabaseController.DM_URL_ORDINAL);
                String category = cursor.getString(BraleRiaDatabaseController.DM_CATEGORY_ORDINAL);

                // The metal keeps the category exactly as read. Only the local copy is lowercased
                // for matching.
                DefaultMetal current = new DefaultMetal(id, name, description, pictureUrl, category, false);

                category = category.toLowerCase();

                // "non" is tested first because a non-ferrous category also contains "ferrous".
                // Matching is by substring and ignores case.
                if (category.contains("non"))
                {
                    mNonFerrous.add(current);
                }
                else if (category.contains("ferrous"))
                {
                    mFerrous.add(current);
                }
                else if (category.contains("elect"))
                {
                    mElectronic.add(current);
                }
                else
                {
                    // Unmatched categories are logged and left out of all three lists.
                    Log.e("DefaultMetalAdapter", "Metal category was not ferrours, non-ferrours, or electronic");
                }

                cursor.moveToNext();
            }
        }

        // -100 matches no type, so the first setListType call always picks a list.
        mCurrent = -100; // give it a non-valid number to ensure it's set
        setListType(whichType);
    }

    /**
     * Sets the type of list to display.
     * 
     * @param whichType
     *            The constant (NON_FERROUS, FERROUS, or ELECTRONIC) representing
     *            the list type to display.
     */
    public void setListType(int whichType)
    {
        // Asking for the current type again does nothing. An unknown type keeps the previous list,
        // which is null before any valid type, so getCount then returns 0.
        if (mCurrent != whichType)
        {
            mCurrent = whichType;
            if (whichType == NON_FERROUS)
            {
                mCurrentList = mNonFerrous;
            }
            else if (whichType == FERROUS)
            {
                mCurrentList = mFerrous;
            }
            else if (whichType == ELECTRONIC)
            {
                mCurrentList = mElectronic;
            }
        }
    }

    /**
     * Method to return the size of the list.
     * 
     * @return The size of the list (int).
     */
    public int getCount()
    {
        return (mCurrentList != null) ? mCurrentList.size() : 0;
    }

    /**
     * This will return the object at the given position.
     * 
     * @param position
     *            The position of the object to return.
     * @return The object at the given position (DefaultMetal). Null if no list
     *         is set.
     */
    public Object getItem(int position)
    {
        return (mCurrentList != null) ? mCurrentList.get(position) : null;
    }

    /**
     * This returns the ID of the item at the given position. In this case it's
     * just the position.
     * 
     * @param position
     *            The position of item to find ID of.
     * @return The ID of the item (int).
     */
    public long getItemId(int position)
    {
        return position;
    }

    /**
     * Internal class to hold elements in each row view.
     * 
     */
    private class DefaultMetalRowHolder
    {
        TextView name;
        TextView cost;
    }

    /**
     * Gets the view for the row at the given position.
     * 
     * @param position
     *            The position of the row.
     * @param convertView
     *            The recycled view.
     * @param parent
     *            The parent container of this view.
     * @return The view for the row at the given position.
     */
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = null;
        DefaultMetal item = mCurrentList.get(position);

        DefaultMetalRowHolder holder;

        if (convertView == null)
        {
            view = mActivity.getLayoutInflater().inflate(R.layout.metal_list_row, parent, false);

            holder = new DefaultMetalRowHolder();
            holder.name = (TextView) view.findViewById(R.id.metal_name);
            holder.cost = (TextView) view.findViewById(R.id.metal_cost);

            view.setTag(holder);
        }
        else
        {
            view = convertView;
            holder = (DefaultMetalRowHolder) view.getTag();
        }

        holder.name.setText(item.getName());
        // Cleared on every bind so the cost view of this row layout stays empty, even on recycled
        // rows.
        holder.cost.setText("");

        return view;
    }
}
