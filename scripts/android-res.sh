#!/usr/bin/env bash
# Build step run by Maven (pom.xml): unpacks the AARs that Maven copied into target/aars onto the
# class paths, links the app's and their resources with Debian's aapt into R.java and the resource
# APK that Robolectric reads, and makes the stand-in servers' key (README.md, Stand-ins).
set -euo pipefail
target=$1 keystore=$2
base=$(cd "$target/.." && pwd)
aars=$target/aar gen=$target/generated-sources/r
rm -rf "$aars" "$gen"
mkdir -p "$aars/ids/values" "$gen" "$target/classes" "$target/test-classes"
res=() dirs=() packages=()
for file in "$target"/aars/*/*.aar; do
  dir=$aars/$(basename "$file" .aar)
  classes=$target/classes
  [ "$(basename "$(dirname "$file")")" = test ] && classes=$target/test-classes
  unzip -qo "$file" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
  done
  if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
    # aapt v1 reads neither <id name=".."/> nor a format on an android: attribute
    find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
    res+=(-S "$dir/res") dirs+=("$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
# Layouts that use an id before the file that declares it: declare every @+id up front
{
  echo '<resources>'
  grep -rhoE '@\+id/[A-Za-z0-9_]+' "$base/src/main/res" "${dirs[@]}" | sort -u |
    sed -E 's#@\+id/(.*)#<item type="id" name="\1"/>#'
  echo '</resources>'
} > "$aars/ids/values/ids.xml"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -S "$base/src/main/res" "${res[@]}" \
  -S "$aars/ids" -J "$gen" --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/app.apk"
if [ ! -f "$keystore" ]; then
  keytool -genkeypair -keystore "$keystore" -storetype PKCS12 -storepass stubs1 -alias stubs \
    -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stubs \
    -ext "SAN=$(awk '{for (i = 2; i <= NF; i++) print "dns:" $i}' "$base/stubs/hosts" | paste -sd,)"
fi
