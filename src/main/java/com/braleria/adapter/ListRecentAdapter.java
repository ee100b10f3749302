package com.braleria.adapter;

import android.app.Activity;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.braleria.android.R;
import com.braleria.utilities.DistanceCalculator;
import com.braleria.utilities.TableController;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import net.midario.khtoolbox.foundation.KHTime;

/**
 * This class is the adapter used for the recent list.
 */
public class ListRecentAdapter extends BaseAdapter
{
    /**
     * Id given to date header rows. getItem returns it, so callers can tell headers from
     * recyclers.
     */
    public static final int TITLE_ID = -1;
    private static final int NORMAL_ROW = 0;
    private static final int TITLE_ROW = 1;
    private static final int VIEW_COUNT = 2;

    /**
     * Flattened rows: a header row comes before each run of recyclers that share a formatted date.
     */
    private ArrayList<AdapterItem> mItems = null;
    private Activity mActivity;
    private GeoPoint mMyLocation;

    /**
     * Initializes the recent list adapter.
     * 
     * @param activity
     *            The activity to use to manage the resource used in the
     *            adapter.
     * @param c
     *            The cursor containing the recent recyclers.
     * @param myLocation
     *            The location of the device when the list is opened.
     */
    public ListRecentAdapter(Activity activity, Cursor c, GeoPoint myLocation)
    {
        mActivity = activity;
        mItems = new ArrayList<AdapterItem>();
        mMyLocation = myLocation;

        if (c != null)
        {
            String lastDate = null;

            // Sorting first makes same-day entries adjacent, so each date label gets exactly one
            // header.
            ArrayList<RecyclerData> recyclers = sortByDate(c);

            int size = recyclers.size();
            for (int i = 0; i < size; i++)
            {
                RecyclerData current = recyclers.get(i);

                String currentDate = formatDate(current.date);
                String name = current.name;
                int id = current.id;
                GeoPoint location = current.location;
                boolean isPremium = current.isPremium;

                // The first item, and every change of label, starts a new header row with TITLE_ID
                // and no location. Example: labels Today, Today, Yesterday give header, row, row,
                // header, row.
                if (lastDate == null)
                {
                    lastDate = currentDate;
                    mItems.add(new AdapterItem(currentDate, true, TITLE_ID, null, false));
                    mItems.add(new AdapterItem(name, false, id, location, isPremium));
                }
                else if (!lastDate.equals(currentDate))
                {
                    lastDate = currentDate;
                    mItems.add(new AdapterItem(currentDate, true, TITLE_ID, null, false));
                    mItems.add(new AdapterItem(name, false, id, location, isPremium));
                }
                else
                {
                    mItems.add(new AdapterItem(name, false, id, location, isPremium));
                }
            }
        }
    }

    /**
     * Sorts the cursor by date, returning the list in order of newest first,
     * oldest last.
     * 
     * @param cursor
     *            The cursor of recent recyclers to sort.
     * @return The sorted list of data about recyclers.
     */
    private ArrayList<RecyclerData> sortByDate(Cursor cursor)
    {
        // Insertion sort, newest first. Each item goes before the first entry with a smaller time,
        // so equal times keep cursor order. Example: times 5, 9, 7 build [5], then [9, 5], then
        // [9, 7, 5]. Cost grows with the square of the row count.
        ArrayList<RecyclerData> recyclers = new ArrayList<RecyclerData>();
        int size = cursor.getCount();

        cursor.moveToFirst();
        for (int i = 0; i < size; i++)
        {
            // Columns: 0 id, 1 name, 2 date text, 3 latitude, 4 longitude, 5 premium flag, where
            // only 1 means premium.
            String date = cursor.getString(TableController.RECENT_DATE_ORDINAL);
            String name = cursor.getString(TableController.RECENT_NAME_ORDINAL);
            int id = cursor.getInt(TableController.RECENT_ID_ORDINAL);
            double latitude = cursor.getDouble(TableController.RECENT_LATITUDE_ORDINAL);
            double longitude = cursor.getDouble(TableController.RECENT_LONGITUDE_ORDINAL);
            boolean isPremium = (cursor.getInt(TableController.RECENT_PREMIUM_ORDINAL) == 1);

            RecyclerData current = new RecyclerData(date, name, id, latitude, longitude, isPremium);

            int count = recyclers.size();
            boolean added = false;
            for (int j = 0; j < count; j++)
            {
                if (current.timeInMs > recyclers.get(j).timeInMs)
                {
                    recyclers.add(j, current);
                    added = true;
                    break;
                }
            }

            if (!added)
            {
                recyclers.add(current);
            }

            cursor.moveToNext();
        }

        return recyclers;
    }

    /**
     * Gets the number of view types possible in this list.
     * 
     * @return The number of possible view types (int).
     */
    public int getViewTypeCount()
    {
        return VIEW_COUNT;
    }

    /**
     * Returns the current view type only based on position.
     * 
     * @param position
     *            The position of the list to return the view type for.
     * @return The constant representing the view type (int).
     */
    public int getItemViewType(int position)
    {
        // Headers are told apart by the isTitle flag, not by id.
        AdapterItem item = mItems.get(position);
        return (item != null && item.isTitle) ? TITLE_ROW : NORMAL_ROW;
    }

    /**
     * Returns the size of the list.
     * 
     * @return The size of the list (int).
     */
    public int getCount()
    {
        return (mItems != null) ? mItems.size() : 0;
    }

    /**
     * Returns the id of the item in the list at the given position.
     * 
     * @param position
     *            The position of the item to return.
     * @return The id of the item at the given position (int).
     */
    public Object getItem(int position)
    {
        // Header rows return TITLE_ID (-1).
        return mItems.get(position).id;
    }

    /**
     * Gets the ID of the item at the given position.
     * 
     * @param position
     *            The position of the list to return the ID of.
     * @return The ID of the item at the given position (int).
     */
    public long getItemId(int position)
    {
        return position;
    }

    /**
     * Formats the date to display in the list.
     * 
     * @param date
     *            The date to format.
     * @return The formatted string.
     */
    private String formatDate(String date)
    {
        // The Date string constructor throws IllegalArgumentException on text it cannot parse.
        Date d = new Date(date);
        String newDate = "";

        if (d != null)
        {
            long time = d.getTime();

            if (KHTime.isToday(time))
            {
                newDate = "Today";
            }
            else if (KHTime.isYesterday(time))
            {
                newDate = "Yesterday";
            }
            else
            {
                // Four or more pattern letters give full weekday and month names in the default
                // locale. The day is zero-padded to two digits.
                SimpleDateFormat dateFormat = new SimpleDateFormat("EEEEEEEEE', 'MMMMMMMMM' 'dd', 'yyyy");
                newDate = dateFormat.format(d);
            }
        }

        return newDate;
    }

    private static class RecentTitleRowHolder
    {
        public TextView date;
    }

    private static class RecentNormalRowHolder
    {
        public TextView name;
        public TextView distance;
        public View preferredImage;
    }

    private class AdapterItem
    {
        public String text;
        public boolean isTitle;
        public int id;
        public GeoPoint location;
        public boolean isPremium;

        public AdapterItem(String inText, boolean inIsTitle, int inId, GeoPoint inLocation, boolean isPremium)
        {
            this.text = inText;
            this.isTitle = inIsTitle;
            this.id = inId;
            this.location = inLocation;
            this.isPremium = isPremium;
        }
    }

    private class RecyclerData
    {
        public String date;
        public String name;
        public int id;
        public GeoPoint location;
        /**
         * Milliseconds since the epoch, used only for ordering in sortByDate.
         */
        public long timeInMs;
        public boolean isPremium;

        public RecyclerData(String date, String name, int id, double latitude, double longitude, boolean isPremium)
        {
            this.date = date;
            this.name = name;
            this.id = id;
            this.isPremium = isPremium;

            try
            {
                // GeoPoint takes microdegrees, so a latitude of 45.5 becomes 45500000. The cast
                // truncates toward zero.
                location = new GeoPoint((int) (1E6 * latitude), (int) (1E6 * longitude));
            }
            catch (Exception e)
            {
                location = null;
            }

            Date d = new Date(date);
            timeInMs = d.getTime();
        }
    }

    /**
     * Returns the view for the row at the given position.
     * 
     * @param position
     *            The position of the row to display.
     * @param convertView
     *            The recycled view.
     * @param parent
     *            The parent container of this view.
     * @return The view for the row at the given position.
     */
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = null;
        AdapterItem item = mItems.get(position);

        // The type comes from getItemViewType, so a recycled view always holds the holder class
        // cast below.
        if (getItemViewType(position) == NORMAL_ROW)
        {
            RecentNormalRowHolder holder;

            if (convertView == null)
            {
                view = mActivity.getLayoutInflater().inflate(R.layout.recent_normal_row, parent, false);

                holder = new RecentNormalRowHolder();
                holder.name = (TextView) view.findViewById(R.id.list_name);
                holder.distance = (TextView) view.findViewById(R.id.list_distance);
                holder.preferredImage = view.findViewById(R.id.list_premium_image);

                view.setTag(holder);
            }
            else
            {
                view = convertView;
                holder = (RecentNormalRowHolder) view.getTag();
            }

            holder.name.setText(item.text);
            holder.distance.setText(DistanceCalculator.getDistanceBetweenPointsAsString(mMyLocation, item.location));

            if (item.isPremium)
            {
                holder.preferredImage.setVisibility(View.VISIBLE);
                // Style and image visibility are set in both branches because a recycled row may
                // carry the other state.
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
            RecentTitleRowHolder holder;

            if (convertView == null)
            {
                view = mActivity.getLayoutInflater().inflate(R.layout.recent_title_row, parent, false);

                holder = new RecentTitleRowHolder();
                holder.date = (TextView) view.findViewById(R.id.recent_title);

                view.setTag(holder);
            }
            else
            {
                view = convertView;
                holder = (RecentTitleRowHolder) view.getTag();
            }

            holder.date.setText(item.text);
        }

        return view;
    }
}
