package animation.parse;

import com.airbnb.lottie.parser.moshi.JsonReader;

import java.io.IOException;

/**
 * Reads one value from the reader, scaling lengths by scale.
 */
public interface ValueParser {
  Object parse(JsonReader reader, float scale) throws IOException;
}
