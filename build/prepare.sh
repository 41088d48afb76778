#!/usr/bin/env bash
# Unpacks the AndroidX AARs and jars copied by maven-dependency-plugin onto the class path, builds the
# R classes and the resource APK with Debian's aapt, and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
GEN=$T/generated-sources/r
rm -rf "$T/aar-res" "$GEN" && mkdir -p "$T/classes" "$T/test-classes" "$T/aar-res" "$GEN" "$T/assets"

# unpack JAR into DIR (NAME tells its source); kotlin_module files are kept under a unique name so that none is overwritten
unpack() {
    local jar=$1 dir=$2 name=$3
    unzip -qqo "$jar" -d "$dir" -x 'META-INF/*.kotlin_module' 'META-INF/MANIFEST.MF' 'module-info.class' 'META-INF/versions/*'
    local m tmp=$T/tmp-modules
    rm -rf "$tmp"
    if unzip -qo "$jar" 'META-INF/*.kotlin_module' -d "$tmp" 2>/dev/null; then
        mkdir -p "$dir/META-INF"
        for m in "$tmp"/META-INF/*.kotlin_module; do
            cp "$m" "$dir/META-INF/$name-$(basename "$m")"
        done
    fi
    rm -rf "$tmp"
}

packages=()
for kind in main test; do
    out=$T/classes
    [ "$kind" = test ] && out=$T/test-classes
    for f in "$T/androidx/$kind"/*; do
        name=$(basename "$f")
        case "$f" in
        *.jar) unpack "$f" "$out" "${name%.jar}" ;;
        *.aar)
            x=$T/aar-x/$kind-${name%.aar}
            rm -rf "$x" && mkdir -p "$x" && unzip -qo "$f" -d "$x"
            [ -f "$x/classes.jar" ] && unpack "$x/classes.jar" "$out" "${name%.aar}"
            for j in "$x"/libs/*.jar; do [ -f "$j" ] && unpack "$j" "$out" "${name%.aar}-$(basename "$j" .jar)"; done
            if [ -s "$x/R.txt" ]; then
                packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
                if [ -d "$x/res" ]; then
                    cp -r "$x/res" "$T/aar-res/$kind-${name%.aar}"
                fi
            fi
            ;;
        esac
    done
done

# aapt v1 does not know AAPT2's <id name=".."/> tags nor android:lStar (API 31).
find "$T/aar-res" -name '*.xml' -print0 | xargs -0 sed -i -E \
    -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr name="android:lStar"\s*/>##g' \
    -e 's# android:lStar="[^"]*"##g'

res_args=()
[ -d src/main/res ] && res_args+=(-S src/main/res)
for d in "$T"/aar-res/*; do res_args+=(-S "$d"); done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml "${res_args[@]}" -I "$FRAMEWORK" \
    -J "$GEN" --extra-packages "$extra" -F "$T/resources.ap_"

# androidx.core reads ColorStateListItem_android_lStar: give it the index of ColorStateListItem_lStar.
core_r=$GEN/androidx/core/R.java
if [ -f "$core_r" ]; then
    sed -i -E 's/(public static final int ColorStateListItem_lStar = ([0-9]+);)/\1 public static final int ColorStateListItem_android_lStar = \2;/' "$core_r"
fi
find "$GEN" -name R.java > "$T/r-sources.txt"
javac -nowarn -encoding UTF-8 -d "$T/classes" @"$T/r-sources.txt"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_merged_assets=$PWD/$T/assets
android_custom_package=cn.teltefen.skuld
EOF
