/*
 * Turns the next JSON value into a point scaled by the given factor, choosing a path from the type
 * of the upcoming token. Arrays and objects go to PointParsers, and a bare run of numbers is read
 * here.
 */
package animation.parse;

import android.graphics.PointF;

import com.airbnb.lottie.parser.moshi.JsonReader;
import com.airbnb.lottie.parser.moshi.JsonReader.Token;

import java.io.IOException;

public final class PointFParser implements ValueParser {
  public static final PointFParser INSTANCE = new PointFParser();

  @Override
  public final Object parse(
      JsonReader reader,
      float scale) throws IOException {
    Token token = reader.peek();
    switch (token) {
      case BEGIN_ARRAY:
        return PointParsers.parse(reader, scale);
      case BEGIN_OBJECT:
        return PointParsers.parse(reader, scale);
      case NUMBER:
        // The first two numbers become x and y, each multiplied by scale. For example, 10 and 20
        // with scale 2 give (20, 40).
        float x = (float) reader.nextDouble() * scale;
        float y = (float) reader.nextDouble() * scale;
        // Any further numbers are skipped, so the reader finishes at the end of the enclosing
        // container.
        while (reader.hasNext()) {
          reader.skipValue();
        }
        return new PointF(x, y);
      default:
        throw new IllegalArgumentException("Cannot convert json to point. Next token is " + token);
    }
  }

}
