#!/usr/bin/env bash
# Does what Android's Gradle plugin would for this Maven build: unpacks the AndroidX AARs that
# maven-dependency-plugin copied out (classes into the class folders), packages the app's and the
# libraries' resources with Debian's aapt (writing the libraries' R classes), and points
# Robolectric at the manifest and the resource package.
set -euo pipefail
B=$1; FRAMEWORK=$2; cd "$(dirname "$0")"
rm -rf "$B/aar" "$B/generated-sources/r"; mkdir -p "$B/aar" "$B/classes" "$B/test-classes" "$B/generated-sources/r"
res=(); packages=()
for kind in main test; do
  out=$B/classes; [ $kind = test ] && out=$B/test-classes
  for aar in "$B/aars/$kind"/*.aar; do
    [ -e "$aar" ] && [ ! -d "$B/aar/$(basename "$aar" .aar)" ] || continue
    d="$B/aar/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out"
    if [ $kind = main ] && [ -d "$d/res" ]; then
      # aapt v1 reads neither aapt2's <id name=""/> nor API 31's android:lStar.
      find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; /android:lStar/d' {} +
      res+=(-S "$d/res"); packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done
# Debian's framework-res predates API 29 and 31: aapt gets the manifest without their attributes.
grep -vE 'android:(dataExtractionRules|foregroundServiceType)=' src/main/AndroidManifest.xml > "$B/aar/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$B/aar/AndroidManifest.xml" -S src/main/res "${res[@]}" \
  -A src/main/assets -I "$FRAMEWORK" -F "$B/teldara.ap_" -J "$B/generated-sources/r" \
  --custom-package aapt.unused --extra-packages "$(IFS=:; echo "${packages[*]}")"
rm -rf "$B/generated-sources/r/aapt"
mkdir -p "$B/test-classes/com/android/tools"
cat > "$B/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$B/teldara.ap_
android_custom_package=app.teldara.teldara
PROPS
