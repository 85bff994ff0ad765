#!/usr/bin/env bash
# Unpacks the support libraries' AARs, puts their classes on the class path and makes R with aapt.
set -euo pipefail
target=$(cd "$1" && pwd)
aars=$target/aar
mkdir -p "$target/classes"
cd "$aars"
res=() packages=()
for f in *.aar; do
  d=${f%.aar}
  mkdir -p "$d" && (cd "$d" && jar xf "../$f")
  if [ -f "$d/classes.jar" ]; then (cd "$target/classes" && jar xf "$aars/$d/classes.jar"); fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$aars/$d/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
cd - >/dev/null
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
  -F "$target/resources.ap_" --extra-packages "$(IFS=:; echo "${packages[*]}")"
