#!/usr/bin/env bash
# Android part of the Maven build (run in generate-sources): unpacks the AARs that
# maven-dependency-plugin copied, links the app's and the libraries' resources with
# Debian's aapt v1 and compiles the libraries' R classes. Robolectric reads the result
# through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/gen" "$T/lstar"
mkdir -p "$T/aar" "$T/gen" "$T/classes" "$T/test-classes/com/android/tools" "$T/lstar/res/values"

unpack_classes() { # aar dir, destination
  for jar in "$1"/classes.jar "$1"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
  done
  rm -rf "$2/module-info.class" "$2/META-INF/versions"
}

res_args=(-S src/main/res)
packages=()
for aar in "$T"/aars/main/*.aar; do
  d="$T/aar/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$d"
  unpack_classes "$d" "$T/classes"
  if [ -d "$d/res" ]; then
    # aapt v1 does not know aapt2's short <id name="x"/> form.
    grep -rl '<id name=' "$d/res" 2>/dev/null | xargs -r sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' || true
    res_args+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
for aar in "$T"/aars/test/*.aar; do
  [ -f "$T/aars/main/$(basename "$aar")" ] && continue
  d="$T/aar/test-$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$d"
  unpack_classes "$d" "$T/test-classes"
done

# androidx.core uses android:attr/lStar (API 31), which the API 29 framework lacks.
cat > "$T/lstar/AndroidManifest.xml" <<'EOF'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
EOF
cat > "$T/lstar/res/values/attrs.xml" <<'EOF'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
EOF
aapt package -f -x -M "$T/lstar/AndroidManifest.xml" -S "$T/lstar/res" -I "$FRAMEWORK" -F "$T/lstar/lstar.apk" 2>/dev/null

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${res_args[@]}" \
  -I "$FRAMEWORK" -I "$T/lstar/lstar.apk" \
  --extra-packages "$extra" -J "$T/gen" -F "$T/resources.ap_" 2>&1 | grep -v "entry count\|0x01010647" || true
[ -f "$T/resources.ap_" ] || { echo "aapt failed" >&2; exit 1; }

# The app's R is the source R.java with its fixed ids.
rm -f "$T/gen/com/melmeno/app/R.java"
find "$T/gen" -name R.java > "$T/gen/sources.txt"
javac -nowarn -d "$T/classes" @"$T/gen/sources.txt"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.melmeno.app
EOF
