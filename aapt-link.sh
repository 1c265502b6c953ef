#!/bin/bash
# Called by Maven (generate-sources) after dependency:copy-dependencies put every AAR in target/aar/.
# 1) each AAR's classes.jar (+ libs/*.jar) -> target/classes, so javac and surefire see them
# 2) aapt v1 links app res + every AAR's res -> target/resources.ap_, and writes R.java for the
#    app package and for every AAR package that has resources (non-empty R.txt).
set -euo pipefail
T=target && mkdir -p "$T"
FW=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f "$FW" ]; then
  # Debian bookworm: aapt = aapt v1 (Android 10), android-framework-res = API 29 framework-res.apk
  { apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res unzip; } \
    >"$T/apt.log" 2>&1 || { cat "$T/apt.log" >&2; exit 1; }
fi
GEN=$T/generated-sources/r
rm -rf "$T/aar-x" "$GEN" && mkdir -p "$T/aar-x" "$GEN" "$T/classes"
res=() pkgs=()
for aar in "$T"/aar/*.aar; do
  d=$T/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$T/classes"; fi
  done
  if [ -d "$d/res" ]; then
    # aapt2-only syntax that aapt v1 rejects: <id name=".."/> and a format= on an android: attr
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)")
  fi
done
# aapt v1 cannot resolve a forward @id/x (declared later by @+id/x in the same layout): predeclare all ids
mkdir -p "$T/ids/values"
{ echo '<resources>'
  { grep -rhoE '@\+id/[A-Za-z0-9_.]+' src/main/res "$T"/aar-x/*/res || true; } | sort -u \
    | sed -E 's#@\+id/(.*)#<item type="id" name="\1"/>#'
  echo '</resources>'; } > "$T/ids/values/ids.xml"
# assets: -A; *.onnx stored uncompressed so AssetManager.openFd() works (FEAS_COMPRESS_ONNX=1: experiment only)
assets=()
if [ -d src/main/assets ]; then
  assets=(-A src/main/assets)
  if [ -z "${FEAS_COMPRESS_ONNX:-}" ]; then assets+=(-0 onnx); fi
fi
aapt package -f -m --auto-add-overlay "${assets[@]}" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -S "$T/ids" \
  -I "$FW" -J "$GEN" -F "$T/resources.ap_" \
  --extra-packages "$(IFS=:; echo "com.ixvetro.dropometer:com.ixvetro.libdropometer:org.beyka.tiffbitmapfactory:${pkgs[*]}")"
