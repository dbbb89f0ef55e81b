/*
 * Parses a value by handing the reader and scale unchanged to PointParsers.parse and returning
 * whatever that call builds.
 */
package animation.parse;

public final class ScalarValueParser implements ValueParser {
  public static final ScalarValueParser INSTANCE = new ScalarValueParser();

  @Override
  public final Object parse(
      com.airbnb.lottie.parser.moshi.JsonReader reader,
      float scale) throws java.io.IOException {
    return PointParsers.parse(reader, scale);
  }
}
