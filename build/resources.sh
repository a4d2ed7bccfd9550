#!/usr/bin/env bash
# Part of the Maven build (generate-sources), after the AARs are copied to target/aar:
# puts each AAR's classes into target/classes, links src/main/res with the AARs' resources
# into target/resources.ap_ with Debian's aapt, compiles the libraries' R classes, and tells
# Robolectric where the resources are. The first commit's R.java stays the app's R.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
rm -rf "$T/aar-x" "$T/gen" "$T/lstar"
mkdir -p "$T/aar-x" "$T/gen" "$T/classes" "$T/lstar/res/values" "$T/test-classes/com/android/tools"
res=() pkgs=()
for aar in "$T"/aar/*/*.aar; do
  d=$T/aar-x/$(basename "$(dirname "$aar")")
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$T/classes"; fi
  done
  if [ -d "$d/res" ]; then
    # aapt v1 reads ids only as <item type="id" .../>.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
# API 29's framework-res lacks android:lStar (API 31), which core declares: a one-attribute
# "android" package with its real id stands in for it.
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' \
  > "$T/lstar/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' \
  > "$T/lstar/res/values/attrs.xml"
aapt package -f -x -M "$T/lstar/AndroidManifest.xml" -S "$T/lstar/res" -F "$T/lstar.apk"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -I "$T/lstar.apk" \
  -S src/main/res "${res[@]}" -J "$T/gen" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -F "$T/resources.ap_" 2> >(grep -v "^ResourceType W" >&2)
rm "$T/gen/gr/peldero/tv2radio/R.java"
find "$T/gen" -name R.java -print0 | xargs -0 javac -nowarn -d "$T/classes"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=gr.peldero.tv2radio\n' \
  "$T/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > "$T/test-classes/com/android/tools/test_config.properties"
