/*
 * Reads GPX documents into Track and Waypoint objects and writes a single track or waypoint out as
 * a GPX file. Reading parses the whole document with DOM, builds one Track per trk element from
 * its trkpt points, then creates Waypoints from wpt elements. Writing loads a GPX template from
 * raw resources, fills its first trkseg with points or appends wpt elements to its gpx root, and
 * serializes the result with a Transformer. Both directions use lat and lon attributes, ele and
 * time children, and name text.
 */
package com.fenbefen.gps.format;

import android.content.res.Resources;
import android.location.Location;
import android.text.format.Time;

import com.fenbefen.gps.cache.GpsItem;
import com.fenbefen.gps.cache.TreeNode;
import com.fenbefen.gps.cache.Track;
import com.fenbefen.gps.cache.Waypoint;
import com.fenbefen.gps.common.TrackGroup;
import com.fenbefen.gps.free.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

public final class GpxTrackIO extends TrackFormat {

	/**
	 * Wraps the path in a FileResource so each Track keeps a source that can resolve sibling
	 * files.
	 */
	@Override public final ArrayList readTracks(TrackGroup target, String dataSourcePath) throws IOException, ParserConfigurationException, SAXException {
		return parseDocument(target, new FileResource(new File(dataSourcePath)));
	}

	@SuppressWarnings("unchecked")
	private ArrayList parseDocument(TrackGroup target, ResourceSource dataSource) throws IOException, ParserConfigurationException, SAXException {
		final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException ex) {
			// the parser does not know these features
		}
		// Keeps entity references as nodes rather than replacing them with their text.
		factory.setExpandEntityReferences(false);
		final DocumentBuilder builder = factory.newDocumentBuilder();
		ArrayList trackList = new ArrayList();

		final InputStream istream = dataSource.openStream();
		if (istream == null)
			return trackList;
		
		final Document doc;
		// The stream is closed right after parsing; everything below works on the in-memory
		// document.
		try (istream) {
			doc = builder.parse(istream);
		}

		NodeList tracks = doc.getElementsByTagName("trk");
		for (int i = 0; i < tracks.getLength(); i++) {
			Track track;
			Element e = (Element) tracks.item(i);
			
			NodeList nameNodes = e.getElementsByTagName("name");
			// Takes the text of the first name element anywhere below the trk, in document order;
			// with no name element, or one without children, the name is null.
			String name = nameNodes.getLength() > 0 ? ((Element)nameNodes.item(0)).getChildNodes().getLength() > 0 ? ((Text)((Element)nameNodes.item(0)).getChildNodes().item(0)).getNodeValue() : null : null;
			
			track = new Track(target, name, 0);
			trackList.add(track);
			track.setDataSource(dataSource);
			
			NodeList segments = e.getElementsByTagName("trkseg");
			for (int j = 0; j < segments.getLength(); j++) {
				// The variable e is reused for the segment and then the point; the segments list
				// was already taken from the track element, so the outer loops are unaffected.
				e = (Element)segments.item(j);
				NodeList trkpts = e.getElementsByTagName("trkpt");
				for (int k = 0; k < trkpts.getLength(); k++) {
					e = (Element)trkpts.item(k);
					final Location location = new Location("TrackManager");
					String lat = new String(e.getAttribute("lat").getBytes());
					String lon = new String(e.getAttribute("lon").getBytes());
					// getAttribute returns an empty string for a missing attribute, and
					// parseDouble receives that string as it is.
					double dlat = parseDouble(lat);
					double dlon = parseDouble(lon);
					location.setLatitude(dlat);
					location.setLongitude(dlon);
					NodeList eleNodes = e.getElementsByTagName("ele");
					if (eleNodes.getLength() > 0) {
						Element eleNode = (Element)eleNodes.item(0);
						// Expects the first ele element to hold a text node as its first child.
						String strValue = eleNode.getChildNodes().item(0).getNodeValue();
						double height = parseDouble(strValue);
						location.setAltitude(height);
					}
					NodeList timeNodes = e.getElementsByTagName("time");
					if (timeNodes.getLength() > 0) {
						Element timeNode = (Element)timeNodes.item(0);
						String strTime = timeNode.getChildNodes().item(0).getNodeValue();
						final Time time = new Time(Time.TIMEZONE_UTC);
						// parse3339 reads an RFC 3339 timestamp into the UTC Time, and toMillis
						// turns it into epoch milliseconds.
						time.parse3339(strTime);
						long timeMs = time.toMillis(false);
						location.setTime(timeMs);
						// The first point that has a time sets the track timestamp while getTimestamp()
						// still returns 0.
						long trackTime = track.getTimestamp();
						if (trackTime == 0) {
							// use first point as track time stamp
							track.setTimestamp(location.getTime());
						}
					}
					track.addLocation(location);
				}
			}
		}

		TreeNode parent;
		boolean newWaypoints;

		// With no track, or a first track without points, waypoints are created under target and
		// added to the returned list; otherwise they are created with the first track as parent
		// and are not added to the list.
		if (trackList.size() <= 0 || ((Track)trackList.get(0)).getLocationCount() <= 0) {
			parent = target;
			newWaypoints = true;
		}else {
			parent = ((Track)trackList.get(0));
			newWaypoints = false;
		}

		NodeList waypointNodes = doc.getElementsByTagName("wpt");
		for (int i = 0; i < waypointNodes.getLength(); i++) {
			Element wptElement = (Element)waypointNodes.item(i);
			NodeList nameNodes = wptElement.getElementsByTagName("name");
			String name = nameNodes.getLength() > 0 ? ((Element)nameNodes.item(0)).getChildNodes().getLength() > 0 ? ((Text)((Element)nameNodes.item(0)).getChildNodes().item(0)).getNodeValue() : null : null;
			final Location location = new Location("TrackManager");
			String lat = new String(wptElement.getAttribute("lat").getBytes());
			String lon = new String(wptElement.getAttribute("lon").getBytes());
			double dlat = parseDouble(lat);
			double dlon = parseDouble(lon);
			location.setLatitude(dlat);
			location.setLongitude(dlon);
			NodeList eleNodes = wptElement.getElementsByTagName("ele");
			if (eleNodes.getLength() > 0) {
				Element eleNode = (Element) eleNodes.item(0);
				String strValue = eleNode.getChildNodes().item(0).getNodeValue();
				double height = parseDouble(strValue);
				location.setAltitude(height);
			}
			// Waypoints read here carry no time, even when the wpt element has a time child.
			Waypoint w = new Waypoint(parent, location, name, null, null);
			if (newWaypoints)
				trackList.add(w);
		}
		return trackList;
	}
	
	/**
	 * Expects istream to be a GPX template with a gpx element and, for tracks, a trkseg whose
	 * parent holds a name element with a text child.
	 */
	private static void writeGpx(OutputStream ostream, InputStream istream,
			GpsItem item) throws IOException, ParserConfigurationException, TransformerException, SAXException {
		final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		final DocumentBuilder builder = factory.newDocumentBuilder();
		
		final Document doc  = builder.parse(istream);
		
		final Element gpx = (Element) doc.getElementsByTagName("gpx").item(0);
		final Element trackSeg = (Element) doc.getElementsByTagName("trkseg").item(0);
		if (item instanceof Track) {
			final Track track = (Track) item;
			// Only the text of the template's existing name is replaced; a null track name leaves
			// the template text.
			if (track.getName() != null) {
				((Element) trackSeg.getParentNode()).getElementsByTagName("name").item(0).getChildNodes().item(0).setNodeValue(track.getName());
			}
			for (int i = 0; i < track.getLocationCount(); i++) {
				Element trkNode;
				final Location loc = track.getLocation(i);
				trackSeg.appendChild(trkNode = doc.createElement("trkpt"));
				trkNode.setAttribute("lat", Double.toString(loc.getLatitude()));
				trkNode.setAttribute("lon", Double.toString(loc.getLongitude()));
				if (loc.hasAltitude()) {
					Element heightNode;
					trkNode.appendChild(heightNode = doc.createElement("ele"));
					heightNode.appendChild(doc.createTextNode(Double.toString(loc.getAltitude())));
				}
				Element timeNode;
				trkNode.appendChild(timeNode = doc.createElement("time"));
				final Time time = new Time(Time.TIMEZONE_UTC);
				// Dividing and multiplying by 1000 drops the milliseconds, so 1234567 ms becomes
				// 1234000 ms and format3339 prints a .000 fraction that the replace below removes.
				time.set(loc.getTime() /1000L * 1000L);
				timeNode.appendChild(doc.createTextNode(time.format3339(false).replace(".000", "")));
			}
			// Waypoints that are children of the track become wpt elements appended at the end of
			// the gpx root.
			for(TreeNode node : track.getChildren()) {
				if (node instanceof Waypoint)
					appendWaypoint(doc, gpx, ((Waypoint) node));
			}
		}else {
			// Any item that is not a Track must be a Waypoint, or this cast throws.
			appendWaypoint(doc, gpx, (Waypoint) item);
		}

		// A Transformer with no stylesheet copies the DOM unchanged into the output stream.
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.transform(new DOMSource(doc), new StreamResult(ostream));
	}

	/**
	 * Appends one wpt element to gpx with lat, lon, optional ele, a time cut to whole seconds as
	 * in writeGpx, an optional name and a fixed sym of Waypoint.
	 */
	private static void appendWaypoint(Document doc, final Element gpx,
			Waypoint item) {
		Element wptNode;
		gpx.appendChild(wptNode = doc.createElement("wpt"));
		Location loc = item.getLocation();
		wptNode.setAttribute("lat", Double.toString(loc.getLatitude()));
		wptNode.setAttribute("lon", Double.toString(loc.getLongitude()));
		if (loc.hasAltitude()) {
			Element heightNode;
			wptNode.appendChild(heightNode = doc.createElement("ele"));
			heightNode.appendChild(doc.createTextNode(Double.toString(loc.getAltitude())));
		}
		Element timeNode;
		wptNode.appendChild(timeNode = doc.createElement("time"));
		final Time time = new Time(Time.TIMEZONE_UTC);
		time.set(loc.getTime() /1000L * 1000L);
		timeNode.appendChild(doc.createTextNode(time.format3339(false).replace(".000", "")));
		String name = item.getName();
		// Null or empty names write no name element.
		if (name != null && name.length() != 0) {
			Element element;
			wptNode.appendChild(element = doc.createElement("name"));
			element.appendChild(doc.createTextNode(name));
		}
		final Element sym;
		wptNode.appendChild(sym = doc.createElement("sym"));
		sym.appendChild(doc.createTextNode("Waypoint"));
	}

	@Override
	public final void writeFile(File destinationDirectory, GpsItem itemToWrite, Resources resources) throws IOException, ParserConfigurationException, TransformerException, SAXException {
		// Tracks use the template that contains a trkseg; other items use the waypoint template.
		final InputStream istream = 
			itemToWrite instanceof Track ? resources.openRawResource(R.raw.newgpx) :
				resources.openRawResource(R.raw.newgpx_wp);

		File targetFile = new File(destinationDirectory, buildFileName(itemToWrite) + ".gpx");
		// Creates destinationDirectory if needed, since it is the parent of targetFile.
		targetFile.getParentFile().mkdirs();
		// The template stream and the output file are both closed when writing ends or fails.
		try (istream; OutputStream ostream = new FileOutputStream(targetFile)) {
			writeGpx(ostream, istream, itemToWrite);
		}
	}
}
