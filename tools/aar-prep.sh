#!/usr/bin/env bash
# Puts the AARs' classes on the class paths and makes R with aapt (Maven reads no AAR).
# args: basedir builddir aar-res(true|false) extra-R-packages(colon-separated)
set -euo pipefail
base=$1; out=$2; aar_res=$3; pkgs=$4
fw=/usr/share/android-framework-res/framework-res.apk
for scope in main test; do
  dest=$out/classes; [ $scope = test ] && dest=$out/test-classes; mkdir -p "$dest"
  for a in "$out"/aars/$scope/*.aar; do
    [ -f "$a" ] || continue; d=${a%.aar}; rm -rf "$d"
    unzip -qo "$a" classes.jar 'libs/*' 'res/*' AndroidManifest.xml -d "$d" 2>/dev/null || true
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qqo "$j" -d "$dest" -x META-INF/MANIFEST.MF; done
  done
done
res=(-S "$base/src/main/res")
if [ "$aar_res" = true ]; then
  for d in "$out"/aars/main/*/ "$out"/aars/test/*/; do
    [ -d "${d}res" ] || continue; res+=(-S "${d}res")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${d}AndroidManifest.xml" | head -1); [ -n "$p" ] && pkgs="$pkgs:$p"
  done
fi
rm -rf "$out/generated-sources/aapt"; mkdir -p "$out/generated-sources/aapt"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
  -I "$fw" --extra-packages "$pkgs" -J "$out/generated-sources/aapt" -F "$out/resources.ap_"
