#!/bin/sh
# Android steps of the Maven build, run from the project root.
#   resources: unpacks the AARs that copy-dependencies put in target/aars (their classes into
#              target/classes, androidx.test's into target/test-classes) and has aapt write R and
#              the compiled resources (target/app.ap_) that Robolectric loads.
#   native JAVA_HOME: builds the native-lib stand-in into target/native.
set -e
T=target
case "$1" in
resources)
    rm -rf $T/aar && mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/r
    RES="" PKGS=""
    for a in $T/aars/*.aar; do
        [ -e "$a" ] || continue
        d=$T/aar/$(basename "$a" .aar)
        unzip -qo "$a" -d "$d"
        case "$a" in *androidx.test*) out=$T/test-classes ;; *) out=$T/classes ;; esac
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -e "$j" ] && unzip -qo "$j" -d $out
        done
        if [ -n "$(ls -A "$d"/res 2>/dev/null)" ]; then
            RES="$RES -S $d/res"
            PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"/AndroidManifest.xml | head -1)"
        fi
    done
    aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES \
        -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
        ${PKGS:+--extra-packages ${PKGS#:}} --min-sdk-version 21 --target-sdk-version 34 -F $T/app.ap_
    ;;
native)
    mkdir -p $T/native
    gcc -shared -fPIC -I"$2/include" -I"$2/include/linux" stubs/native-lib/native-lib.c -o $T/native/libnative-lib.so
    ;;
esac
