/*
 * Reads KML into Tracks and Waypoints, and writes a Track or Waypoint into a KML template.
 * parseKml reads the DOM in passes: each gx:Track pairs its when and gx:coord elements by index,
 * and coordinates elements with two or more whitespace-separated tokens become further Tracks.
 * PhotoOverlay elements, or Placemark elements when there are none, become Waypoints. Writing
 * loads a raw template, and buildKmlDocument appends points to its gx:Track, plus a PhotoOverlay
 * and a Placemark per waypoint; writeDocument then serializes the result.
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
import java.util.HashMap;
import java.util.HashSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

public final class KmlFormat extends TrackFormat
{
    /**
     * Lookup paths passed to selectNode: nested element names followed by an index. They mirror
     * the Style/IconStyle/Icon/href, Icon/href and Point/coordinates nestings that
     * appendPhotoOverlay writes.
     */
    static Object iconStylePath[] = {
        "Style", "IconStyle", "Icon", "href", Integer.valueOf(0)
    };
    static Object iconPath[] = {
        "Icon", "href", Integer.valueOf(0)
    };
    static Object pointPath[] = {
        "Point", "coordinates", Integer.valueOf(0)
    };

    /**
     * Fills loc from one "lon,lat" or "lon,lat,alt" token; any other part count returns false
     * without touching loc. A value that fails to parse also returns false, but fields set before
     * it keep their new values, so a bad latitude leaves the longitude already written.
     */
    private boolean parseCoordinates(Location loc, String s)
    {
        boolean success = true;
        String items[] = s.split(",");
        if(items.length < 2 || items.length > 3)
        {
            return false;
        }
        try
        {
            loc.setLongitude(parseDouble(items[0]));
            loc.setLatitude(parseDouble(items[1]));
            if(items.length > 2)
                loc.setAltitude(parseDouble(items[2]));
        }
        catch(Exception e)
        {
            success = false;
        }
        return success;
    }

    private Track parseCoordinateText(TrackGroup parent, Text text)
    {
        String value = text.getData();
        // Splits on single whitespace characters. Runs of spaces or newlines therefore give empty
        // tokens, which the length test below drops, and split discards trailing empty ones.
        // "8.1,47.2" gives one token and no Track, while "\n8.1,47.2" gives two tokens and a Track
        // with one point.
        String points[] = value.split("\\s");
        Track track = null;
        if(points.length >= 2)
        {
            track = new Track(parent, null, 0);
            int i = 0;
            int count = points.length;
            for(int k = 0; k < count; k++)
            {
                String point = points[k];
                // i advances only after a successful parse, so a failed token leaves its slot to
                // be overwritten by the next one; tokens of 5 characters or fewer are skipped
                // outright.
                if(point.length() > 5 && parseCoordinates(track.locationAt(i), point))
                    i++;
            }

        }
        return track;
    }

    @Override
    public final ArrayList readTracks(TrackGroup parent, String trackPath)
        throws IOException, ParserConfigurationException, SAXException
    {
        ResourceSource resource = new FileResource(new File(trackPath));
        return parseKml(parent, resource);
    }

    /**
     * Returns the Tracks first, in document order: one per gx:Track, then one per qualifying
     * coordinates element. Waypoints follow only when there is no Track or the first Track has no
     * points.
     */
    public final ArrayList parseKml(TrackGroup parent, ResourceSource resource)
        throws IOException, ParserConfigurationException, SAXException
    {
        TreeNode parentNode;
        ArrayList<TreeNode> result = new ArrayList();
        DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
        try
        {
            // reject DOCTYPE declarations so that no external entities are resolved
            builderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        }
        catch(ParserConfigurationException e)
        {
            // the parser does not support this feature
        }
        DocumentBuilder builder = builderFactory.newDocumentBuilder();
        InputStream in = resource.openStream();
        // A source that cannot be opened gives an empty list rather than an error.
        if(in == null)
        	return result;
        Document doc;
        // The try closes the stream once parsing ends, whether or not parse throws.
        try(in)
        {
            doc = builder.parse(in);
        }
        // The factory is not namespace-aware, so tags are matched by their literal qualified name
        // and only elements written with the gx prefix are found.
        NodeList trackList = doc.getElementsByTagName("gx:Track");
        int i;
        for(i = 0; i < trackList.getLength(); i++)
        {
            Element trackElement = (Element)trackList.item(i);
            Attr idAttr = (Attr)trackElement.getAttributes().getNamedItem("id");
            String id = null;
            if(idAttr != null)
                id = idAttr.getValue();
            Track track = new Track(parent, id, 0);
            result.add(track);
            track.setDataSource(resource);
            NodeList timeList = trackElement.getElementsByTagName("when");
            for(int j = 0; j < timeList.getLength(); j++)
            {
                // when and gx:coord elements are matched by position: the j-th time and the j-th
                // coordinate fill the same Location from locationAt.
                Location loc = track.locationAt(j);
                Node timeNode = timeList.item(j);
                NodeList childList = timeNode.getChildNodes();
                if(childList.getLength() > 0)
                {
                    Text timeText = (Text)childList.item(0);
                    String timeValue = timeText.getNodeValue();
                    Time time = new Time();
                    time.parse3339(timeValue);
                    loc.setTime(time.toMillis(false));
                    // Only the first when element with text sets the track timestamp, because
                    // later ones find it no longer 0.
                    if(track.getTimestamp() == 0L)
                        track.setTimestamp(loc.getTime());
                }
            }

            NodeList coordList = trackElement.getElementsByTagName("gx:coord");
            for(int k = 0; k < coordList.getLength(); k++)
            {
                Location loc = track.locationAt(k);
                Node coordNode = coordList.item(k);
                NodeList childList = coordNode.getChildNodes();
                if(childList.getLength() > 0)
                {
                    Text coordText = (Text)childList.item(0);
                    String coordValue = coordText.getNodeValue();
                    // Splits on a single space into lon, lat and alt, the order buildKmlDocument
                    // writes. Fewer than three parts throws out of parseKml, since no catch
                    // surrounds this.
                    String coords[] = coordValue.split("\\ ");
                    loc.setLongitude(parseDouble(coords[0]));
                    loc.setLatitude(parseDouble(coords[1]));
                    loc.setAltitude(parseDouble(coords[2]));
                }
            }

        }

        // Matches every coordinates element in the document, including those inside the Point of a
        // placemark or photo overlay. A bare single point there has no whitespace, so
        // parseCoordinateText returns null and it adds no Track.
        NodeList coordList = doc.getElementsByTagName("coordinates");
        for(i = 0; i < coordList.getLength(); i++)
        {
            Element coordNode = (Element)coordList.item(i);
            NodeList childList = coordNode.getChildNodes();
            if(childList.getLength() > 0)
            {
                Node childNode = childList.item(0);
                if(childNode instanceof Text)
                {
                    Track track = parseCoordinateText(parent, (Text)childNode);
                    if(track != null)
                        result.add(track);
                }
            }
        }

        boolean createWaypoints;
        // Only Tracks are in the list at this point, so the cast holds. When the first Track has
        // points, waypoints get it as their parent and stay out of the returned list; otherwise
        // they get the group and are added to the list.
        if(result.size() > 0 && ((Track)result.get(0)).getLocationCount() > 0)
        {
            createWaypoints = false;
            parentNode = result.get(0);
        } else
        {
            createWaypoints = true;
            parentNode = parent;
        }
        NodeList wpPhotoList = doc.getElementsByTagName("PhotoOverlay");
        for(i = 0; i < wpPhotoList.getLength(); i++)
        {
            Location loc = new Location("GPS");
            String name = null;
            String photo = null;
            String icon = null;
            Element photoOverlayElement = (Element)wpPhotoList.item(i);
            NodeList nameList = photoOverlayElement.getElementsByTagName("name");
            boolean hasPoint;
            if(nameList.getLength() > 0)
            {
                Node nameNode = nameList.item(0);
                NodeList childList = nameNode.getChildNodes();
                if(childList.getLength() > 0)
                {
                    Text nameText = (Text)childList.item(0);
                    name = nameText.getNodeValue();
                }
            }
            // A selectNode result counts only when it is a Text node; anything else leaves the
            // field null.
            Node style = selectNode(photoOverlayElement, iconStylePath);
            if(style != null && (style instanceof Text))
                icon = ((Text)style).getNodeValue();
            Node iconNode = selectNode(photoOverlayElement, iconPath);
            if(iconNode != null && (iconNode instanceof Text))
                photo = ((Text)iconNode).getNodeValue();
            Node coord = selectNode(photoOverlayElement, pointPath);
            if(coord != null && (coord instanceof Text))
            {
                Text coordinatesText = (Text)coord;
                String coordinatesValue = coordinatesText.getNodeValue();
                String coordinates[] = coordinatesValue.split(",");
                // A point needs at least longitude and latitude, and altitude is optional; an
                // overlay without such a point is dropped.
                if(coordinates.length >= 2)
                {
                    loc.setLongitude(parseDouble(coordinates[0]));
                    loc.setLatitude(parseDouble(coordinates[1]));
                    if(coordinates.length >= 3)
                        loc.setAltitude(parseDouble(coordinates[2]));
                    hasPoint = true;
                } else
                {
                    hasPoint = false;
                }
            } else
            {
                hasPoint = false;
            }
            if(hasPoint)
            {
                Waypoint wpNode = new Waypoint(parentNode, loc, name, photo, icon);
                // A media path is resolved against the KML's own resource only when it has a dot
                // after its first character, so files/a.png resolves but a name without an
                // extension does not.
                if(icon != null && icon.indexOf('.') > 0)
                {
                    ResourceSource resourceSource = resource.resolve(icon);
                    wpNode.setThumbnailSource(resourceSource);
                }
                if(photo != null && photo.indexOf('.') > 0)
                {
                    ResourceSource resourceSource = resource.resolve(photo);
                    wpNode.setPhotoSource(resourceSource);
                }
                if(createWaypoints)
                    result.add(wpNode);
            }
        }

        // Placemarks are read only when the document has no PhotoOverlay at all. The Placemarks
        // that appendPlacemark writes carry a LookAt but no Point, so in an exported file they
        // would give no waypoints anyway.
        if(wpPhotoList.getLength() == 0)
        {
            NodeList wpList = doc.getElementsByTagName("Placemark");
            for(i = 0; i < wpList.getLength(); i++)
            {
                Location loc = new Location("GPS");
                String name = null;
                Element wpElement = (Element)wpList.item(i);
                NodeList nameList = wpElement.getElementsByTagName("name");
                boolean hasPoint;
                if(nameList.getLength() > 0)
                {
                    Node nameNode = nameList.item(0);
                    NodeList childList = nameNode.getChildNodes();
                    if(childList.getLength() > 0)
                    {
                        Text nameText = (Text)childList.item(0);
                        name = nameText.getNodeValue();
                    }
                }
                Node coord = selectNode(wpElement, pointPath);
                if(coord != null && (coord instanceof Text))
                {
                    Text coordinatesText = (Text)coord;
                    String coordinatesValue = coordinatesText.getNodeValue();
                    String coordinates[] = coordinatesValue.split(",");
                    if(coordinates.length >= 2)
                    {
                        loc.setLongitude(parseDouble(coordinates[0]));
                        loc.setLatitude(parseDouble(coordinates[1]));
                        if(coordinates.length >= 3)
                            loc.setAltitude(parseDouble(coordinates[2]));
                    }
                    hasPoint = true;
                } else
                {
                    hasPoint = false;
                }
                if(hasPoint)
                {
                    Waypoint wpNode = new Waypoint(parentNode, loc, name, null, null);
                    if(createWaypoints)
                        result.add(wpNode);
                }
            }

        }
        return result;
     }

    /**
     * Fills the parsed template for item and returns the DOM. The template must hold a Folder, a
     * Document and, for a Track, a gx:Track element; only the first of each is used. Each child of
     * a Track, and any item that is not a Track, must be a Waypoint for the casts. files collects
     * icon base names, and sources maps files/ paths to photo sources.
     */
    static Document buildKmlDocument(InputStream in, GpsItem item, HashSet files, HashMap sources)
        throws IOException, ParserConfigurationException, SAXException
    {
        DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = builderFactory.newDocumentBuilder();
        Document doc = builder.parse(in);
        Element folderNode = (Element)doc.getElementsByTagName("Folder").item(0);
        Element placemarkNode = (Element)doc.getElementsByTagName("Document").item(0);
        if(item instanceof Track)
        {
            Track track = (Track)item;
            Element trackNode = (Element)doc.getElementsByTagName("gx:Track").item(0);
            // All when elements are appended before any gx:coord, and both loops run in the same
            // index order, so the reader's pairing by position gives each point back its own time.
            for(int i = 0; i < track.getLocationCount(); i++)
            {
                Location loc = track.getLocation(i);
                Element timeNode = doc.createElement("when");
                trackNode.appendChild(timeNode);
                Time time = new Time("UTC");
                // Cuts the time to whole seconds, e.g. 1234567 ms becomes 1234000, then removes
                // the .000 fraction from the RFC 3339 text.
                time.set(1000L * (loc.getTime() / 1000L));
                Text timeText = doc.createTextNode(time.format3339(false).replace(".000", ""));
                timeNode.appendChild(timeText);
            }

            for(int i = 0; i < track.getLocationCount(); i++)
            {
                Location loc = track.getLocation(i);
                Element coordNode = doc.createElement("gx:coord");
                trackNode.appendChild(coordNode);
                // Space-separated lon lat alt, the order and separator on which parseKml splits
                // gx:coord text.
                Text coordText = doc.createTextNode((new StringBuilder(String.valueOf(loc.getLongitude()))).append(" ").append(loc.getLatitude()).append(" ").append(loc.getAltitude()).toString());
                coordNode.appendChild(coordText);
            }

            TreeNode children[] = track.getChildren();
            int count = children.length;
            for(int i = 0; i < count; i++)
            {
                TreeNode node = children[i];
                Waypoint wp = (Waypoint)node;
                appendPhotoOverlay(doc, folderNode, wp, files);
                appendPlacemark(wp, placemarkNode, doc, sources);
            }

        } else
        {
            Waypoint wp = (Waypoint)item;
            appendPhotoOverlay(doc, folderNode, wp, files);
            appendPlacemark(wp, placemarkNode, doc, sources);
        }
        return doc;
    }

    private static void appendPhotoOverlay(Document doc, Element parent, Waypoint wp, HashSet files)
    {
        Element photoOverlayNode = (Element)parent.appendChild(doc.createElement("PhotoOverlay"));
        Element nameNode = (Element)photoOverlayNode.appendChild(doc.createElement("name"));
        Text nameText = doc.createTextNode(wp.getName());
        nameNode.appendChild(nameText);
        // The icon style is written only for a waypoint with a file path. Its href is
        // files/<base>.png, and the base name joins files, where repeats collapse.
        if(wp.getFilePath() != null)
        {
            Element styleNode = (Element)photoOverlayNode.appendChild(doc.createElement("Style"));
            Element iconStyleNode = (Element)styleNode.appendChild(doc.createElement("IconStyle"));
            Element iconNode = (Element)iconStyleNode.appendChild(doc.createElement("Icon"));
            Element href = (Element)iconNode.appendChild(doc.createElement("href"));
            String baseName = wp.getFileBaseName();
            Text hrefText = doc.createTextNode("files/" + baseName + ".png");
            href.appendChild(hrefText);
            files.add(baseName);
        }
        if(wp.getDescription() != null)
        {
            // Keeps only the text after the last slash, so /sdcard/DCIM/img1.jpg becomes
            // files/img1.jpg; with no slash, lastIndexOf gives -1 and the whole description is
            // kept.
            String fileName = (new StringBuilder("files/")).append(wp.getDescription().substring(wp.getDescription().lastIndexOf('/') + 1)).toString();
            Element photoNode = (Element)photoOverlayNode.appendChild(doc.createElement("Icon"));
            Element photoTargetNode = (Element)photoNode.appendChild(doc.createElement("href"));
            Text photoTargetText = doc.createTextNode(fileName);
            photoTargetNode.appendChild(photoTargetText);
            Element descriptionNode = (Element)photoOverlayNode.appendChild(doc.createElement("description"));
            // The same path goes into an img tag inside a CDATA section, so the markup is stored
            // as text and not parsed as elements.
            Text cdataNode = doc.createCDATASection((new StringBuilder("<img src=\"")).append(fileName).append("\"/>").toString());
            descriptionNode.appendChild(cdataNode);
        }
        Element pointNode = (Element)photoOverlayNode.appendChild(doc.createElement("Point"));
        Element coordinatesNode = (Element)pointNode.appendChild(doc.createElement("coordinates"));
        // Comma-separated lon,lat,alt, which the PhotoOverlay reader splits on commas.
        Text coordinatesText = doc.createTextNode((new StringBuilder(String.valueOf(wp.getLocation().getLongitude()))).append(",").append(wp.getLocation().getLatitude()).append(",").append(wp.getLocation().getAltitude()).toString());
        coordinatesNode.appendChild(coordinatesText);
    }

    private static void appendPlacemark(Waypoint wp, Element parent, Document doc, HashMap sources)
    {
        // The name element is added first and filled later, which keeps the children in the order
        // name, LookAt, styleUrl. LookAt gives a 500 range view of the waypoint at its time cut to
        // whole seconds.
        Element wpPlacemarkNode = (Element)parent.appendChild(doc.createElement("Placemark"));
        Element wpNameNode = (Element)wpPlacemarkNode.appendChild(doc.createElement("name"));
        Location loc = wp.getLocation();
        Element lookAtNode = (Element)wpPlacemarkNode.appendChild(doc.createElement("LookAt"));
        Element lookLongNode = doc.createElement("longitude");
        Text longText = doc.createTextNode(Double.toString(loc.getLongitude()));
        lookLongNode.appendChild(longText);
        lookAtNode.appendChild(lookLongNode);
        Element lookLatNode = doc.createElement("latitude");
        Text latText = doc.createTextNode(Double.toString(loc.getLatitude()));
        lookLatNode.appendChild(latText);
        lookAtNode.appendChild(lookLatNode);
        Element lookAltNode = doc.createElement("altitude");
        Text altText = doc.createTextNode(Double.toString(loc.getAltitude()));
        lookAltNode.appendChild(altText);
        lookAtNode.appendChild(lookAltNode);
        Element lookRangeNode = doc.createElement("range");
        Text rangeText = doc.createTextNode("500.0");
        lookRangeNode.appendChild(rangeText);
        lookAtNode.appendChild(lookRangeNode);
        Element lookTimeNode = doc.createElement("gx:TimeStamp");
        lookAtNode.appendChild(lookTimeNode);
        Element lookWhenNode = doc.createElement("when");
        lookTimeNode.appendChild(lookWhenNode);
        Time time = new Time("UTC");
        time.set(1000L * (loc.getTime() / 1000L));
        Text lookTextNode = doc.createTextNode(time.format3339(false).replace(".000", ""));
        lookWhenNode.appendChild(lookTextNode);
        Text wpNameText = doc.createTextNode(wp.getName());
        wpNameNode.appendChild(wpNameText);
        Element wpStyleRefNode = (Element)wpPlacemarkNode.appendChild(doc.createElement("styleUrl"));
        Text wpStyleRefText = doc.createTextNode("#" + wp.getFileBaseName());
        wpStyleRefNode.appendChild(wpStyleRefText);
        ResourceSource photoSource = wp.getPhotoSource();
        // A photo source is stored under its files/ path; a later waypoint whose source has the
        // same name replaces the earlier entry.
        if(photoSource != null)
            sources.put("files/" + photoSource.getName(), photoSource);
    }

    /**
     * Serializes through the default identity Transformer, with no indentation or other output
     * properties set.
     */
    static void writeDocument(Document doc, OutputStream out)
        throws TransformerException
    {
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer();
        DOMSource source = new DOMSource(doc);
        StreamResult streamResult = new StreamResult(out);
        transformer.transform(source, streamResult);
    }

    public static void convertKml(OutputStream out, InputStream in, GpsItem item)
        throws IOException, ParserConfigurationException, TransformerException, SAXException
    {
        HashSet files = new HashSet();
        HashMap sources = new HashMap();
        Document doc = buildKmlDocument(in, item, files, sources);
        writeDocument(doc, out);
    }

    @Override
    public final void writeFile(File file, GpsItem item, Resources resources)
        throws IOException, ParserConfigurationException, TransformerException, SAXException
    {
        InputStream kmlIn;
        // Tracks use the newkml template, which must contain the gx:Track the builder fills; any
        // other item uses newkml_wp.
        if(item instanceof Track)
            kmlIn = resources.openRawResource(R.raw.newkml);
        else
            kmlIn = resources.openRawResource(R.raw.newkml_wp);
        File dst = new File(file, (new StringBuilder(String.valueOf(buildFileName(item)))).append(".kml").toString());
        dst.getParentFile().mkdirs();
        // The template stream and the output file are both closed when conversion ends, also when
        // it throws.
        try(kmlIn; FileOutputStream out = new FileOutputStream(dst))
        {
            convertKml(out, kmlIn, item);
        }
    }
}
