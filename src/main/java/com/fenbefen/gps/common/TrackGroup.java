/*
 * Root holder node of the item tree that also records which items came from which GPS file.
 * children backs getChildren through an array that stays cached until addChild or removeItems
 * clears it, and itemsByFile maps each file to its items. addItem fills only the map and marks the
 * file opened, while removeItems drops a file's items from both the map and children. save writes
 * the files that have items, one path per line, and load turns such a list back into GpsFile
 * objects.
 */
package com.fenbefen.gps.common;

import com.fenbefen.gps.GPSService;
import com.fenbefen.gps.cache.FileState;
import com.fenbefen.gps.cache.GpsFile;
import com.fenbefen.gps.cache.GpsItem;
import com.fenbefen.gps.cache.NodeType;
import com.fenbefen.gps.cache.TreeNode;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public final class TrackGroup extends TreeNode
{

    @Override
    public final synchronized void addChild(TreeNode child)
    {
        childrenCache = null;
        children.add(child);
    }

    /**
     * Creates a file's list on first use; the item is not added to children.
     */
    public final synchronized void addItem(GpsFile gpsfile, GpsItem item)
    {
        ArrayList items = (ArrayList)itemsByFile.get(gpsfile);
        if(items == null)
        {
            items = new ArrayList();
            itemsByFile.put(gpsfile, items);
        }
        items.add(item);
        item.setSourceFile(gpsfile);
        gpsfile.setState(FileState.OPENED);
        GPSService.getFileRegistry().requestRefresh(true);
    }

    public final ArrayList getItems(GpsFile gpsfile)
    {
        return (ArrayList)itemsByFile.get(gpsfile);
    }

    public final synchronized void removeItems(GpsFile gpsfile)
    {
        ArrayList items = (ArrayList)itemsByFile.remove(gpsfile);
        if(items != null)
        {
            for(int i = 0; i < items.size(); i++)
                children.remove(items.get(i));

            childrenCache = null;
        }
    }

    /**
     * Copies the keys under the lock, then writes outside it. The order follows HashMap iteration,
     * and any error is printed and may leave a partly written file.
     */
    public final void save(File file)
    {
        try(BufferedWriter writer = new BufferedWriter(new FileWriter(file)))
        {
            GpsFile files[];
            synchronized(this)
            {
                Set keys = itemsByFile.keySet();
                files = (GpsFile[])keys.toArray(new GpsFile[keys.size()]);
            }
            for(int i = 0; i < files.length; i++)
            {
                writer.write(files[i].getPath());
                writer.write("\r\n");
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Skips lines naming files that are missing, unreadable or empty. A read error ends the loop
     * silently and returns the files read so far, each registered with state ON_DISK.
     */
    public static GpsFile[] load(File file)
    {
        ArrayList files = new ArrayList();
        try(BufferedReader reader = new BufferedReader(new FileReader(file)))
        {
            do
            {
                String line = reader.readLine();
                if(line == null)
                    break;
                File listedFile = new File(line);
                if(listedFile.exists() && listedFile.canRead() && listedFile.length() > 0L)
                    files.add(GPSService.getFileRegistry().getOrCreateFile(listedFile, FileState.ON_DISK));
            } while(true);
        }
        catch(Exception exception) { }
        return (GpsFile[])files.toArray(new GpsFile[files.size()]);
    }

    @Override
    public final TreeNode getParent()
    {
        return null;
    }

    @Override
    public final synchronized TreeNode[] getChildren()
    {
        // The same array is returned until the next change, so callers share it.
        if(childrenCache == null)
            childrenCache = (TreeNode[])children.toArray(new TreeNode[children.size()]);
        return childrenCache;
    }

    @Override
    public final NodeType getType()
    {
        return NodeType.HOLDER;
    }

    public final boolean hasItems(GpsFile gpsfile)
    {
        ArrayList items = (ArrayList)itemsByFile.get(gpsfile);
        return items != null && items.size() > 0;
    }

    ArrayList children;
    HashMap itemsByFile;
    TreeNode childrenCache[];

    public TrackGroup()
    {
        children = new ArrayList();
        itemsByFile = new HashMap();
    }
}
