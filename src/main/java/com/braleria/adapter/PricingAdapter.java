package com.braleria.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.braleria.android.R;
import com.braleria.model.BusinessMetal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This class is the adapter for the list of metal prices.
 */
public class PricingAdapter extends BaseAdapter
{
    public static final int NON_FERROUS = 0;
    public static final int FERROUS = 1;
    public static final int ELECTRONIC = 2;

    private Activity mActivity;
    private List<BusinessMetal> mCurrentList;
    private List<BusinessMetal> mNonFerrous;
    private List<BusinessMetal> mFerrous;
    private List<BusinessMetal> mElectronic;
    /**
     * Type of the list now shown. -100 before the first setListType call.
     */
    private int mCurrent;

    /**
     * This method initializes the pricing adapter.
     * 
     * @param activity
     *            The activity to use to manage resources.
     * @param metals
     *            The list of metals for a given business.
     * @param whichType
     *            The constant signifying which type of list to display.
     */
    public PricingAdapter(Activity activity, ArrayList<BusinessMetal> metals, int whichType)
    {
        mActivity = activity;
        mNonFerrous = new ArrayList<BusinessMetal>();
        mFerrous = new ArrayList<BusinessMetal>();
        mElectronic = new ArrayList<BusinessMetal>();

        // Null or empty input gives three empty lists.
        if (metals != null && metals.size() > 0)
        {
            for (BusinessMetal metal : metals)
            {
                // Removed metals and metals with no category are left out of every list.
                if (!metal.isRemoved())
                {
                    String category = metal.getCategory();
                    if (category != null)
                    {
                        // The price is rewritten on the caller's own object, so the passed-in list
                        // sees the formatted text. Formatting again gives the same result: "$2"
                        // stays "$2" and "CALL" stays "CALL".
                        metal.setPrice(formatCostString(metal.getPrice()));
                        category = category.toLowerCase();

                        // "non" is tested first because a non-ferrous category also contains
                        // "ferrous". Categories matching none of the three are dropped without a
                        // log.
                        if (category.contains("non"))
                        {
                            mNonFerrous.add(metal);
                        }
                        else if (category.contains("ferrous"))
                        {
                            mFerrous.add(metal);
                        }
                        else if (category.contains("elect"))
                        {
                            mElectronic.add(metal);
                        }
                    }
                }
            }
        }

        // Each list is sorted by BusinessMetal's natural ordering after filtering. The order of
        // the caller's list is not changed.
        Collections.sort(mNonFerrous);
        Collections.sort(mFerrous);
        Collections.sort(mElectronic);

        // -100 matches no type, so the first setListType call always picks a list.
        mCurrent = -100; // give it a non-valid number to ensure it's set
        setListType(whichType);
    }

    /**
     * This method will set the list that this adapter will be pulling from
     * inside getView() and getItem() in the adapter.
     * 
     * @param whichType
     *            The list to use to display pricing information in the list.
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
     * Formats the price string to be displayed in the UI. If the price string
     * is null, "null", "call", or empty, then "CALL" will be displayed as the
     * price. If a '$' char is not in the string, then the '$' char will be
     * prepended to the string.
     * 
     * @param cost
     *            The cost string to format.
     * @return The formatted price string.
     */
    private String formatCostString(String cost)
    {
        String result;
        // Examples: null gives "CALL", "Call" gives "CALL", " 2.50 " gives "$2.50", and "$3/lb" is
        // kept.
        if (cost != null && !cost.equalsIgnoreCase("null"))
        {
            String trimmed = cost.trim();
            if (trimmed.equals(""))
            {
                result = "CALL";
            }
            else if (trimmed.equalsIgnoreCase("call"))
            {
                result = "CALL";
            }
            else if (!trimmed.contains("$"))
            {
                result = "$" + trimmed;
            }
            else
            {
                result = trimmed;
            }
        }
        else
        {
            result = "CALL";
        }

        return result;
    }

    /**
     * This returns the size of the list for this adapter.
     * 
     * @return The size of the list for this adapter (int).
     */
    public int getCount()
    {
        return (mCurrentList != null) ? mCurrentList.size() : 0;
    }

    /**
     * This returns the object in the list for this adapter at the given
     * position.
     * 
     * @param position
     *            The position of the object to return.
     * @return The object (BusinessMetal) at the given position.
     */
    public Object getItem(int position)
    {
        return (mCurrentList != null) ? mCurrentList.get(position) : null;
    }

    /**
     * This returns the ID of the item at the given position, which is just the
     * position.
     * 
     * @param position
     *            The position of the object to get the id of.
     * @return The id of the item at the given position (int).
     */
    public long getItemId(int position)
    {
        return position;
    }

    /**
     * Internal class to hold the subviews of each row in the adapter.
     * 
     */
    private static class PriceRowHolder
    {
        TextView name;
        TextView cost;
    }

    /**
     * This will return the view for a given row in the list for this adapter.
     * 
     * @param position
     *            The position of the row to return.
     * @param convertView
     *            The recycled view.
     * @param parent
     *            The parent container.
     * @return The view for a row in the list.
     */
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = null;
        BusinessMetal item = mCurrentList.get(position);
        PriceRowHolder holder;

        if (convertView == null)
        {
            view = mActivity.getLayoutInflater().inflate(R.layout.metal_list_row, parent, false);

            holder = new PriceRowHolder();
            holder.name = (TextView) view.findViewById(R.id.metal_name);
            holder.cost = (TextView) view.findViewById(R.id.metal_cost);

            view.setTag(holder);
        }
        else
        {
            view = convertView;
            holder = (PriceRowHolder) view.getTag();
        }

        holder.name.setText(item.getMetal());
        // The price was already formatted in the constructor, so it is shown as stored.
        holder.cost.setText(item.getPrice());

        return view;
    }

}
