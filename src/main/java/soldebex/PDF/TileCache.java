package soldebex.PDF;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Iterator;

/**
 * The rendered tiles of each canvas, and the cell grid each canvas is cut into. A tile is found
 * by its cell index, counted row by row: row * cellsPerRow + column.
 */
final class TileCache {
	/**
	 * The size of a canvas in pixels and its cell grid.
	 */
	static final class TileCacheEntry {
		int canvasId;
		int width;
		int height;
		int cellSideLength;
		int cellsPerRow;
		int cellsPerColumn;
	}

	private final HashMap<Integer, TileCacheEntry> entries = new HashMap<Integer, TileCacheEntry>();
	private final HashMap<Integer, HashMap<Integer, TileEntry>> tiles =
			new HashMap<Integer, HashMap<Integer, TileEntry>>();
	/**
	 * True from clear() until the next tile arrives.
	 */
	private boolean cleared = true;

	/**
	 * Drops every entry and tile.
	 */
	synchronized void clear() {
		entries.clear();
		tiles.clear();
		cleared = true;
	}

	/**
	 * True when no canvas holds a tile.
	 */
	synchronized boolean isEmpty() {
		return tiles.isEmpty();
	}

	synchronized boolean isCleared() {
		return cleared;
	}

	/**
	 * Returns null when the canvas has no entry.
	 */
	synchronized TileCacheEntry getEntry(int canvasId) {
		return entries.get(canvasId);
	}

	/**
	 * Sets the size and grid of a canvas. Its tiles are dropped when the grid changes, since their
	 * cell indexes no longer match.
	 */
	synchronized void updateEntry(int canvasId, int width, int height, int cellSideLength,
			int cellsPerRow, int cellsPerColumn) {
		TileCacheEntry entry = entries.get(canvasId);
		if (entry == null) {
			entry = new TileCacheEntry();
			entry.canvasId = canvasId;
			entries.put(canvasId, entry);
		} else if (entry.cellSideLength != cellSideLength || entry.cellsPerRow != cellsPerRow) {
			tiles.remove(canvasId);
		}
		entry.width = width;
		entry.height = height;
		entry.cellSideLength = cellSideLength;
		entry.cellsPerRow = cellsPerRow;
		entry.cellsPerColumn = cellsPerColumn;
	}

	/**
	 * Stores a tile whose top-left corner is at x, y on the canvas. A canvas without an entry has
	 * no grid to place it in, so the tile is dropped.
	 */
	synchronized void addTile(int canvasId, long time, int width, int height, int x, int y,
			int[] colors) {
		TileCacheEntry entry = entries.get(canvasId);
		if (entry == null || entry.cellSideLength <= 0) {
			return;
		}
		TileEntry tile = new TileEntry();
		tile.x = x;
		tile.y = y;
		tile.time = time;
		tile.bitmap = Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
		HashMap<Integer, TileEntry> canvasTiles = tiles.get(canvasId);
		if (canvasTiles == null) {
			canvasTiles = new HashMap<Integer, TileEntry>();
			tiles.put(canvasId, canvasTiles);
		}
		int index = (y / entry.cellSideLength) * entry.cellsPerRow + x / entry.cellSideLength;
		canvasTiles.put(index, tile);
		cleared = false;
	}

	/**
	 * Returns null when the cell has no tile.
	 */
	synchronized TileEntry getTile(int canvasId, int index) {
		HashMap<Integer, TileEntry> canvasTiles = tiles.get(canvasId);
		return canvasTiles == null ? null : canvasTiles.get(index);
	}

	/**
	 * Drops the tiles of every canvas and keeps the entries.
	 */
	synchronized void removeAll() {
		tiles.clear();
	}

	synchronized void removePage(int canvasId) {
		tiles.remove(canvasId);
	}

	/**
	 * Drops the tiles of the canvas that came from the given render pass.
	 */
	synchronized void removeTiles(int canvasId, long time) {
		HashMap<Integer, TileEntry> canvasTiles = tiles.get(canvasId);
		if (canvasTiles != null) {
			Iterator<TileEntry> it = canvasTiles.values().iterator();
			while (it.hasNext()) {
				if (it.next().time == time) {
					it.remove();
				}
			}
			if (canvasTiles.isEmpty()) {
				tiles.remove(canvasId);
			}
		}
	}
}
