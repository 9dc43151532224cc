#!/bin/bash
# Unpacks the AARs that Maven copied to target/aar: their classes go to target/classes (test-only
# AARs to target/test-deps), their res/ to aapt, which makes R and the resource package
# target/resources.ap_ that Robolectric reads (test_config.properties).
set -e
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-deps $T/generated-sources/r $T/test-classes/com/android/tools
RES=()
for aar in $T/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar/$name
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
        out=$T/classes
        case "$name" in androidx.*) out=$T/test-deps ;; esac
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out"
    fi
    case "$name" in androidx.*) continue ;; esac
    [ -d "$dir/res" ] && RES+=(-S "$dir/res")
done
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
    -I "$FRAMEWORK" -J $T/generated-sources/r -F $T/resources.ap_ \
    --extra-packages android.support.v7.appcompat:android.support.v7.cardview:android.support.coordinatorlayout:android.support.design:android.support.v7.preference:android.support.v7.recyclerview:android.support.compat:android.support.mediacompat:android.support.transition:com.google.android.gms.common:com.sothree.slidinguppanel.library
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=nine.controller
PROPS
