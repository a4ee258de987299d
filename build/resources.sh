#!/usr/bin/env bash
# Build step run by pom.xml (generate-sources): puts each unpacked AAR's classes on the
# class path, links src/main/res with the AARs' res/ through Debian's aapt into ak.im.R
# (and their own R classes), and writes the resource apk and the config that Robolectric reads.
set -euo pipefail
B="$1"
ROOT="$(cd "$(dirname "$0")/.." && pwd)"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$B/classes" "$B/generated-sources/r"
res_dirs=()
res_args=()
packages=()
# Unpacked copies of AARs no longer among the dependencies are dropped.
for d in "$B"/aar-unpacked/*/; do [ -f "$B/aar/$(basename "$d").aar" ] || rm -rf "$d"; done
for a in "$B"/aar/*.aar; do
  d="$B/aar-unpacked/$(basename "$a" .aar)"
  if [ ! -d "$d" ] || [ "$a" -nt "$d" ]; then rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" -d "$d"; fi
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$B/classes"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$B/classes"; done
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # Debian's framework-res.apk is Android 10's: folders for newer versions name attributes it lacks.
    find "$d/res" -maxdepth 1 -type d -regex '.*-v3[0-9]$' -exec rm -rf {} +
    res_dirs+=("$d/res")
    res_args+=(-S "$d/res")
    [ -n "$pkg" ] && packages+=("$pkg")
  fi
done
# One pass over all of them: it reads the framework's attributes once.
[ ${#res_dirs[@]} -gt 0 ] && python3 "$ROOT/build/aapt1-compat.py" "$FRAMEWORK" "${res_dirs[@]}"
extra=$(IFS=:; echo "${packages[*]:-}")
aapt package -f -m --auto-add-overlay \
  -J "$B/generated-sources/r" \
  -M "$ROOT/src/main/AndroidManifest.xml" \
  -S "$ROOT/src/main/res" "${res_args[@]}" \
  -A "$ROOT/src/main/assets" \
  -I "$FRAMEWORK" \
  ${extra:+--extra-packages "$extra"} \
  -F "$B/resources.ap_"
# The id holders that the code imports (app.ids.StringRes, res.Ids, ...) as aliases of ak.im.R
python3 "$ROOT/build/res-holders.py" "$B/generated-sources/r"
mkdir -p "$B/classes/com/android/tools"
cat > "$B/classes/com/android/tools/test_config.properties" <<CONF
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_resource_apk=$B/resources.ap_
android_custom_package=ak.im
CONF
