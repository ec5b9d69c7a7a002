#!/usr/bin/env bash
# Builds this android.support app with plain Maven and Debian's aapt (no Gradle, no Android SDK).
# Called by Maven (generate-sources) after maven-dependency-plugin copied every AAR into
#   target/aars/main-aar/ (compile/runtime scope) and target/aars/test-aar/ (test scope).
# It unzips each AAR, puts its classes.jar (+ libs/*.jar) into target/classes or target/test-classes,
# runs aapt over src/main/res and every AAR res/ (R.java for the app and the libraries, resources.ap_),
# and writes com/android/tools/test_config.properties, where Robolectric finds the app.
set -euo pipefail
BASE=$(cd "${1:-.}" && pwd)
T=${2:-$BASE/target}
AAPT=${AAPT:-/usr/bin/aapt}
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$BASE/src/main/AndroidManifest.xml
GEN=$T/generated-sources/r
APK=$T/resources.ap_

# copy-dependencies never deletes: drop the copied .aar files when done, so a later build with other
# versions cannot see stale ones (Maven copies them again next time).
trap 'rm -rf "$T/aars/main-aar" "$T/aars/test-aar"' EXIT

for f in "$AAPT" "$FRAMEWORK"; do
  [ -e "$f" ] || { echo "aar-res.sh: missing $f (apt-get install aapt android-framework-res)" >&2; exit 1; }
done
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$GEN"

res_args=(-S "$BASE/src/main/res")
[ -d "$BASE/src/main/assets" ] && asset_args=(-A "$BASE/src/main/assets") || asset_args=()
pkgs=()
for scope in main test; do
  rm -rf "$T/aars/$scope"; mkdir -p "$T/aars/$scope"
  for a in "$T/aars/$scope-aar"/*.aar; do
    [ -f "$a" ] && unzip -qo "$a" -d "$T/aars/$scope/$(basename "$a" .aar)"
  done
  dest=$T/classes; [ "$scope" = test ] && dest=$T/test-classes
  for d in "$T/aars/$scope"/*/; do
    [ -d "$d" ] || continue
    d=${d%/}
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$dest"
    done
    rm -f "$dest/META-INF/MANIFEST.MF"
    [ "$scope" = main ] || continue
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
    # a library whose R.txt is non-empty has code referring to <its package>.R
    if [ -s "$d/R.txt" ]; then
      pkg=$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')
      [ -n "$pkg" ] && pkgs+=("$pkg")
    fi
  done
done

extra=()
if [ ${#pkgs[@]} -gt 0 ]; then
  extra=(--extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)")
fi

rm -rf "$GEN" && mkdir -p "$GEN"
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" "${res_args[@]}" "${asset_args[@]}" \
  -I "$FRAMEWORK" -J "$GEN" -F "$APK" "${extra[@]}"

pkg=$(tr '\n' ' ' < "$MANIFEST" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$APK
android_custom_package=$pkg
PROPS
