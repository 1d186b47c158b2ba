#!/usr/bin/env bash
# Android's part of the build, which Maven has no plugin for here: puts the classes of every
# unpacked aar into target/classes (the test-only ones into target/test-classes), runs aapt once
# over the app's and the aars' resources and assets (R.java for the app and for each library, same
# ids, and target/resources.ap_), and tells Robolectric where the resources, manifest and assets are.
set -euo pipefail
target=$1
base=$(cd "$target/.." && pwd)
r="$target/generated-sources/r"
mkdir -p "$target/classes" "$r" "$target/test-classes/com/android/tools"
res=() pkgs=()
for file in "$target"/aars/*.aar; do
  aar=${file%.aar}
  [ -d "$aar" ] || unzip -qo "$file" -d "$aar"
  [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$target/classes"
  if [ -d "$aar/res" ]; then
    res+=(-S "$aar/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
  fi
done
for file in "$target"/test-aars/*.aar; do
  unzip -qo "$file" classes.jar -d "${file%.aar}" && unzip -qo "${file%.aar}/classes.jar" -d "$target/test-classes"
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -J "$r" -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res[@]}" -A "$base/src/main/assets" --extra-packages "$extra" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.soltaren.driver
PROPS
