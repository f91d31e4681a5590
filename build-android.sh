#!/usr/bin/env bash
# Build step run by Maven (generate-sources): fetches Capacitor and its push-notifications plugin
# from npm, unpacks each AAR's classes onto the class path, and links the app's, Capacitor's and the
# AARs' resources with aapt into R and a resources apk, which Robolectric loads through
# com/android/tools/test_config.properties.
set -euo pipefail
shopt -s nullglob
npm ci --no-audit --no-fund --loglevel=error
T=$PWD/target
CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$T/aar-x" "$T/assets" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
res=() pkgs=com.getcapacitor.android
for aar in "$T"/aar/*.aar; do
    d=$T/aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        unzip -qo "$jar" -d "$T/classes"
    done
    if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
        # aapt v1 does not take the shorthand <id name="x"/>
        find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$d/res")
        pkgs+=:$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    fi
done
cp -r src/main/assets "$T/assets"
cp "$CAP/assets/native-bridge.js" "$T/assets/"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S "$CAP/res" "${res[@]}" \
    -I "$T/framework.jar" -A "$T/assets" -J "$T/generated-sources/r" --extra-packages "$pkgs" -F "$T/resources.apk"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$T/assets
android_resource_apk=$T/resources.apk
android_custom_package=vn.quavator.quanlymaycon
EOF
