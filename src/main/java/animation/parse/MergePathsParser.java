package animation.parse;

import com.airbnb.lottie.model.content.MergePaths$MergePathsMode;

import model.MergePathsModel;

final class MergePathsParser {
  /**
   * Keys in the order their case numbers are used below; reordering this list means renumbering
   * the cases in parse.
   */
  private static final com.airbnb.lottie.parser.moshi.a_2 NAMES = com.airbnb.lottie.parser.moshi.a_2.a(
      "nm",
      "mm",
      "hd");

  /**
   * Builds a MergePathsModel from one JSON object. A missing "nm" leaves the name null, a missing
   * "mm" leaves the mode null, and a missing "hd" leaves hidden false.
   */
  static MergePathsModel parse(
      com.airbnb.lottie.parser.moshi.b_2 reader) {
    String name = null;
    MergePaths$MergePathsMode mode = null;
    boolean hidden = false;

    while (reader.V()) {
      switch (reader.e0(NAMES)) {
        case 0:
          name = reader.a0();
          break;
        case 1:
          int modeInt = reader.Y();
          // Any code other than 2 to 5, including 1 and unknown values, falls back to MERGE.
          mode = MergePaths$MergePathsMode.MERGE;
          if (modeInt == 1) {
            mode = MergePaths$MergePathsMode.MERGE;
          } else if (modeInt == 2) {
            mode = MergePaths$MergePathsMode.ADD;
          } else if (modeInt == 3) {
            mode = MergePaths$MergePathsMode.SUBTRACT;
          } else if (modeInt == 4) {
            mode = MergePaths$MergePathsMode.INTERSECT;
          } else if (modeInt == 5) {
            mode = MergePaths$MergePathsMode.EXCLUDE_INTERSECTIONS;
          }
          break;
        case 2:
          hidden = reader.W();
          break;
        default:
          reader.f0();
          reader.g0();
      }
    }

    return new MergePathsModel(name, mode, hidden);
  }
}
