#!/usr/bin/env bash
# Turns the unpacked AARs (target/aars/*) into: classes on the class path, R.java for app + every
# library package (one aapt run, so ids match), a binary resource apk, merged assets, and
# Robolectric's com/android/tools/test_config.properties.
set -euo pipefail
BASE=$1; T=$2; FW=$3
command -v aapt >/dev/null || { echo "aapt not installed (run tools/setup.sh)" >&2; exit 1; }
mkdir -p "$T/classes" "$T/test-aar-classes" "$T/generated-sources/r" "$T/merged-assets" \
         "$T/generated-test-resources/robolectric/com/android/tools" "$T/tmp"
RES=(); PKGS=(); RES_SUPPORT=(); RES_ANDROIDX=()
# unzip every AAR into target/aars/<groupId.artifactId-version>/
rm -rf "$T/aars" "$T/test-aars"; mkdir -p "$T/aars" "$T/test-aars"
for f in "$T"/aar-files/*.aar; do n=$(basename "$f" .aar); unzip -qo "$f" -d "$T/aars/$n"; done
for f in "$T"/test-aar-files/*.aar; do n=$(basename "$f" .aar); unzip -qo "$f" -d "$T/test-aars/$n"; done
for d in "$T"/aars/*/; do
  d=${d%/}
  # classes.jar and libs/*.jar of the AAR -> target/classes (compile + test class path)
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$T/classes"; fi
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # androidx resources go last: on a name clash the support-library version must win
    case $(basename "$d") in androidx.*) RES_ANDROIDX+=("$d/res");; *) RES_SUPPORT+=("$d/res");; esac
  fi
  [ -d "$d/assets" ] && cp -r "$d/assets/." "$T/merged-assets/"
  pkg=$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')
  # an R class is only needed for libraries whose code references one (non-empty R.txt)
  [ -n "$pkg" ] && [ -s "$d/R.txt" ] && PKGS+=("$pkg")
done
for d in "$T"/test-aars/*/; do
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$T/test-aar-classes"; fi
done
[ -d "$BASE/src/main/assets" ] && cp -r "$BASE/src/main/assets/." "$T/merged-assets/"
ORDER=("$BASE/src/main/res" "${RES_SUPPORT[@]}" "${RES_ANDROIDX[@]}")
java "$BASE/tools/DedupeAttrs.java" "${ORDER[@]}"
for r in "${ORDER[@]:1}"; do RES+=(-S "$r"); done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -S "$BASE/src/main/res" "${RES[@]}" \
  --extra-packages "$EXTRA" \
  -I "$FW" \
  -A "$T/merged-assets" \
  -J "$T/generated-sources/r" \
  -F "$T/resources.ap_"
# aapt -m writes a Manifest.java for the app's <permission>; the project keeps its own
rm -f "$T/generated-sources/r/com/torleren/android/Manifest.java"
cat > "$T/generated-test-resources/robolectric/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_merged_assets=$T/merged-assets
android_resource_apk=$T/resources.ap_
android_custom_package=com.torleren.android
PROPS
echo "aapt: $(( ${#RES[@]} / 2 + 1 )) res dirs, R classes for $(printf '%s\n' "${PKGS[@]}" | sort -u | wc -l) library packages + app"
