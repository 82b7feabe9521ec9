#!/usr/bin/env bash
# Resource step of the Maven build: unpacks the AARs that the dependency plugin copied to
# target/aar, puts their classes where javac, kotlinc and surefire see them (target/classes),
# runs Debian's aapt over the app's, Capacitor's and the AARs' resources and writes the
# test_config.properties by which Robolectric finds the manifest and the resource apk.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$PWD
target=$root/target
capacitor=$root/node_modules/@capacitor/android/capacitor/src/main
rm -rf "$target/aar-unpacked" "$target/generated-sources/r"
mkdir -p "$target/aar-unpacked" "$target/generated-sources/r" "$target/classes" \
    "$target/test-classes/com/android/tools"

res_args=(-S "$root/src/main/res" -S "$capacitor/res")
packages=com.getcapacitor.android
for aar in "$target"/aar/*.aar; do
    dir=$target/aar-unpacked/$(basename "$aar" .aar)
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    (cd "$target/classes" && for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [ -f "$jar" ] && jar xf "$jar"; done; true)
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    if [ -d "$dir/res" ]; then
        # Two things aapt 1 can't read: <id name="x"/> and Android 12's android:lStar.
        find "$dir/res" -name '*.xml' -exec sed -i \
            -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' \
            -e '/<attr name="android:lStar"\s*\/>/d' {} +
        res_args+=(-S "$dir/res")
    fi
done

aapt package -f -m --auto-add-overlay \
    -M "$root/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    "${res_args[@]}" -A "$root/src/main/assets" -A "$capacitor/assets" \
    --extra-packages "$packages" \
    -J "$target/generated-sources/r" -F "$target/resources.apk"

# The first commit holds these R classes with their own numbers: they stay as they are.
rm -f "$target/generated-sources/r/pl/solrolia/interteam/R.java" \
    "$target/generated-sources/r/androidx/coordinatorlayout/R.java" \
    "$target/generated-sources/r/com/google/android/play/core/client/R.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.apk
android_custom_package=pl.solrolia.interteam
PROPS
