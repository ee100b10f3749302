package com.braleria.adapter;

import android.app.Activity;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.braleria.android.R;
import com.braleria.model.BusinessContainer;
import com.braleria.utilities.BraleRiaDatabaseController;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Adapter for the list displaying business container info.
 */
public class ContainerAdapter extends BaseAdapter
{
    private Activity mActivity;
    private ArrayList<BusinessContainer> mItems;
    /**
     * Decoded images keyed by picture path. A path whose asset cannot be opened gets no entry, and
     * a repeated path replaces the earlier drawable.
     */
    private HashMap<String, Drawable> mImages;

    /**
     * This method initializes the adapter.
     * 
     * @param activity
     *            The activity to use to manage resources.
     * @param cursor
     *            The cursor containing the recycler's container info.
     */
    public ContainerAdapter(Activity activity, Cursor cursor)
    {
        mActivity = activity;
        mItems = new ArrayList<BusinessContainer>();
        mImages = new HashMap<String, Drawable>();

        // A null cursor leaves the adapter empty. Rows are read by column index: 0 id, 1 recycler
        // id, 2 container id, 3 name, 4 description, 5 picture path.
        if (cursor != null)
        {
            AssetManager assets = mActivity.getAssets();
            cursor.moveToFirst();
            int size = cursor.getCount();
            for (int i = 0; i < size; i++)
            {
                int id = cursor.getInt(BraleRiaDatabaseController.BC_ID_ORDINAL);
                int recyclerId = cursor.getInt(BraleRiaDatabaseController.BC_RECYCLER_ID_ORDINAL);
                int containerId = cursor.getInt(BraleRiaDatabaseController.BC_CONTAINER_ID_ORDINAL);
                String name = cursor.getString(BraleRiaDatabaseController.BC_NAME_ORDINAL);
                String description = cursor.getString(BraleRiaDatabaseController.BC_DESCRIPTION_ORDINAL);
                String pictureUrl = cursor.getString(BraleRiaDatabaseController.BC_URL_ORDINAL);

                // Images are decoded here once per row, not in getView, so scrolling does no asset
                // reads.
                addImage(assets, pictureUrl);

                // Items keep cursor order, so list positions match cursor rows.
                mItems.add(new BusinessContainer(id, recyclerId, containerId, name, description, pictureUrl, false));

                cursor.moveToNext();
            }
        }
    }

    /**
     * Opens the path as an asset and caches the resulting drawable under that same path, then
     * closes the asset. An open failure is swallowed and leaves no entry for the key.
     */
    private void addImage(AssetManager assets, String key)
    {
        InputStream is = null;

        try
        {
            is = assets.open(key);
        }
        catch (IOException ignored)
        {
            // ignore
        }

        if (is != null)
        {
            Drawable drawable = Drawable.createFromStream(is, "src");
            mImages.put(key, drawable);
            try
            {
                is.close();
            }
            catch (IOException ignored)
            {
                // ignore
            }
        }
    }

    /**
     * This will return the image for the given key.
     * 
     * @param key
     *            The key of the image to return.
     * @return The drawable (Drawable) associated with the given key, null if
     *         not found.
     */
    private Drawable getImage(String key)
    {
        return mImages.get(key);
    }

    /**
     * Sets the count for the item at the given position.
     * 
     * @param position
     *            The position of the item to update.
     * @param count
     *            The new count for this container.
     */
    public void updateItem(int position, int count)
    {
        // Only a changed count redraws the list; an equal count does nothing. A position outside
        // the list throws from the list itself.
        BusinessContainer businessContainer = mItems.get(position);
        if (businessContainer != null && businessContainer.getCount() != count)
        {
            businessContainer.setCount(count);
            // The same object goes back at the same index, so order and size are unchanged.
            mItems.remove(position);
            mItems.add(position, businessContainer);
            notifyDataSetChanged();
        }
    }

    /**
     * This returns the list of items in this adapter.
     * 
     * @return The list of items in this adapter (ArrayList<BusinessContainer>).
     */
    public ArrayList<BusinessContainer> getItemList()
    {
        // Returns the adapter's own list, so changes made through it show only after the next
        // notifyDataSetChanged.
        return mItems;
    }

    /**
     * Gets the size of the list.
     * 
     * @return The size of the list (int).
     */
    public int getCount()
    {
        return (mItems != null) ? mItems.size() : 0;
    }

    /**
     * Gets the object at the given position.
     * 
     * @param position
     *            The position of the object to find.
     * @return The object at the given position (BusinessContainer). Null if the
     *         list is missing.
     */
    public Object getItem(int position)
    {
        return (mItems != null) ? mItems.get(position) : null;
    }

    /**
     * Gets the ID of the item at the given position (which is just it's
     * position).
     * 
     * @param position
     *            The position of the item to find.
     * @return The ID of the item at given position (int).
     */
    public long getItemId(int position)
    {
        return position;
    }

    /**
     * Gets the view for the row at the given position.
     * 
     * @param position
     *            The position of the row to display.
     * @param convertView
     *            The recycled view.
     * @param parent
     *            The parent ViewGroup container.
     * @return The view for the row at the given position.
     */
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = null;
        BusinessContainer item = mItems.get(position);
        ContainerRowHolder holder;

        // A row is inflated only when no recycled view is given. A recycled row reuses the holder
        // stored in its tag.
        if (convertView == null)
        {
            view = mActivity.getLayoutInflater().inflate(R.layout.container_row, parent, false);

            holder = new ContainerRowHolder();

            holder.image = (ImageView) view.findViewById(R.id.container_image);
            holder.name = (TextView) view.findViewById(R.id.container_text);
            holder.count = (TextView) view.findViewById(R.id.container_count);
            view.setTag(holder);
        }
        else
        {
            view = convertView;
            holder = (ContainerRowHolder) view.getTag();
        }

        holder.name.setText(item.getName());
        // The concatenation turns the int into text. Passing the int alone would be read as a
        // string resource id.
        holder.count.setText("" + item.getCount());

        Drawable drawable = getImage(item.getPictureUrl());
        // When no image is cached for the path, a recycled row's old image is cleared.
        if (drawable != null)
        {
            holder.image.setImageDrawable(drawable);
        }
        else
        {
            holder.image.setImageDrawable(null);
        }

        return view;
    }

    /**
     * Internal class to hold the views for each row.
     * 
     */
    private static class ContainerRowHolder
    {
        public ImageView image;
        public TextView name;
        public TextView count;
    }
}
