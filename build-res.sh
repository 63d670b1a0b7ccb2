#!/usr/bin/env bash
# Run by Maven in generate-sources. Unpacks the AARs that Maven copied to target/aars, puts their
# classes on the class path, and builds the app's resources with Debian's aapt: the R classes of
# the app and of each library, and the resource apk that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
CAP=node_modules/@capacitor/android/capacitor/src/main
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/lstar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/lstar/res/values" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"

res=()
for a in "$T"/aars/*.aar; do
  d=$T/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  dest=$T/classes
  case $(basename "$a") in androidx.test.*) dest=$T/test-classes ;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$dest"
  done
  if [ "$dest" = "$T/classes" ] && [ -d "$d/res" ]; then
    # aapt v1 knows no <id name="x"/> in values files.
    find "$d/res" -path '*/values*' -name '*.xml' \
      -exec sed -i -E 's#<id name="([^"]*)"[^/>]*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
  fi
done

# Debian's framework-res (API 29) lacks android:lStar (API 31), which androidx.core declares:
# a tiny package "android" declares it under its real id.
cat > "$T/lstar/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
cat > "$T/lstar/res/values/attrs.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M "$T/lstar/AndroidManifest.xml" -I "$FRAMEWORK" -S "$T/lstar/res" \
  -F "$T/lstar/lstar.apk" 2>"$T/lstar/aapt.log" || { cat "$T/lstar/aapt.log"; exit 1; }

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I "$FRAMEWORK" -I "$T/lstar/lstar.apk" \
  -S src/main/res -S "$CAP/res" "${res[@]}" -A "$CAP/assets" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_" \
  --extra-packages com.getcapacitor.android:androidx.activity:androidx.appcompat:androidx.appcompat.resources:androidx.coordinatorlayout:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:androidx.startup \
  2>"$T/aapt.log" || { cat "$T/aapt.log"; exit 1; }

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=ir.obdatec.capacitor
PROPS
