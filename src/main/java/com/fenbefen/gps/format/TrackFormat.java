/*
 * Shared base for track formats: parse and write are the public entry points around each
 * subclass's readTracks and writeFile, and static helpers walk DOM paths and name output files.
 * parseDouble draws on the per-instance error budget that parse refills, so two reads running at
 * once on one instance share it.
 */
package com.fenbefen.gps.format;

import android.content.res.Resources;
import android.text.format.Time;

import com.fenbefen.gps.cache.GpsItem;
import com.fenbefen.gps.common.EventLogger;
import com.fenbefen.gps.common.TrackGroup;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import lib.util.text.FileNames;

import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Base class for track file formats. parse resets the logging budget for parse errors before each
 * read.
 */
public abstract class TrackFormat {
	/**
	 * Number of failed parses still allowed to be logged in the current read; counts down to 0.
	 */
	int parseErrorCount;
	
	public final ArrayList parse(TrackGroup group, String fileName) throws IOException, ParserConfigurationException, SAXException {
    	// At most 5 failed number parses are logged per parse call. Later failures still return
    	// 0.0, but silently.
    	parseErrorCount = 5;
		return readTracks(group, fileName);
	}

	public final void write(File targetFile, GpsItem selectedItem, Resources resources) throws IOException, ParserConfigurationException, TransformerException, SAXException {
		writeFile(targetFile, selectedItem, resources);
	}

	protected abstract ArrayList readTracks(TrackGroup target, String dataSourcePath) throws IOException, ParserConfigurationException, SAXException;
	protected abstract void writeFile(File file, GpsItem item, Resources resources) throws IOException, ParserConfigurationException, TransformerException, SAXException;
	
	/**
	 * Walks path from start. A String step takes the first child element with that tag. A Number
	 * step takes the child node at that index, counting text nodes too. Returns null as soon as a
	 * step finds nothing. Other step types throw, and an empty path returns start.
	 */
	public static org.w3c.dom.Node selectNode(org.w3c.dom.Element start, Object[] path){
		org.w3c.dom.Node target = start, calc;
    	OUTER: for (int i = 0; i < path.length; i++) {
    		Object part = path[i];
    		// A null step matches neither type, so the toString in the final branch throws
    		// NullPointerException.
    		if (part instanceof String) {
	    		// A String step after a Number step that landed on a text node throws
	    		// ClassCastException here.
	    		org.w3c.dom.Element element = (org.w3c.dom.Element)target;
	    		String elementName = (String)part;
				NodeList children = element.getChildNodes();
	    		calc = null;
	    		if (children != null) {
					// Example: the path {"Document", "Placemark", 0} gives the first child node of
					// the first Placemark, often a whitespace text node.
					for (int j = 0; j < children.getLength(); j++) {
						org.w3c.dom.Node child = children.item(j);
						if (child instanceof org.w3c.dom.Element) {
							org.w3c.dom.Element childElement = ((org.w3c.dom.Element)child);
							if (childElement.getTagName().equals(elementName)) {
								calc = child;
								break;
							}
						}
					}
	    		}
			}else if (part instanceof Number){
				NodeList children = target.getChildNodes();
				int childIndex = ((Number)part).intValue();
				// A negative index passes this test, but item returns null for it, so the walk
				// returns null.
				if (children != null && children.getLength() > childIndex)
					calc = children.item(childIndex);
				else
					calc = null;
			}else
				throw new RuntimeException(part.toString());
				
			if (calc != null) {
				target = calc;
				continue OUTER;
			}
    		return null;
		}
    	return target;
	}
	
	public static String buildFileName(GpsItem itemToWrite) {
		String baseName = itemToWrite.getName();
		// Items with no name are named from the time returned by getTimestamp(), in the form
		// day_month_year_hour-minute.
		if (baseName == null || baseName.length() == 0) {
			final Time time = new Time();
			time.set(itemToWrite.getTimestamp());
			// %b is the month's short name in the device locale, and the time is the timestamp in
			// milliseconds shown in the device's time zone.
			baseName = time.format("%d_%b_%Y_%H-%M");
		}else {
			baseName = FileNames.sanitize(baseName);
		}
		return baseName;
	}
	
	/**
	 * Unparseable or null input gives 0.0, so a bad coordinate becomes 0 rather than an error.
	 */
	public final double parseDouble(String strValue) {
		try {
			// Surrounding whitespace is trimmed and forms such as 1e3 or NaN parse; null throws
			// NullPointerException, which is caught below like a format error.
			return Double.parseDouble(strValue);
		} catch (Exception ex) {
			if (this.parseErrorCount > 0) {
				EventLogger.logEvent("failed_parse_double", "value", strValue);
				parseErrorCount--;
			}
		}
		return 0.0;
	}
}
