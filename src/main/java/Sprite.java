/*
 * Loads a packed sprite resource into per-palette images and draws its frames, animations and
 * bitmap-font text with MIDP Graphics. load parses the binary block into cell, part, frame, record
 * and animation tables and works out which flip variants each cell needs. It then either builds a
 * PNG per cell in memory (palette chunks, a stored zlib IDAT, CRC and Adler-32) for
 * Image.createImage, or patches each palette into one stored atlas PNG. Drawing walks records to
 * frames to parts to cells, mirroring offsets and mapping flip bits through transforms. Text
 * methods treat frames as glyphs and share static scratch (textWidth, textHeight, lineStart,
 * lineEnd, lineBreaks), so text calls must not interleave.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Instances hold one sprite's tables and images; the static fields are scratch shared by every
 * instance during loading and text layout.
 */
final class Sprite {

   private static int[] transforms;
   /**
    * When true, each cell is a 4-byte source rectangle (x, y, width, height) inside one atlas
    * image per palette; when false, each cell is a 2-byte width/height entry with its own Image.
    */
   boolean wide;
   /**
    * Scratch for one cell's decoded palette indices, reused by every load; a cell's pixel count
    * must fit in its 4096 bytes.
    */
   static byte[] pixelBuffer;
   static boolean initialized;
   /**
    * When set, load reports progress to the game canvas at fixed steps; load clears it on exit, so
    * callers set it again before each load that should tick.
    */
   static boolean tickEnabled;
   static int[] spriteCount = new int[1];
   byte[] cellData;
   /**
    * Start index into partData, counted in parts, for each frame, plus a sentinel equal to the
    * part count, so start[i+1] - start[i] is frame i's part count.
    */
   short[] frameStarts;
   /**
    * Four bytes per frame: signed x and y offsets, then unsigned width and height; in text layout
    * the width is the glyph advance.
    */
   private byte[] frameRects;
   /**
    * Four bytes per part: cell index, signed x offset, signed y offset, and a flag byte whose low
    * bits flip the cell.
    */
   byte[] partData;
   /**
    * Start index into frameRecords for each animation, plus a sentinel equal to the record count.
    */
   short[] animStarts;
   /**
    * Five bytes per animation step: low byte of the frame index, duration, signed x and y origin,
    * and flags whose low four bits are flips and whose bits 6-7 are frame-index bits 8-9.
    */
   byte[] frameRecords;
   /**
    * Set to -1 by load and changed only through setPaletteIndex; the draw methods test it before
    * choosing an image index.
    */
   private int paletteIndex;
   private int paletteCount;
   /**
    * Palette slot used by the draw methods; it stays -1 until load picks one from its mask.
    */
   private int currentPalette;
   /**
    * Pixel-encoding code read from the block; it selects the unpack loop in load.
    */
   private short format;
   /**
    * Indexed [palette][cell][flip variant]; in atlas mode the cell and variant levels each hold
    * one entry.
    */
   private Image[][][] images;
   /**
    * Per cell, a bit mask of the flip variants its parts and records use, built through
    * variantBit.
    */
   private byte[] cellVariants;
   /**
    * Enables the per-cell lookup in variantBit; flagBits holds one bit per cell, eight cells per
    * char.
    */
   boolean hasFlags;
   boolean pinned;
   static boolean extended;
   /**
    * Source of the fixed PNG bytes that load copies: 4-byte chunk types at offsets 0, 4, 8 and 12,
    * five trailing header bytes at 20, the 8 bytes that open the file at 25, and the 12 bytes that
    * close it at 33.
    */
   public static byte[] pngTemplate;
   /**
    * Buffer where load assembles each PNG; every generated image must fit in its 4096 bytes.
    */
   private static byte[] pngBuffer;
   /**
    * Raw IDAT payload size, width*height plus one filter byte per row; it also counts down during
    * the Adler-32 pass.
    */
   private static int dataLength;
   /**
    * Write cursor into pngBuffer, advanced by writeInt and writeChunk.
    */
   private static int bufferPos;
   /**
    * Position of the current chunk's type field, where its CRC starts.
    */
   private static int chunkStart;
   private static int[] crcTable;
   /**
    * Per palette, the finished colour chunk and optional alpha chunk, copied after the header of
    * each cell PNG; cleared at the end of load.
    */
   private static byte[][] paletteChunks;
   private static byte[] alphas;
   /**
    * Set once any palette entry is fully transparent, and it stays set for later palettes until
    * load ends.
    */
   private static boolean hasAlpha;
   private static int chunkLength;
   /**
    * A complete PNG stored in the block; each palette is patched into it before decoding.
    */
   private byte[] atlasData;
   /**
    * paletteCount blocks, each holding paletteSize*3 colour bytes plus a 4-byte CRC, then
    * paletteSize alpha bytes plus a 4-byte CRC.
    */
   private byte[] paletteData;
   private int paletteSize;
   private char[] flagBits;
   /**
    * Results of the last measureText: the widest line and the total height, in pixels.
    */
   static int textWidth;
   private static int textHeight;
   /**
    * Extra pixels between text lines, set by resetLineSpacing or computeLineSpacing.
    */
   private int lineSpacing;
   /**
    * Character window honoured by measureText and drawText; a negative start means 0, and an end
    * of 0 or less means the string length.
    */
   private static int lineStart;
   private static int lineEnd;
   /**
    * Index of the space or newline that ends each wrapped line, then the text length; this caps
    * wrapped text at 50 entries.
    */
   private static int[] lineBreaks;


   /**
    * Starts with no palette chosen and an empty flag set, and makes sure the shared CRC table
    * exists before any PNG is built.
    */
   Sprite() {
      this.currentPalette = -1;
      this.hasFlags = false;
      this.flagBits = new char[0];
      this.lineSpacing = 0;
      initCrcTable();
   }

   /**
    * Fills the 256-entry table for the reflected CRC-32 that PNG chunks use, once per process;
    * later calls stop at the null check.
    */
   private static void initCrcTable() {
      if(crcTable == null) {
         crcTable = new int[256];

         for(int n = 0; n < 256; ++n) {
            int c = n;

            for(int k = 8; k > 0; --k) {
               if((c & 1) == 1) {
                  c = c >>> 1 ^ -306674912;
               } else {
                  c >>>= 1;
               }
            }

            crcTable[n] = c;
         }
      }

   }

   /**
    * Appends value big-endian at bufferPos, the byte order PNG uses for lengths, dimensions and
    * checksums.
    */
   private static void writeInt(int value) {
      pngBuffer[bufferPos++] = (byte)(value >>> 24);
      pngBuffer[bufferPos++] = (byte)(value >> 16);
      pngBuffer[bufferPos++] = (byte)(value >> 8);
      pngBuffer[bufferPos++] = (byte)value;
   }

   /**
    * Starts a chunk: writes its length, marks chunkStart at the type field, and copies the 4-byte
    * type from pngTemplate; the caller then writes the data and the CRC.
    */
   private static void writeChunk(int typeOffset, int length) {
      writeInt(length);
      chunkStart = bufferPos;
      System.arraycopy(pngTemplate, typeOffset, pngBuffer, bufferPos, 4);
      bufferPos += 4;
   }

   /**
    * Table-driven CRC-32 over length bytes: it starts at all ones, folds each byte through
    * crcTable, and inverts the result.
    */
   private static int crc32(byte[] data, int offset, int length, int unused) {
      int crc = -1;

      while(length-- != 0) {
         crc = crcTable[(crc ^ data[offset++]) & 255] ^ crc >>> 8;
      }

      return ~crc;
   }

   /**
    * Parses a sprite block in this order: header, cells, parts, frames, frame records, animations.
    * Then, by header flag bit 24, it reads palettes and per-cell pixels and turns them into PNG
    * images, or, by flag bit 29, it reads an atlas PNG and makes one image per palette.
    * paletteMask selects which palette slots get images, and symmetric adds the mirror partner of
    * each flip variant in use.
    */
   final void load(byte[] data, int pos, int paletteMask, boolean symmetric) {
      // Header fields are read at fixed offsets 2-7 of data, and pos is stepped alongside, so a
      // call with pos 0 leaves it at 8.
      ++pos;
      ++pos;
      ++pos;
      int flags = data[2] & 255;
      ++pos;
      flags += (data[3] & 255) << 8;
      ++pos;
      flags += (data[4] & 255) << 16;
      ++pos;
      flags += (data[5] & 255) << 24;
      ++pos;
      int lowByte = data[6] & 255;
      ++pos;
      short cellCount;
      // The cell count, little-endian like every count here; wide cells take 4 bytes each and
      // narrow ones 2, so 10 narrow cells take 20 bytes starting at offset 8.
      if((cellCount = (short)(lowByte + ((data[7] & 255) << 8))) > 0) {
         if(this.wide) {
            this.cellData = new byte[cellCount << 2];
         } else {
            this.cellData = new byte[cellCount << 1];
         }

         System.arraycopy(data, 8, this.cellData, 0, this.cellData.length);
         pos = 8 + this.cellData.length;
      }

      short partCount;
      // Each table follows its 16-bit count directly; a count of 0 leaves the table null.
      if((partCount = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8))) > 0) {
         this.partData = new byte[partCount << 2];
         System.arraycopy(data, pos, this.partData, 0, this.partData.length);
         pos += this.partData.length;
      }

      short frameDefCount;
      if((frameDefCount = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8))) > 0) {
         this.frameStarts = new short[frameDefCount + 1];

         for(int i = 0; i < frameDefCount; ++i) {
            // The first two bytes of each 4-byte frame entry are skipped; the last two give the
            // frame's first part.
            ++pos;
            ++pos;
            this.frameStarts[i] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
         }

         this.frameStarts[frameDefCount] = partCount;
         // Frame rectangles are kept only for wide or extended sprites; otherwise their 4 bytes
         // per frame are stepped over.
         if(!extended && !this.wide) {
            for(int i = 0; i < frameDefCount; ++i) {
               pos += 4;
            }
         } else {
            this.frameRects = new byte[frameDefCount << 2];

            for(int i = 0; i < frameDefCount; ++i) {
               int base = i << 2;
               this.frameRects[base] = data[pos++];
               this.frameRects[base + 1] = data[pos++];
               // The menu sprite's frame widths are stored one pixel wider, which widens each
               // glyph advance in its text layout.
               if(this == GameCanvas.menuSprite) {
                  this.frameRects[base + 2] = (byte)(data[pos++] + 1);
               } else {
                  this.frameRects[base + 2] = data[pos++];
               }

               this.frameRects[base + 3] = data[pos++];
            }
         }
      }

      short recordCount;
      if((recordCount = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8))) > 0) {
         this.frameRecords = new byte[recordCount * 5];
         System.arraycopy(data, pos, this.frameRecords, 0, this.frameRecords.length);
         pos += this.frameRecords.length;
      }

      short animCount;
      if((animCount = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8))) > 0) {
         this.animStarts = new short[animCount + 1];

         for(int i = 0; i < animCount; ++i) {
            ++pos;
            ++pos;
            this.animStarts[i] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
         }

         this.animStarts[animCount] = recordCount;
      }

      if(tickEnabled) {
         GloftMUM3.gameCanvas.advanceLoadProgress();
      }

      short flagCount;
      if(this.cellData != null) {
         // One flag byte per 2 bytes of cellData: one per cell when narrow, two per cell when
         // wide.
         flagCount = (short)(this.cellData.length >> 1);
      } else {
         flagCount = 0;
      }

      short partTotal;
      if(this.partData != null) {
         partTotal = (short)(this.partData.length >> 2);
      } else {
         partTotal = 0;
      }

      short animTotal;
      if(this.animStarts != null) {
         animTotal = (short)(this.animStarts.length - 1);
      } else {
         animTotal = 0;
      }

      // collect which flip variants each cell is used with
      byte[] cellFlags = new byte[flagCount];
      // Without animations, variants come from the parts alone, and with no parts every cell gets
      // its unflipped bit. With animations, each record's frame parts add both the part's own
      // flips and the record's flips.
      if(animTotal == 0) {
         if(partTotal == 0) {
            for(int i = 0; i < flagCount; ++i) {
               cellFlags[i] = this.variantBit(0, i);
            }
         } else {
            for(int i = 0; i < this.partData.length >> 2; ++i) {
               int base = i << 2;
               int partFlags = this.partData[base + 3] & 255;
               int cell = this.partData[base] & 255;
               // Masking with 35 keeps flip bits 0-1 and bit 5 before they are mapped to a variant
               // bit.
               cellFlags[cell] |= this.variantBit(partFlags & 35, cell);
            }
         }
      } else {
         for(int anim = 0; anim < animTotal; ++anim) {
            short start = this.animStarts[anim];

            for(int j = 0; j < this.animStarts[anim + 1] - this.animStarts[anim]; ++j) {
               int record = (j + start) * 5;
               int recordFlags = this.frameRecords[record + 4] & 255;
               // Bits 8-9 of the frame index come from record flag bits 6-7: a low byte of 5 with
               // flags 64 gives 5 | 256 = 261.
               int frameIndex = this.frameRecords[record] & 255 | (recordFlags & 192) << 2;
               int partStart = this.frameStarts[frameIndex] & 65535;

               for(int k = 0; k < this.frameStarts[frameIndex + 1] - this.frameStarts[frameIndex]; ++k) {
                  int part = partStart + k << 2;
                  int partFlags = this.partData[part + 3] & 255;
                  int cell = this.partData[part] & 255;
                  cellFlags[cell] |= this.variantBit(partFlags & 35, cell);
                  // The record's flips are recorded as their own variant, not combined with the
                  // part's flips.
                  cellFlags[cell] |= this.variantBit(recordFlags & 35, cell);
               }
            }
         }
      }

      // Pairs bits 1/2 and 4/8 so each used flip also gets its partner; bit 32 then replaces the
      // whole mask with the unflipped bit alone.
      if(symmetric) {
         for(int i = 0; i < flagCount; ++i) {
            if((cellFlags[i] & 1) != 0) {
               cellFlags[i] |= 2;
            }

            if((cellFlags[i] & 2) != 0) {
               cellFlags[i] |= 1;
            }

            if((cellFlags[i] & 4) != 0) {
               cellFlags[i] |= 8;
            }

            if((cellFlags[i] & 8) != 0) {
               cellFlags[i] |= 4;
            }

            if((cellFlags[i] & 32) != 0) {
               cellFlags[i] = 1;
            }
         }
      }

      this.cellVariants = cellFlags;
      if(tickEnabled) {
         GloftMUM3.gameCanvas.advanceLoadProgress();
      }

      // Flag bit 24 means per-cell palette images follow: two bytes are skipped, then one byte
      // gives the palette count and one the colours per palette.
      if((flags & 16777216) != 0) {
         ++pos;
         ++pos;
         this.paletteCount = data[pos++] & 255;
         paletteChunks = new byte[this.paletteCount][];
         int paletteLength = data[pos++] & 255;
         if(this.images == null) {
            this.images = new Image[this.paletteCount][][];
         }

         this.paletteIndex = -1;

         // Only palettes in paletteMask get a cell array; because the loop counts down, a
         // currentPalette still at -1 becomes the highest-numbered requested palette.
         for(int p = this.paletteCount - 1; p >= 0; --p) {
            if((paletteMask & 1 << p) != 0) {
               this.images[p] = new Image[cellCount][];
               if(this.currentPalette < 0) {
                  this.currentPalette = p;
               }
            }
         }

         // A cell gets one variant slot per bit up to its highest set bit among bits 0-4: mask 6
         // (bits 1 and 2) gives 3 slots, and an empty mask gives 0.
         for(int cell = 0; cell < cellCount; ++cell) {
            int variants;
            for(variants = 4; variants >= 0 && (this.cellVariants[cell] & 1 << variants) == 0; --variants) {
               ;
            }

            ++variants;

            for(int p = this.paletteCount - 1; p >= 0; --p) {
               if((paletteMask & 1 << p) != 0) {
                  this.images[p][cell] = new Image[variants];
               }
            }
         }

         // build the PLTE (and tRNS) chunks of every requested palette
         for(int p = 0; p < this.paletteCount; ++p) {
            if(this.images[p] == null) {
               // Palettes with no image array are skipped at 2 bytes per colour.
               pos += paletteLength << 1;
            } else if((paletteMask & 1 << p) != 0) {
               // Palette chunks are built at offset 33, just after the 8 opening bytes and the
               // 25-byte header chunk (4 length, 4 type, 13 data, 4 CRC), which is where they sit
               // in every cell PNG.
               bufferPos = 33;
               int chunkOffset = 33;
               writeChunk(4, paletteLength * 3);
               alphas = new byte[paletteLength];

               for(int c = 0; c < paletteLength; ++c) {
                  // Each colour is 16 bits, 4 per channel; a nibble times 17 spans 0-255, so 15
                  // becomes 255 and 8 becomes 136. The top nibble becomes the alpha entry.
                  short color = (short)(data[pos++] & 255 | (data[pos++] & 255) << 8);
                  pngBuffer[bufferPos++] = (byte)(((color & 3840) >>> 8) * 17);
                  pngBuffer[bufferPos++] = (byte)(((color & 240) >>> 4) * 17);
                  pngBuffer[bufferPos++] = (byte)((color & 15) * 17);
                  alphas[c] = (byte)(((color & 61440) >> 12) * 17);
                  if(alphas[c] == 0) {
                     hasAlpha = true;
                  }
               }

               // The CRC covers the chunk type and data, from chunkStart to the cursor.
               writeInt(crc32(pngBuffer, chunkStart, bufferPos - chunkStart, 0));
               // The alpha chunk is written only when some entry is fully transparent; partial
               // alpha alone does not trigger it.
               if(hasAlpha) {
                  writeChunk(8, paletteLength);
                  System.arraycopy(alphas, 0, pngBuffer, bufferPos, paletteLength);
                  bufferPos += alphas.length;
                  writeInt(crc32(pngBuffer, chunkStart, bufferPos - chunkStart, 0));
               }

               // Everything from offset 33 to the cursor (the length, type, data and CRC of each
               // chunk) is saved, so every cell of this palette reuses it.
               chunkLength = bufferPos - chunkOffset;
               paletteChunks[p] = new byte[chunkLength];
               System.arraycopy(pngBuffer, chunkOffset, paletteChunks[p], 0, chunkLength);
            } else {
               pos += paletteLength * 2;
            }
         }

         this.format = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
         if(tickEnabled) {
            GloftMUM3.gameCanvas.advanceLoadProgress();
         }

         for(int cell = 0; cell < cellCount; ++cell) {
            // pos jumps by this length after the cell, whatever the decoder read.
            short cellLength = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
            // Cell dimensions are read at 2 bytes per cell.
            int width = this.cellData[cell << 1] & 255;
            int height = this.cellData[(cell << 1) + 1] & 255;
            byte[] pixels = null;

            // Only variant 0, the unflipped image, is built in this loop; the pixels are decoded
            // once per cell, on first need.
            for(int variant = 0; variant < 1; ++variant) {
               if((1 << variant & this.cellVariants[cell]) != 0) {
                  if(pixels == null) {
                     // unpack the cell's palette indices into pixelBuffer
                     if(this.format == 512) {
                        int src = pos;
                        int dst = 0;
                        int total = width * height;
                        while(dst < total) {
                           pixelBuffer[dst++] = (byte)(data[src] >> 7 & 1);
                           pixelBuffer[dst++] = (byte)(data[src] >> 6 & 1);
                           pixelBuffer[dst++] = (byte)(data[src] >> 5 & 1);
                           pixelBuffer[dst++] = (byte)(data[src] >> 4 & 1);
                           pixelBuffer[dst++] = (byte)(data[src] >> 3 & 1);
                           pixelBuffer[dst++] = (byte)(data[src] >> 2 & 1);
                           pixelBuffer[dst++] = (byte)(data[src] >> 1 & 1);
                           pixelBuffer[dst++] = (byte)(data[src] & 1);
                           ++src;
                        }
                     } else if(this.format == 1024) {
                        int src = pos;
                        int dst = 0;
                        int total = width * height;
                        while(dst < total) {
                           pixelBuffer[dst++] = (byte)(data[src] >> 6 & 3);
                           pixelBuffer[dst++] = (byte)(data[src] >> 4 & 3);
                           pixelBuffer[dst++] = (byte)(data[src] >> 2 & 3);
                           pixelBuffer[dst++] = (byte)(data[src] & 3);
                           ++src;
                        }
                     } else if(this.format == 5632) {
                        int src = pos;
                        int dst = 0;
                        int total = width * height;
                        while(dst < total) {
                           pixelBuffer[dst++] = (byte)(data[src] >> 4 & 15);
                           pixelBuffer[dst++] = (byte)(data[src] & 15);
                           ++src;
                        }
                     } else if(this.format == 22018) {
                        for(int i = width * height - 1; i >= 0; --i) {
                           pixelBuffer[i] = data[i + pos];
                        }
                     } else if(this.format == 10225) {
                        // run-length encoded: values above 127 are a run count followed by the value
                        int src = pos;
                        // For example, bytes 131, 5 give three pixels of index 5, while a lone
                        // byte 7 gives one pixel of index 7.
                        int dst = 0;
                        int total = width * height;
                        while(dst < total) {
                           int value;
                           if((value = data[src++] & 255) > 127) {
                              byte run = data[src++];
                              value -= 128;
                              while(value-- > 0) {
                                 pixelBuffer[dst++] = run;
                              }
                           } else {
                              pixelBuffer[dst++] = (byte)value;
                           }
                        }
                     }

                     // pixels points at the shared buffer, so the edits below change this decode
                     // only.
                     pixels = pixelBuffer;
                  }

                  // With blood turned off, index 17 in the first set sprite and index 14 in the
                  // second become index 0; the scan covers all 4096 bytes of the buffer.
                  if(GameCanvas.spriteSet != null && !GameCanvas.bloodEnabled && (this == GameCanvas.spriteSet[0] || this == GameCanvas.spriteSet[1])) {
                     for(int i = 0; i < pixels.length; ++i) {
                        if(this == GameCanvas.spriteSet[0] && pixels[i] == 17) {
                           pixels[i] = 0;
                        }

                        if(this == GameCanvas.spriteSet[1] && pixels[i] == 14) {
                           pixels[i] = 0;
                        }
                     }
                  }

                  for(int p = 0; p < this.paletteCount; ++p) {
                     // Images are made only for requested palettes and cells with a non-zero size.
                     if((paletteMask & 1 << p) != 0 && width != 0 && height != 0) {
                        Image[] variantImages = this.images[p][cell];
                        Image image;
                        if(width != 0 && height != 0) {
                           // assemble a PNG: header and IHDR, palette chunks, then an uncompressed IDAT
                           System.arraycopy(paletteChunks[p], 0, pngBuffer, 33, paletteChunks[p].length);
                           int dataStart = bufferPos = 33 + paletteChunks[p].length;
                           System.arraycopy(pngTemplate, 25, pngBuffer, 0, 8);
                           bufferPos = 8;
                           // The header chunk holds 13 bytes: width, height and five bytes from
                           // the template.
                           writeChunk(0, 13);
                           writeInt(width);
                           writeInt(height);
                           System.arraycopy(pngTemplate, 20, pngBuffer, bufferPos, 5);
                           bufferPos += 5;
                           writeInt(crc32(pngBuffer, chunkStart, bufferPos - chunkStart, 0));
                           bufferPos = dataStart;
                           // Raw data is the pixels plus one filter byte per row: a 16x16 cell
                           // gives 256 + 16 = 272 bytes.
                           dataLength = width * height + height;
                           // The IDAT length adds 11 bytes: 2 zlib header bytes, 5 stored-block
                           // header bytes and the 4-byte Adler-32, so the 272-byte example becomes
                           // 283.
                           writeChunk(12, dataLength + 11);
                           // A zlib header, then one final stored deflate block whose 16-bit
                           // length and its complement follow, low byte first.
                           pngBuffer[bufferPos++] = 120;
                           pngBuffer[bufferPos++] = -38;
                           pngBuffer[bufferPos++] = 1;
                           pngBuffer[bufferPos++] = (byte)dataLength;
                           pngBuffer[bufferPos++] = (byte)(dataLength >>> 8);
                           pngBuffer[bufferPos++] = (byte)(~dataLength);
                           pngBuffer[bufferPos++] = (byte)(~dataLength >>> 8);
                           // The Adler-32 sum starts at the first filter byte.
                           int checkPos = bufferPos;
                           // Variant bits pick the row layout: 0 copies rows, 1 reverses each row
                           // (mirror), 2 writes rows bottom-up (vertical flip) and 3 does both;
                           // each row starts with filter byte 0.
                           switch(variant & 3) {
                           case 0:
                              for(int row = 0; row < height; ++row) {
                                 pngBuffer[bufferPos++] = 0;
                                 System.arraycopy(pixels, row * width, pngBuffer, bufferPos, width);
                                 bufferPos += width;
                              }
                              break;
                           case 1:
                              for(int row = 0; row < height; ++row) {
                                 int src = (row + 1) * width;
                                 pngBuffer[bufferPos++] = 0;
                                 for(int col = 0; col < width; ++col) {
                                    pngBuffer[bufferPos++] = pixels[--src];
                                 }
                              }
                              break;
                           case 2:
                              for(int row = 0; row < height; ++row) {
                                 pngBuffer[bufferPos++] = 0;
                                 System.arraycopy(pixels, (height - row - 1) * width, pngBuffer, bufferPos, width);
                                 bufferPos += width;
                              }
                              break;
                           case 3:
                              for(int row = 0; row < height; ++row) {
                                 int src = (height - row) * width;
                                 pngBuffer[bufferPos++] = 0;
                                 for(int col = 0; col < width; ++col) {
                                    pngBuffer[bufferPos++] = pixels[--src];
                                 }
                              }
                              break;
                           default:
                              break;
                           }

                           // Adler-32 of the raw image data
                           long adlerA = 1L;
                           long adlerB = 0L;
                           while(dataLength > 0) {
                              int block = dataLength < 5552 ? dataLength : 5552;
                              dataLength -= block;
                              while(block-- > 0) {
                                 adlerA += pngBuffer[checkPos++] & 255;
                                 adlerB += adlerA;
                              }

                              adlerA %= 65521L;
                              adlerB %= 65521L;
                           }

                           // Writes the Adler-32, then the IDAT CRC, then the 12 closing bytes
                           // from the template; the buffer now holds a complete PNG for
                           // createImage.
                           writeInt((int)(adlerB << 16 | adlerA));
                           writeInt(crc32(pngBuffer, chunkStart, bufferPos - chunkStart, 0));
                           System.arraycopy(pngTemplate, 33, pngBuffer, bufferPos, 12);
                           bufferPos += 12;
                           image = Image.createImage(pngBuffer, 0, bufferPos);
                        } else {
                           image = null;
                        }

                        variantImages[variant] = image;
                     }
                  }
               }
            }

            // Moves to the next cell's length field; progress ticks every 60 cells, starting at
            // cell 0.
            pos += cellLength;
            if(tickEnabled && cell % 60 == 0) {
               GloftMUM3.gameCanvas.advanceLoadProgress();
            }
         }
      }

      // Flag bit 29: the block holds one stored PNG plus palettes to patch into it; a palette size
      // byte of 0 stands for 256 colours.
      if((flags & 536870912) != 0) {
         this.paletteIndex = -1;
         int atlasLength = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
         this.atlasData = new byte[atlasLength];
         System.arraycopy(data, pos, this.atlasData, 0, atlasLength);
         int offset = pos + atlasLength;
         this.paletteCount = data[offset++] & 255;
         this.paletteSize = data[offset++] & 255;
         if(this.paletteSize == 0) {
            this.paletteSize = 256;
         }

         // Each palette block holds paletteSize*3 colour bytes plus a 4-byte CRC, then paletteSize
         // alpha bytes plus a 4-byte CRC: 256 colours give 772 + 260 = 1032 bytes.
         int blockLength = this.paletteSize * 3 + 4 + this.paletteSize + 4;
         this.paletteData = new byte[this.paletteCount * blockLength];
         System.arraycopy(data, offset, this.paletteData, 0, this.paletteCount * blockLength);

         try {
            if(this.images == null) {
               this.images = new Image[this.paletteCount][1][];
            }

            for(int p = 0; p < this.paletteCount; ++p) {
               if(this.images[p][0] == null) {
                  this.images[p][0] = new Image[1];
               }

               int colorLength = this.paletteSize * 3 + 4;
               int alphaLength = this.paletteSize + 4;
               // patch this palette's PLTE and tRNS chunks into the stored PNG
               System.arraycopy(this.paletteData, p * (colorLength + alphaLength), this.atlasData, 41, colorLength);
               System.arraycopy(this.paletteData, p * (colorLength + alphaLength) + colorLength, this.atlasData, colorLength + 41 + 8, alphaLength);
               // Every palette decodes the same buffer after patching, so the images differ only
               // in colour.
               this.images[p][0][0] = Image.createImage(this.atlasData, 0, this.atlasData.length);
            }
         } catch (Exception e) {
            // Errors are printed and loading goes on with whatever images were made.
            e.printStackTrace();
         }

         GloftMUM3.gameCanvas.advanceLoadProgress();
      }

      // Only wide sprites keep cellVariants after load.
      if(!this.wide) {
         this.cellVariants = null;
      }

      // Shared scratch is dropped and progress ticking is turned off, so the next load starts
      // fresh.
      paletteChunks = null;
      alphas = null;
      hasAlpha = false;
      tickEnabled = false;
      System.gc();
   }

   /**
    * Maps a part's or record's flip flags to one variant bit: bit 5 gives 32. When hasFlags is set
    * and the cell's flagBits bit is on, flags 1, 2 and 3 give 2, 4 and 8; otherwise 1 and 3 give 2
    * and flag 2 gives 1. Flags 0 give 1 in both cases.
    */
   private byte variantBit(int flags, int index) {
      if((flags & 32) != 0) {
         return 32;
      } else if(this.hasFlags && (this.flagBits[index / 8] & 1 << index % 8) != 0) {
         switch(flags) {
         case 1:
            return 2;
         case 2:
            return 4;
         case 3:
            return 8;
         default:
            return 1;
         }
      } else {
         switch(flags) {
         case 1:
            return 2;
         case 2:
            return 1;
         case 3:
            return 2;
         default:
            return 1;
         }
      }
   }

   /**
    * Returns the duration byte (0-255) of step frameIndex of animation animIndex.
    */
   final int getFrameDuration(int animIndex, int frameIndex) {
      return this.frameRecords[(this.animStarts[animIndex] + frameIndex) * 5 + 1] & 255;
   }

   /**
    * Fills out with the 8.8 fixed-point box of one animation step. When bit 5 of flags is set, the
    * passed origin is replaced by the record's offsets, negated unless the matching flip bit is
    * set.
    */
   final void getFrameRect(int[] out, int animIndex, int frameIndex, int offsetX, int offsetY, int flags, int originX, int originY) {
      int record = (this.animStarts[animIndex] + frameIndex) * 5;
      int frameId = (this.frameRecords[record] & 255) | (this.frameRecords[record + 4] & 192) << 2;
      if((flags & 32) != 0) {
         if((flags & 1) != 0) {
            originX = 0 + this.frameRecords[record + 2];
         } else {
            originX = 0 - this.frameRecords[record + 2];
         }

         if((flags & 2) != 0) {
            originY = 0 + this.frameRecords[record + 3];
         } else {
            originY = 0 - this.frameRecords[record + 3];
         }
      }

      // & binds tighter than ^, so only the record's low four bits are toggled into flags.
      this.getPartRect(out, frameId, offsetX, offsetY, flags ^ this.frameRecords[record + 4] & 15, originX, originY);
   }

   /**
    * Turns frame frameIndex's rectangle into left, top, right and bottom in 8.8 fixed point around
    * (offsetX, offsetY); a flipped axis mirrors the rectangle through the origin. E.g. with rectX
    * -4, width 10, no flip and origin 0, left is 4, so out[0] is offsetX - 1024 and out[2] is
    * out[0] + 2560, spanning 4 pixels left to 6 right.
    */
   final void getPartRect(int[] out, int frameIndex, int offsetX, int offsetY, int flags, int originX, int originY) {
      int base = frameIndex << 2;
      byte rectX = this.frameRects[base++];
      byte rectY = this.frameRects[base++];
      int rectWidth = this.frameRects[base++] & 255;
      int rectHeight = this.frameRects[base] & 255;
      int left;
      if((flags & 1) != 0) {
         left = originX + (rectX + rectWidth);
      } else {
         left = originX - rectX;
      }

      int top;
      if((flags & 2) != 0) {
         top = originY + (rectY + rectHeight);
      } else {
         top = originY - rectY;
      }

      out[0] = offsetX - (left << 8);
      out[1] = offsetY - (top << 8);
      out[2] = out[0] + (rectWidth << 8);
      out[3] = out[1] + (rectHeight << 8);
   }

   /**
    * Writes x, y and then x and y plus the cell's width and height shifted into 8.8 fixed point;
    * cell is first scaled to 2 or 4 bytes per entry.
    */
   final void getBounds(int[] bounds, int cell, int x, int y) {
      cell <<= 1;
      if(this.wide) {
         cell <<= 1;
      }

      bounds[0] = x;
      bounds[1] = y;
      if(this.wide) {
         bounds[2] = x + ((this.cellData[cell + 2] & 255) << 8);
         bounds[3] = y + ((this.cellData[cell + 3] & 255) << 8);
      } else {
         bounds[2] = x + ((this.cellData[cell] & 255) << 8);
         // cell is even after the shift, so cell | 1 equals cell + 1.
         bounds[3] = y + ((this.cellData[cell | 1] & 255) << 8);
      }

   }

   /**
    * Draws step animFrame of animation animIndex at (x, y). With bit 5 of flags, the record's
    * origin is scaled by 11/16, so an offset of 16 becomes 11. Wide sprites go through drawFrame;
    * narrow ones place each part's cell image here.
    */
   final void drawPart(Graphics graphics, int animIndex, int animFrame, int x, int y, int flags, int originX, int originY) {
      int record = (this.animStarts[animIndex] + animFrame) * 5;
      int frameIndex = (this.frameRecords[record] & 255) | (this.frameRecords[record + 4] & 192) << 2;
      if((flags & 32) != 0) {
         if((flags & 1) != 0) {
            originX = 0 + (this.frameRecords[record + 2] * 11 >> 4);
         } else {
            originX = 0 - (this.frameRecords[record + 2] * 11 >> 4);
         }

         if((flags & 2) != 0) {
            originY = 0 + (this.frameRecords[record + 3] * 11 >> 4);
         } else {
            originY = 0 - (this.frameRecords[record + 3] * 11 >> 4);
         }
      }

      if(this.wide) {
         this.drawFrame(graphics, frameIndex, x - originX, y - originY, flags ^ this.frameRecords[record + 4] & 15, originX, originY);
      } else {
         int partCount = this.frameStarts[frameIndex + 1] - this.frameStarts[frameIndex];
         // The combined flips are the caller's flags XOR the record's low four bits.
         int drawFlags = flags ^ this.frameRecords[record + 4] & 15;
         int baseX = x - originX;
         int baseY = y - originY;
         graphics.getClipX();
         graphics.getClipY();
         graphics.getClipWidth();
         graphics.getClipHeight();

         for(int i = 0; i < partCount; ++i) {
            int part = this.frameStarts[frameIndex] + i << 2;
            int transformValue = this.partData[part + 3] & 255;
            int cell = this.partData[part] & 255;
            int cellOffset = cell << 1;
            int dstX;
            if((drawFlags & 1) != 0) {
               // A horizontal flip mirrors the part, so its left edge moves to baseX minus its
               // offset and the cell width.
               dstX = baseX - (this.partData[part + 1] + (this.cellData[cellOffset] & 255));
            } else {
               dstX = baseX + this.partData[part + 1];
            }

            int dstY;
            if((drawFlags & 2) != 0) {
               dstY = baseY - (this.partData[part + 2] + (this.cellData[cellOffset + 1] & 255));
            } else {
               dstY = baseY + this.partData[part + 2];
            }

            // Only flip bits 0-1 are kept here before the transforms lookup; drawFrame keeps three
            // bits.
            int transform = (drawFlags ^ transformValue & 15) & 3;
            int imageIndex = cell;
            if(this.paletteIndex >= 0) {
               imageIndex = ((char[])null)[cell];
            }

            // Each narrow cell draws variant 0 of its image in full, and drawRegion applies the
            // flip.
            graphics.drawRegion(this.images[this.currentPalette][imageIndex][0], 0, 0, this.images[this.currentPalette][imageIndex][0].getWidth(), this.images[this.currentPalette][imageIndex][0].getHeight(), transforms[transform], dstX, dstY, 0);
         }

      }
   }

   /**
    * Draws every part of frame frameIndex relative to (baseX, baseY), mirroring part offsets on
    * flipped axes. Wide sprites draw cells as atlas regions through drawImage; narrow ones draw
    * each cell's image with up to three transform bits. Text drawing calls it with glyph indices
    * as frame indices.
    */
   final void drawFrame(Graphics graphics, int frameIndex, int baseX, int baseY, int flags, int originX, int originY) {
      int partCount = this.frameStarts[frameIndex + 1] - this.frameStarts[frameIndex];
      graphics.getClipX();
      graphics.getClipY();
      graphics.getClipWidth();
      graphics.getClipHeight();

      for(int i = 0; i < partCount; ++i) {
         if(this.wide) {
            int part = this.frameStarts[frameIndex] + i << 2;
            int partFlags;
            if(this.wide) {
               // Wide parts contribute only their two flip bits.
               partFlags = this.partData[part + 3] & 3;
            } else {
               partFlags = this.partData[part + 3] & 255;
            }

            int cell = this.partData[part] & 255;
            int cellWidth;
            int cellHeight;
            if(this.wide) {
               int cellOffset = cell << 2;
               cellWidth = this.cellData[cellOffset + 2] & 255;
               cellHeight = this.cellData[cellOffset + 3] & 255;
            } else {
               int cellOffset = cell << 1;
               cellWidth = this.cellData[cellOffset] & 255;
               cellHeight = this.cellData[cellOffset + 1] & 255;
            }

            int dstX;
            if((flags & 1) != 0) {
               dstX = baseX - (this.partData[part + 1] + cellWidth);
            } else {
               dstX = baseX + this.partData[part + 1];
            }

            int dstY;
            if((flags & 2) != 0) {
               dstY = baseY - (this.partData[part + 2] + cellHeight);
            } else {
               dstY = baseY + this.partData[part + 2];
            }

            graphics.getClipX();
            graphics.getClipY();
            graphics.getClipWidth();
            graphics.getClipHeight();
            int imageIndex = cell;
            if(this.paletteIndex >= 0) {
               imageIndex = ((char[])null)[cell];
            }

            if(this.wide) {
               // drawImage receives the cell as its image index and reads the cell's atlas
               // rectangle itself.
               this.drawImage(graphics, cell, dstX, dstY, flags ^ partFlags & 15);
            } else {
               graphics.drawRegion(this.images[this.currentPalette][imageIndex][0], 0, 0, this.images[this.currentPalette][imageIndex][0].getWidth(), this.images[this.currentPalette][imageIndex][0].getHeight(), transforms[(flags ^ partFlags & 15) & 7], dstX, dstY, 0);
            }
         } else {
            int part = this.frameStarts[frameIndex] + i << 2;
            int transformValue = this.partData[part + 3] & 255;
            int cell = this.partData[part] & 255;
            int cellOffset = cell << 1;
            int dstX;
            if((flags & 1) != 0) {
               dstX = baseX - (this.partData[part + 1] + (this.cellData[cellOffset] & 255));
            } else {
               dstX = baseX + this.partData[part + 1];
            }

            int dstY;
            if((flags & 2) != 0) {
               dstY = baseY - (this.partData[part + 2] + (this.cellData[cellOffset + 1] & 255));
            } else {
               dstY = baseY + this.partData[part + 2];
            }

            int transform = (flags ^ transformValue & 15) & 7;
            int imageIndex = cell;
            if(this.paletteIndex >= 0) {
               imageIndex = ((char[])null)[cell];
            }

            graphics.drawRegion(this.images[this.currentPalette][imageIndex][0], 0, 0, this.images[this.currentPalette][imageIndex][0].getWidth(), this.images[this.currentPalette][imageIndex][0].getHeight(), transforms[transform], dstX, dstY, 0);
         }
      }
   }

   /**
    * Draws one cell at (x, y) with the transform index flags & 7. For wide sprites, the cell's
    * atlas rectangle is drawn from the palette's atlas image with the clip narrowed to the
    * destination, and the caller's clip is restored afterwards. Narrow sprites draw the cell's
    * whole image.
    */
   final void drawImage(Graphics graphics, int imageIndex, int x, int y, int flags) {
      int narrowIndex = imageIndex;
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      if(this.paletteIndex >= 0) {
         narrowIndex = ((char[])null)[imageIndex];
      }

      int transform = flags & 7;
      if(this.wide) {
         if(this.paletteIndex >= 0) {
            imageIndex = ((char[])null)[imageIndex];
         }

         int rectOffset = imageIndex << 2;
         int srcX = this.cellData[rectOffset] & 255;
         int srcY = this.cellData[rectOffset + 1] & 255;
         int width = this.cellData[rectOffset + 2] & 255;
         int height = this.cellData[rectOffset + 3] & 255;

         // intersect the current clip with the destination rectangle
         int left = graphics.getClipX();
         int top = graphics.getClipY();
         int right = left + graphics.getClipWidth();
         int bottom = top + graphics.getClipHeight();
         int endX = x + width;
         int endY = y + height;
         // On each axis, overlap narrows the clip and no overlap collapses it to zero size. E.g.
         // with a clip of 0-100 and a 20-wide cell at x 90, endX is 110, so the clip becomes
         // 90-100, 10 wide.
         if(endX >= left && x <= right) {
            if(x > left) {
               left = x;
            }

            if(endX < right) {
               right = endX;
            }
         } else {
            right = left;
         }

         if(endY >= top && y <= bottom) {
            if(y > top) {
               top = y;
            }

            if(endY < bottom) {
               bottom = endY;
            }
         } else {
            bottom = top;
         }

         graphics.setClip(left, top, right - left, bottom - top);
         // A palette index at or past paletteCount falls back to palette 0.
         if(this.currentPalette >= this.paletteCount) {
            this.currentPalette = 0;
         }

         graphics.drawRegion(this.images[this.currentPalette][0][0], srcX, srcY, width, height, transforms[transform], x, y, 0);
         graphics.setClip(clipX, clipY, clipWidth, clipHeight);
      } else {
         graphics.drawRegion(this.images[this.currentPalette][narrowIndex][0], 0, 0, this.images[this.currentPalette][narrowIndex][0].getWidth(), this.images[this.currentPalette][narrowIndex][0].getHeight(), transforms[transform], x, y, 0);
      }
   }

   /**
    * Returns the atlas image for wide sprites or the cell's unflipped image, both from the current
    * palette, or null if no images were built.
    */
   final Image getImage(int cell, int unused) {
      return this.images == null?null:(this.wide?this.images[this.currentPalette][0][0]:this.images[this.currentPalette][cell][0]);
   }

   final void setPaletteIndex(int value) {
      this.paletteIndex = value;
   }

   final void setPalette(int value) {
      this.currentPalette = value;
   }

   /**
    * Clears every image reference of palette slot 1 and then the slot itself, leaving other slots
    * untouched; nothing happens if slot 1 is already empty.
    */
   final void freeSecondaryImages(int index) {
      if(this.images[1] != null) {
         for(int i = 0; i < this.images[1].length; ++i) {
            for(int j = 0; j < this.images[1][i].length; ++j) {
               this.images[1][i][j] = null;
            }

            this.images[1][i] = null;
         }

         this.images[1] = null;
      }

   }

   /**
    * Sets the gap between text lines to 3 pixels.
    */
   final void resetLineSpacing(int value) {
      this.lineSpacing = 3;
   }

   /**
    * The gap becomes half the height of cell 0: a 12-pixel cell gives 6.
    */
   final void computeLineSpacing() {
      if(this.wide) {
         this.lineSpacing = (this.cellData[3] & 255) >> 1;
      } else {
         this.lineSpacing = (this.cellData[1] & 255) >> 1;
      }

   }

   /**
    * Sets textWidth to the widest line and textHeight to cell 0's height plus, per newline,
    * lineSpacing and frame 32's height, over the lineStart/lineEnd window. Glyphs are frames:
    * frameRects[g*4+2] is glyph g's advance, so index 130 is frame 32's (space) advance and index
    * 131 its height.
    */
   final void measureText(String text) {
      textWidth = 0;
      if(this.wide) {
         textHeight = this.cellData[3] & 255;
      } else {
         textHeight = this.cellData[1] & 255;
      }

      int lineWidth = 0;
      int start = lineStart >= 0?lineStart:0;
      int end = lineEnd <= 0?text.length():lineEnd;

      for(int i = start; i < end; ++i) {
         char ch;
         if((ch = text.charAt(i)) == 32) {
            lineWidth += this.frameRects[130] & 255;
         } else if(ch == 10) {
            if(lineWidth > textWidth) {
               textWidth = lineWidth;
            }

            lineWidth = 0;
            textHeight += this.lineSpacing + (this.frameRects[131] & 255);
         } else {
            int glyph;
            if(ch < 32) {
               // Control char 1 skips its palette argument, control char 2 takes the next char as
               // a raw glyph index, and other control chars add no width.
               if(ch == 1) {
                  ++i;
                  continue;
               }

               if(ch != 2) {
                  continue;
               }

               ++i;
               glyph = text.charAt(i);
            } else if(ch >= 1040 && ch <= 1103) {
               if(ch >= 1072) {
                  glyph = ch + 256 - 1072;
               } else {
                  glyph = ch + 256 - 1040;
               }
            } else if(ch > 255) {
               if((glyph = "".indexOf(ch)) < 0) {
                  glyph = 0;
               }
            } else {
               // Latin-1 chars use their own code as the glyph index.
               glyph = ch > 255?0:ch & 255;
            }

            lineWidth += this.frameRects[(glyph << 2) + 2] & 255;
         }
      }

      if(lineWidth > textWidth) {
         textWidth = lineWidth;
      }

   }

   /**
    * Draws text from (x, y) glyph by glyph through drawFrame, measuring first only when the anchor
    * asks for right, centred, bottom or vertical-centre placement. It honours the
    * lineStart/lineEnd window and restores the current palette at the end.
    */
   final void drawText(Graphics graphics, String text, int x, int y, int anchor) {
      if((anchor & (Graphics.RIGHT | Graphics.HCENTER | Graphics.BOTTOM | Graphics.VCENTER)) != 0) {
         this.measureText(text);
         if((anchor & Graphics.RIGHT) != 0) {
            x -= textWidth;
         } else if((anchor & Graphics.HCENTER) != 0) {
            x -= textWidth >> 1;
         }

         if((anchor & Graphics.BOTTOM) != 0) {
            y -= textHeight;
         } else if((anchor & Graphics.VCENTER) != 0) {
            y -= textHeight >> 1;
         }
      }

      int cursorX = x;
      int cursorY = y;
      // The button sprite's text is drawn one pixel lower.
      if(this == GameCanvas.buttonSprite) {
         cursorY = y + 1;
      }

      int savedPalette = this.currentPalette;
      int start = lineStart >= 0?lineStart:0;
      int end = lineEnd <= 0?text.length():lineEnd;

      for(int i = start; i < end; ++i) {
         char ch;
         if((ch = text.charAt(i)) == 32) {
            cursorX += this.frameRects[130] & 255;
         } else if(ch == 10) {
            cursorX = x;
            // A newline returns to x and moves down by lineSpacing, frame 32's height and two more
            // pixels.
            cursorY += this.lineSpacing + (this.frameRects[131] & 255) + 2;
         } else {
            int glyph;
            if(ch < 32) {
               if(ch == 1) {
                  // the next character selects the palette, 255 restores the original one
                  ++i;
                  int palette;
                  if((palette = text.charAt(i) & 255) == 255) {
                     this.currentPalette = savedPalette;
                     continue;
                  }

                  // A palette number out of range is ignored and the current palette is kept.
                  if(palette < this.paletteCount) {
                     this.currentPalette = palette;
                  }
                  continue;
               }

               if(ch != 2) {
                  continue;
               }

               ++i;
               glyph = text.charAt(i);
            } else if(ch >= 1040 && ch <= 1103) {
               if(ch >= 1072) {
                  glyph = ch + 256 - 1072;
               } else {
                  glyph = ch + 256 - 1040;
               }
            } else if(ch > 255) {
               if((glyph = "".indexOf(ch)) < 0) {
                  glyph = 0;
               }
            } else {
               glyph = ch > 255?0:ch & 255;
            }

            // Each glyph is drawn unflipped at the cursor, and the cursor then moves on by the
            // glyph's width.
            this.drawFrame(graphics, glyph, cursorX, cursorY, 0, 0, 0);
            cursorX += this.frameRects[(glyph << 2) + 2] & 255;
         }
      }

      this.currentPalette = savedPalette;
   }

   /**
    * Breaks text into lines no wider than maxWidth at spaces and newlines, then draws each line
    * with drawText, one lineHeight apart, through the static window and lineBreaks. Vertical
    * alignment is applied once to the whole block and removed from align; horizontal alignment is
    * left to drawText for each line.
    */
   final void drawWrappedText(Graphics graphics, String text, int x, int y, int maxWidth, int align) {
      int lineCount = 0;
      int length = text.length();
      int segmentStart = 0;
      int lineWidth = 0;

      int i;
      for(i = 0; i < length; ++i) {
         // A word ends at each space and at the last char. Its segment runs from the previous
         // break char, so it includes the leading space, up to i, and a final '_' is left out.
         if(text.charAt(i) == 32 || i == length - 1) {
            lineStart = segmentStart;
            if(i == length - 1) {
               if(text.charAt(i) != 95) {
                  lineEnd = i + 1;
               } else {
                  lineEnd = i;
               }
            } else {
               lineEnd = i;
            }

            this.measureText(text);
            // Widths add up with one extra pixel per segment; on overflow a break is recorded at
            // the segment's leading space, and the new line starts with this segment's width.
            if((lineWidth += textWidth + 1) > maxWidth) {
               lineBreaks[lineCount++] = segmentStart;
               lineWidth = textWidth;
            }

            segmentStart = i;
         }

         // A newline forces a break, after first breaking before this segment if the segment does
         // not fit.
         if(text.charAt(i) == 10) {
            lineStart = segmentStart;
            lineEnd = i + 1;
            this.measureText(text);
            if(lineWidth + textWidth > maxWidth) {
               lineBreaks[lineCount++] = segmentStart;
            }

            lineBreaks[lineCount++] = i;
            segmentStart = i;
            lineWidth = 0;
         }
      }

      // The text length closes the last line.
      lineBreaks[lineCount++] = length;
      // The line pitch is cell 0's height plus lineSpacing, and the block height counts the last
      // line without spacing: 3 lines of 10-pixel cells with spacing 2 give 12*2 + 10 = 34.
      int lineHeight = this.wide?this.lineSpacing + (this.cellData[3] & 255):this.lineSpacing + (this.cellData[1] & 255);
      if(this.wide) {
         textHeight = lineHeight * (lineCount - 1) + (this.cellData[3] & 255);
      } else {
         textHeight = lineHeight * (lineCount - 1) + (this.cellData[1] & 255);
      }

      if((align & Graphics.BOTTOM) != 0) {
         y -= textHeight;
         align -= Graphics.BOTTOM;
      } else if((align & Graphics.VCENTER) != 0) {
         y -= textHeight >> 1;
         align -= Graphics.VCENTER;
      }

      for(i = 0; i < lineCount; ++i) {
         // Line i runs from one past the previous break char to the next break, so breaking spaces
         // and newlines are not drawn: breaks 4 and 9 give lines [0,4) and [5,9).
         lineStart = i > 0?lineBreaks[i - 1] + 1:0;
         lineEnd = lineBreaks[i];
         this.drawText(graphics, text, x, y + i * lineHeight, align);
      }

      // Resets the window so later text calls cover whole strings.
      lineStart = -1;
      lineEnd = -1;
   }

   static {
      // flip bits 0-7 as MIDP TRANS_NONE, MIRROR, MIRROR_ROT180, ROT180, ROT90, MIRROR_ROT90, MIRROR_ROT270, ROT270
      transforms = new int[]{0, 2, 1, 3, 5, 7, 4, 6};
      // These sizes bound the loader: up to 4096 indices per cell, up to 4096 bytes per generated
      // PNG, and up to 50 wrapped lines.
      pixelBuffer = new byte[4096];
      initialized = false;
      tickEnabled = false;
      pngBuffer = new byte[4096];
      bufferPos = 0;
      lineStart = -1;
      lineEnd = -1;
      lineBreaks = new int[50];
   }
}
