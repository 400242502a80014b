#!/usr/bin/env bash
# Makes R and the resource table with Debian's aapt: unpacks each support-library AAR (its classes go to
# target/classes, its res/ is merged), then writes the config that tells Robolectric where the resources are.
set -euo pipefail
target=$1
packages=$2
port=$3
base=$(cd "$target/.." && pwd)
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools" "$target/aar-x"
# api_url and site_url point at the server replacement on this machine, on the port that the build is given
mkdir -p "$target/generated-res/values"
cat > "$target/generated-res/values/api.xml" <<XML
<?xml version="1.0" encoding="utf-8"?>
<resources>
    <string name="api_url">http://127.0.0.1:$port/</string>
    <string name="site_url">http://127.0.0.1:$port</string>
</resources>
XML
res_args=(-S "$target/generated-res")
extra=""
for aar in "$target"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar-x/$name"
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
        rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
    done
    if [ -d "$dir/res" ]; then
        res_args+=(-S "$dir/res")
        pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
        extra="$extra:$pkg"
    fi
done
# assets: the app's own, beside the font that the pom unpacks into target/assets
mkdir -p "$target/assets"
if [ -d "$base/src/main/assets" ]; then cp -r "$base/src/main/assets/." "$target/assets/"; fi
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" "${res_args[0]}" "${res_args[1]}" -S "$base/src/main/res" "${res_args[@]:2}" \
    -A "$target/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --extra-packages "${extra#:}:$packages"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.selnorix.dpokeke
PROPS
