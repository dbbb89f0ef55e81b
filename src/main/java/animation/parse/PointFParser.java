package animation.parse;

import android.graphics.PointF;

import com.airbnb.lottie.parser.moshi.JsonReader$Token;

public final class PointFParser implements ValueParser {
  public static final PointFParser INSTANCE = new PointFParser();

  @Override
  public final Object parse(
      com.airbnb.lottie.parser.moshi.b_2 reader,
      float scale) {
    // Arrays and objects are handed to PointParsers. Only a bare number token is read inline.
    JsonReader$Token token = reader.c0();
    switch (token) {
      case BEGIN_ARRAY:
        return PointParsers.parse(reader, scale);
      case BEGIN_OBJECT:
        return PointParsers.parse(reader, scale);
      case NUMBER:
        // Both coordinates get the same scale factor.
        float x = (float) reader.X() * scale;
        float y = (float) reader.X() * scale;
        // Trailing entries after the two coordinates are skipped so the reader ends past this
        // value.
        while (reader.V()) {
          reader.g0();
        }
        return new PointF(x, y);
      default:
        throw new IllegalArgumentException("Cannot convert json to point. Next token is " + token);
    }
  }

}
