#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar-files, then links the app's and the AARs' resources with Debian's aapt (v1) into target/resources.ap_, the
# resource file Robolectric reads, and writes an R class for each library package that has
# resources. The committed com.elteza.remote.R stays the app's own, so aapt's copy of it is dropped.
set -euo pipefail
target="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
gen="$target/generated-sources/aapt"
mkdir -p "$target/aar"
for file in "$target"/aar-files/*.aar; do
    name="$(basename "$file" .aar)"
    [ -e "$target/aar/$name/classes.jar" ] || unzip -q -o "$file" -d "$target/aar/$name"
done
rm -rf "$gen" && mkdir -p "$gen"

resources=(-S "$base/src/main/res")
packages=()
for aar in "$target"/aar/*/; do
    # Only AARs whose R.txt lists resources need an R class.
    [ -s "$aar/R.txt" ] || continue
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
    [ -d "$aar/res" ] || continue
    # This aapt does not know <id name="x"/>, nor android:lStar (newer than its framework).
    { grep -rlE '<id name=|android:lStar' "$aar/res" || true; } | xargs -r sed -i -E \
        -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
        -e '/<attr name="android:lStar"\/>/d'
    resources+=(-S "$aar/res")
done

aapt package -f -m --auto-add-overlay --non-constant-id \
    -M "$base/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    "${resources[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$gen" -F "$target/resources.ap_"
rm "$gen/com/elteza/remote/R.java"

# ColorStateListInflaterCompat reads the index of android:lStar, dropped above.
sed -i -E 's#^(\s*public static int ColorStateListItem_lStar = ([0-9]+);)#\1\n    public static int ColorStateListItem_android_lStar = \2;#' \
    "$gen/androidx/core/R.java"

# Robolectric finds the linked resources and the manifest through this file on the test class path.
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.elteza.remote
PROPERTIES
