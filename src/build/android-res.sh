#!/usr/bin/env bash
# Android part of the Maven build, run by exec-maven-plugin in generate-sources,
# after maven-dependency-plugin copied the AARs and the apklib to target/aar/{main,test}/:
#  1. unpacks each AAR to target/aar/<scope>/<name>/ and its classes.jar (+ libs/*.jar) onto
#     the class path: main AARs -> target/classes, test-only AARs -> target/test-classes;
#     the apklib's src/ -> target/apklib-src (compiled with the app), its res/ into aapt
#  2. aapt: R.java for the app, com.dalvazo.base and every library package that has
#     resources -> target/generated-sources/r; binary resources -> target/resources.apk
#  3. writes com/android/tools/test_config.properties, the file Robolectric reads
set -euo pipefail
base=$1 target=$2 jar=$3          # jar: the JDK's jar tool, used when unzip is missing
app_pkg=com.dalvazo.redbeaconandroid
framework=/usr/share/android-framework-res/framework-res.apk

unpack() { # unpack ZIP DIR
  mkdir -p "$2"
  if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && "$jar" xf "$1"); fi
}

res=(-S "$base/src/main/res")      # first -S wins: the app overrides its libraries
pkgs=(com.dalvazo.base)
rm -rf "$target/apklib-src"
for lib in "$target/aar/main"/*.apklib; do
  [ -f "$lib" ] || continue
  d=${lib%.apklib}
  rm -rf "$d"; unpack "$lib" "$d"
  mkdir -p "$target/apklib-src"; cp -r "$d/src/." "$target/apklib-src/"
  # IcsLinearLayout (and the two indicators built on it, which the app doesn't use) narrows a
  # method that android-all 35's LinearLayout declares protected: it does not compile there
  rm -f "$target/apklib-src"/com/viewpagerindicator/{IcsLinearLayout,TabPageIndicator,IconPageIndicator}.java
  res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)")
done
for scope in main test; do
  classes=$target/classes; [ $scope = test ] && classes=$target/test-classes
  for aar in "$target/aar/$scope"/*.aar; do
    [ -f "$aar" ] || continue
    d=${aar%.aar}
    rm -rf "$d"; unpack "$aar" "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] && unpack "$j" "$classes"; done
    [ $scope = main ] || continue
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res+=(-S "$d/res"); fi
    # a library with resources (non-empty R.txt) reads them through its own R class
    if [ -s "$d/R.txt" ]; then
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)")
    fi
  done
done
assets=()
if [ -d "$base/src/main/assets" ]; then assets=(-A "$base/src/main/assets"); fi

rm -rf "$target/generated-sources/r"
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" "${res[@]}" "${assets[@]}" \
  -I "$framework" \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" \
  -J "$target/generated-sources/r" \
  -F "$target/resources.apk"
# the first commit holds its own com.dalvazo.redbeaconandroid.Manifest
rm -f "$target/generated-sources/r/com/dalvazo/redbeaconandroid/Manifest.java"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.apk
android_custom_package=$app_pkg
PROPS
