#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar/{main,test}: their classes go onto the class
# paths (target/classes, target/test-classes), their res is compiled with the app's by Debian's
# aapt into target/resources.ap_, with R sources for each library package. The app's own R stays
# the hand-written src/main/java/.../R.java; res/values/public.xml pins its ids.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
GEN=$T/generated-sources/r
rm -rf "$T/aar/x" "$T/aar/res" "$GEN"
mkdir -p "$T/aar/x" "$T/aar/res" "$GEN" "$T/classes" "$T/test-classes"
res_args=()
packages=()
for scope in main test; do
    dest=$T/classes
    [ "$scope" = test ] && dest=$T/test-classes
    for aar in "$T/aar/$scope"/*.aar; do
        name=$(basename "$aar" .aar)
        x=$T/aar/x/$name
        unzip -q -o "$aar" -d "$x"
        for jar in "$x"/classes.jar "$x"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest" -x 'META-INF/versions/*' 'META-INF/MANIFEST.MF'
        done
        if [ -d "$x/res" ]; then
            # aapt1 rejects <id name="x"/> and core's <attr name="android:lStar"/>.
            cp -r "$x/res" "$T/aar/res/$name"
            find "$T/aar/res/$name" -name '*.xml' -path '*values*' -exec sed -i \
                -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' \
                -e '/<attr name="android:lStar"\s*\/>/d' {} +
            res_args+=(-S "$T/aar/res/$name")
        fi
        if [ -s "$x/R.txt" ]; then
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -n 1)")
        fi
    done
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res_args[@]}" \
    -A src/main/assets \
    -J "$GEN" --extra-packages "$extra" \
    -F "$T/resources.ap_"
rm -f "$GEN/net/welrabex/ariken/voice2text/R.java"
