#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the AARs' classes on the class path, makes the
# resource APK and the R classes with Debian's aapt, writes Robolectric's test_config.properties and
# makes the test certificate (stubs/tls.sh).
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar-res" "$t/generated-sources/r"
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/aar-res" "$t/generated-sources/r"

unpack() { # aar, destination
  local tmp; tmp=$(mktemp -d)
  unzip -qo "$1" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || true
  for j in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
    [ -f "$j" ] && { unzip -qqo "$j" -d "$2" -x 'META-INF/MANIFEST.MF' 'META-INF/*.version' 2>/dev/null || true; }
  done
  rm -rf "$tmp"
}

res_args=(); packages=()
for aar in "$t"/aars/main/*.aar; do
  name=$(basename "$aar" .aar)
  unpack "$aar" "$t/classes"
  d="$t/aar-res/$name"; mkdir -p "$d"
  unzip -qo "$aar" 'res/*' 'R.txt' 'AndroidManifest.xml' -d "$d" 2>/dev/null || true
  if [ -d "$d/res" ]; then
    # aapt v1 reads neither <id name=".."/> in values nor android:lStar.
    find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
    res_args+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
for aar in "$t"/aars/all/*.aar; do
  [ -f "$t/aars/main/$(basename "$aar")" ] || unpack "$aar" "$t/test-classes"
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"
# The committed R.java stays the app's only R class.
rm -f "$t/generated-sources/r/in/co/elsavik/calls/R.java"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=in.co.elsavik.calls
PROPS

bash stubs/tls.sh
