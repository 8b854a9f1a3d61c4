package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap 
{
	// Map vars
	private short mapWidth, mapHeight;
	private byte tileWidth, tileHeight;
	private short pixelWidth, pixelHeight;
	private byte[] tileIds, layer1, layer2;
	private byte tileSetIndex;
	private short[] objectIds;
	private short[][] objectLists;
	private byte[] objectData1, objectData2;
	private byte objectCount;
	private byte animIndex;
	private short[] animIds;
	private short[][] animLists;
	private byte[] animData;
	private byte[][] animFrames;
	private byte animCount;

	// View vars
	private static int viewCol, viewRow; //x, y
	private static int offsetX, offsetY;
	private static int viewColEnd, viewRowEnd;
	private static byte cellsPerViewW, cellsPerViewH;

	// TODO: Move these to a render class
	private static int bufferW, bufferH;
	private static Image bufferImage;
	private static Graphics bufferGraphics;

	private static int cachedCol, cachedColEnd, cachedRow, cachedRowEnd;
	private static boolean dirty;

	public static SpriteSheet[] tiles;

	//
	//	Animation drawer
	//

	public final void drawTiles(Graphics g, int destX, int destY, int animId) 
	{
		// Each frame is a run of 4-byte rectangles: tile id, palette, x offset and y offset. The
		// tile id selects a pair in animData that gives a sprite sheet and a frame.
		int numRects = animFrames[animId].length >> 2;
		for (int i = 0; i < numRects; ++i) {
			int j = i << 2;
			byte tileId = animFrames[animId][j++];
			byte pal = animFrames[animId][j++];
			byte x = animFrames[animId][j++];
			byte y = animFrames[animId][j];
			j = tileId << 1;
			byte tileSet = animData[j++];
			byte id = animData[j];
			tiles[tileSet].draw(g, id, destX + x, destY + y, g.TOP | g.LEFT, pal);
		}
	}

	public static final TileMap load(int levelId) {
		TileMap tileMap = null;
		DataInputStream dis = null;
		try {
			long[] spriteFlags = new long[(Assets.spriteCount / 64) + 1];

			//  Read the level data
			dis = Assets.openStream("map.bin");
			int[] set0Offsets = new int[dis.readByte() + 1];
			for (int i = 0; i < set0Offsets.length; ++i) 
			{
				set0Offsets[i] = dis.readInt();
			}

			int[] topOffsets = new int[dis.readByte() + 1];
			for (int i = 0; i < topOffsets.length; ++i) 
			{
				topOffsets[i] = dis.readInt();
			}

			// Offsets are relative to the end of the offset table, so skipping the current level's
			// offset reaches its record; this needs levelId + 1 to be a valid index.
			dis.skip(topOffsets[levelId]); //Skip to the level record we want

			// Load map data
			tileMap = new TileMap();
			// Map sizes are read unsigned, so a width or height of 0 to 255 is possible; pixel
			// sizes are stored as short and can wrap for large tiles.
			tileMap.mapWidth = (short)(dis.readByte() & 0xFF);
			tileMap.mapHeight = (short)(dis.readByte() & 0xFF);
			tileMap.tileWidth = dis.readByte();
			tileMap.tileHeight = dis.readByte();
			tileMap.pixelWidth = (short)(tileMap.mapWidth * tileMap.tileWidth); //Computed data
			tileMap.pixelHeight = (short)(tileMap.mapHeight * tileMap.tileHeight);
			tileMap.tileSetIndex = dis.readByte();
			tileMap.animIndex = dis.readByte();

			// Read map layers
			tileMap.tileIds = new byte[tileMap.mapWidth * tileMap.mapHeight];
			dis.readFully(tileMap.tileIds);
			tileMap.layer1 = new byte[tileMap.mapWidth * tileMap.mapHeight];
			dis.readFully(tileMap.layer1);
			tileMap.layer2 = new byte[tileMap.mapWidth * tileMap.mapHeight];
			dis.readFully(tileMap.layer2);

			// Jump to the set records section to read the set we want
			dis.skip(topOffsets[topOffsets.length - 1] - topOffsets[levelId + 1]);
			int[] set1Offsets = new int[(dis.readByte() & 0xFF) + 1];
			for (int i = 0; i < set1Offsets.length; ++i) 
			{
				set1Offsets[i] = dis.readInt();
			}

			// Jump to the tile set's section to read the data we want
			dis.skip(set1Offsets[tileMap.tileSetIndex]);

			// Load object definitions
			tileMap.objectCount = dis.readByte();
			tileMap.objectIds = new short[tileMap.objectCount];
			tileMap.objectLists = new short[tileMap.objectCount][];
			for (int i = 0; i < tileMap.objectCount; ++i) {
				tileMap.objectIds[i] = dis.readShort();
				// Marks the sprite as needed in a 64-bit mask per word. For example, id 130 sets
				// bit 2 of word 2. Ids must be below Assets.spriteCount or the word index runs
				// past the array.
				spriteFlags[tileMap.objectIds[i] / 64] |= 1L << (tileMap.objectIds[i] % 64);
			}

			for (int i = 0; i < tileMap.objectCount; ++i) {
				short length = dis.readShort();
				tileMap.objectLists[i] = new short[length];
				for (int j = 0; j < length; ++j) {
					tileMap.objectLists[i][j] = dis.readShort();
				}
			}

			// Load object table
			tileMap.objectData1 = new byte[(dis.readByte() & 0xFF) << 1]; 
			dis.readFully(tileMap.objectData1);
			tileMap.objectData2 = new byte[(dis.readByte() & 0xFF) << 1]; 
			dis.readFully(tileMap.objectData2);

			// Skip the remaining tile set records to reach the animation archive
			dis.skip(set1Offsets[set1Offsets.length - 1] - set1Offsets[tileMap.tileSetIndex + 1]);

			int[] animOffsets = new int[dis.readByte() + 1];
			for (int i = 0; i < animOffsets.length; ++i) 
			{
				animOffsets[i] = dis.readInt();
			}

			// Jump to the animation section to read the chosen animation
			dis.skip(animOffsets[tileMap.animIndex]);

			tileMap.animCount = dis.readByte();
			tileMap.animIds = new short[tileMap.animCount];
			tileMap.animLists = new short[tileMap.animCount][];
			for (int i = 0; i < tileMap.animCount; ++i) {
				tileMap.animIds[i] = dis.readShort();
				spriteFlags[tileMap.animIds[i] / 64] |= 1L << (tileMap.animIds[i] % 64);
			}
			for (int i = 0; i < tileMap.animCount; ++i) {
				short length = dis.readShort();
				tileMap.animLists[i] = new short[length];
				for (int j = 0; j < length; ++j) {
					tileMap.animLists[i][j] = dis.readShort();
				}
			}

			tileMap.animData = new byte[(dis.readByte() & 0xFF) << 1]; 
			dis.readFully(tileMap.animData);

			byte numAnimFrames = dis.readByte();
			tileMap.animFrames = new byte[numAnimFrames][];
			for (int i = 0; i < numAnimFrames; ++i) {
				byte numRects = dis.readByte();
				tileMap.animFrames[i] = new byte[numRects << 2];
				dis.readFully(tileMap.animFrames[i]);
			}

			// Jump to the sprite section at the bottom of the data archive
			dis.skip(animOffsets[animOffsets.length - 1] - animOffsets[tileMap.animIndex + 1]);

			//Load referenced sprites
			int[] spriteOffsets = new int[Assets.spriteCount + 1];
			for (int i = 0; i < spriteOffsets.length; ++i) 
			{
				spriteOffsets[i] = dis.readInt();
			}

			for (int i = 0; i < Assets.spriteCount; ++i) 
			{
				// Only the sprites that objects or animations refer to are decoded. The rest are
				// skipped by the size worked out from neighbouring offsets, so the stream stays
				// aligned.
				if ((spriteFlags[i / 64] & (1L << (i % 64))) != 0) 
				{
					tiles[i] = SpriteSheet.read(dis);
					if (DebugLog.enabled)
					{
						System.out.print(i + ",");
					}
				}
				else 
				{
					dis.skip(spriteOffsets[i + 1] - spriteOffsets[i]);
				}

			}

			dis.close();

			TileMap tm = tileMap;

			// This is the number of tiles that cover a 320x240 screen, rounded up, plus one more
			// for the column or row that is partly visible when scrolling.
			cellsPerViewW = (byte)(320 / tm.tileWidth);
			cellsPerViewH = (byte)(240 / tm.tileHeight);

			if (320 % tm.tileWidth != 0) 
			{
				cellsPerViewW++;
			}
			if (240 % tm.tileHeight != 0) 
			{
				cellsPerViewH++;
			}
			
			cellsPerViewW++;
			cellsPerViewH++;

			dirty = true;

			// The buffer holds the screen plus the partially visible tiles at its edges
			TileMap tp = tm;
			int newBufferW;
			// For example, 16-pixel tiles give a width of 320 + 16 = 336, and 12-pixel tiles give
			// (26 + 2) * 12 = 336.
			if (320 % tp.tileWidth == 0) newBufferW = 320 + tp.tileWidth; 
			else newBufferW = (320 / tp.tileWidth + 2) * tp.tileWidth;
		
			int newBufferH;
			if (240 % tp.tileHeight == 0) newBufferH = 240 + 2 * tp.tileHeight; 
			else newBufferH = (240 / tp.tileHeight + 2) * tp.tileHeight;
			
			// Recreate the image when it was released or either dimension changes
			if (bufferImage == null || newBufferW != bufferW || newBufferH != bufferH) 
			{
				bufferW = newBufferW;
				bufferH = newBufferH;
				bufferGraphics = (bufferImage = Image.createImage(bufferW, bufferH)).getGraphics();
			}
		} 
		catch (Exception e) 
		{
			// Any read or format error results in null, and the static view state may then be
			// partly updated.
			e.printStackTrace();
			if (dis != null) try { dis.close(); } catch (IOException ex) { }
			return null;
		} 
		return tileMap;
	}

	/**
	 * Only values below the layer's entry count are accepted. Set 2, the collision layer, takes
	 * any value. The result is the cell index, or -1 if the value is rejected.
	 */
	public final short setTile(byte set, int column, int row, byte value) {
		int end = 0;
		if (set == 0) 		end = objectData2.length >> 1;
		else if (set == 1) 	end = animFrames.length;

		if (set != 2 && value > (end - 1)) return -1;

		int index = row * mapWidth + column;
		switch (set)
		{
			case 0: tileIds[index] = value; break;
			case 1: layer1[index] = value; break;
			case 2: layer2[index] = value; break;
		}
		return (short)index;
	}

	//
	//	Collision
	//

	public final byte getTileType(int posX, int posY) 
	{
		// Positions outside the map are type 3.
		if (posX < 0 || posY < 0 || posX >= this.pixelWidth || posY >= this.pixelHeight)
		{
			return 3;
		}

		int i = (posY / this.tileHeight) * this.mapWidth + (posX / this.tileWidth);

		// Bounds check
		if (i < 0 || i >= tileIds.length)
		{
			return 3;
		}

		// Get tile type
		int tileInfo;
		// Only layer2 decides collision. Values 1 and 4 to 7 map to 3, value 2 maps to 1, value 3
		// maps to 4, and zero, negative or unknown values map to 0.
		if ((tileInfo = layer2[i]) > 0) 
		{
			switch (tileInfo) 
			{
				case 1: case 4: case 5: case 6: case 7: 
					return 3;
				case 2: 
					return 1;
				case 3:
					return 4;
			}
		}
		return 0;
	}

	public final void releaseData()
	{
		tileIds = null;
		layer1 = null;
		layer2 = null;
		objectIds = null;
		objectLists = null;
		objectData1 = null;
		objectData2 = null;
		animIds = null;
		animLists = null;
		animData = null;
		animFrames = null;
	}

	public final void render(Graphics g, int gx, int gy)
	{
		viewRow = gy / this.tileHeight;
		viewCol = gx / this.tileWidth;						
		viewRowEnd = viewRow + this.cellsPerViewH;
		viewColEnd = viewCol + this.cellsPerViewW;
		offsetY = -(gy % this.tileHeight);
		offsetX = -(gx % this.tileWidth);
		
		// View bounds within the wrapped buffer
		int cacheStartX = gx % bufferW;
		int cacheStartY = gy % bufferH;
		int cacheEndX   = (gx + 320) % bufferW;
		int cacheEndY   = (gy + 240) % bufferH;
		
		// Draw the buffer in up to four clipped parts, depending on where the view wraps around it
			
		if (dirty) 
		{
			// The whole region is drawn only after load marks the buffer dirty. Later scrolling
			// does not call updateView here.
			updateView(gx, gy, dirty);
			dirty = !dirty;
		}
		
		if(cacheEndX > cacheStartX) // Drawing from left to right
		{
			if(cacheEndY > cacheStartY) // Drawing from top to bottom
			{
				// 1) Standard (only section on the image)
				drawClipped(g, cacheStartX, cacheStartY, 320, 240, 0, 0);
			}
			else // Wrap arround (top and bottom section to draw)
			{
				// 2) Upper Section (draw in camera size of the top if applicable)
				drawClipped(g, cacheStartX, cacheStartY, 
					320, 240 - cacheEndY, 
					0, 0);
				// 3) Lower Section (draw in camera size of the bottom if applicable)
				drawClipped(g, cacheStartX, 0, 
					320, cacheEndY, 
					0, 240 - cacheEndY);
			}
		}
		else // Wrap arround (left and right sections to draw)
		{
			if(cacheEndY > cacheStartY) // Drawing from top to bottom
			{
				// 2) Left Section (draw in camera size of the left if applicable)
				drawClipped(g, cacheStartX, cacheStartY, 
					320 - cacheEndX, 240, 
					0, 0);
				// 3) Right Section (draw in camera size of the right if applicable)
				drawClipped(g, 0, cacheStartY, 
					cacheEndX, 240, 
					320 - cacheEndX, 0);
			}
			else // Wrap arround (corners to draw)
			{
				// 2) The Top-Left Corner
				drawClipped(g, cacheStartX, cacheStartY, 
					320 - cacheEndX, 240 - cacheEndY, 
					0, 0);
				// 3) The Bottom-Left Corner
				drawClipped(g, cacheStartX, 0, 
					320 - cacheEndX, cacheEndY, 
					0, 240 - cacheEndY);
				// 4) The Top-Right Corner
				drawClipped(g, 0, cacheStartY, 
					cacheEndX, 240 - cacheEndY, 
					320 - cacheEndX, 0);
				// 5) The Bottom-Right Corner
				drawClipped(g, 0, 0, 
					cacheEndX, cacheEndY, 
					320 - cacheEndX, 240 - cacheEndY);
			}
		}
		
		TileMap tp = this;
		byte tileId;
		int bounds = 8;
		// The layer1 range is widened by 8 cells on each side so that larger objects near the edge
		// are still queued. Rows past the map end the method, and columns past the map end the
		// row.
		viewRow -= bounds;
		viewRowEnd += bounds;
		viewCol -= bounds;
		viewColEnd += bounds;
		for (int row = viewRow; row < viewRowEnd; ++row) {
			if (row < 0) continue;
			if (row >= tp.mapHeight) return;

			int index = row * tp.mapWidth;
			for (int col = viewCol; col < viewColEnd; ++col) {
				if (col < 0) continue;
				if (col >= tp.mapWidth) break;

				// Negative layer1 bytes mean there is nothing to draw. Non-negative values are
				// animation ids passed to drawTiles.
				if ((tileId = tp.layer1[index + col]) >= 0) 
				{
					RenderQueue.enqueue(tileId, RenderQueue.TYPE_TILE, (short)(col * Assets.tileMap.tileWidth), (short)(row * Assets.tileMap.tileHeight), (short)1);
				}
			}
		}
	}

	public static final void releaseBuffer() {
		bufferGraphics = null;
		bufferImage = null;
	}

	public final void updateView(int gx, int gy, boolean init) {
		final int startCol = gx/this.tileWidth;
		// The column count is rounded up. For example, 320 with 16-pixel tiles gives 20 columns,
		// and 320 with 12-pixel tiles gives 27.
		final int endCol = startCol + (320 + this.tileWidth - 1)/this.tileWidth;
		final int startRow = gy/this.tileHeight;
		final int endRow = startRow + 240/this.tileHeight + 1;
		
		// Initialize Draw
		if (init) {
			drawRegion(startCol, startRow, endCol, endRow);
			cachedCol = startCol;
			cachedRow = startRow;
			cachedColEnd = endCol;
			cachedRowEnd = endRow;
		}
		
		//Determine if the cache needs to switch to a neighboring tile
		if (cachedCol != startCol || cachedColEnd != endCol) {
			// Draw the adjacent column
			int tempStart, tempEnd;
			// After a scroll, only the strip of columns the cache does not yet hold is drawn.
			if (cachedCol < startCol) {
				tempStart = cachedColEnd + 1;
				tempEnd = endCol;
			}
			else {
				tempStart = startCol;
				tempEnd = cachedCol - 1;
			}
			drawRegion(tempStart, startRow, tempEnd, endRow);
			cachedCol = startCol;
			cachedColEnd = endCol;
		}
		if (cachedRow != startRow || cachedRowEnd != endRow) {
			// Draw the adjacent row
			int tempStart, tempEnd;
			if (cachedRow < startRow) {
				tempStart = cachedRowEnd + 1;
				tempEnd = endRow;
			} else {
				tempStart = startRow;
				tempEnd = cachedRow - 1;
			}
			drawRegion(startCol, tempStart, endCol, tempEnd);
			cachedRow = startRow;
			cachedRowEnd = endRow;
		}
	}

	// Copy the tiles into a buffered image for quicker drawing
	// TODO: Tile map needs to be rewritten.
	private void drawRegion(int sx, int sy, int ex, int ey) {
		// Bounds check
		if (sx < 0) sx = 0;
		if (sy < 0) sy = 0;
		if (ex >= mapWidth) ex = mapWidth - 1;
		if (ey >= mapHeight) ey = mapHeight - 1;

		int tileId;
		int pal;
		// Drawing positions wrap modulo the buffer size, so each cell always has the same place in
		// the ring buffer.
		int posX, posY = (sy * this.tileHeight) % bufferH;
		for (int row = sy; row <= ey; ++row) {
			posX = (sx * tileWidth) % bufferW;
			for (int col = sx; col <= ex; ++col) {
				// Draw the tile
				if ((tileId = tileIds[mapWidth * row + col] & 0xFF) >= 0) {
					try {
						int j, id, k;

						// objectData2 holds a pair per tile id: the objectData1 pair index and a
						// palette. objectData1 holds a sprite index and a frame index.
						j = (objectData2[tileId << 1] & 0xFF) << 1;
						pal = objectData2[(tileId << 1) + 1] & 0xFF;
						id = objectData1[j++] & 0xFF;
						k = objectData1[j] & 0xFF;
						
						// Draw into the buffer
						tiles[id].draw(bufferGraphics, k, posX, posY, Graphics.LEFT|Graphics.TOP, pal);
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}

				if ((posX += tileWidth)>= bufferW) posX -= bufferW;
			}
			if ((posY += this.tileHeight)>= bufferH) posY -= bufferH;
		}
	}
	
	private static final void drawClipped(Graphics graph, int dstX, int dstY, int w, int h, int refX, int refY)
	{
		// Only the target rectangle is drawn. The image is offset so that buffer pixel (dstX,
		// dstY) lands at (refX, refY), and the full-screen clip is put back afterwards.
		graph.setClip(refX, refY, w, h);
		graph.drawImage(bufferImage, refX - dstX, refY - dstY, Graphics.LEFT|Graphics.TOP);
		graph.setClip(0, 0, 320, 240);
	}

	public TileMap() 
	{
		super();
	}

	public final int getPixelWidth() 
	{
		return pixelWidth;
	}

	public final int getPixelHeight() 
	{
		return pixelHeight;
	}

	public final int getTileWidth() 
	{
		return this.tileWidth;
	}

	public final int getTileHeight() 
	{
		return this.tileHeight;
	}
}
