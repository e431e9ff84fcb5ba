#!/usr/bin/env bash
# Android build steps that Maven lacks: puts the classes of each AAR on the class path, links the
# resources of the app, Capacitor and the AARs with aapt into target/resources.ap_ (with the merged
# assets), generates their R classes, and tells Robolectric where all of it is.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$PWD
target=$base/target
capacitor=$base/node_modules/@capacitor/android/capacitor/src/main
framework=/usr/share/android-framework-res/framework-res.apk
work=$target/aar/unpacked
rm -rf "$work" "$target/assets" "$target/generated-sources/r"
mkdir -p "$work" "$target/classes" "$target/test-classes/com/android/tools" "$target/assets" "$target/generated-sources/r"

resources=()
packages=(com.getcapacitor.android)
unpack() { # unpack AAR into the class folder $2; its res joins the link when $3 is "link"
  local aar=$1 into=$2 dir=$work/$(basename "$1" .aar)
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$into" -x 'META-INF/*' 2>/dev/null || true
  done
  [ "$3" = link ] || return 0
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt reads ids only in their long form.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec \
      sed -i -E 's#<id name="([^"]*)"( */>|>[^<]*</id>)#<item type="id" name="\1"/>#g' {} +
    resources+=(-S "$dir/res")
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
  [ -d "$dir/assets" ] && cp -r "$dir/assets/." "$target/assets/"
  return 0
}
for aar in "$target"/aar/main/*.aar; do unpack "$aar" "$target/classes" link; done
for aar in "$target"/aar/test/*.aar; do
  [ -f "$target/aar/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes" test
done

cp -r "$capacitor/assets/." "$target/assets/"
cp -r src/main/assets/. "$target/assets/"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -S src/main/res -S "$capacitor/res" "${resources[@]}" \
  -A "$target/assets" -I "$framework" -J "$target/generated-sources/r" \
  --custom-package com.cyredor.mobile --extra-packages "$extra" -F "$target/resources.ap_"
# The app compiles against its own hand-written R, whose numbers res/values/public.xml pins.
rm "$target/generated-sources/r/com/cyredor/mobile/R.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.cyredor.mobile
EOF
