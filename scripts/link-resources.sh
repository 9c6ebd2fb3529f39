#!/usr/bin/env bash
# Run by pom.xml in generate-sources: unpacks the AARs that Maven copied into target/aars (their
# classes into target/classes, their res/ for aapt), then links the app's, Capacitor's and the AARs'
# resources and assets with Debian's aapt into target/resources.ap_ and the R classes.
set -euo pipefail
cd "$(dirname "$0")/.."
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf target/aar target/generated-sources/r target/assets
mkdir -p target/aar target/classes target/generated-sources/r target/assets
cp -r "$cap/assets/." src/main/assets/. target/assets/
res=(-S src/main/res -S "$cap/res")
pkgs=()
for aar in target/aars/*.aar; do
  dir=target/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d target/classes
  done
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  [ -d "$dir/res" ] || continue
  # aapt v1 (API 29) reads neither <id name=".."/> nor the API-31 splash attributes nor android:lStar.
  rm -rf "$dir/res/values-v31"
  find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
    -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' \
    -e 's/<attr name="android:lStar"\/>/<attr format="float" name="android_lStar"\/>/g' {} +
  res+=(-S "$dir/res")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A target/assets \
  -J target/generated-sources/r --custom-package com.getcapacitor.android --extra-packages "$extra" \
  -F target/resources.ap_
