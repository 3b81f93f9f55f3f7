#!/usr/bin/env bash
# Maven runs this in generate-sources: it puts the classes of the support library's AARs on the
# class paths, runs Debian's aapt to make R and the resources apk that Robolectric reads, and
# packages the small apk that the tests install from storage.
set -euo pipefail
cd "$(dirname "$0")/.."
framework=/usr/share/android-framework-res/framework-res.apk
out=target
mkdir -p $out/classes $out/test-classes/com/android/tools $out/generated-sources/r $out/aar
res=()
packages=()
for aar in $out/aars/main/*.aar $out/aars/test/*.aar; do
    name=$(basename "$aar" .aar)
    case "$aar" in
        */test/*) [ -e "$out/aars/main/$name.aar" ] && continue; classes=$out/test-classes ;;
        *) classes=$out/classes ;;
    esac
    rm -rf "$out/aar/$name"
    unzip -qo "$aar" -d "$out/aar/$name"
    unzip -qo "$out/aar/$name/classes.jar" -d $classes
    if [ "$classes" = $out/classes ] && [ -n "$(find "$out/aar/$name/res" -type f 2>/dev/null | head -n 1)" ]; then
        res+=(-S "$out/aar/$name/res")
        packages+=("$(grep -o 'package="[^"]*"' "$out/aar/$name/AndroidManifest.xml" | cut -d'"' -f2)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I $framework -J $out/generated-sources/r -F $out/resources.ap_ --extra-packages "$extra"
aapt package -f -M src/test/sample/AndroidManifest.xml -I $framework -F $out/test-classes/sample.apk
cat > $out/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$out/resources.ap_
android_custom_package=com.norvinor.assistant
PROPS
