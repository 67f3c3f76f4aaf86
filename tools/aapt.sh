#!/bin/sh
# Runs at generate-sources, from the project folder, after Maven copied the AARs
# it resolved into target/aar/. For each AAR: unpack it, put its classes on the
# class path (target/classes) and its res/ and package in the aapt call.
# aapt (Debian package aapt) then writes target/resources.ap_ (read by
# Robolectric, see src/test/resources/com/android/tools/test_config.properties)
# and R.java for the app and for each library package (target/generated-sources/r).
set -eu
T=target
FW=/usr/share/android-framework-res/framework-res.apk   # Debian package android-framework-res (API 29)
res="" pkgs="" assets=""
[ -d src/main/res ] && res="-S src/main/res"
[ -d src/main/assets ] && assets="-A src/main/assets"
for aar in "$T"/aar/*.aar; do
  d="$T/aar/$(basename "$aar" .aar)"
  rm -rf "$d" && mkdir -p "$d" && unzip -qo "$aar" -d "$d"
  # forms that aapt2 takes and aapt (v1) rejects: <id name=".."/>, a format on a
  # framework attribute in a declare-styleable, an @id/ used before its @+id/
  find "$d" -path '*/res/values*' -name '*.xml' -exec sed -i \
    -e 's/<id name=/<item type="id" name=/g' -e 's#</id>#</item>#g' \
    -e 's/<attr format="[a-z|]*" name="android:/<attr name="android:/g' {} +
  find "$d" -path '*/res/*' ! -path '*/res/values*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$T/classes"; fi
  done
  if [ -d "$d/res" ]; then res="$res -S $d/res"; fi
  if [ ! -f "$d/R.txt" ] || [ -s "$d/R.txt" ]; then   # the library's code uses an R class
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
  fi
done
rm -rf "$T/generated-sources/r" && mkdir -p "$T/generated-sources/r"
# shellcheck disable=SC2086
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $res $assets \
  -I "$FW" -F "$T/resources.ap_" -J "$T/generated-sources/r" --extra-packages "${pkgs#:}"
