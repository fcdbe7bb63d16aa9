#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied to
# target/aar/{main,test}, puts their classes on the class paths (main ones into target/classes,
# test-only ones into target/test-classes), and runs Debian's aapt over the library's resources and
# theirs: com.mob.adsdk.R (and each AAR package's R) into target/generated-sources/r, and the
# resource package that Robolectric loads into target/resources.ap_, with the manifest that it reads
# (target/AndroidManifest.xml: the library's, as an app's build would merge it for this package).
set -eu
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/aar-unpacked"

res_args=(-S src/main/res)
packages=()
for aar in "$T"/aar/main/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$T/aar-unpacked/$name"
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$T/classes"; fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt 1 does not take the short form <id name="x"/>.
        find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

for aar in "$T"/aar/test/*.aar; do
    name=$(basename "$aar")
    [ -f "$T/aar/main/$name" ] && continue
    dir="$T/aar-unpacked/test-$name"
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$T/test-classes"; fi
done

sed 's/\${applicationId}/com.mob.adsdk/g' src/main/AndroidManifest.xml > "$T/AndroidManifest.xml"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M "$T/AndroidManifest.xml" "${res_args[@]}" -I "$FRAMEWORK" \
    -J "$T/generated-sources/r" -F "$T/resources.ap_" --extra-packages "$extra"
