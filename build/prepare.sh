#!/usr/bin/env bash
# Runs in Maven's initialize phase: unpacks the AARs, makes R (aapt) and the resource apk, and lays out
# the app's sources for the compilers, less those in build/excluded-sources.txt.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
t=$base/target
rm -rf "$t/aar-x" "$t/generated-sources/aapt" "$t/app-src"
mkdir -p "$t/aar-x" "$t/classes" "$t/aar-test-classes" "$t/generated-sources/aapt" "$t/app-src"

res_args=()
aar_assets=()
packages=()
for scope in main test; do
  dest=$t/classes
  [ "$scope" = test ] && dest=$t/aar-test-classes
  for aar in "$t"/aar/$scope/*.aar; do
    [ -e "$aar" ] || continue
    x=$t/aar-x/$(basename "$aar" .aar)
    mkdir -p "$x"
    unzip -q -o "$aar" -d "$x"
    [ -f "$x/classes.jar" ] && unzip -q -o "$x/classes.jar" -d "$dest"
    for j in "$x"/libs/*.jar; do [ -e "$j" ] && unzip -q -o "$j" -d "$dest"; done
    [ "$scope" = main ] || continue
    if [ -d "$x/assets" ]; then aar_assets+=(-A "$x/assets"); fi
    if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then res_args+=(-S "$x/res"); fi
    if [ -s "$x/R.txt" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -n 1)")
    fi
  done
done

assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/aapt" --custom-package com.app.messia --extra-packages "$extra" \
  "${assets[@]}" "${aar_assets[@]}" -F "$t/resources.ap_"

# the sources that compile so far: every file of src/main/java less the listed ones
excluded=$base/build/excluded-sources.txt
(cd "$base/src/main/java" && find . -type f \( -name '*.kt' -o -name '*.java' \) | sed 's|^\./||') |
  while IFS= read -r f; do
    if [ -f "$excluded" ] && grep -qxF "$f" "$excluded"; then continue; fi
    mkdir -p "$t/app-src/$(dirname "$f")"
    ln -s "$base/src/main/java/$f" "$t/app-src/$f"
  done
