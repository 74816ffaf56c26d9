#!/usr/bin/env bash
# Run by Maven (maven-antrun-plugin, phase generate-sources) after maven-dependency-plugin
# copied the AARs to target/aar/{main,all}. Does what AGP would do for a unit-test build:
#   1. unpack each AAR; merge its classes.jar (+ libs/*.jar) into target/classes (main scope)
#      or target/test-classes (test-only scope), which puts them on kotlinc's, javac's and
#      surefire's classpath with no further configuration;
#   2. compile app + library resources with Debian's aapt (API 29 framework-res.apk) into
#      target/resources.ap_ and R.java for the app and every library whose code reads its R
#      (target/generated-sources/aapt);
#   3. merge the manifest (app manifest + ui-test-manifest's ComponentActivity; it goes into
#      the resources apk) and write target/test-classes/com/android/tools/test_config.properties.
# Usage: prepare-android.sh <project basedir> <build directory>
set -euo pipefail
BASE=$1
OUT=$2
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
APP_PACKAGE=com.valrinix.app
# AARs whose manifest <application> entries are merged into the app manifest. AGP merges
# ui-test-manifest into the debug manifest; no other manifest merging is done here.
MERGE_MANIFEST_AARS="androidx.compose.ui.ui-test-manifest-"

if ! command -v "$AAPT" >/dev/null || [ ! -f "$FRAMEWORK_RES" ]; then
  echo "prepare-android.sh: needs aapt and $FRAMEWORK_RES:" \
       "apt-get update && apt-get install -y aapt android-framework-res" >&2
  exit 1
fi

X=$OUT/aar-unpacked
RES=$OUT/aar-res
GEN=$OUT/generated-sources/aapt
rm -rf "$X" "$RES" "$GEN"
mkdir -p "$X" "$RES" "$GEN" "$OUT/classes" "$OUT/test-classes/com/android/tools" "$OUT/tmp"

# 1. unpack; scope = main if the AAR was also copied by the compile-scope execution
for aar in "$OUT"/aar/all/*.aar; do
  name=$(basename "$aar" .aar)
  scope=test
  [ -f "$OUT/aar/main/$name.aar" ] && scope=main
  mkdir -p "$X/$scope/$name"
  unzip -q -o "$aar" -d "$X/$scope/$name"
  dest=$OUT/classes
  [ "$scope" = test ] && dest=$OUT/test-classes
  for jar in "$X/$scope/$name"/classes.jar "$X/$scope/$name"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$dest"; fi
  done
done

# 2. resources. Fix-ups for aapt 1 (resources in AARs are compiled for aapt2):
#    - <id name="x"/> shorthand is unknown to aapt 1 -> <item type="id" name="x"/>
#    - android:lStar (API 31) is not in the API 29 framework-res.apk: declare an app attr
#      named android_lStar instead, so R.styleable.ColorStateListItem_android_lStar still
#      exists for androidx.core's ColorStateListInflaterCompat (it then reads app:lStar only).
sargs=()
packages=()
for dir in "$X"/main/* "$X"/test/*; do
  name=$(basename "$dir")
  if [ -d "$dir/res" ]; then
    cp -r "$dir/res" "$RES/$name"
    find "$RES/$name" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' {} +
    sargs+=(-S "$RES/$name")
  fi
  # a library reads its own R class iff its R.txt lists symbols
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
# 2a. merged manifest. It must go into the resources apk (aapt -M): Robolectric 4.18.1 parses
#     the manifest of android_resource_apk, not the android_merged_manifest file.
entries=""
for prefix in $MERGE_MANIFEST_AARS; do
  for dir in "$X"/*/"$prefix"*; do
    [ -f "$dir/AndroidManifest.xml" ] || continue
    entries+=$(sed -n '/<application/,/<\/application>/p' "$dir/AndroidManifest.xml" \
      | sed '1d;$d')
  done
done
mkdir -p "$OUT/merged-manifest"
awk -v entries="$entries" '/<\/application>/ { print entries } { print }' \
  "$BASE/src/main/AndroidManifest.xml" > "$OUT/merged-manifest/AndroidManifest.xml"
extra=$(IFS=:; echo "${packages[*]}")
assets=()
[ -d "$BASE/src/main/assets" ] && assets=(-A "$BASE/src/main/assets")
"$AAPT" package -f -m --auto-add-overlay \
  -M "$OUT/merged-manifest/AndroidManifest.xml" -I "$FRAMEWORK_RES" \
  -S "$BASE/src/main/res" "${sargs[@]}" "${assets[@]}" \
  --custom-package "$APP_PACKAGE" --extra-packages "$extra" \
  -J "$GEN" -F "$OUT/resources.ap_"
# the app keeps its own hand-written R.java (ids pinned by res/values/public.xml)
rm -f "$GEN/${APP_PACKAGE//.//}/R.java"

# 3. Robolectric's build-system properties (keys read by DefaultManifestFactory, 4.18.1)
cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$OUT/merged-manifest/AndroidManifest.xml
android_resource_apk=$OUT/resources.ap_
android_custom_package=$APP_PACKAGE
EOF
echo "prepare-android.sh: ${#packages[@]} R packages, $(ls "$X"/main | wc -l) main + $(ls "$X"/test | wc -l) test AARs"
