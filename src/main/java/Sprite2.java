/**
 * Animated sprites built from tiles of shared image atlases. loadTileData fills a static table of
 * 5-byte tiles (source x, y, width, height, atlas id), so it must run after initImageTable and
 * before any load, which reads frames (5 header bytes plus 4 bytes per tile), optional tile masks,
 * sequences and overlays, then computes per-frame bounds. Copies of a template share its arrays;
 * addRef and releaseRef tally per-atlas usage through addUsage, and unloadUnused drops atlases
 * with no usage and loads those still in use. update advances the current sequence and drawFrame
 * draws the current frame's tiles, mirrored when needed.
 */
public final class Sprite2 {

	public int typeId;
	private short[] bounds;
	private short[][] sequences;
	private byte[][] frames;
	private long[][] frameMasks;
	/**
	 * -1 selects every tile; drawFrame swaps in a per-frame mask only when this differs from -1.
	 */
	private long flagMask = -1L;
	private byte[] data = null;
	public int offsetX;
	public int offsetY;
	private boolean visible = true;
	private byte maskIndex = -1;
	public byte variant;
	/**
	 * Nonzero mirrors frames of render type 2 and swaps the reported left and right edges.
	 */
	private byte flipped = 0;
	private short currentFrame = 0;
	/**
	 * sequenceIndex -1 means no sequence; sequencePos -1 means ended or reset, otherwise it
	 * indexes the next entry to read.
	 */
	private short sequenceIndex = -1;
	private short sequencePos = -1;
	private short frameTimer;
	private short loopCount;
	private byte[][] overlays;
	private byte[][] groups;
	static Sprite2[] instances;
	private static int[] refCounts;
	private static Sprite[] images;
	/**
	 * Low 7 bits hold how many variant images follow an atlas id in images.
	 */
	private static byte[] imageFlags;
	private static boolean[] imageUsed;
	private static int[] imageUsage;
	public static byte[] imageState;
	private static byte[] tileData;

	public Sprite2() {
	}

	/**
	 * Copies the template's scalar state and shares its frame, sequence, mask and overlay arrays
	 * by reference; flagMask and data keep their defaults.
	 */
	public Sprite2(int index) {
		Sprite2 src = instances[index];
		typeId = src.typeId;
		frameMasks = src.frameMasks;
		sequences = src.sequences;
		frames = src.frames;
		bounds = src.bounds;
		offsetX = src.offsetX;
		offsetY = src.offsetY;
		visible = src.visible;
		maskIndex = src.maskIndex;
		variant = src.variant;
		flipped = src.flipped;
		currentFrame = src.currentFrame;
		sequenceIndex = src.sequenceIndex;
		sequencePos = src.sequencePos;
		frameTimer = src.frameTimer;
		loopCount = src.loopCount;
		overlays = src.overlays;
		groups = src.groups;
	}

	// ===== INITIALIZATION =====

	public static void initImageTable(int count) {
		images = new Sprite[count];
		imageUsed = new boolean[count];
		imageUsage = new int[count];
		imageFlags = new byte[count];
		imageState = new byte[count];
		for (int j = 0; j < count; j++) {
			imageState[j] = 0;
		}
	}

	public static void initInstances(int count) {
		instances = new Sprite2[count];
		refCounts = new int[count];
	}

	public final void load(SafeDataInput stream) {
		stream.readShort();
		stream.readShort();
		long flags;
		// Bit 0 marks stored tile masks, bit 1 says masks are 8-byte longs rather than 4-byte
		// ints, bit 3 marks overlay data.
		boolean hasMasks = ((flags = stream.readLong()) & 1L) != 0L;
		boolean longMasks = (flags & 2L) != 0L;
		int frameCount = stream.readShort();
		frames = new byte[frameCount][];
		boolean hasOverlay;
		if (hasOverlay = (flags & 8L) != 0L) {
			overlays = new byte[frameCount][];
		}
		for (int i = 0; i < frameCount; i++) {
			short tileCount = stream.readShort();
			// 5 header bytes then 4 per tile, so 3 tiles give 17 bytes.
			byte[] frameData = new byte[5 + (tileCount << 2)];
			if (hasMasks) {
				// The mask list sits between the header and the tile records, so the frame is read
				// in two parts.
				stream.readFully(frameData, 0, 5);
				short maskCount;
				if ((maskCount = stream.readShort()) > 0) {
					if (frameMasks == null) {
						frameMasks = new long[frameCount][];
					}
					frameMasks[i] = new long[maskCount];
					for (int j = 0; j < maskCount; j++) {
						if (longMasks) {
							frameMasks[i][j] = stream.readLong();
						} else {
							frameMasks[i][j] = stream.readInt();
						}
					}
				}
				if (tileCount > 0) {
					stream.readFully(frameData, 5, frameData.length - 5);
				}
			} else {
				stream.readFully(frameData);
			}
			frames[i] = frameData;
		}

		// Read sequences
		int seqCount = stream.readShort();
		sequences = new short[seqCount][];
		for (int i = 0; i < sequences.length; i++) {
			int entryCount = stream.readShort();
			byte type = stream.readByte();
			short[] seq;
			// Entries are 2 shorts (duration, frame) for type 4 and 4 shorts (duration, dx, dy,
			// frame) otherwise; type 4 with 3 entries gives 9 shorts.
			sequences[i] = seq = new short[3 + entryCount
					* (type == 4 ? 2 : 4)];
			seq[0] = type;
			seq[1] = stream.readByte();
			seq[2] = stream.readByte();
			for (int j = 3; j < seq.length; j++) {
				seq[j] = stream.readShort();
			}
		}
		if (hasOverlay) {
			int overlayCount = stream.readShort();
			int[] overlayIds = new int[overlayCount];
			for (int i = 0; i < overlayIds.length; i++) {
				overlayIds[i] = stream.readShort();
			}

			// Read overlay data per frame
			for (int i = 0; i < overlayIds.length; i++) {
				// Low 12 bits give the frame, the top 4 bits the tile count minus one: 0x2005
				// means frame 5 with 3 tiles, 12 bytes.
				int frameIdx = overlayIds[i] & 0xFFF;
				int tileCount = (overlayIds[i] >> 12 & 0xF) + 1;
				overlays[frameIdx] = new byte[tileCount << 2];
				stream.readFully(overlays[frameIdx]);
			}

			// Calculate overlay groups
			groups = new byte[frames.length][];
			int groupIdx = 0;
			// Counts the set bits of header byte 0 above the two render-type bits; when the mask
			// runs out that frame's group gets 4 bytes per bit, so 0x1C yields 3 bits and 12
			// bytes, then the next frame starts.
			int mask = frames[groupIdx][0] >> 2;
			int bit = 0;
			for (int i = 0; i < frames.length;) {
				if ((mask & 1) != 0) {
					bit++;
				}
				if (mask > 0) {
					mask >>= 1;
				} else {
					groups[i] = new byte[bit << 2];
					stream.readFully(groups[i]);
					if (i + 1 < frames.length) {
						bit = 0;
						mask = frames[++i][0] >> 2;
					} else {
						i++;
					}
				}
			}
		}
		int count = frames.length;
		short[] result = new short[count * 4];
		int resultIndex = 0;
		for (int i = 0; i < count; i++) {
			int idx = resultIndex;
			// Bounds are the union of tile rectangles, with sizes from tileData, stored as min x,
			// min y, max x, max y per frame.
			int minX = Integer.MAX_VALUE;
			int minY = Integer.MAX_VALUE;
			int maxX = -2147483647;
			int maxY = -2147483647;
			byte[] frame = frames[i];

			for (int j = 5; j < frame.length; j += 4) {
				byte tileX = frame[j];
				byte tileY = frame[j + 1];
				// The top bit is the mirror flag, masked off to get the tile number.
				int tileIdx = (frame[j + 2] & 0x7F) << 8 | frame[j + 3]
						& 0xFF;
				tileIdx *= 5;
				int w = tileData[tileIdx + 2] & 0xFF;
				int h = tileData[tileIdx + 3] & 0xFF;
				minX = Math.min(minX, tileX);
				minY = Math.min(minY, tileY);
				maxX = Math.max(maxX, tileX + w);
				maxY = Math.max(maxY, tileY + h);
			}
			result[idx++] = (short) minX;
			result[idx++] = (short) minY;
			result[idx++] = (short) maxX;
			result[idx] = (short) maxY;
			resultIndex += 4;
		}
		bounds = result;
	}

	public static void loadTileData(SafeDataInput in) {
		// Read tile data (5 bytes per tile)
		short tileCount = in.readShort();
		tileData = new byte[tileCount * 5];
		int idx = 0;

		// Read frame groups
		short groupCount = in.readShort();
		while (groupCount > 0) {
			short count = in.readShort();
			int imgId = in.readUnsignedByte();
			// Each tile gets 4 bytes from the stream plus the group's atlas id as its fifth byte,
			// and that atlas is marked used.
			for (short j = count; j > 0; j--) {
				in.readFully(tileData, idx, 4);
				idx += 4;
				tileData[idx++] = (byte) imgId;
				imageUsed[imgId] = true;
			}
			groupCount--;
		}
	}

	// ===== REFERENCE COUNTING =====

	public static void addRef(int id) {
		// Only the 0 to 1 step counts, so repeated addRef calls add usage once and a single
		// releaseRef undoes it.
		if (refCounts[id] == 0) {
			refCounts[id]++;
			if (instances[id] != null) {
				instances[id].addUsage(1);
			}
		}
	}

	public static void releaseRef(int id) {
		if (id >= instances.length) {
			return;
		}

		if (refCounts[id] > 0) {
			refCounts[id]--;
			if (instances[id] != null) {
				instances[id].addUsage(-1);
			}
		}
	}

	private void addUsage(int delta) {
		for (int i = 0; i < frames.length; i++) {
			byte[] frame = frames[i];

			// Skips x and y, then reads the 15-bit tile number; each occurrence counts, so a tile
			// used by several frames adds several times.
			for (int j = 5; j < frame.length;) {
				j += 2;
				int tileIdx = (frame[j++] & 0x7F) << 8 | frame[j++] & 0xFF;

				// Get image index from frame data
				int imgIdx = tileData[tileIdx * 5 + 4] & 0xFF;

				// Update usage count
				imageUsage[imgIdx] += delta;
				if (imageUsage[imgIdx] < 0) {
					imageUsage[imgIdx] = 0;
				}
			}
		}
	}

	// Image index of the first tile in the first frame
	public final int getFirstImageIndex(int index) {
		// Bytes 7 and 8 are the tile number of the first tile record, so frame 0 must hold at
		// least one tile.
		byte[] frame = frames[0];
		int tileIdx = (frame[7] & 0x7F) << 8 | frame[8] & 0xFF;
		return tileData[tileIdx * 5 + 4] & 0xFF;
	}

	// ===== RENDERING AND ANIMATION =====

	public final void drawFrame(int x, int y) {
		if (!visible || currentFrame == -1) {
			return;
		}

		int drawX = x + offsetX;
		int drawY = y + offsetY;
		byte[] frame = frames[currentFrame];
		int renderType = frame[0] & 3;
		long mask;
		// Each mask bit, lowest first, decides whether the next tile is drawn; -1 keeps every bit
		// set even after shifting.
		if ((mask = flagMask) != -1L && maskIndex >= 0 && frameMasks != null
				&& frameMasks[currentFrame] != null
				&& maskIndex < frameMasks[currentFrame].length) {
			mask = frameMasks[currentFrame][maskIndex];
		}

		Renderer r = Platform.getRenderer();

		// Render tiles (frame index 5 onwards)
		for (int i = 5; i < frame.length;) {
			if ((mask & 1L) == 0L) {
				i += 4;
			} else {
				int tileX = frame[i++];
				int tileY = frame[i++];
				int tileIdx = (frame[i++] & 255) << 8 | frame[i++] & 255;
				int flip = 0;
				if (renderType == 2 && flipped != 0) {
					flip = 2;
				}
				boolean mirrored;
				// A tile's own mirror bit toggles the sprite-wide flip, so a mirrored tile in a
				// flipped frame is drawn unmirrored; transform 2 is the mirror transform.
				if (mirrored = (tileIdx & 0x8000) != 0) {
					tileIdx = tileIdx & 0x7FFF;
					flip = flip == 2 ? 0 : 2;
				}
				int imgIdx = tileIdx * 5;
				int srcX = tileData[imgIdx++] & 255;
				int srcY = tileData[imgIdx++] & 255;
				int w = tileData[imgIdx++] & 255;
				int h = tileData[imgIdx++] & 255;
				int atlasId = tileData[imgIdx] & 255;
				int ref = imageFlags[atlasId];
				// Uses images[atlasId + variant] when the atlas has more variants than variant,
				// else the base: count 3 and variant 2 give atlasId + 2.
				int offset = variant < (ref & 127) ? variant : 0;
				Sprite spr = images[atlasId + offset];
				// True exactly when the frame is flipped, reflecting the tile's x about the
				// origin: x 3 with width 10 becomes -13.
				if (flip == 2 && !mirrored || flip == 0 && mirrored) {
					tileX = -(tileX + w);
				}
				r.drawRegion(spr, srcX, srcY, w, h, flip, tileX + drawX, tileY
						+ drawY, 20);
			}
			mask >>= 1;
		}
	}

	public final void update() {
		if (sequenceIndex == -1 || sequencePos == -1) {
			return;
		}

		short[] seq;
		if ((seq = sequences[sequenceIndex]) == null) {
			return;
		}

		// Process sequence frames
		while (--frameTimer == -1) {
			if (sequencePos == seq.length) {
				// Loop handling
				if (++loopCount >= seq[1] && seq[1] > 0) {
					sequencePos = -1;
					return;
				}
				// Restart from the first entry
				sequencePos = 3;
				frameTimer = 0;
			} else {
				// Read frame duration
				frameTimer = seq[sequencePos++];
				if (seq[0] != 4) {
					// Skip the position deltas, applied below
					sequencePos += 2;
				}

				// Read frame index
				currentFrame = seq[sequencePos++];
			}
		}

		// Update position for non-type-4 sequences
		if (seq[0] != 4) {
			// dx and dy of the current entry sit 3 and 2 shorts before the next entry; they are
			// added on every update, not only when the frame changes.
			short dx = seq[sequencePos - 3];
			short dy = seq[sequencePos - 2];
			offsetX += dx;
			offsetY += dy;
		}

	}

	public final void reset() {
		sequencePos = -1;
		sequenceIndex = -1;
	}

	public final boolean isActive() {
		if (sequenceIndex >= 0 && sequencePos > 0) {
			return true;
		}
		return false;
	}

	public final int getSequenceIndex() {
		return sequenceIndex;
	}

	public final void setSequence(int seqIdx) {
		// Leaves a running sequence alone when asked for it again; restarts only a different or
		// finished one.
		if (sequenceIndex != seqIdx || sequencePos == -1) {
			startSequence(seqIdx);
		}
	}

	public final void startSequence(int seqIdx) {
		// Start first frame
		sequenceIndex = (short) seqIdx;
		sequencePos = 3;
		frameTimer = 0;
		loopCount = 0;
	}

	public final void setFrame(int seqIdx, int frameIdx) {
		short[] seq;
		// Points at the frame field of entry frameIdx: type 4 entry 2 reads seq[8], other types
		// entry 1 reads seq[10]; only currentFrame changes.
		int idx = (seq = sequences[seqIdx])[0] == 4 ? frameIdx * 2 + 1
				: frameIdx * 4 + 3;
		currentFrame = seq[idx + 3];
	}

	public final int getSequenceCount() {
		return sequences.length;
	}

	public final int getSequenceLength(int seqIdx) {
		short[] seq;
		int len = (seq = sequences[seqIdx]).length;
		if (seq[0] == 4) {
			return (len - 3) / 2;
		}
		return (len - 3) / 4;
	}

	public final int getLeft() {
		if (currentFrame >= frames.length) {
			return 0;
		}
		// Header bytes 1 to 4 are left, top, right, bottom; flipping mirrors about x 0, so left
		// becomes the negated right.
		if (flipped != 0) {
			return -frames[currentFrame][3];
		}
		return frames[currentFrame][1];
	}

	public final int getTop() {
		if (currentFrame >= frames.length) {
			return 0;
		}
		return frames[currentFrame][2];
	}

	public final int getRight() {
		if (currentFrame >= frames.length) {
			return 0;
		}
		if (flipped != 0) {
			return -frames[currentFrame][1];
		}
		return frames[currentFrame][3];
	}

	public final int getBottom() {
		if (currentFrame >= frames.length) {
			return 0;
		}
		return frames[currentFrame][4];
	}

	public static void unloadUnused() {
		int length = imageUsage.length;

		// Remove images that are used but no longer referenced
		for (int i = 0; i < length; i++) {
			// First pass frees used atlases with no users, together with the variant slots counted
			// in the low 7 bits of imageFlags.
			if (imageUsed[i] && imageUsage[i] == 0) {
				images[i] = null;
				int count = imageFlags[i] & 127;
				imageFlags[i] = 0;
				imageState[i] = 0;
				for (int j = 0; j < count; j++) {
					images[i + j] = null;
				}
			}
		}
		int loadCount = 0;

		// Reload images with usage > 0
		for (int i = 0; i < length; i++) {
			if (imageUsed[i] && imageUsage[i] > 0) {
				SafeDataInput in;
				// Resource names are /s plus the atlas id, such as /s12.
				if ((in = Platform.openResource(new StringBuffer().append("/s").append(i).toString())) != null) {
					Dialog.loadImages(in, images, imageFlags, i, imageState[i]);
					if (in != null) {
						in.close();
					}
				}
				loadCount++;
				// Calls GameScreen2.tickInit after every fourth load.
				if ((loadCount & 3) == 0) {
					GameScreen2.tickInit();
				}
			}
		}
	}
}
