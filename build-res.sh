#!/usr/bin/env bash
# Puts the library AARs' classes on the class path and makes R with Debian's aapt (called by Maven in
# generate-sources; see pom.xml). The app's resources come first, so they win a conflict.
set -euo pipefail
aars=target/aar
mkdir -p target/classes "$aars/test-classes" target/generated-sources/r
packages=me.nereo.multi_image_selector
res=()
for aar in "$aars"/main/*.aar "$aars"/test/*.aar; do
  dir="$aars/x/$(basename "$aar" .aar)"
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  case "$aar" in */main/*) out=target/classes ;; *) out="$aars/test-classes" ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
  [ "$out" = target/classes ] || continue
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res+=(-S "$dir/res")
  # a library whose classes use its own R needs aapt to write that R
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  if [ -f "$dir/classes.jar" ] && [ "$(unzip -p "$dir/classes.jar" | grep -ac "${pkg//.//}/R\\$")" != 0 ]; then
    packages="$packages:$pkg"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res -S stubs/res "${res[@]}" \
  --extra-packages "$packages" -J target/generated-sources/r -F target/resources.ap_
