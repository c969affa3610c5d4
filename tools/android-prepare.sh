#!/usr/bin/env bash
# android-prepare.sh BASEDIR TARGETDIR [FRAMEWORK_RES_APK]
# Called by Maven (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin copied the
# AARs into target/aars/main (compile scope) and target/aars/test (test scope). It
#   1. unzips each AAR into target/aars/unpacked/<artifact>-<version>/ and its classes.jar (+ libs/*.jar)
#      into target/classes (main) or target/test-classes (test), so kotlinc/javac/surefire see them;
#   2. runs aapt (v1) over src/main/res + every AAR's res/ (patched by fix_res.py), giving
#      target/generated-sources/r/<app package>/R.java and the binary resource apk target/android/resources.ap_;
#   3. writes an R class for every library package from its R.txt (gen_lib_r.py);
#   4. writes com/android/tools/test_config.properties (read by Robolectric) into target/test-classes.
set -euo pipefail
BASE=$1; T=$2; FW=${3:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW not found: apt-get install -y android-framework-res" >&2; exit 1; }
TOOLS=$BASE/tools; OUT=$T/android; GEN=$T/generated-sources/r; UNP=$T/aars/unpacked
MANIFEST=$BASE/src/main/AndroidManifest.xml
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
rm -rf "$OUT" "$GEN" "$UNP"; mkdir -p "$OUT/res-fixed" "$OUT/assets" "$GEN" "$UNP" "$T/classes" "$T/test-classes"

# public resources of the framework-res.apk that aapt links against (API 29); fix_res.py works around newer ones
"$AAPT" dump resources "$FW" 2>/dev/null | grep 'spec resource' | grep 'flags=0x4' \
  | sed -n 's/.*android:\([a-z-]*\/[A-Za-z0-9_.]*\):.*/\1/p' | sort -u > "$OUT/framework-public.txt"

res_args=(-S "$BASE/src/main/res"); test_manifests=()
for scope in main test; do
  dest=$T/classes; [ "$scope" = test ] && dest=$T/test-classes
  for aar in "$T/aars/$scope"/*.aar; do
    [ -f "$aar" ] || continue
    name=$(basename "$aar" .aar); d=$UNP/$name
    mkdir -p "$d"; unzip -qo "$aar" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$dest"; fi
    done
    if [ "$scope" = test ] && [ -f "$d/AndroidManifest.xml" ]; then test_manifests+=("$d/AndroidManifest.xml"); fi
    if [ -d "$d/assets" ]; then cp -r "$d/assets/." "$OUT/assets/"; fi
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      python3 "$TOOLS/fix_res.py" "$OUT/framework-public.txt" "$d/res" "$OUT/res-fixed/$name"
      res_args+=(-S "$OUT/res-fixed/$name")
    fi
  done
done
if [ -d "$BASE/src/main/assets" ]; then cp -r "$BASE/src/main/assets/." "$OUT/assets/"; fi
# manifest for aapt and Robolectric: the app's, plus the <activity>s of test-scope AARs (ui-test-manifest)
python3 "$TOOLS/merge_manifest.py" "$MANIFEST" "$OUT/AndroidManifest.xml" "${test_manifests[@]}"

# first -S (the app) wins; the AAR res dirs are overlays, --auto-add-overlay lets them add new resources
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$OUT/AndroidManifest.xml" "${res_args[@]}" -A "$OUT/assets" \
  -I "$FW" -J "$GEN" -F "$OUT/resources.ap_"

python3 "$TOOLS/gen_lib_r.py" "$GEN" "$GEN/${APP_PKG//.//}/R.java" "$UNP" "$BASE/src/main/java"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$OUT/AndroidManifest.xml
android_resource_apk=$OUT/resources.ap_
android_merged_assets=$OUT/assets
android_custom_package=$APP_PKG
PROPS
echo "android-prepare: $(( ${#res_args[@]} / 2 )) res dirs -> $OUT/resources.ap_"
