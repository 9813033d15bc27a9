/*
 * Converts between KMZ archives and the app's tracks and waypoints. Reading hands the archive to
 * KmlFormat through a ZipKmlSource, so references inside the KML resolve to other archive entries.
 * Writing starts from a raw KML template and lets KmlFormat build the document and collect style
 * names and extra files. It then adds a PNG icon and a Style element for each style and zips
 * doc.kml with all files into <name>.kmz. The files map gathers every entry along the way, keyed
 * by archive path.
 */
package com.fenbefen.gps.format;

import android.content.res.Resources;

import com.fenbefen.gps.cache.GpsItem;
import com.fenbefen.gps.cache.Track;
import com.fenbefen.gps.common.TrackGroup;
import com.fenbefen.gps.free.R;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Reads a KMZ by parsing the first .kml entry found in the archive, and writes a KMZ that holds
 * doc.kml plus one PNG per style the item uses.
 */
public final class KmzFormat extends TrackFormat
{
	KmlFormat builder = new KmlFormat();
	
	@Override
	public final ArrayList readTracks(TrackGroup group, String path) throws IOException, ParserConfigurationException, SAXException
	{
		// ZipKmlSource picks the first entry whose name ends in ".kml", ignoring case; other
		// archive paths named in the KML are resolved through it.
		ZipKmlSource source = new ZipKmlSource(new File(path), "kml");
		return builder.parseKml(group, source);
	}

	/**
	 * files maps an archive path to its ResourceSource. This method adds the style icons and
	 * doc.kml to it, then zips the whole map into <directory>/<name>.kmz.
	 */
	private void writeKmz(File directory, InputStream kml, GpsItem item, Resources res, HashMap files) throws IOException, ParserConfigurationException, TransformerException, SAXException
	{
		// Filled by buildKmlDocument with the styles the item uses; because it is a set, each
		// style gets one icon and one Style element.
		HashSet usedStyles = new HashSet();
		
		directory.mkdirs();
		
		Document doc = KmlFormat.buildKmlDocument(kml, item, usedStyles, files);
		// Style elements are appended under the template's first Document element.
		Element docEl = (Element)doc.getElementsByTagName("Document").item(0);
		// Each style name collected while building the document gets a PNG under files/ and a
		// Style element whose href points at that same path. The map key uses the platform
		// separator, but writeZip turns it into '/', so it matches the href.
		for (Object s : usedStyles)
		{
			String st = (String)s;
			// Example: style eat maps to R.drawable.eat, and style tent to R.drawable.attention.
			int iconId = iconFor(st);
			AndroidResource src = new AndroidResource(res, iconId);
			// On Android the key is files/eat.png for style eat, the same path the href below
			// names.
			files.put("files" + File.separatorChar + st
					+ ".png", src);
			Element style = (Element)docEl.appendChild(doc.createElement("Style"));
			style.setAttribute("id", st);
			Element iconStyle = (Element)style.appendChild(doc.createElement("IconStyle"));
			Element icon = (Element)iconStyle.appendChild(doc.createElement("Icon"));
			Element href = (Element)icon.appendChild(doc.createElement("href"));
			href.appendChild(doc.createTextNode(
					"files/" + st
							+ ".png"));
		}

		// write the doc as resource
		ByteArrayOutputStream docOut = new ByteArrayOutputStream();
		// Serialized to memory because every zip entry is read from a ResourceSource.
		KmlFormat.writeDocument(doc, docOut);
		docOut.close();
		byte[] docArray = docOut.toByteArray();
		// The serialized document goes into the same map as the icons, so it is zipped alongside
		// them rather than written separately.
		files.put("doc.kml", new MemoryResource("doc.kml", docArray));
		
		// An item with the same name as an earlier one replaces that archive.
		String name = buildFileName(item);
		File kmzFile = new File(directory, name + ".kmz");
		kmzFile.getParentFile().mkdirs();
		
		// The file is closed even if zipping throws.
		try (FileOutputStream kmz = new FileOutputStream(kmzFile))
		{
			writeZip(kmz, files);
			kmz.flush();
		}
	}
	
	static String[] iconNames = new String[] { "attention", "baggage", "car", "cross", "eat", "gas", "hotel", "animals", "camp", "house" };
	/**
	 * Parallel to iconNames: index i of each belongs together, e.g. gas at 5, so both arrays must
	 * change in step.
	 */
	static int[] iconResIds = new int[] {
			R.drawable.attention,
			R.drawable.baggage,
			R.drawable.car,
			R.drawable.cross,
			R.drawable.eat,
			R.drawable.gas,
			R.drawable.hotel,
			R.drawable.animals,
			R.drawable.camp,
			R.drawable.house };

	// Unknown style names fall back to the first icon.
	private static int iconFor(String name)
	{
		// Matching ignores case, so CAR finds the car icon.
		for (int s=0; s<iconNames.length; ++s)
			if (name.equalsIgnoreCase(iconNames[s]))
				return iconResIds[s];
		return iconResIds[0];
	}
	
	/**
	 * Entries are written in HashMap iteration order, so their order in the archive is not fixed.
	 */
	private static void writeZip(OutputStream out, HashMap resources) throws IOException
	{
		BufferedOutputStream bout = new BufferedOutputStream(out);
	
		ZipOutputStream zos = new ZipOutputStream(bout);
		// Best compression trades CPU time for a smaller file.
		zos.setLevel(Deflater.BEST_COMPRESSION);
		zos.setComment("Zipper v1.2");
	
		Iterator keys = resources.keySet().iterator();
		while (keys.hasNext())
		{
			String path = (String)keys.next();
			ResourceSource res = (ResourceSource)resources.get(path);
			
			// Each entry path is printed to standard output.
			System.out.println("  adding: "+path);
			// Zip entry names always use '/', whatever the platform separator is.
			if (File.separatorChar != '/')
				path = path.replace(File.separatorChar, '/');
	
			ZipEntry resZE = new ZipEntry(path);
			zos.putNextEntry(resZE);
	
			InputStream in = res.openStream();
			resZE.setSize(in.available());
	
			CRC32 crc = new CRC32();
			int bytesread;
			byte[] bytes = new byte[4096];
			while ((bytesread = in.read(bytes)) > 0)
			{
				crc.update(bytes, 0, bytesread);
				zos.write(bytes,0,bytesread);
			}
			resZE.setCrc(crc.getValue());
			in.close();
		}
		// putNextEntry closes the previous entry, so only the last entry needs closing here.
		zos.closeEntry();
		// Closing the zip writes its central directory and closes the buffered and file streams
		// beneath it.
		zos.close();
		bout.close();
	}
	
	@Override
	public final void writeFile(File directory, GpsItem item, Resources res) throws IOException, ParserConfigurationException, TransformerException, SAXException
	{
		HashMap resources = new HashMap();
		// Tracks start from the newkml template, and every other item starts from newkml_wp.
		try (InputStream baseKml = res.openRawResource(item instanceof Track ? R.raw.newkml : R.raw.newkml_wp))
		{
			// The template stream is closed after writing, even on failure.
			writeKmz(directory, baseKml, item, res, resources);
		}
	}
}
