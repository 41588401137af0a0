#!/usr/bin/env bash
# Unpacks the AARs that Maven fetched into target/aar and target/aar-test (see pom.xml beside this file).
#   resources: makes the resource APK of the app (src/main/res and assets, with every AAR's res folder) and the
#              R classes of the AARs' packages with Debian's aapt, reading the Android 10 framework-res.apk.
#   classes:   puts the AARs' classes in this module's target/classes and the test AARs' jars in target/test-libs.
set -euo pipefail
cd "$(dirname "$0")"
main=../src/main
out=target
case "${1:-}" in
resources)
    rm -rf "$out/aar-unpacked" "$out/aar-res" "$out/generated-sources/aapt"
    mkdir -p "$out/aar-unpacked" "$out/aar-res" "$out/generated-sources/aapt"
    args=()
    packages=()
    for aar in "$out"/aar/*.aar "$out"/aar-test/*.aar; do
        name=$(basename "$aar" .aar)
        unzip -q -o "$aar" -d "$out/aar-unpacked/$name"
        dir="$out/aar-unpacked/$name"
        if [ -d "$dir/res" ] && [[ "$aar" != */aar-test/* ]]; then
            cp -r "$dir/res" "$out/aar-res/$name"
            # aapt reads Android 10 resources: ids declared as <id/> and the newer android:lStar attribute are not.
            find "$out/aar-res/$name" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
                -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
                -e '/android:lStar/d'
            args+=(-S "$out/aar-res/$name")
        fi
        if [ -s "$dir/R.txt" ] && [[ "$aar" != */aar-test/* ]]; then
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
    assets=()
    [ -d "$main/assets" ] && assets=(-A "$main/assets")
    aapt package -f -m --auto-add-overlay -0 mp4 \
        -M "$main/AndroidManifest.xml" -S "$main/res" "${args[@]}" "${assets[@]}" \
        -I /usr/share/android-framework-res/framework-res.apk \
        --extra-packages "$(IFS=:; echo "${packages[*]}")" \
        -J "$out/generated-sources/aapt" -F "$out/resources.ap_"
    # The app's own R class is src/main/java/com/pridalio/car/R.java; aapt's copy of it is not compiled.
    rm -rf "$out/generated-sources/aapt/com/pridalio/car"
    ;;
classes)
    mkdir -p "$out/classes" "$out/test-libs"
    for dir in "$out"/aar-unpacked/*; do
        name=$(basename "$dir")
        if [ -f "$out/aar-test/$name.aar" ]; then
            cp "$dir/classes.jar" "$out/test-libs/${name%-[0-9]*}.jar"
            continue
        fi
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -q -o "$jar" -x 'META-INF/MANIFEST.MF' -d "$out/classes"; fi
        done
    done
    ;;
*)
    echo "usage: $0 resources|classes" >&2
    exit 2
    ;;
esac
