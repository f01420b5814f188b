#!/usr/bin/env bash
# Puts the AndroidX AARs' classes on the class path and makes R and the resource package with Debian's aapt.
set -e
T=$PWD/target
mkdir -p "$T/classes" "$T/gen" "$T/x" "$T/test-classes/com/android/tools"
res=() pkgs=()
for aar in "$T"/aar/*.aar; do
  d=$T/x/$(basename "$aar" .aar)
  if [ ! -d "$d" ]; then
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$T/classes"; done
    # aapt 1 knows neither <id name=".."/> in values nor android:lStar.
    grep -rlE '<id name=|android:lStar' "$d/res" 2>/dev/null | xargs -r sed -i -E 's|<id name="([^"]*)"[^/]*/>|<item name="\1" type="id"/>|g; /android:lStar/d'
  fi
  [ -n "$(ls -A "$d/res" 2>/dev/null)" ] && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml")")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -A src/main/assets -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/gen" --custom-package com.belvetec.ang \
  ${extra:+--extra-packages "$extra"} -F "$T/app.ap_"
javac -nowarn -d "$T/classes" $(find "$T/gen" -name R.java)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/app.ap_
android_custom_package=com.belvetec.ang
P
