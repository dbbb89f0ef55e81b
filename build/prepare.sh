#!/usr/bin/env bash
# Build step run by Maven (generate-sources): stages the sources, unpacks the AARs,
# links the resources with Debian's aapt and writes Robolectric's test config.
# Arguments: the build folder, then the packages (folders or files under src/main/java) left out of
# the build, comma separated.
set -euo pipefail
T="$1"
# Sources are staged: main code with the stand-ins the app links against (stubs/app), and tests with
# the host-side stand-ins (stubs/host), less the excluded packages.
rm -rf "$T/src-main" "$T/src-test"
mkdir -p "$T/src-main" "$T/src-test"
cp -r src/main/java/. "$T/src-main/"
[ -d stubs/app ] && cp -r stubs/app/. "$T/src-main/"
cp -r src/test/java/. "$T/src-test/"
[ -d stubs/host ] && cp -r stubs/host/. "$T/src-test/"
IFS=',' read -ra EXCLUDED <<< "${2:-}"
for dir in "${EXCLUDED[@]}"; do
  dir=$(echo "$dir" | tr -d '[:space:]')
  [ -n "$dir" ] && rm -rf "$T/src-main/$dir" "$T/src-test/$dir"
done

mkdir -p "$T/classes" "$T/test-classes" "$T/aar"
packages=com.eltador.sprint.telrelor:com.evdaro.ms.smf:com.evdaro.ms.smf.activities:view.owner:com.eltador.ts43.entitlement
resdirs=()
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  out="$T/aar/$name"
  if [ ! -d "$out" ]; then
    mkdir -p "$out"
    unzip -q -o "$aar" -d "$out"
    if [ -f "$out/classes.jar" ]; then
      case "$name" in
        monitor-*) unzip -q -o "$out/classes.jar" -d "$T/test-classes" -x 'META-INF/*' ;;
        *) unzip -q -o "$out/classes.jar" -d "$T/classes" -x 'META-INF/*' ;;
      esac
    fi
  fi
  if [ -d "$out/res" ] && [ -n "$(ls -A "$out/res")" ]; then
    resdirs+=(-S "$out/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -1)
    packages="$packages:$pkg"
  fi
done

rm -rf "$T/generated-sources/r"
mkdir -p "$T/generated-sources/r"
assets=()
[ -d assets ] && assets=(-A assets)
aapt package -f -m --auto-add-overlay -M AndroidManifest.xml -S res "${resdirs[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" \
  --extra-packages "$packages" -F "$T/app.ap_"
javac -nowarn -d "$T/classes" $(find "$T/generated-sources/r" -name R.java)

# JNI stand-ins (stubs/native/NAME.c -> libNAME.so) for the host's JVM.
mkdir -p "$T/native"
jhome=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
for c in stubs/native/*.c; do
  [ -f "$c" ] || continue
  gcc -shared -fPIC -O2 -I"$jhome/include" -I"$jhome/include/linux" -o "$T/native/lib$(basename "$c" .c).so" "$c"
done

mkdir -p "$T/test-classes/com/android/tools"
root=$(pwd)
out=$(cd "$T" && pwd)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/app.ap_
android_merged_manifest=$root/AndroidManifest.xml
android_custom_package=com.eltador.imsservice
PROPS
