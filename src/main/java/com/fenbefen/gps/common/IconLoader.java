/*
 * Maps icon names to drawable resources and decodes them into bitmaps. A lazily created singleton
 * holds the resources, so getInstance(Context) must run once before the no-argument getInstance
 * returns anything but null. A name lookup first tries a drawable resource of exactly that name,
 * then the fixed name table, and falls back to the first icon in the table.
 */
package com.fenbefen.gps.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.fenbefen.gps.FidgetApplication;
import com.fenbefen.gps.free.R;

public final class IconLoader
{
    /**
     * Parallel to iconIds: the name at each index selects the resource at the same index, so both
     * arrays must keep the same length and order.
     */
    static String iconNames[] = {
        "attention", "baggage", "car", "cross", "eat", "gas", "hotel", "animals", "camp", "house", 
        "compass", "arrow", "plus", "minus", "delete", "track", "target"
    };
    static int iconIds[] = {
        R.drawable.attention, R.drawable.baggage, R.drawable.car, R.drawable.cross, R.drawable.eat,
        R.drawable.gas, R.drawable.hotel, R.drawable.animals, R.drawable.camp, R.drawable.house,
        R.drawable.compass, R.drawable.arrow, R.drawable.plus, R.drawable.minus, R.drawable.delete,
        R.drawable.track, R.drawable.ic_launcher
    };
    private static IconLoader instance;
    private Context context;
    private Resources resources;

    private IconLoader(Context context, Resources resources)
    {
        this.context = context;
        this.resources = resources;
    }

    public static IconLoader getInstance()
    {
        return instance;
    }

    /**
     * Case-insensitive linear search. Null or an unknown name returns iconIds[0], e.g. "CAR" gives
     * R.drawable.car and "boat" gives R.drawable.attention.
     */
    public static int getIconId(String name)
    {
        if(name != null)
        {
            int i = 0;
            do
            {
                if(i >= iconNames.length)
                    break;
                if(name.equalsIgnoreCase(iconNames[i]))
                    return iconIds[i];
                i++;
            } while(true);
        }
        return iconIds[0];
    }

    /**
     * The first context passed wins; later contexts are ignored.
     */
    public static IconLoader getInstance(Context context)
    {
        if(instance == null)
            instance = new IconLoader(context, context.getResources());
        return instance;
    }

    /**
     * A drawable named exactly name wins; getIdentifier gives 0 when there is none, and then
     * the name table decides.
     */
    public final Bitmap loadBitmapByName(String name)
    {
        if(name != null)
        {
            int resourceId = resources.getIdentifier(name, "drawable", FidgetApplication.getInstance().getPackageName());
            if(resourceId > 0)
                return BitmapFactory.decodeResource(resources, resourceId);
        }
        return BitmapFactory.decodeResource(resources, getIconId(name));
    }

    public final Bitmap loadBitmapById(int resourceId)
    {
        return BitmapFactory.decodeResource(resources, resourceId);
    }

}
