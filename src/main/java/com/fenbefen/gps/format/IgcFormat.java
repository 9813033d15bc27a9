/*
 * Turns IGC flight logs into a single Track of points, and writes a Track or Waypoint back out as
 * an IGC file. Reading goes line by line through parseStream: HFDTE header lines set dayOffset,
 * and B records become Locations through parseRecord, whose time of day is added to dayOffset. A
 * date header therefore has to come before the B records it dates. Writing builds the A and H
 * header lines in writeFile, then emits B records through writeTrackPoints or the inline waypoint
 * branch, both using formatCoordinate for the fixed-width latitude and longitude fields.
 */
package com.fenbefen.gps.format;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Location;
import android.os.Build;

import com.flurry.android.FlurryAgent;
import com.fenbefen.gps.FidgetApplication;
import com.fenbefen.gps.GPSService;
import com.fenbefen.gps.cache.GpsItem;
import com.fenbefen.gps.cache.Track;
import com.fenbefen.gps.cache.TreeNode;
import com.fenbefen.gps.cache.Waypoint;
import com.fenbefen.gps.common.TrackGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import lib.text.util.TextConverter;

/**
 * Reads and writes IGC flight logs. Reading keeps the date offset and the last time of day in
 * instance fields; the last time of day starts again at midnight for each file read.
 */
public final class IgcFormat extends TrackFormat
{
    /**
     * Midnight UTC of the flight date in epoch milliseconds, plus one day for each midnight
     * crossed. It is not reset between files, so a file without a date header takes the value left
     * by an earlier read on this instance, or 0 on a new one.
     */
    private long dayOffset;
    /**
     * Time of day of the previous B record, in milliseconds since midnight; each new record is
     * compared with it to detect a passed midnight.
     */
    private long lastMillis;

    /**
     * On return the list holds exactly one Track, which is empty when the stream could not be
     * opened or held no valid B record. Lines are dispatched on their first character, and every
     * other record type is skipped.
     */
    private ArrayList parseStream(TrackGroup group, ResourceSource source) throws IOException
    {
        ArrayList<TreeNode> tracks = new ArrayList<TreeNode>();
        Track parentNode = new Track(group, null, 0);
        tracks.add(parentNode);
        lastMillis = 0L;
        InputStream in = source.openStream();
        if(in != null)
        {
            LineNumberReader reader = new LineNumberReader(new InputStreamReader(in));
            for( ; ; )
            {
                String line = reader.readLine();
                if(line == null)
                    break;
                // An empty line maps to a blank type and falls to the default branch, so charAt is
                // never called past the end.
                char type = line.length() > 0 ? line.charAt(0) : ' ';
                switch(type)
                {
                default:
                    break;

                case 'B':
                    // A null result means the record failed to parse; it is dropped and reading
                    // goes on.
                    Location location = parseRecord(line);
                    if(location != null)
                    {
                        parentNode.addLocation(location);
                    }
                    break;

                case 'H':
                    if(line.startsWith("HFDTE"))
                    {
                        // The DDMMYY date follows "HFDTE", or "HFDTEDATE:" in the current header
                        // form.
                        long timestamp = parseDate(line.substring(line.startsWith("HFDTEDATE:") ? 10 : 5));
                        // parseDate returns 0 for a malformed date, and years 1930 to 1969 come
                        // out negative, so in either case the earlier dayOffset is kept.
                        if(timestamp > 0L)
                            dayOffset = timestamp;
                    }
                    break;
                }
            }

            reader.close();
            in.close();
        }
        return tracks;
    }

    @Override
    public final ArrayList readTracks(TrackGroup group, String path)
        throws IOException
    {
        ResourceSource source = new FileResource(new File(path));
        return parseStream(group, source);
    }

    @Override
    public final void writeFile(File file, GpsItem item, Resources resources)
        throws IOException
    {
        // The output is <buildFileName(item)>.igc inside the given directory, which is created
        // first if it is missing.
        File outFile = new File(file, buildFileName(item) + ".igc");
        outFile.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(outFile);
        Context context = FidgetApplication.getInstance();
        PackageInfo packageInfo = null;
        String dateTag = "HFDTE";
        String pilotLine = "HOPLTPILOT: GPS Fidget\r\n";
        String typeLine = "HFFTYFR TYPE: GPS Fidget IGC Exporter\r\n";
        String gpsTag = "HFGPS: ";
        String datumLine = "HODTM100GPSDATUM: WGS-84\r\n";
        String classTag = "HOCCLCOMPETITION CLASS: ";
        String firmwareTag = "HFRFWFIRMWAREVERSION: ";
        try
        {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        }
        catch(PackageManager.NameNotFoundException e)
        {
            // the default version below is written instead
        }
        // The installed version name fills the firmware header line; the fixed fallback is used
        // when the package lookup fails.
        String version = packageInfo != null ? packageInfo.versionName : "1.01.011";
        GPSService gpsService = GPSService.getInstance();
        String receiverName = null;
        // The receiver name comes from the running GPSService when there is one, otherwise from
        // the fixed onboard label.
        if(gpsService != null)
            receiverName = gpsService.getReceiverName();
        if(receiverName == null)
            receiverName = "Onboard GPS Receiver";
        // The header opens with this A record naming the device maker and model; the H lines
        // follow in the order of the concatenation below, each ending in CRLF.
        String deviceLine = "AXMP " + Build.MANUFACTURER + " " + Build.MODEL + "\r\n";
        // The date header is the flight's date in GMT: the first point's time, or the item's own
        // time when it has no points, formatted as DDMMYY through %td, %tm and %ty.
        GregorianCalendar flightDate = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        flightDate.setTimeInMillis(item instanceof Track && ((Track)item).getLocationCount() > 0 ? ((Track)item).getFirstLocation().getTime() : item.getTimestamp());
        String withDate = deviceLine + dateTag + String.format("%1$td%1$tm%1$ty", new Object[] {
            flightDate
        }) + "\r\n";
        String withPilot = withDate + pilotLine;
        String withType = withPilot + typeLine;
        String withGps = withType + gpsTag + receiverName + "\r\n";
        String withDatum = withGps + datumLine;
        String withClass = withDatum + classTag + TextConverter.convert(item.getName()) + "\r\n";
        String header = withClass + firmwareTag + version + "\r\n";
        try
        {
            // A failed header write is reported through FlurryAgent, and the point records are
            // still written to the same stream.
            out.write(header.getBytes());
        }
        catch(IOException e)
        {
            FlurryAgent.onError("igc_write", e.getMessage(), e);
        }
        // Any item that is not a Track must be a Waypoint for the cast, and it becomes a single B
        // record.
        if(item instanceof Track)
        {
            writeTrackPoints((Track)item, out);
        } else
        {
            Waypoint waypoint = (Waypoint)item;
            GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
            Location location = waypoint.getLocation();
            calendar.setTimeInMillis(location.getTime());
            int altitude = (int)Math.round(location.getAltitude());
            // Layout: B, HHMMSS, 8-char latitude, 9-char longitude, the 'A' flag, then two 5-digit
            // altitudes that both take the GPS altitude, then a 3-digit speed. The time fields
            // are UTC, as the header date is.
            String record = String.format(Locale.US, "B%02d%02d%02d%s%s%c%05d%05d%03d\r\n", new Object[] {
                Integer.valueOf(calendar.get(Calendar.HOUR_OF_DAY)), Integer.valueOf(calendar.get(Calendar.MINUTE)), Integer.valueOf(calendar.get(Calendar.SECOND)), formatCoordinate(location.getLatitude(), true), formatCoordinate(location.getLongitude(), false), Character.valueOf('A'), Integer.valueOf(altitude), Integer.valueOf(altitude), Integer.valueOf((int)location.getSpeed())
            });
            try
            {
                out.write(record.getBytes());
            }
            catch(IOException e)
            {
                FlurryAgent.onError("igc_write", e.getMessage(), e);
            }
        }
        out.close();
    }

    /**
     * Writes one B record per location, in index order, with the same layout as the waypoint
     * branch of writeFile. A failed write is reported and the loop goes on. A track with no points
     * leaves only the header.
     */
    private static void writeTrackPoints(Track track, OutputStream out)
    {
        GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        for(int i = 0; i < track.getLocationCount(); i++)
        {
            Location location = track.getLocation(i);
            calendar.setTimeInMillis(location.getTime());
            int altitude = (int)Math.round(location.getAltitude());
            String record = String.format(Locale.US, "B%02d%02d%02d%s%s%c%05d%05d%03d\r\n", new Object[] {
                Integer.valueOf(calendar.get(Calendar.HOUR_OF_DAY)), Integer.valueOf(calendar.get(Calendar.MINUTE)), Integer.valueOf(calendar.get(Calendar.SECOND)), formatCoordinate(location.getLatitude(), true), formatCoordinate(location.getLongitude(), false), Character.valueOf('A'), Integer.valueOf(altitude), Integer.valueOf(altitude), Integer.valueOf((int)location.getSpeed())
            });
            try
            {
                out.write(record.getBytes());
            }
            catch(IOException e)
            {
                FlurryAgent.onError("igc_write", e.getMessage(), e);
            }
        }
    }

    /**
     * Builds an IGC coordinate field: degrees, whole minutes and thousandths of a minute, then the
     * hemisphere letter, 8 characters for latitude and 9 for longitude. The minute fraction is
     * truncated, not rounded. Latitude 47.5 gives 30.0 minutes and 4730000N; longitude -8.25 gives
     * W, 15.0 minutes and 00815000W. Zero counts as positive, so it gets N or E.
     */
    private static String formatCoordinate(double value, boolean isLatitude)
    {
        boolean positive = value >= 0D;
        int hemisphere;
        if(isLatitude)
        {
            if(positive)
            {
                hemisphere = 'N';
            } else
            {
                hemisphere = 'S';
            }
        } else
        if(positive)
        {
            hemisphere = 'E';
        } else
        {
            hemisphere = 'W';
        }
        double abs = Math.abs(value);
        double minutes = (abs - Math.floor(abs)) * 60D;
        int degrees = (int)Math.floor(abs);
        int wholeMinutes = (int)minutes;
        double fraction = (minutes - wholeMinutes) * 1000D;
        int thousandths = (int)fraction;
        String degreeFormat = isLatitude ? "%02d" : "%03d";
        return String.format(Locale.US, (new StringBuilder(String.valueOf(degreeFormat))).append("%02d%03d%c").toString(), new Object[] {
            Integer.valueOf(degrees), Integer.valueOf(wholeMinutes), Integer.valueOf(thousandths), Character.valueOf((char)hemisphere)
        });
    }

    /**
     * Reads DDMMYY as midnight UTC of that day, in epoch milliseconds. Two-digit years under 30
     * are 20xx and the rest 19xx, so 150721 is 15 July 2021 and 010195 is 1 January 1995. A short
     * or non-numeric value is reported through FlurryAgent and gives 0.
     */
    private static long parseDate(String value)
    {
        long millis = 0L;
        try
        {
            int day = Integer.parseInt(value.substring(0, 2));
            int month = Integer.parseInt(value.substring(2, 4));
            int year = Integer.parseInt(value.substring(4, 6));
            if(year < 30)
                year += 2000;
            else
                year += 1900;
            GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
            // Calendar months are zero-based
            calendar.set(year, month - 1, day, 0, 0, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            millis = calendar.getTimeInMillis();
        }
        catch(Exception exception)
        {
            FlurryAgent.onError("icg_read", exception.getMessage(), exception);
        }
        return millis;
    }

    /**
     * Parses a B record by fixed offsets counted from 0. Time HHMMSS is at 1-6, latitude at 7-14
     * as 2 degree digits, 5 digits of thousandths of a minute and N or S. Longitude is at 15-23 as
     * 3 degree digits, 5 digits and E or W. Pressure altitude is at 25-29 and GPS altitude at
     * 30-34. A short line or a non-numeric field is reported and gives null.
     */
    private Location parseRecord(String value)
    {
        Location location;
        try
        {
            int hours = Integer.parseInt(value.substring(1, 3));
            int minutes = Integer.parseInt(value.substring(3, 5));
            int seconds = Integer.parseInt(value.substring(5, 7));
            int latDegrees = Integer.parseInt(value.substring(7, 9));
            int latMinutes = Integer.parseInt(value.substring(9, 14));
            char hemisphere = value.charAt(14);
            // Any letter other than N makes the latitude negative, and below, any letter other
            // than E makes the longitude negative.
            double latSign = hemisphere != 'N' ? -1 : 1;
            int lonDegrees = Integer.parseInt(value.substring(15, 18));
            int lonMinutes = Integer.parseInt(value.substring(18, 23));
            hemisphere = value.charAt(23);
            double lonSign = hemisphere != 'E' ? -1 : 1;
            // pressure altitude, parsed only to reject malformed records
            Integer.parseInt(value.substring(25, 30));
            int gpsAltitude = Integer.parseInt(value.substring(30, 35));
            location = new Location("IGC");
            // The int product cannot overflow: the largest time, 23:59:59, gives 86399000.
            long newMillis = (hours * 3600 + minutes * 60 + seconds) * 1000;
            // a time earlier than the previous one means the track passed midnight
            if(newMillis < lastMillis)
                dayOffset += 86400000L;
            // Example: 23:59:58 then 00:00:02 gives 2000 < 86398000, so a day is added and the
            // second point lands 4 s after the first. Equal times add nothing, and the first
            // record of a file cannot trigger this because lastMillis starts at 0.
            lastMillis = newMillis;
            location.setTime(dayOffset + lastMillis);
            // Minutes are stored in thousandths, so dividing by 60000 turns them into degrees: 47
            // and 30500 give 47 + 0.508333 = 47.508333.
            location.setLatitude(latSign * (latDegrees + latMinutes / 60000D));
            location.setLongitude(lonSign * (lonDegrees + lonMinutes / 60000D));
            location.setAltitude(gpsAltitude);
        }
        catch(Exception exception)
        {
            FlurryAgent.onError("igc_read", exception.getMessage(), exception);
            location = null;
        }
        return location;
    }
}
