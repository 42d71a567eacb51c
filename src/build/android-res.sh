#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied, puts their classes on the class path (target/classes, or
# target/test-classes for test-scope AARs) and runs aapt (v1) over the app's and the AARs' resources: R.java for the
# app, for every AAR package and for com.pellalio.vcs, and target/resources.apk for Robolectric.
# usage: android-res.sh <basedir> <build-dir> <framework-res.apk> <app-package>
set -euo pipefail
base=$1; out=$2; fw=$3; pkg=$4

explode() {  # $1 = folder of *.aar, $2 = where to unpack them, $3 = class output folder
  local src=$1 root=$2 classes=$3 f d j
  mkdir -p "$root" "$classes"
  [ -d "$src" ] || return 0
  for f in "$src"/*.aar; do
    [ -e "$f" ] || continue
    d="$root/$(basename "$f" .aar)"
    rm -rf "$d"; mkdir -p "$d"
    unzip -qo "$f" -d "$d"
    # aapt v1 knows only <item type="id" name="x"/>; newer AARs write <id name="x"/>
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    fi
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] || continue
      unzip -qo "$j" -d "$classes"
    done
  done
  rm -f "$classes/META-INF/MANIFEST.MF"
}
explode "$out/aar-files"      "$out/aar"      "$out/classes"
explode "$out/aar-files-test" "$out/aar-test" "$out/test-classes"

# -S order is the priority (aapt v1 takes the first match): the app's resources first
res_args=(-S "$base/src/main/res")
pkgs=(com.pellalio.vcs)
for d in "$out"/aar/*/; do
  [ -d "$d/res" ] && res_args+=(-S "${d}res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && [ "$p" != "$pkg" ] && pkgs+=("$p")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

gen="$out/generated-sources/r"
rm -rf "$gen"; mkdir -p "$gen"
"${AAPT:-aapt}" package -f -m --auto-add-overlay --no-crunch \
  -M "$base/src/main/AndroidManifest.xml" -I "$fw" "${res_args[@]}" \
  --custom-package "$pkg" --extra-packages "$extra" \
  -J "$gen" -F "$out/resources.apk"
