/*
 * Finds an image's orientation or type by asking each ImageHeaderParser in list order and stopping
 * at the first one that gives a definite answer. Each public entry point takes a file descriptor,
 * a stream or a ByteBuffer and wraps it in an OrientationParser or TypeParser callback.
 * runOrientationParsers or runTypeParsers then call that callback once per parser. Every parser
 * reads the same source from its start. So the descriptor variants call rewindAndGet around each
 * read, and the stream variants mark the stream once and reset it after each parser.
 */
package com.bumptech.glide.load;

import com.bumptech.glide.load.ImageHeaderParser.ImageType;
import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

import unnamed.BytePool;
import unnamed.PooledBufferedInputStream;

public abstract class ImageHeaderParserUtils {

  /**
   * Each parser gets its own buffered stream opened on the descriptor that rewindAndGet returns,
   * so one parser's reads do not decide where the next one starts.
   */
  public static int getOrientationFromFileDescriptor(
      final List<ImageHeaderParser> parsers,
      final ParcelFileDescriptorRewinder rewinder,
      final BytePool byteArrayPool)
      throws IOException {
    return runOrientationParsers(
        parsers,
        new OrientationParser() {
          @SuppressWarnings("PMD.CloseResource")
          public int parseOrientation(ImageHeaderParser parser) throws IOException {
            // Declared outside the try so the finally block can close it; it stays null if opening
            // the stream throws.
            InputStream is = null;
            try {
              is =
                  new PooledBufferedInputStream(
                      new FileInputStream(rewinder.rewindAndGet().getFileDescriptor()), byteArrayPool);

              return parser.getOrientation(is, byteArrayPool);
            } finally {
              if (is != null) {
                // A failure while closing is swallowed so it cannot replace the parser's result or
                // the exception it threw.
                try {
                  is.close();
                } catch (IOException e) {
                  // Ignored.
                }
              }
              // rewindAndGet is called again after closing, so every parser's read sits between
              // two rewind calls.
              rewinder.rewindAndGet();
            }
          }
        });
  }

  public static int getOrientationFromStream(
      List<ImageHeaderParser> parsers, final InputStream is, final BytePool byteArrayPool)
      throws IOException {
    // A null stream gives -1, the same value as when no parser recognises the data.
    if (is == null) {
      return -1;
    }
    final InputStream markableIs;
    // Streams without mark support are wrapped in a PooledBufferedInputStream; streams that have
    // it are used directly.
    if (!is.markSupported()) {
      markableIs = new PooledBufferedInputStream(is, byteArrayPool);
    } else {
      markableIs = is;
    }
    // The read limit is 5 * 1024 * 1024 = 5,242,880 bytes; under the InputStream contract, a
    // parser that reads past it can make the later reset fail.
    markableIs.mark(5 * 1024 * 1024);

    return runOrientationParsers(
        parsers,
        new OrientationParser() {
          public int parseOrientation(ImageHeaderParser parser) throws IOException {
            try {
              return parser.getOrientation(markableIs, byteArrayPool);
            } finally {
              // reset runs whether the parser returns or throws, so the next parser starts again
              // at the marked position.
              markableIs.reset();
            }
          }
        });
  }

  /**
   * The first result other than -1 wins, so list order sets priority; an empty list, or every
   * parser returning -1, gives -1. An IOException from the callback ends the loop and propagates.
   */
  public static int runOrientationParsers(
      List<ImageHeaderParser> parsers, OrientationParser callback) throws IOException {
    int result;
    //noinspection ForLoopReplaceableByForEach
    for (int i = 0, size = parsers.size(); i < size; i++) {
      ImageHeaderParser parser = parsers.get(i);
      result = callback.parseOrientation(parser);
      if (result != -1) {
        return result;
      }
    }

    return -1;
  }

  public static ImageType getImageTypeFromFileDescriptor(
      final List<ImageHeaderParser> parsers,
      final ParcelFileDescriptorRewinder rewinder,
      final BytePool byteArrayPool)
      throws IOException {
    return runTypeParsers(
        parsers,
        new TypeParser() {
          @SuppressWarnings("PMD.CloseResource")
          @Override
          public ImageType parseType(ImageHeaderParser parser) throws IOException {
            InputStream is = null;
            try {
              is =
                  new PooledBufferedInputStream(
                      new FileInputStream(rewinder.rewindAndGet().getFileDescriptor()), byteArrayPool);
              // getType takes only the stream; the pool is used only to build the buffered
              // wrapper.
              return parser.getType(is);
            } finally {
              if (is != null) {
                try {
                  is.close();
                } catch (IOException e) {
                  // Ignored.
                }
              }
              rewinder.rewindAndGet();
            }
          }
        });
  }

  public static ImageType getImageTypeFromStream(
      List<ImageHeaderParser> parsers, final InputStream is, final BytePool byteArrayPool)
      throws IOException {
    if (is == null) {
      // A null stream gives UNKNOWN, the same value as when no parser recognises the data.
      return ImageType.UNKNOWN;
    }
    final InputStream markableIs;
    if (!is.markSupported()) {
      markableIs = new PooledBufferedInputStream(is, byteArrayPool);
    } else {
      markableIs = is;
    }
    // Same 5,242,880-byte mark limit as the orientation path, with reset after each parser below.
    markableIs.mark(5 * 1024 * 1024);

    return runTypeParsers(
        parsers,
        new TypeParser() {
          public ImageType parseType(ImageHeaderParser parser) throws IOException {
            try {
              return parser.getType(markableIs);
            } finally {
              markableIs.reset();
            }
          }
        });
  }

  /**
   * The same buffer object goes to each parser, and nothing in this method restores its position
   * between parsers.
   */
  public static ImageType getImageTypeFromBuffer(
      List<ImageHeaderParser> parsers, final ByteBuffer buffer) throws IOException {
    if (buffer == null) {
      return ImageType.UNKNOWN;
    }
    return runTypeParsers(
        parsers,
        new TypeParser() {
          @Override
          public ImageType parseType(ImageHeaderParser parser) throws IOException {
            return parser.getType(buffer);
          }
        });
  }

  /**
   * Returns the first type other than UNKNOWN; an empty list, or every parser returning UNKNOWN,
   * gives UNKNOWN.
   */
  public static ImageType runTypeParsers(List<ImageHeaderParser> parsers, TypeParser callback)
      throws IOException {
    ImageType result;
    //noinspection ForLoopReplaceableByForEach
    for (int i = 0, size = parsers.size(); i < size; i++) {
      ImageHeaderParser parser = parsers.get(i);
      result = callback.parseType(parser);
      if (result != ImageType.UNKNOWN) {
        return result;
      }
    }

    return ImageType.UNKNOWN;
  }

  /**
   * Applied to one parser at a time; returning -1 means "no answer" and moves on to the next
   * parser.
   */
  public interface OrientationParser {
    int parseOrientation(final ImageHeaderParser parser) throws IOException;
  }

  /**
   * Applied to one parser at a time; returning UNKNOWN moves on to the next parser.
   */
  public interface TypeParser {
    ImageType parseType(ImageHeaderParser parser) throws IOException;
  }
}
