/*
 * Builds LCDUI images by assembling a complete indexed-colour PNG in memory from raw palette and
 * pixel data. buildImage writes the signature and IHDR, PLTE, an optional tRNS, an IDAT holding
 * one stored deflate block, and the trailer into pngBuffer, advancing writePos through writeInt
 * and direct stores and checksumming each chunk with crc32, whose table the static initializer
 * fills. pngBuffer, writePos and chunkStart are shared statics, so one buildImage call must finish
 * before the next begins. readResource loads the raw data that callers pass in.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class PngBuilder {
   public static int[] crcTable = new int[256];

   // PNG signature and an IHDR chunk for an 8-bit indexed image; width and height are patched in
   public static byte[] pngHeader = new byte[] { -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0, 0, 8, 3, 0, 0, 0 };
   // empty IEND chunk with its CRC
   public static byte[] pngTrailer = new byte[] { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };

   public static int pngLength;

   public static int writePos;
   public static int chunkStart;
   public static byte[] pngBuffer;

   public static final Image buildImage(int frameWidth, int frameHeight, int paletteSize, byte[] pixels, byte[] palette, int transparentIndex, int orientation, int frame, int paletteOffset) {
      // start of the requested frame inside the pixel data
      int frameStart = frameWidth * frameHeight * frame;
      int width = frameWidth;
      int height = frameHeight;
      if(orientation % 2 == 1) {
         int swap = width;
         width = height;
         height = swap;
      }

      // Exact output size: 33 bytes of signature, IHDR and its CRC, 12 plus the palette for PLTE,
      // 23 plus the rows for IDAT and 12 for the trailer. Example: an 11 by 12 frame with 20
      // entries gives 60 + 144 + 80 = 284 bytes, 297 with the tRNS chunk for index 0.
      pngLength = paletteSize * 3 + (width + 1) * height + 80;
      if(transparentIndex > -1) {
         // A tRNS chunk adds 12 bytes of length, type and CRC plus transparentIndex + 1 alpha
         // entries.
         pngLength += 13 + transparentIndex;
      }

      pngBuffer = new byte[pngLength];

      for(int i = 0; i < pngHeader.length; ++i) {
         pngBuffer[i] = pngHeader[i];
      }

      // Only the low byte of each dimension is stored, so both must stay below 256; odd
      // orientations have already swapped them for a quarter turn.
      pngBuffer[19] = (byte) width;
      pngBuffer[23] = (byte) height;
      writePos = 29;
      // The IHDR CRC covers its type and 13 data bytes, starting at offset 12; every chunk CRC
      // skips the length field, which is why chunkStart marks the type.
      writeInt(crc32(pngBuffer, 12, 17));
      // PLTE chunk
      writeInt(paletteSize * 3);
      chunkStart = writePos;
      writeInt(1347179589L);

      for(int i = 0; i < paletteSize * 3; ++i) {
         // paletteOffset selects a starting palette entry, so one palette table can hold several
         // palettes.
         pngBuffer[writePos++] = palette[i + paletteOffset * 3];
      }

      writeInt(crc32(pngBuffer, chunkStart, writePos - chunkStart));
      if(transparentIndex > -1) {
         // tRNS chunk: the entries below transparentIndex are opaque, that entry is transparent
         writeInt(transparentIndex + 1);
         chunkStart = writePos;
         writeInt(1951551059L);

         for(int i = 0; i < transparentIndex; ++i) {
            pngBuffer[writePos++] = -1;
         }

         pngBuffer[writePos++] = 0;
         writeInt(crc32(pngBuffer, chunkStart, writePos - chunkStart));
      }

      // IDAT chunk holding the rows as a single stored (uncompressed) deflate block
      int dataLength = (width + 1) * height;
      // The 11 extra bytes are the two stream header bytes, the block header byte, four length
      // bytes and the four-byte Adler-32.
      writeInt(dataLength + 11);
      chunkStart = writePos;
      writeInt(1229209940L);
      pngBuffer[writePos++] = 120;
      pngBuffer[writePos++] = -38;
      // 1 marks a final stored block; its length follows little-endian, then the one's complement
      // of that length, each byte complementing the one written two places back.
      pngBuffer[writePos++] = 1;
      pngBuffer[writePos++] = (byte)(dataLength & 255);
      pngBuffer[writePos++] = (byte)(dataLength >>> 8 & 255);
      pngBuffer[writePos] = (byte)(~pngBuffer[writePos - 2]);
      ++writePos;
      pngBuffer[writePos] = (byte)(~pngBuffer[writePos - 2]);
      ++writePos;
      int dataStart = writePos;
      int base;
      int src;
      // each row starts with filter type 0, pixels are copied in the order given by the orientation
      switch(orientation) {
      case 0:
         src = frameStart;

         for(int row = 0; row < height; ++row) {
            pngBuffer[writePos++] = 0;

            for(int col = 0; col < width; ++col) {
               pngBuffer[writePos++] = pixels[src++];
            }
         }
         break;
      case 1:
         // Row 0 starts at the first pixel of the last source row and steps up one source row per
         // column, so each output row is a source column read bottom to top.
         base = (width - 1) * height + frameStart;

         for(int row = 0; row < height; ++row) {
            src = base + row;
            pngBuffer[writePos++] = 0;

            for(int col = 0; col < width; ++col) {
               pngBuffer[writePos++] = pixels[src];
               src -= height;
            }
         }
         break;
      case 2:
         for(int row = 0; row < height; ++row) {
            src = (height - row) * width - 1 + frameStart;
            pngBuffer[writePos++] = 0;

            for(int col = 0; col < width; ++col) {
               pngBuffer[writePos++] = pixels[src--];
            }
         }
         break;
      case 3:
         base = height + frameStart - 1;

         for(int row = 0; row < height; ++row) {
            src = base - row;
            pngBuffer[writePos++] = 0;

            for(int col = 0; col < width; ++col) {
               pngBuffer[writePos++] = pixels[src];
               src += height;
            }
         }
         break;
      case 4:
         for(int row = 0; row < height; ++row) {
            src = (row + 1) * width - 1 + frameStart;
            pngBuffer[writePos++] = 0;

            for(int col = 0; col < width; ++col) {
               pngBuffer[writePos++] = pixels[src--];
            }
         }
         break;
      case 5:
         base = width * height - 1 + frameStart;

         for(int row = 0; row < height; ++row) {
            src = base - row;
            pngBuffer[writePos++] = 0;

            for(int col = 0; col < width; ++col) {
               pngBuffer[writePos++] = pixels[src];
               src -= height;
            }
         }
         break;
      case 6:
         for(int row = 0; row < height; ++row) {
            src = (height - row - 1) * width + frameStart;
            pngBuffer[writePos++] = 0;

            for(int col = 0; col < width; ++col) {
               pngBuffer[writePos++] = pixels[src++];
            }
         }
         break;
      case 7:
         base = frameStart;

         for(int row = 0; row < height; ++row) {
            src = base + row;
            pngBuffer[writePos++] = 0;

            for(int col = 0; col < width; ++col) {
               pngBuffer[writePos++] = pixels[src];
               src += height;
            }
         }
         break;
      default:
         break;
      }

      // Adler-32 checksum of the raw image data
      int sum1 = 1;
      int sum2 = 0;

      // sum1 is 1 plus the byte sum and sum2 the sum of the sum1 values, both modulo 65521, taken
      // over the filter bytes and pixels only.
      for(int i = 0; i < dataLength; ++i) {
         sum2 += (sum1 += pngBuffer[dataStart + i] & 255) % 65521;
         sum1 %= 65521;
         sum2 %= 65521;
      }

      // The Adler-32 is written before the IDAT CRC is computed, so that CRC covers it.
      writeInt(sum2 << 16 | sum1);
      writeInt(crc32(pngBuffer, chunkStart, writePos - chunkStart));

      for(int i = 0; i < pngTrailer.length; ++i) {
         pngBuffer[writePos++] = pngTrailer[i];
      }

      Image image = Image.createImage(pngBuffer, 0, writePos);
      pngBuffer = null;
      return image;
   }

   /**
    * Stores the low 32 bits of l big-endian and advances writePos by four, the byte order PNG uses
    * for lengths, types and checksums.
    */
   public static final void writeInt(long l) {
      pngBuffer[writePos++] = (byte)(l >>> 24 & 255L);
      pngBuffer[writePos++] = (byte)(l >>> 16 & 255L);
      pngBuffer[writePos++] = (byte)(l >>> 8 & 255L);
      pngBuffer[writePos++] = (byte)(l & 255L);
   }

   /**
    * The register starts all ones, takes the low byte first through the table, is inverted at the
    * end, and widens to an unsigned long so writeInt gets all 32 bits.
    */
   public static final long crc32(byte[] data, int pos, int length) {
      int crc = -1;

      while(--length >= 0) {
         crc = crcTable[(crc ^ data[pos++]) & 255] ^ crc >>> 8;
      }

      return ~crc & 0xffffffffL;
   }

   /**
    * The first stream only counts bytes and the second fills an array of exactly that size; an
    * IOException gives null.
    */
   public static final byte[] readResource(String name) {
      InputStream is = null;
      try {
         is = name.getClass().getResourceAsStream(name);
         int t = 0;
         while (is.read() != -1)
            t++;
         is.close();
         is = name.getClass().getResourceAsStream(name);
         byte[] result = new byte[t];
         // A single read may return fewer bytes than asked for, so read until the array is full.
         new DataInputStream(is).readFully(result);
         return result;
      } catch (IOException err) {
         return null;
      } finally {
         try {
            if (is != null) {
               is.close();
            }
         } catch (IOException err) {
         }
      }
   }

   // CRC-32 lookup table
   static {
      // Each entry is the CRC of one byte value after eight shift-and-xor steps, in the reflected
      // form crc32 consumes.
      for(int n = 0; n < 256; ++n) {
         int crc = n;
         int bit = 8;

         while(--bit >= 0) {
            if((crc & 1) != 0) {
               crc = -306674912 ^ crc >>> 1;
            } else {
               crc >>>= 1;
            }
         }

         crcTable[n] = crc;
      }

   }
}
