/*
 * Loads a global grid of signed 16-bit values into a direct buffer and, for a given
 * latitude/longitude, returns the value of the cell that holds it divided by 100.
 */
package com.fenbefen.gps.cache;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

public final class GeoidModel {
	private ByteBuffer buffer = ByteBuffer.allocateDirect(2076480); // 721 rows x 1440 columns of 16-bit values
	private ShortBuffer shortBuffer = buffer.asShortBuffer();

	public GeoidModel(InputStream stream) {
		final byte[] tmp = new byte[1024 << 4];
		try {
			for (int bytes = stream.read(tmp); bytes > 0; bytes = stream.read(tmp)) {
				buffer.put(tmp, 0, bytes);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			if (stream != null) {
				stream.close();
			}
		} catch (IOException ign) {

		}
		((Buffer) this.shortBuffer).mark();
		((Buffer) this.shortBuffer).reset();
		((Buffer) this.shortBuffer).limit(1038240);
	}

	/**
	 * Rows step a quarter degree south from latitude 90, and columns a quarter degree east from
	 * longitude 0, with negative longitudes wrapped by +360. Each value is read big-endian from
	 * two bytes. For lat 45.1, lon -10: row 179, col 1400, cell 179*1440 + 1400 = 259,160, byte
	 * index 518,320. If the read throws, the value from the last successful lookup is returned.
	 */
	public final float getGeoidOffset(final double lat, final double lon) {
		if (this.shortBuffer == null) {
			return 0.0f;
		}
		final int row = (int) (Math.floor((90.0 - lat) * 4.0));
		final int col = (int) Math.floor(((lon >= 0.0 ? lon : lon + 360.0) * 4.0));
		final int cell = (row * 360) * 4 + col;
		final int index = cell * 2;
		try {
			final int byte1 = this.buffer.get(index);
			final int byte2 = this.buffer.get(index + 1);
			this.cachedOffset = (short) (((byte1 < 0 ? 256 + byte1 : byte1) << 8)
					+ (byte2 < 0 ? 256 + byte2 : byte2));
			this.cachedIndex = cell;
		} catch (Exception ign) {
			Log.e("EGM86", "Geoid info error", ign);
		}
		return this.cachedOffset / 100.0f;
	}

	private int cachedIndex = -1;
	private short cachedOffset = 0;
}
