#!/usr/bin/env bash
# Unpacks each AAR in target/aar (classes into target/classes, resources beside it) and runs aapt
# over the project's resources and theirs: R classes into target/generated-sources/r, the resource
# table into target/classes/resources.ap_ (which Robolectric reads).
set -e
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/generated-sources/r
RES=()
for aar in $T/aar/*.aar; do
    name=$(basename "$aar" .aar)
    rm -rf "$T/aar/$name"
    unzip -q -o "$aar" classes.jar 'res/*' -d "$T/aar/$name" 2>/dev/null || true
    if [ -f "$T/aar/$name/classes.jar" ]; then
        unzip -q -o "$T/aar/$name/classes.jar" -x 'META-INF/*' -d $T/classes || true  # some hold no classes
    fi
    if [ -d "$T/aar/$name/res" ]; then
        RES+=(-S "$T/aar/$name/res")
    fi
done
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r \
    -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages plugin.sharedsongs:android.support.v7.appcompat:android.support.design:android.support.compat:android.support.coreui:android.support.fragment:com.facebook.common:com.facebook.core:com.facebook.share:com.google.android.gms.base:com.google.android.gms.common:com.google.android.gms.auth.api \
    -F $T/classes/resources.ap_
