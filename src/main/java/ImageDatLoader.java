/**
 * Loads images on demand from packed resources, spreading the work over repeated calls. open reads
 * the index resource for the image count, the format flags and, when flag bit 0 is set, a table of
 * data offsets. requestImage marks wanted images in a bit set, and update is then called until it
 * returns true, each call decoding roughly pendingCount divided by batchSize images. Depending on
 * flag bit 0, images are either rebuilt as palette PNG byte streams for ChunkLoader.createImage,
 * or expanded to 32-bit pixel arrays for ChunkLoader.createRgbImage. Palettes and readers live for
 * one pass and are dropped once all pending images are handled, while decoded images stay in
 * images until reset.
 */
public final class ImageDatLoader {
    /**
     * Indexed like the bits of requestedBits. An entry stays set after its pass, so a later
     * request for it is counted without decoding it again.
     */
    protected PaintableImage[] images;
    private String indexName;
    private String paletteName;
    private String dataName;
    /**
     * One bit per image: image index i lives in bit i & 7 of byte i >> 3. A set bit means the
     * image is requested and not yet handled in the current pass.
     */
    private byte[] requestedBits;
    /**
     * Distinct requests since the last finished pass; the pass ends when loadedCount reaches this
     * count.
     */
    private int pendingCount;
    private int loadedCount;
    /**
     * Number of update calls a pass is split over. It divides in both decoders, so 0 sends every
     * decode call into its catch.
     */
    private int batchSize = 1;
    /**
     * Last image whose record was read in this pass, or -1. The value -1 also makes the decoders
     * load their palettes and open their files.
     */
    private int currentIndex = -1;
    private int imageCount;
    private DataStream datReader;
    /**
     * In decodeSimple each colour index selects four consecutive bytes of an entry.
     */
    private byte[][] palettes;
    private byte[][] alphas;
    private byte[] buffer;
    /**
     * Kept across passes; only a decodeWithAlpha pass that finds it at 0 measures it.
     */
    private int bufferSize;
    private static final byte[] pngSignature = {-119, 80, 78, 71, 13, 10, 26, 10};
    /**
     * Number of the data file currently open in decodeSimple, or -1 when none is open.
     */
    private int currentDatId = -1;
    /**
     * Start of each image's data. Consecutive differences give lengths, and in decodeSimple the
     * bits above bit 20 also name the file.
     */
    private int[] offsets;
    /**
     * Read from the index by open; bit 0 selects decodeSimple in update.
     */
    private int flags;
    private DataStream indexReader;
    /**
     * Only decodeSimple reads this, and only the value 1 changes the pixels.
     */
    private int mode;
    /**
     * This loader's own, read at the start of each pass and dropped at its end. Each row holds 11
     * bytes: width (0-1), height (2-3), bit depth (4), IHDR CRC (5-8) and palette id (9-10).
     */
    private byte[][] indexEntries;

    public final void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * The names are resource names without the leading '/', which each open call adds.
     */
    public ImageDatLoader(String indexName, String paletteName, String dataName) {
        this.indexName = indexName;
        this.paletteName = paletteName;
        this.dataName = dataName;
        this.mode = 0;
    }

    /**
     * Must run before requestImage or update, because it sizes images and requestedBits. A failure
     * is only printed, leaving those arrays as they were.
     */
    public final void open() {
        try {
            this.indexReader = ChunkLoader.open("/" + this.indexName);
            this.flags = this.indexReader.readInt();
            this.imageCount = this.indexReader.readShort();
            this.images = new PaintableImage[this.imageCount];
            // Rounds up to whole bytes: 10 images need (10 + 7) >> 3 = 2 bytes.
            this.requestedBits = new byte[this.imageCount + 7 >> 3];
            if ((this.flags & 1) != 0) {
                this.offsets = new int[this.imageCount + 1];

                for(int i = 0; i < this.offsets.length; ++i) {
                    this.offsets[i] = this.indexReader.readInt();
                }
            }

            this.indexReader.close();
            this.indexReader = null;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * A repeat request for an image already marked in this pass is ignored, so pendingCount counts
     * distinct images. index must lie between 0 and imageCount - 1.
     */
    public final void requestImage(int index) {
        int byteIndex = index >> 3;
        int bit = index & 7;
        if ((this.requestedBits[byteIndex] >> bit & 1) == 0) {
            this.requestedBits[byteIndex] = (byte)(this.requestedBits[byteIndex] | 1 << bit);
            ++this.pendingCount;
        }

    }

    /**
     * Drops every decoded image, request and counter. Because currentIndex becomes -1, the next
     * update starts a new pass and loads its palettes again.
     */
    public final void reset() {
        int i;
        for(i = this.images.length - 1; i >= 0; --i) {
            this.images[i] = null;
        }

        for(i = this.requestedBits.length - 1; i >= 0; --i) {
            this.requestedBits[i] = 0;
        }

        this.currentDatId = -1;
        this.currentIndex = -1;
        this.loadedCount = 0;
        this.pendingCount = 0;
    }

    public final void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    public final boolean update() {
        // With nothing pending this returns true at once. Flag bit 0 selects decodeSimple, whose
        // offsets were read in open; otherwise decodeWithAlpha reads them from the data file.
        if (this.loadedCount >= this.pendingCount) {
            return true;
        } else {
            return (this.flags & 1) == 0 ? this.decodeWithAlpha() : this.decodeSimple();
        }
    }

    /**
     * Returns true only on the call that finishes the pass. An exception is printed and yields
     * false, with the pass state left where it stopped.
     */
    private boolean decodeWithAlpha() {
        boolean done = false;

        try {
            // First call of a pass. It loads every palette and alpha table, the index rows and the
            // data offset table, and leaves the data stream just past that table, the position
            // treated as offsets[0].
            if (this.currentIndex == -1) {
                DataStream paletteReader = ChunkLoader.open("/" + this.paletteName);
                short paletteCount = paletteReader.readShort();
                this.palettes = new byte[paletteCount][];
                this.alphas = new byte[paletteCount][];

                for(int i = 0; i < paletteCount; ++i) {
                    this.palettes[i] = new byte[paletteReader.readShort()];
                    paletteReader.readFully(this.palettes[i]);
                    short alphaLength;
                    // A length of 0 or less leaves alphas[i] null, so no tRNS chunk is written for
                    // that palette.
                    if ((alphaLength = paletteReader.readShort()) > 0) {
                        this.alphas[i] = new byte[alphaLength];
                        paletteReader.readFully(this.alphas[i]);
                    }
                }

                paletteReader.close();
                System.gc();
                Thread.sleep(50L);
                this.indexReader = ChunkLoader.open("/" + this.indexName);
                // Skips the 4-byte flags that open has already read.
                this.indexReader.skip(4);
                short entryCount = this.indexReader.readShort();
                indexEntries = new byte[entryCount][11];

                for(int i = 0; i < entryCount; ++i) {
                    this.indexReader.readFully(indexEntries[i]);
                }

                this.indexReader.close();
                this.indexReader = null;
                System.gc();
                this.datReader = ChunkLoader.open("/" + this.dataName);
                this.offsets = new int[this.datReader.readShort()];

                for(int i = 0; i < this.offsets.length; ++i) {
                    this.offsets[i] = this.datReader.readInt();
                }

                if (this.bufferSize == 0) {
                    // size the buffer for the largest PNG that can be assembled
                    for(int i = 0; i < entryCount; ++i) {
                        short paletteId = (short)((indexEntries[i][9] & 255) << 8 | indexEntries[i][10] & 255);
                        int dataLength = this.offsets[i + 1] - this.offsets[i];
                        // The 61 bytes cover the fixed parts written below: 8 for the signature,
                        // 25 for IHDR, 8 for the PLTE header, 8 for the IDAT header and 12 for
                        // IEND. A tRNS chunk adds its own 8-byte header. Example: a 40-byte
                        // palette, no alpha and 500 data bytes need 601 bytes.
                        int size = 61 + this.palettes[paletteId].length + dataLength + (this.alphas[paletteId] == null ? 0 : this.alphas[paletteId].length + 8);
                        if (size > this.bufferSize) {
                            this.bufferSize = size;
                        }
                    }
                }

                this.buffer = new byte[this.bufferSize];
            }

            int decoded = 0;
            // Rounded up so the pass fits in batchSize calls. Example: 10 pending images with a
            // batch size of 3 give (10 + 3 - 1) / 3 = 4 images per call.
            int perCall = (this.pendingCount + this.batchSize - 1) / this.batchSize;
            // Resumes after the last record read, so the data stream only ever moves forward
            // within a pass.
            int index = this.currentIndex + 1;

            while(true) {
                if (index >= this.imageCount) {
                    break;
                }

                int byteIndex = index >> 3;
                int bit = index & 7;
                if ((this.requestedBits[byteIndex] >> bit & 1) != 0) {
                    short width = (short)((indexEntries[index][0] & 255) << 8 | indexEntries[index][1] & 255);
                    // An image already loaded, or one of width 0, is counted as done without
                    // reading its data. Its bytes are passed over later by the offset difference.
                    if (this.images[index] != null || width == 0) {
                        this.requestedBits[byteIndex] = (byte)(this.requestedBits[byteIndex] & ~(1 << bit));
                        ++decoded;
                        ++this.loadedCount;
                        if (this.loadedCount >= this.pendingCount) {
                            done = true;
                            break;
                        }
                    } else {
                        // The stream sits at offsets[currentIndex + 1], so skipping the difference
                        // reaches this image. Example: after image 2, reaching image 5 skips
                        // offsets[5] - offsets[3] bytes.
                        if (index > this.currentIndex + 1) {
                            this.datReader.skip(this.offsets[index] - this.offsets[this.currentIndex + 1]);
                        }

                        this.currentIndex = index;
                        short height = (short)((indexEntries[index][2] & 255) << 8 | indexEntries[index][3] & 255);
                        byte bitDepth = indexEntries[index][4];
                        int headerCrc = (indexEntries[index][5] & 255) << 24 | (indexEntries[index][6] & 255) << 16 | (indexEntries[index][7] & 255) << 8 | indexEntries[index][8] & 255;
                        short paletteId = (short)((indexEntries[index][9] & 255) << 8 | indexEntries[index][10] & 255);
                        // Covers the IDAT data plus its trailing 4-byte CRC, which is why the
                        // chunk length written below is 4 less.
                        int dataLength = this.offsets[index + 1] - this.offsets[index];
                        int pos = 0;
                        System.arraycopy(pngSignature, 0, this.buffer, 0, 8);
                        // IHDR chunk
                        writeInt(this.buffer, 8, 13);
                        writeInt(this.buffer, 12, 1229472850);
                        writeInt(this.buffer, 16, width);
                        writeInt(this.buffer, 20, height);
                        this.buffer[24] = bitDepth;
                        // Colour type 3 is indexed colour; the compression, filter and interlace
                        // bytes are all 0.
                        this.buffer[25] = 3;
                        this.buffer[26] = 0;
                        this.buffer[27] = 0;
                        this.buffer[28] = 0;
                        // The IHDR CRC is taken from the index row rather than computed here.
                        writeInt(this.buffer, 29, headerCrc);
                        // PLTE chunk; the stored palette already ends with its CRC
                        writeInt(this.buffer, 33, this.palettes[paletteId].length - 4);
                        writeInt(this.buffer, 37, 1347179589);
                        System.arraycopy(this.palettes[paletteId], 0, this.buffer, 41, this.palettes[paletteId].length);
                        pos = 41 + this.palettes[paletteId].length;
                        if (this.alphas[paletteId] != null) {
                            // tRNS chunk
                            writeInt(this.buffer, pos, this.alphas[paletteId].length - 4);
                            pos += 4;
                            writeInt(this.buffer, pos, 1951551059);
                            pos += 4;
                            System.arraycopy(this.alphas[paletteId], 0, this.buffer, pos, this.alphas[paletteId].length);
                            pos += this.alphas[paletteId].length;
                        }

                        // IDAT chunk read straight from the data file
                        writeInt(this.buffer, pos, dataLength - 4);
                        pos += 4;
                        writeInt(this.buffer, pos, 1229209940);
                        pos += 4;
                        this.datReader.read(this.buffer, pos, dataLength);
                        pos += dataLength;
                        // IEND chunk
                        writeInt(this.buffer, pos, 0);
                        pos += 4;
                        writeInt(this.buffer, pos, 1229278788);
                        pos += 4;
                        writeInt(this.buffer, pos, -1371381630);
                        pos += 4;
                        // Only the first pos bytes are valid, since buffer is reused for every
                        // image.
                        this.images[index] = ChunkLoader.createImage(this.buffer, 0, pos);
                        this.requestedBits[byteIndex] = (byte)(this.requestedBits[byteIndex] & ~(1 << bit));
                        ++decoded;
                        ++this.loadedCount;
                        if (this.loadedCount >= this.pendingCount) {
                            done = true;
                            break;
                        }

                        // Ends the call once its share is decoded, keeping currentIndex so the
                        // next call carries on from here.
                        if (decoded >= perCall) {
                            break;
                        }
                    }
                }

                ++index;
            }

            // The end was reached with images still pending, requested below currentIndex after
            // the pass had passed them: the next call starts the pass over from the first image.
            if (index >= this.imageCount) {
                this.datReader.close();
                this.currentIndex = -1;
            }

            // Ends the pass by releasing the per-pass data and resetting the counters; images keep
            // their results, and bufferSize is kept for later passes.
            if (done) {
                indexEntries = null;
                this.datReader.close();
                this.datReader = null;
                this.buffer = null;
                this.palettes = null;
                this.alphas = null;
                this.offsets = null;
                this.currentIndex = -1;
                this.loadedCount = 0;
                this.pendingCount = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        System.gc();
        return done;
    }

    /**
     * Decodes each requested image from its own record: width, height and palette id as shorts,
     * then one palette index byte per pixel. Records are spread over files named dataName followed
     * by a number. Returns true only on the call that finishes the pass.
     */
    private boolean decodeSimple() {
        boolean done = false;

        try {
            if (this.currentIndex == -1) {
                DataStream paletteReader = ChunkLoader.open("/" + this.paletteName);
                short paletteCount;
                // Palettes here have no alpha tables; each entry is read in full as one byte
                // array.
                this.palettes = new byte[paletteCount = paletteReader.readShort()][];

                for(int i = 0; i < paletteCount; ++i) {
                    this.palettes[i] = new byte[paletteReader.readShort()];
                    paletteReader.readFully(this.palettes[i]);
                }

                paletteReader.close();
            }

            int decoded = 0;
            int perCall = (this.pendingCount + this.batchSize - 1) / this.batchSize;
            int index = this.currentIndex + 1;

            while(true) {
                if (index >= this.imageCount) {
                    break;
                }

                int byteIndex = index >> 3;
                int bit = index & 7;
                if ((this.requestedBits[byteIndex] >> bit & 1) != 0) {
                    if (this.images[index] != null) {
                        this.requestedBits[byteIndex] = (byte)(this.requestedBits[byteIndex] & ~(1 << bit));
                        ++decoded;
                        ++this.loadedCount;
                        if (this.loadedCount >= this.pendingCount) {
                            done = true;
                            break;
                        }
                    } else {
                        // the upper bits of an offset select the data file, the lower 20 bits the position in it
                        int datId = this.offsets[index] >> 20;
                        // A new file is opened and sought from its start, so the relative skip
                        // below is used only while staying in the same file.
                        if (datId != this.currentDatId) {
                            this.currentDatId = datId;
                            if (this.datReader != null) {
                                this.datReader.close();
                            }

                            this.datReader = ChunkLoader.open("/" + this.dataName + datId);
                            System.out.println("dat name:/" + this.dataName + datId + " datIN:" + this.datReader);
                            this.datReader.skip(this.offsets[index] & 1048575);
                        } else if (index > this.currentIndex + 1) {
                            // The stream sits right after the last record read, where
                            // offsets[currentIndex + 1] points, so the difference is the gap to
                            // this image.
                            this.datReader.skip(this.offsets[index] - this.offsets[this.currentIndex + 1]);
                        }

                        this.currentIndex = index;
                        short width;
                        if ((width = this.datReader.readShort()) != 0) {
                            short height = this.datReader.readShort();
                            short paletteId = this.datReader.readShort();
                            byte[] palette = this.palettes[paletteId];
                            int pixelCount;
                            // The new array starts zeroed, so the four ORs below just place the
                            // palette bytes. Example: palette bytes 0xFF, 0x10, 0x20, 0x30 give
                            // 0xFF102030.
                            int[] pixels = new int[pixelCount = width * height];

                            for(int i = 0; i < pixelCount; ++i) {
                                // Each palette index selects four bytes, hence the shift by 2:
                                // index 3 reads palette bytes 12 to 15.
                                int entry = (this.datReader.readByte() & 255) << 2;
                                pixels[i] |= (palette[entry] & 255) << 24;
                                pixels[i] |= (palette[entry + 1] & 255) << 16;
                                pixels[i] |= (palette[entry + 2] & 255) << 8;
                                pixels[i] |= palette[entry + 3] & 255;
                                if (this.mode == 1) {
                                    // mode 1 keeps alpha and puts the brightened luminance into the green channel
                                    int color = pixels[i];
                                    // Example: red 100, green 200 and blue 50 give 29 + 117 + 5 =
                                    // 151, and 151 * 15 / 10 = 226. Any sum from 171 upwards clips
                                    // to 255.
                                    int gray = (299 * (color >> 16 & 255) / 1000 + 587 * (color >> 8 & 255) / 1000 + 114 * (color & 255) / 1000) * 15 / 10;
                                    if (gray > 255) {
                                        gray = 255;
                                    }

                                    // Red and blue become 0, leaving only the top byte from the
                                    // palette and the gray value in green.
                                    pixels[i] = color & -16777216 | gray << 8;
                                }
                            }

                            this.images[index] = ChunkLoader.createRgbImage(pixels, width, height);
                            this.requestedBits[byteIndex] = (byte)(this.requestedBits[byteIndex] & ~(1 << bit));
                            ++decoded;
                            ++this.loadedCount;
                            if (this.loadedCount >= this.pendingCount) {
                                done = true;
                                break;
                            }

                            if (decoded >= perCall) {
                                break;
                            }
                        } else {
                            // An image of width 0 is counted as done, as in decodeWithAlpha.
                            this.requestedBits[byteIndex] = (byte)(this.requestedBits[byteIndex] & ~(1 << bit));
                            ++decoded;
                            ++this.loadedCount;
                            if (this.loadedCount >= this.pendingCount) {
                                done = true;
                                break;
                            }
                        }
                    }
                }

                ++index;
            }

            // As in decodeWithAlpha, images requested below currentIndex mid-pass are reached by
            // starting over, the data file reopened at the first one.
            if (index >= this.imageCount) {
                this.currentIndex = -1;
                this.currentDatId = -1;
            }

            // Resetting both counters lets new requests start a fresh pass; the offsets read by
            // open are kept.
            if (done) {
                if (this.datReader != null) {
                    this.datReader.close();
                    this.datReader = null;
                }

                this.currentDatId = -1;
                this.palettes = null;
                this.alphas = null;
                this.currentIndex = -1;
                this.loadedCount = 0;
                this.pendingCount = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        System.gc();
        return done;
    }

    /**
     * Writes value high byte first into dest[offset] to dest[offset + 3], the byte order PNG uses
     * for lengths, sizes and CRCs.
     */
    private static void writeInt(byte[] dest, int offset, int value) {
        dest[offset++] = (byte)(value >> 24);
        dest[offset++] = (byte)(value >> 16);
        dest[offset++] = (byte)(value >> 8);
        dest[offset] = (byte)value;
    }
}
