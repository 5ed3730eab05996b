#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into the build folder's aars/ (target/ unless -DbuildDir says), puts their classes on the class paths
# (main AARs into target/classes, test-only AARs into target/test-classes), then runs aapt once
# for R.java (the app's and each library's) and the resource package that Robolectric loads.
set -euo pipefail
T=$(realpath -m "${1:-target}")
FW=/usr/share/android-framework-res/framework-res.apk
GEN=$T/generated-sources/r

# A changed set of AARs wipes the unpacked classes, so that no old version's classes stay.
list=$(ls $T/aars/main $T/aars/test | sort)
if [ ! -f $T/aars.list ] || [ "$list" != "$(cat $T/aars.list)" ]; then
  rm -rf $T/aar $T/classes $T/test-classes
fi
mkdir -p $T/aar $T/classes $T/test-classes $GEN
printf '%s\n' "$list" > $T/aars.list

unpack() { # aar, classes folder
  local n d
  n=$(basename "$1" .aar); d=$T/aar/$n
  [ -d "$d" ] && return 0
  unzip -q -o "$1" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qq -o "$j" -d "$2"
  done
  # aapt 10 syntax: no <id> tag, no format= on re-declared android: attributes
  if [ -d "$d/res" ]; then
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr name="android:[^"]+")\s+format="[^"]*"#\1#g' \
      -e 's#<attr format="[^"]*"\s+(name="android:)#<attr \1#g' {} +
  fi
}
for a in $T/aars/main/*.aar; do unpack "$a" $T/classes; done
for a in $T/aars/test/*.aar; do
  [ -f "$T/aars/main/$(basename "$a")" ] || unpack "$a" $T/test-classes
done

# Every id that a layout names, declared once at the lowest overlay.
ids=$T/aar/_ids/res/values
mkdir -p $ids
args=(-S src/main/res)
pkgs=()
for d in $T/aar/*/; do
  [ "$d" = "$T/aar/_ids/" ] && continue
  [ -d "$d/res" ] && args+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
{
  echo '<?xml version="1.0" encoding="utf-8"?>'
  echo '<resources>'
  grep -rhoE '@\+?id/[A-Za-z0-9_.]+' src/main/res $T/aar/*/res 2>/dev/null | sed -E 's#@\+?id/##' | sort -u |
    sed -E 's#(.*)#  <item type="id" name="\1"/>#'
  echo '</resources>'
} > $ids/ids.xml
args+=(-S $T/aar/_ids/res)
[ -d src/main/assets ] && args+=(-A src/main/assets)

IFS=:
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FW "${args[@]}" \
  --extra-packages "${pkgs[*]}" -J $GEN -F $T/resources.ap_
unset IFS

# Robolectric reads these from the test class path.
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.garsano.pdfview
PROPS
