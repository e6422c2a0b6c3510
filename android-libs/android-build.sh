#!/usr/bin/env bash
# Makes the copied AARs usable by Maven: unpacks their classes (and libs/*.jar) into this module's
# classes, compiles their resources and the app's with aapt2, links them into one resource package
# with the R classes of the app and of every library, and writes Robolectric's test config.
# Usage: android-build.sh <module target dir> <app src/main dir>
set -euo pipefail
target=$1
app=$2
framework=/usr/share/android-framework-res/framework-res.apk
classes=$target/classes
test_classes=$target/test-aar-classes
work=$target/aapt
gen=$target/generated-sources/r

rm -rf "$work" "$gen" "$test_classes"
mkdir -p "$classes" "$test_classes" "$work/compiled" "$work/manifests" "$gen"

unpack_classes() { # <aar> <into>
    local aar=$1 into=$2 tmp
    tmp=$(mktemp -d)
    unzip -q -o "$aar" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || true
    for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$into"
    done
    rm -rf "$tmp"
}

packages=()
lib_zips=()
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    unpack_classes "$aar" "$classes"
    unzip -q -o "$aar" AndroidManifest.xml -d "$work/manifests/$name"
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/manifests/$name/AndroidManifest.xml" | head -1)
    [ -n "$package" ] && packages+=("$package")
    if unzip -l "$aar" 'res/*' >/dev/null 2>&1; then
        mkdir -p "$work/res/$name"
        unzip -q -o "$aar" 'res/*' -d "$work/res/$name"
        aapt2 compile --dir "$work/res/$name/res" -o "$work/compiled/$name.zip"
        lib_zips+=(-R "$work/compiled/$name.zip")
    fi
done
for aar in "$target"/test-aars/*.aar; do
    [ -f "$aar" ] && unpack_classes "$aar" "$test_classes"
done

aapt2 compile --dir "$app/res" -o "$work/compiled/app.zip"
assets=()
[ -d "$app/assets" ] && assets=(-A "$app/assets")
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt2 link -o "$target/resources.ap_" -I "$framework" \
    --manifest "$app/AndroidManifest.xml" --auto-add-overlay \
    --java "$gen" --extra-packages "$extra" "${assets[@]}" \
    "${lib_zips[@]}" -R "$work/compiled/app.zip"

package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$app/AndroidManifest.xml" | head -1)
mkdir -p "$test_classes/com/android/tools"
cat > "$test_classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$(realpath "$app/AndroidManifest.xml")
android_resource_apk=$(realpath "$target/resources.ap_")
android_custom_package=$package
PROPS
