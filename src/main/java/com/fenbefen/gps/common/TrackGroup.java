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

/**
 * Root holder of loaded GPS items, grouped by their source file; the mutators synchronize on this
 * object.
 */
public final class TrackGroup extends TreeNode
{

    /**
     * The cached array is cleared so getChildren rebuilds it after the change.
     */
    @Override
    public final synchronized void addChild(TreeNode treenode)
    {
        childrenCache = null;
        children.add(treenode);
    }

    /**
     * Records the item under its file, marks the file OPENED and flags the registry as changed;
     * children is not touched here.
     */
    public final synchronized void addItem(GpsFile gpsfile, GpsItem gpsitem)
    {
        ArrayList arraylist = (ArrayList)itemsByFile.get(gpsfile);
        if(arraylist == null)
        {
            arraylist = new ArrayList();
            itemsByFile.put(gpsfile, arraylist);
        }
        arraylist.add(gpsitem);
        gpsitem.setSourceFile(gpsfile);
        gpsfile.setState(FileState.OPENED);
        GPSService.getFileRegistry().requestRefresh(true);
    }

    public final ArrayList getItems(GpsFile gpsfile)
    {
        return (ArrayList)itemsByFile.get(gpsfile);
    }

    /**
     * The file's items are also removed from children; the cache is reset only when the file had
     * an entry.
     */
    public final synchronized void removeItems(GpsFile gpsfile)
    {
        ArrayList arraylist = (ArrayList)itemsByFile.remove(gpsfile);
        if(arraylist != null)
        {
            for(int i = 0; i < arraylist.size(); i++)
                children.remove(arraylist.get(i));

            childrenCache = null;
        }
    }

    /**
     * One path per line with CRLF endings. Keys are copied under the lock so the slow write runs
     * unlocked; errors are only printed.
     */
    public final void save(File file)
    {
        try(BufferedWriter bufferedwriter = new BufferedWriter(new FileWriter(file)))
        {
            GpsFile agpsfile[];
            synchronized(this)
            {
                Set set = itemsByFile.keySet();
                agpsfile = (GpsFile[])set.toArray(new GpsFile[set.size()]);
            }
            for(int i = 0; i < agpsfile.length; i++)
            {
                bufferedwriter.write(agpsfile[i].getPath());
                bufferedwriter.write("\r\n");
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Missing, unreadable and empty files are skipped; on a read error the files read so far are
     * returned, and an absent list file gives an empty array.
     */
    public static GpsFile[] load(File file)
    {
        ArrayList arraylist = new ArrayList();
        try(BufferedReader bufferedreader = new BufferedReader(new FileReader(file)))
        {
            do
            {
                String s = bufferedreader.readLine();
                if(s == null)
                    break;
                File file1 = new File(s);
                if(file1.exists() && file1.canRead() && file1.length() > 0L)
                    arraylist.add(GPSService.getFileRegistry().getOrCreateFile(file1, FileState.ON_DISK));
            } while(true);
        }
        catch(Exception exception) { }
        return (GpsFile[])arraylist.toArray(new GpsFile[arraylist.size()]);
    }

    @Override
    public final TreeNode getParent()
    {
        return null;
    }

    /**
     * Returns the same cached array until the children change, so callers must not modify it.
     */
    @Override
    public final synchronized TreeNode[] getChildren()
    {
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
        ArrayList arraylist = (ArrayList)itemsByFile.get(gpsfile);
        return arraylist != null && arraylist.size() > 0;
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
