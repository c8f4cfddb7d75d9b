#!/usr/bin/env bash
# Unpacks each AAR that Maven copied to BUILD_DIR/aar-files, puts its classes in BUILD_DIR/classes,
# then makes R (the app's and each library's) and the packaged resources that Robolectric loads, with
# Debian's aapt, from src/main/res, the manifest, the assets and the res/ of each AAR.
# Usage: tools/android.sh BUILD_DIR
set -euo pipefail
cd "$(dirname "$0")/.."
out=$(realpath "$1")
mkdir -p "$out/aar" "$out/generated-sources/r"
for aar in "$out"/aar-files/*.aar; do
  lib=$out/aar/$(basename "$aar" .aar)
  if [ "$aar" -nt "$lib" ]; then
    rm -rf "$lib"
    unzip -q -o "$aar" -d "$lib"
    for jar in "$lib"/classes.jar "$lib"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$out/classes"; fi
    done
    # aapt (not aapt2) refuses a format on a framework attribute that a styleable names again.
    find "$lib" -path '*/res/values*' -name '*.xml' -exec sed -i 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
  fi
done
res=(-S src/main/res)
packages=()
for lib in "$out"/aar/*; do
  # The old support libraries' res/ repeats androidx's in other formats: their R is enough.
  case $lib in */support-*|*/recyclerview-v7) ;; *) [ -d "$lib/res" ] && res+=(-S "$lib/res") ;; esac
  package=$(grep -o 'package="[^"]*"' "$lib/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  # androidx.cardview's R is in the sources, with the ids that res/values/public.xml keeps.
  if [ "$package" != androidx.cardview ]; then packages+=("$package"); fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -A src/main/assets "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$out/generated-sources/r" -F "$out/resources.ap_"
config=$out/test-config/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$out/resources.ap_
android_custom_package=com.tech.mymusicapp
PROPERTIES
