#!/usr/bin/env bash
# Android build steps Maven has no plugin for here: unpacks the AAR libraries onto the
# classpath, runs Debian's aapt (R for the app and each library, and the resource package
# Robolectric loads), Debian's aidl, and writes BuildConfig and Robolectric's test config.
set -euo pipefail
cd "$(dirname "$0")/.."
T=${1:-target}
GEN=$T/generated-sources/android
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes/com/android/tools $T/aar-unpacked "$GEN"

res_dirs=()
packages=(com.meldaro.diaries.housekeeping com.meldaro.library.gdpr android.support.v14.preference)
for aar in $T/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar-unpacked/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  fi
  # Robolectric's own AARs belong to the tests only
  case $name in androidx.*) dest=$T/test-classes ;; *) dest=$T/classes ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qqo "$jar" -d "$dest" -x 'META-INF/*' || [ $? -eq 11 ]; fi
  done
  if [ "$dest" = "$T/classes" ] && [ -d "$dir/res" ]; then
    res_dirs+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" "${assets[@]}" \
  -I $FRAMEWORK -J "$GEN" -F $T/resources.ap_ \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"

if [ -d src/main/aidl ]; then
  find src/main/aidl -name '*.aidl' -not -path 'src/main/aidl/android/*' | while read -r f; do
    aidl -Isrc/main/aidl -o"$GEN" "$f"
  done
fi

mkdir -p "$GEN/com/meldaro/diaries"
cat > "$GEN/com/meldaro/diaries/BuildConfig.java" <<JAVA
package com.meldaro.diaries;

public final class BuildConfig {
    public static final boolean DEBUG = ${BUILD_DEBUG:-true};
    public static final String FLAVOR = "housekeeping";
}
JAVA

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$(realpath $T)/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.meldaro.diaries
PROPS
