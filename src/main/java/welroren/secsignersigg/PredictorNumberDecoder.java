package welroren.secsignersigg;

import java.io.IOException;
import java.io.InputStream;

/**
 * This decoder applies a predictor filter using the column size taken from
 * the stream header.
 *
 */
class PredictorNumberDecoder extends FilterDecoder
{
  /**
  * Constructor. The decoded value of this decoder is a Number (the columns).
  */
  PredictorNumberDecoder()
  {
    super(Number.class);

  } // PredictorNumberDecoder

  /**
  * Wraps the input stream in a predictor filter that uses the column size
  * of the stream header.
  *
  * @exception IOException if some error during decoding
  */
  @Override
  final InputStream decode
    (String                  filterName,
     InputStream             inputStream,
     long                    streamLength,
     StreamHeader            streamHeader,
     byte[]                  previousFilterOutput,
     int                     options)
    throws IOException
  {
    // Each call builds a new filter from the header's current predictor parameters.
    return new PredictorFilter(columnBytes(streamHeader)).wrap(inputStream);

  } // decode

  /**
  * Returns the column size of the stream header as an instance of Number.
  *
  * @return Number of columns of this data stream
  */
  @Override
  final Object decodeValue
    (StreamHeader streamHeader,
     InputStream  inputStream)
  {
    return columnBytes(streamHeader);
  } // decodeValue

  /**
   * Returns the columns size from the filters predictor parameters. It
   * defaults to 1.
   */
  private final int columnBytes(StreamHeader streamHeader)
  {
    int columns = 1;
    // With no predictor parameters each row is treated as one column byte wide.
    if (streamHeader.predictorParams == null) return columns;
    if (streamHeader.predictorParams.length == 0) return columns;
    // The first parameter byte is read unsigned and plus one, so 0 gives 1 and 0xFF gives 256; it
    // never yields zero.
    return (streamHeader.predictorParams[0] & 0xFF) + 1;
  } // columnBytes

} // PredictorNumberDecoder
