/*
 * Reads one merge-paths JSON object key by key against a fixed name table and builds a MergePaths
 * from it. The numeric mode code is turned into a MergePathsMode before the object is constructed.
 */
package animation.parse;

import com.airbnb.lottie.model.content.MergePaths;
import com.airbnb.lottie.model.content.MergePaths.MergePathsMode;
import com.airbnb.lottie.parser.moshi.JsonReader;

import java.io.IOException;

final class MergePathsParser {
  /**
   * Order matters here. selectName returns the position in this list, so 0 is the name, 1 the mode
   * code and 2 the hidden flag.
   */
  private static final JsonReader.Options NAMES = JsonReader.Options.of(
      "nm",
      "mm",
      "hd");

  /**
   * Builds a MergePaths from one JSON object. A missing "nm" leaves the name null, a missing
   * "mm" leaves the mode null, and a missing "hd" leaves hidden false.
   */
  static MergePaths parse(
      JsonReader reader) throws IOException {
    String name = null;
    MergePathsMode mode = null;
    boolean hidden = false;

    while (reader.hasNext()) {
      switch (reader.selectName(NAMES)) {
        case 0:
          name = reader.nextString();
          break;
        case 1:
          int modeInt = reader.nextInt();
          // Any code other than 1 to 5 keeps MERGE, so a code of 0 or 9 gives the same mode as a
          // code of 1.
          mode = MergePathsMode.MERGE;
          if (modeInt == 1) {
            mode = MergePathsMode.MERGE;
          } else if (modeInt == 2) {
            mode = MergePathsMode.ADD;
          } else if (modeInt == 3) {
            mode = MergePathsMode.SUBTRACT;
          } else if (modeInt == 4) {
            mode = MergePathsMode.INTERSECT;
          } else if (modeInt == 5) {
            mode = MergePathsMode.EXCLUDE_INTERSECTIONS;
          }
          break;
        case 2:
          hidden = reader.nextBoolean();
          break;
        default:
          // An unknown key needs both skips, first the name and then its value, so the reader ends
          // up on the next key.
          reader.skipName();
          reader.skipValue();
      }
    }

    return new MergePaths(name, mode, hidden);
  }
}
