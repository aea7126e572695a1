/**
 * Reads a binary frame table from the resource at "/" + path and keeps part and sprite data only
 * for opened frames, asking the image bank for every image those frames use. The call order is
 * loadHeader, which sizes frameRefs and bounds from the frame count, then openFrame for each
 * wanted frame, then load, then computeBounds polled until it returns true. A non-null bounds slot
 * marks an opened frame, and the low 12 bits of each frameRefs entry index partData.
 */
public final class FrameSet {
	private String path;
	protected ImageDatLoader bank;
	/**
	 * Per opened frame, the shorts read for it; the low 12 bits of each index partData, and the
	 * upper 4 bits are not read here.
	 */
	protected short[][] frameRefs;
	/**
	 * Per referenced part, flat triples of image id, x and y; computeBounds shifts x right by 2
	 * before use.
	 */
	protected short[][] partData;
	private short[][] cropRects;
	private short[][] hitRects;
	/**
	 * Per frame: null when not opened, else minX, minY, maxX, maxY, with all four zero meaning not
	 * yet computed.
	 */
	protected short[][] bounds;

	public FrameSet(String path) {
		this.path = path;
		bank = new ImageDatLoader("i", "p", "d");
	}

	public FrameSet(String path, ImageDatLoader bank) {
		this.path = path;
		this.bank = bank;
	}

	public final int frameCount() {
		if (frameRefs == null) {
			return 0;
		}
		return frameRefs.length;
	}

	/**
	 * Needs loadHeader to have run, since bounds is indexed per frame; any failure is caught and
	 * printed, keeping whatever was read so far.
	 */
	public final void load() {
		try {
			DataStream stream;
			int flags = (stream = GameUtil.openStream(new StringBuffer().append("/")
					.append(this.path).toString())).readInt();
			short frameCount = stream.readShort();
			short partCount = stream.readShort();
			if (partData == null) {
				partData = new short[partCount][];
			}
			// one bit per part that is referenced by an opened frame
			byte[] bits = new byte[partCount + 7 >> 3];
			// Frames never passed to openFrame skip their count shorts, 2 bytes each, so only
			// opened frames mark parts in bits, which rounds up: 10 parts need (10 + 7) >> 3 = 2
			// bytes.
			for (int frame = 0; frame < frameCount; frame++) {
				int count = stream.readByte() & 0xff;
				if (bounds[frame] == null) {
					stream.skip(count << 1);
				} else {
					frameRefs[frame] = new short[count];
					for (int j = 0; j < count; j++) {
						frameRefs[frame][j] = stream.readShort();
						int partIndex = frameRefs[frame][j] & 0xfff;
						bits[partIndex >> 3] |= 1 << (partIndex & 7);
					}
				}
			}
			// Bit 0 of flags means each part record also holds crop and hit rectangle lists after
			// its sprites; unmarked parts skip 6 bytes per sprite and 8 bytes per rectangle.
			if ((flags & 1) != 0) {
				if (cropRects == null) {
					cropRects = new short[partCount][];
					hitRects = new short[partCount][];
				}
				for (int p = 0; p < partCount; p++) {
					if ((bits[p >> 3] >> (p & 7) & 1) == 0) {
						stream.skip((stream.readByte() & 0xff) * 6);
						stream.skip((stream.readByte() & 0xff) << 3);
						stream.skip((stream.readByte() & 0xff) << 3);
					} else {
						int spriteCount = stream.readByte() & 0xff;
						partData[p] = new short[spriteCount * 3];
						int k = 0;
						while (k < partData[p].length) {
							partData[p][k] = stream.readShort();
							bank.requestImage(partData[p][k++]);
							partData[p][k++] = stream.readShort();
							partData[p][k++] = stream.readShort();
						}
						int cropCount;
						if ((cropCount = stream.readByte() & 0xff) > 0) {
							// Four shorts per rectangle, so 2 rectangles read 8 shorts.
							cropRects[p] = new short[cropCount << 2];
							for (int q = 0; q < cropRects[p].length; q++) {
								cropRects[p][q] = stream.readShort();
							}
						}
						int hitCount;
						if ((hitCount = stream.readByte() & 0xff) > 0) {
							hitRects[p] = new short[hitCount << 2];
							for (int r = 0; r < hitRects[p].length; r++) {
								hitRects[p][r] = stream.readShort();
							}
						}
					}
				}
			} else {
				for (int p = 0; p < partCount; p++) {
					if ((bits[p >> 3] >> (p & 7) & 1) == 0) {
						stream.skip((stream.readByte() & 0xff) * 6);
					} else {
						int spriteCount = stream.readByte() & 0xff;
						partData[p] = new short[spriteCount * 3];
						int k = 0;
						while (k < partData[p].length) {
							partData[p][k] = stream.readShort();
							bank.requestImage(partData[p][k++]);
							partData[p][k++] = stream.readShort();
							partData[p][k++] = stream.readShort();
						}
					}
				}
			}
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.gc();
	}

	public final void setBatchSize(int batchSize) {
		bank.setBatchSize(batchSize);
	}

	/**
	 * Returns false until bank.update reports true. A sprite stored at x 40, y 5 with a 20 x 8
	 * image gives minX 10, minY 5, maxX 30, maxY 13.
	 */
	public final boolean computeBounds() {
		if (!bank.update()) {
			return false;
		}
		for (int frame = bounds.length - 1; frame >= 0; frame--) {
			if (bounds[frame] != null && bounds[frame][0] == 0
					&& bounds[frame][1] == 0 && bounds[frame][2] == 0
					&& bounds[frame][3] == 0) {
				int minX = Integer.MAX_VALUE;
				int minY = Integer.MAX_VALUE;
				// If none of the frame's images is loaded, the casts below store -1, -1, 1, 1,
				// which are not all zero, so the frame is not visited again.
				int maxX = -2147483647;
				int maxY = -2147483647;
				for (int r = frameRefs[frame].length - 1; r >= 0; r--) {
					int imageIndex = frameRefs[frame][r] & 0xfff;
					if (partData[imageIndex] != null) {
						short[] parts = partData[imageIndex];
						int p = 0;
						while (p < parts.length) {
							short imageId = parts[p++];
							if (bank.images[imageId] == null) {
								p += 2;
								continue;
							}
							int x;
							if ((x = parts[p++] >> 2) < minX) {
								minX = x;
							}
							short y;
							if ((y = parts[p++]) < minY) {
								minY = y;
							}
							int right;
							if ((right = x + bank.images[imageId].image.getWidth()) > maxX) {
								maxX = right;
							}
							int bottom;
							if ((bottom = y + bank.images[imageId].image.getHeight()) > maxY) {
								maxY = bottom;
							}
						}
					}
				}
				bounds[frame][0] = (short) minX;
				bounds[frame][1] = (short) minY;
				bounds[frame][2] = (short) maxX;
				bounds[frame][3] = (short) maxY;
			}
		}
		return true;
	}

	/**
	 * Allocating the bounds slot marks the frame so the next load keeps its part references.
	 */
	public final AnimatedImage openFrame(int frame, boolean loop) {
		if (bounds[frame] == null) {
			bounds[frame] = new short[4];
		}
		return new AnimatedImage(this, frame, loop);
	}

	/**
	 * Nulls every frame's bounds and refs and every part's sprites but keeps the array lengths, so
	 * frames must be reopened and loaded again; then resets the bank.
	 */
	public final void clear() {
		if (bounds == null) {
			return;
		}
		for (int frame = bounds.length - 1; frame >= 0; frame--) {
			bounds[frame] = null;
			frameRefs[frame] = null;
		}
		if (partData != null) {
			for (int frame = partData.length - 1; frame >= 0; frame--) {
				partData[frame] = null;
			}
		}
		bank.reset();
	}

	/**
	 * Opens the bank, skips the 4-byte flags and allocates fresh frameRefs and bounds, which
	 * forgets every previously opened frame.
	 */
	public final void loadHeader() {
		bank.open();
		try {
			DataStream stream;
			(stream = GameUtil.openStream(new StringBuffer().append("/")
					.append(this.path).toString())).skip(4);
			short frameCount = stream.readShort();
			frameRefs = new short[frameCount][];
			bounds = new short[frameCount][];
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.gc();
	}
}
