#!/bin/bash
# Generates R (for the SDK and for the AARs whose code reads its own R) with Debian's aapt, the resource apk
# that Robolectric loads, and the test_config.properties that points Robolectric at it.
# $1 = this module's target folder, $2 = the project root, $3 = the aars module's target folder.
set -e
target="$1"; root="$2"; aars="$3"
res_args=(); pkgs=()
for d in "$aars"/unpacked/*/; do
    [ -d "$d/res" ] || continue
    res_args+=(-S "$d/res")
    pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    # FileDownloader's R is the project's own com/liulishuo/filedownloader/R.java.
    [ "$pkg" = "com.liulishuo.filedownloader" ] || pkgs+=("$pkg")
done
mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res_args[@]}" \
    --extra-packages "$extra" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.lannevel.union.sdk
PROPS
