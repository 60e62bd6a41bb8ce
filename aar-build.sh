#!/usr/bin/env bash
# generate-sources step, after dependency:copy-dependencies put the AARs in target/aar/<scope>/:
# unpacks each AAR's classes into target/(test-)classes, links the AARs' and the app's resources
# with aapt2 into target/android/resources.ap_ and R classes, and tells Robolectric where they are.
# Needs aapt2, framework-res.apk and unzip: apt-get install aapt android-framework-res unzip
set -euo pipefail; shopt -s nullglob
BASE=$1 APP_PKG=$2 EXTRA_PKGS=${3:-} FRAMEWORK=${4:-/usr/share/android-framework-res/framework-res.apk}
T=$BASE/target W=$BASE/target/android GEN=$BASE/target/generated-sources/r
command -v aapt2 >/dev/null || { echo "aapt2 missing: apt-get install aapt" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install android-framework-res" >&2; exit 1; }
rm -rf "$W" "$GEN"; mkdir -p "$W/aar" "$W/flat" "$GEN" "$T/classes" "$T/test-classes"
pkgs=() overlays=()
for aar in "$T"/aar/{compile,runtime,provided,system,test}/*.aar; do
  scope=$(basename "$(dirname "$aar")") name=$(basename "$aar" .aar)
  d=$W/aar/$name dest=$T/classes
  [ "$scope" = test ] && dest=$T/test-classes     # Robolectric's androidx.test:monitor
  mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
  for jar in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"; done
  rm -f "$dest/META-INF/MANIFEST.MF"
  [ "$scope" = test ] && continue
  # a library's code references its own R only if it has resources (non-empty R.txt)
  [ -s "$d/R.txt" ] && pkgs+=("$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')")
  if [ -n "$(find "$d/res" -type f 2>/dev/null | head -1)" ]; then
    # framework-res.apk is API 29; androidx.core names android:lStar (API 31) in ColorStateListItem
    { grep -rl 'name="android:lStar"' "$d/res" || true; } | xargs -r sed -i '/name="android:lStar"/d'
    aapt2 compile --dir "$d/res" -o "$W/flat/$name.zip"; overlays+=(-R "$W/flat/$name.zip")
  fi
done
aapt2 compile --dir "$BASE/src/main/res" -o "$W/flat/app.zip"
cp "$BASE/src/main/AndroidManifest.xml" "$W/AndroidManifest.xml"   # no manifest merging
extra=$(printf '%s\n' "${pkgs[@]}" ${EXTRA_PKGS//:/ } | { grep -vx "$APP_PKG" || true; } | sort -u | paste -sd: -)
args=(); [ -n "$extra" ] && args+=(--extra-packages "$extra")
[ -d "$BASE/src/main/assets" ] && args+=(-A "$BASE/src/main/assets")
# -R = overlay (later wins): libraries, then the app. Every R gets every id; --non-final-ids gives
# R classes like a library module's.
aapt2 link -I "$FRAMEWORK" --manifest "$W/AndroidManifest.xml" --auto-add-overlay \
  "${overlays[@]}" -R "$W/flat/app.zip" --custom-package "$APP_PKG" "${args[@]}" \
  --non-final-ids --java "$GEN" -o "$W/resources.ap_"
# the dropped android:lStar reads core's own lStar attribute instead
find "$GEN" -name R.java -exec sed -i \
  's/^\(\s*public static int ColorStateListItem_lStar=\([0-9]*\);\)/\1 public static int ColorStateListItem_android_lStar=\2;/' {} +
# Robolectric (binary resources) reads this from the test class path
mkdir -p "$T/test-classes/com/android/tools"
printf '%s\n' "android_merged_manifest=$W/AndroidManifest.xml" "android_resource_apk=$W/resources.ap_" \
  "android_custom_package=$APP_PKG" > "$T/test-classes/com/android/tools/test_config.properties"
