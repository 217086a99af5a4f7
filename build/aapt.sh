#!/bin/bash
# Unpacks the AARs (classes onto the class paths, res and assets for aapt), then runs aapt once:
# R.java for the app, the library and every AAR package, and the resources .ap_ Robolectric loads.
set -e
base="$1"; target="$2"; framework="$3"
aars="$target/aars"; gen="$target/generated-sources/r"
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$gen" "$target/assets"
resargs=(-S "$base/src/main/res"); pkgs="com.norvolin.base"
[ -d "$base/src/main/assets" ] && cp -r "$base/src/main/assets/." "$target/assets/"
for aar in "$aars"/main/*.aar; do
  dir="$aars/main/$(basename "$aar" .aar)"
  rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
  [ -d "$dir/res" ] && resargs+=(-S "$dir/res")
  [ -d "$dir/assets" ] && cp -r "$dir/assets/." "$target/assets/"
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && pkgs="$pkgs:$pkg"
done
for aar in "$aars"/test/*.aar; do
  dir="$aars/test/$(basename "$aar" .aar)"
  rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/test-classes" -x 'META-INF/*'
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  "${resargs[@]}" -A "$target/assets" -J "$gen" -F "$target/resources.ap_" --extra-packages "$pkgs"
echo "android_resource_apk=$target/resources.ap_" > "$target/test-classes/com/android/tools/test_config.properties"
