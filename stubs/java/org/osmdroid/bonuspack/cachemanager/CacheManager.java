// Stands in for the osmbonuspack cachemanager CacheManager (org.osmdroid.bonuspack.cachemanager.CacheManager): counts
// the tiles of an area and downloads them into osmdroid 4.2's own tile cache (TileWriter, under TILE_PATH_BASE).
package org.osmdroid.bonuspack.cachemanager;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Point;
import android.os.AsyncTask;
import android.util.Log;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;
import org.osmdroid.tileprovider.modules.TileWriter;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.TileSystem;
import org.osmdroid.views.MapView;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class CacheManager {
	private final ITileSource mTileSource;
	private final TileWriter mTileWriter;

	public CacheManager(MapView mapView) {
		mTileSource = mapView.getTileProvider().getTileSource();
		mTileWriter = new TileWriter();
	}

	/** Tile x/y range {xMin, yMin, xMax, yMax} covering the box at zoom. */
	static int[] tileRange(BoundingBoxE6 bb, int zoom) {
		Point nw = TileSystem.LatLongToPixelXY(bb.getLatNorthE6() / 1E6, bb.getLonWestE6() / 1E6, zoom, null);
		Point se = TileSystem.LatLongToPixelXY(bb.getLatSouthE6() / 1E6, bb.getLonEastE6() / 1E6, zoom, null);
		TileSystem.PixelXYToTileXY(nw.x, nw.y, nw);
		TileSystem.PixelXYToTileXY(se.x, se.y, se);
		return new int[] { nw.x, nw.y, se.x, se.y };
	}

	public int possibleTilesInArea(BoundingBoxE6 bb, int zoomMin, int zoomMax) {
		int total = 0;
		for (int zoom = zoomMin; zoom <= zoomMax; zoom++) {
			int[] r = tileRange(bb, zoom);
			total += (r[2] - r[0] + 1) * (r[3] - r[1] + 1);
		}
		return total;
	}

	/** Bytes the osmdroid tile cache holds now (TileWriter counts them in the background). */
	public long currentCacheUsage() {
		return TileWriter.getUsedCacheSpace();
	}

	public long cacheCapacity() {
		return OpenStreetMapTileProviderConstants.TILE_MAX_CACHE_SIZE_BYTES;
	}

	/** Fetches each tile of the area not in the cache yet, with a progress dialog the user can cancel. */
	public void downloadAreaAsync(Context ctx, final BoundingBoxE6 bb, final int zoomMin, final int zoomMax) {
		final ProgressDialog dlg = new ProgressDialog(ctx);
		dlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dlg.setTitle("Downloading tiles");
		dlg.setMax(possibleTilesInArea(bb, zoomMin, zoomMax));
		dlg.setCancelable(true);
		final AsyncTask<Void, Integer, Integer> task = new AsyncTask<Void, Integer, Integer>() {
			@Override
			protected Integer doInBackground(Void... params) {
				int done = 0, failed = 0;
				for (int zoom = zoomMin; zoom <= zoomMax; zoom++) {
					int[] r = tileRange(bb, zoom);
					for (int x = r[0]; x <= r[2]; x++)
						for (int y = r[1]; y <= r[3]; y++) {
							if (isCancelled())
								return failed;
							if (!loadTile(new MapTile(zoom, x, y)))
								failed++;
							publishProgress(++done);
						}
				}
				return failed;
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				dlg.setProgress(values[0]);
			}

			@Override
			protected void onPostExecute(Integer failed) {
				Log.d("djd", "CacheManager: download done, " + failed + " tiles failed");
				dlg.dismiss();
			}
		};
		dlg.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(android.content.DialogInterface dialog) {
				task.cancel(true);
			}
		});
		dlg.show();
		task.execute();
	}

	/** Puts one tile in the cache unless it is there; false when it could not be fetched. */
	boolean loadTile(MapTile tile) {
		File file = new File(OpenStreetMapTileProviderConstants.TILE_PATH_BASE,
				mTileSource.getTileRelativeFilenameString(tile) + OpenStreetMapTileProviderConstants.TILE_PATH_EXTENSION);
		if (file.exists())
			return true;
		if (!(mTileSource instanceof OnlineTileSourceBase))
			return false;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(((OnlineTileSourceBase) mTileSource).getTileURLString(tile)).openConnection();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return false;
			InputStream in = conn.getInputStream();
			try {
				return mTileWriter.saveFile(mTileSource, tile, in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Log.e("djd", "CacheManager: tile " + tile + ": " + e);
			return false;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}
}
