/*
 * Reads a 2D point from the JSON stream in any of three layouts and multiplies both coordinates by
 * the same scale. Unknown object keys are skipped, and a missing key leaves its coordinate at 0.
 */
package animation.parse;

import android.graphics.PointF;

import com.airbnb.lottie.parser.moshi.JsonReader;
import com.airbnb.lottie.parser.moshi.JsonReader.Token;

import java.io.IOException;

final class PointParsers {
  /**
   * selectName returns 0 for "x" and 1 for "y", which the switch below relies on.
   */
  private static final JsonReader.Options NAMES = JsonReader.Options.of("x", "y");

  /**
   * A point from a bare number pair (inside an array already begun), an array [x, y] or an object
   * {"x": .., "y": ..}, times scale.
   */
  static PointF parse(JsonReader reader, float scale) throws IOException {
    Token token = reader.peek();
    float x = 0f;
    float y = 0f;
    if (token == Token.BEGIN_OBJECT) {
      reader.beginObject();
      while (reader.hasNext()) {
        switch (reader.selectName(NAMES)) {
          case 0:
            x = (float) reader.nextDouble();
            break;
          case 1:
            y = (float) reader.nextDouble();
            break;
          default:
            reader.skipName();
            reader.skipValue();
        }
      }
      reader.endObject();
    } else if (token == Token.BEGIN_ARRAY || token == Token.NUMBER) {
      if (token == Token.BEGIN_ARRAY) {
        reader.beginArray();
      }
      x = (float) reader.nextDouble();
      y = (float) reader.nextDouble();
      // Values after the second, such as a third coordinate, are skipped, so [1, 2, 3] with scale
      // 2 gives (2, 4); in the bare-number case this drains the enclosing array for the caller to
      // close.
      while (reader.hasNext()) {
        reader.skipValue();
      }
      if (token == Token.BEGIN_ARRAY) {
        reader.endArray();
      }
    } else {
      throw new IllegalArgumentException("Unknown point starts with " + token);
    }
    return new PointF(x * scale, y * scale);
  }
}
