/*
 * A single stored location, kept as a leaf in the item tree. It holds an Android Location plus a
 * name, description, alarm radius, photo and thumbnail sources, and the path of its file. The
 * constructor attaches it to its parent. The alarm setters notify the map's location overlay only
 * when the armed state flips. Bitmap loaders read from the ResourceSource objects, and save()
 * writes the owning item back through the TrackFormat chosen by the file extension.
 */
package com.fenbefen.gps.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Location;

import com.fenbefen.gps.FidgetApplication;
import com.fenbefen.gps.GPSService;
import com.fenbefen.gps.common.IconLoader;
import com.fenbefen.gps.common.ImportThread;
import com.fenbefen.gps.format.TrackFormat;
import com.fenbefen.gps.format.ResourceSource;
import com.fenbefen.gps.gl.LocationOverlay;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public final class Waypoint extends GpsItem {

	TreeNode parent;
	TreeNode[] emptyChildren = new TreeNode[0];
	Location location;
	String description;
	ResourceSource photoSource;
	ResourceSource thumbnailSource;
	String filePath;
	boolean alarmArmed;
	float radius;
	boolean read;

	/**
	 * Registers itself with a non-null parent through addChild, so creating a Waypoint is enough
	 * to place it in the tree.
	 */
	public Waypoint(TreeNode parent, Location location, String name,
			String description, String filePath) {
		this.parent = parent;
		this.location = location;
		this.name = name;
		this.description = description;
		this.filePath = filePath;
		if (parent != null) {
			parent.addChild(this);
		}
	}

	public final Location getLocation() {
		return location;
	}

	public final String getDescription() {
		return description;
	}

	public final void setFilePath(String path) {
		this.filePath = path;
	}

	public final String getFilePath() {
		return this.filePath;
	}

	private void refreshRenderer() {
		final LocationOverlay renderer = FidgetApplication.getLocationOverlay();
		if (renderer != null) {
			renderer.onItemTap(this);
		}
	}

	/**
	 * Every call sets the radius and arms the alarm, but the overlay is told only when the alarm
	 * goes from disarmed to armed. Changing the radius of an alarm that is already armed sends no
	 * notice.
	 */
	public final void setRadius(float radius) {
		final boolean changed = !alarmArmed;
		this.radius = radius;
		this.alarmArmed = true;
		if (changed) {
			refreshRenderer();
		}
	}

	public final boolean isAlarmArmed() {
		return alarmArmed;
	}

	public final void disarmAlarm() {
		final boolean changed = alarmArmed;
		this.radius = 0;
		this.alarmArmed = false;
		if (changed) {
			refreshRenderer();
		}
	}

	@Override
	public final TreeNode getParent() {
		return parent;
	}

	@Override
	public final TreeNode[] getChildren() {
		return emptyChildren;
	}

	@Override
	public final NodeType getType() {
		return NodeType.WAYPOINT;
	}

	@Override
	public final void addChild(TreeNode node) {
		throw new RuntimeException();
	}

	public final ResourceSource getPhotoSource() {
		return photoSource;
	}

	public final void setPhotoSource(final ResourceSource source) {
		this.photoSource = source;
	}

	public final void setThumbnailSource(final ResourceSource source) {
		this.thumbnailSource = source;
	}

	@Override
	public final String toString() {
		return "WayPoint " + (name != null ? name : ""); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public final void setLocation(Location location) {
		this.location = location;
	}

	/**
	 * Decodes the thumbnail source when one is set. If that gives no bitmap, an icon is looked up
	 * by the file's base name, which is null when no file path is set.
	 */
	public final Bitmap loadThumbnail() {
		Bitmap ret = null;
		if (thumbnailSource != null) {
			try (InputStream stream = thumbnailSource.openStream()) {
				ret = BitmapFactory.decodeStream(stream);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (ret == null) { // Try load custom preview
			ret = IconLoader.getInstance().loadBitmapByName(getFileBaseName());
		}
		return ret;
	}

	/**
	 * Decodes in two passes on separate streams: the first reads only the bounds, and the second
	 * samples down by a power of two. For 4000x3000, 4000/512 = 7 and 3000/512 = 5. The scale goes
	 * from 1 to 2 (7 and 5 are both at least 2), then from 2 to 4 (7/2 = 3, 5/2 = 2), and stops at
	 * 4 (7/4 = 1), giving a 1000x750 bitmap.
	 */
	public final Bitmap loadPhoto() {
		Bitmap ret = null;
		if (photoSource != null) {
			InputStream stream = photoSource.openStream();
			if (stream != null) {
				final BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				Bitmap bitmap = BitmapFactory.decodeStream(stream, null,
						options);
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

				stream = photoSource.openStream();

				options.inJustDecodeBounds = false;
				final int maxSize = 512;
				int scale = 1;
				while ((options.outWidth / maxSize / scale) >= 2
						&& (options.outHeight / maxSize / scale) >= 2) {
					scale *= 2;
				}
				options.inSampleSize = scale;

				bitmap = BitmapFactory.decodeStream(stream, null, options);

				// Rotate if needed.
				Bitmap rotated = null;
				// A third stream is read for the EXIF orientation. Values 2 to 8 map to the
				// matching mirror and rotation, and any exception keeps the unrotated bitmap.
				try (final InputStream metadataStream = new BufferedInputStream(photoSource.openStream())) {
					final com.drew.metadata.exif.ExifIFD0Directory directory = com.drew.imaging.ImageMetadataReader.readMetadata(metadataStream)
							.getFirstDirectoryOfType(com.drew.metadata.exif.ExifIFD0Directory.class);
					if (directory.containsTag(com.drew.metadata.exif.ExifIFD0Directory.TAG_ORIENTATION)) {
						final int orientation = directory.getInt(com.drew.metadata.exif.ExifIFD0Directory.TAG_ORIENTATION);
						final Matrix matrix = new Matrix();
						switch (orientation) {
						case 1: {
							break;
						}
						case 2: {
							matrix.postScale(-1, 1);
							break;
						}
						case 3: {
							matrix.postRotate(180);
							break;
						}
						case 4: {
							matrix.postRotate(180);
							matrix.postScale(-1, 1);
							break;
						}
						case 5: {
							matrix.postRotate(90);
							matrix.postScale(-1, 1);
							break;
						}
						case 6: {
							matrix.postRotate(90);
							break;
						}
						case 7: {
							matrix.postRotate(270);
							matrix.postScale(-1, 1);
							break;
						}
						case 8: {
							matrix.postRotate(270);
							break;
						}
						default:
							break;
						}
						rotated = Bitmap.createBitmap(bitmap, 0, 0,
								bitmap.getWidth(), bitmap.getHeight(), matrix,
								false);
					}
				} catch (Exception ign) {
					// keep the unrotated bitmap
				}

				if (rotated != null) {
					bitmap = rotated;
				}
				ret = bitmap;

				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return ret;
	}

	/**
	 * Strips the directory and the last extension, so "/sdcard/wp/cafe.photo.jpg" gives
	 * "cafe.photo". With no dot the whole last segment is returned, and with no path the result is
	 * null.
	 */
	public final String getFileBaseName() {
		String res = null;
		if (filePath != null) {
			res = filePath;
			final int slash = res.lastIndexOf(File.separatorChar);
			if (slash >= 0) {
				res = res.substring(slash + 1);
			}
			final int point = res.lastIndexOf('.');
			if (point >= 0) {
				res = res.substring(0, point);
			}
		}
		return res;
	}

	public final boolean isRead() {
		return read;
	}

	public final void markRead() {
		read = true;
	}

	/**
	 * The timestamp is stored in, and read from, the Location itself.
	 */
	@Override
	public final long getTimestamp() {
		return location.getTime();
	}

	@Override
	public final void setTimestamp(long timestamp) {
		location.setTime(timestamp);
	}

	public final boolean isInAppFolder() {
		// The waypoint's own file wins, then its parent Track's file. With neither, the result
		// is false.
		GpsFile file = null;
		if (this.sourceFile != null) {
			file = this.sourceFile;
		} else if (this.parent instanceof Track) {
			file = ((Track) parent).sourceFile;
		}
		if (file == null) {
			return false;
		}
		return file.inAppDir;
	}

	public final float getRadius() {
		return radius;
	}

	/**
	 * Writes the item its file holds (the parent track, or this waypoint) back into that file,
	 * through the format that reads the file's extension. A file holding other items too is left
	 * alone, as the formats write one item per file.
	 */
	public final void save() {
		// A waypoint inside a Track is saved as the whole track, since the file belongs to the
		// track.
		final GpsItem item = parent instanceof Track ? (Track) parent : this;
		final GpsFile file = item.getSourceFile();
		if (file == null || !GPSService.getTrackGroup().hasItems(file) || GPSService.getTrackGroup().getItems(file).size() > 1) {
			return;
		}
		final String path = file.getPath();
		// The extension is the text after the last dot, lower-cased, so "trip.GPX" gives "gpx"; it
		// selects the TrackFormat through the importer's parser lookup.
		final String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
		final TrackFormat format = ImportThread.getParser(ext);
		if (format == null) {
			return;
		}
		try {
			final File target = file.getFile();
			// write() names the file after the item, so the result is moved onto the file's name.
			format.write(target.getParentFile(), item, FidgetApplication.getInstance().getResources());
			new File(target.getParentFile(), TrackFormat.buildFileName(item) + "." + ext).renameTo(target);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
