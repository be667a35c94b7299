#!/usr/bin/env bash
# Run by Maven (generate-sources). Unpacks every AAR that the dependencies bring: main ones' classes
# into target/classes, the test-only ones' (androidx.test:monitor) into target/test-classes. Links
# src/main/res with each AAR's res/ through Debian's aapt, writing R.java for the app and for each
# AAR's own package, and tells Robolectric where the manifest and the resource package are.
set -euo pipefail
base=$1
out=$base/target
rm -rf "$out/aar" "$out/generated-sources/r"
mkdir -p "$out/aar" "$out/generated-sources/r" "$out/classes" "$out/test-classes/com/android/tools"

res=()
packages=()
for scope in main test; do
    [ -d "$out/aar-files/$scope" ] || continue
    while read -r rel; do
        dir=$out/aar/${rel%.aar}
        [ -d "$dir" ] && continue
        mkdir -p "$dir"
        (cd "$dir" && jar xf "$out/aar-files/$scope/$rel")
        classes=$out/classes
        [ "$scope" = test ] && classes=$out/test-classes
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && (cd "$classes" && jar xf "$jar")
        done
        rm -rf "$classes/META-INF"
        if [ "$scope" = main ]; then
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
            if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
                res+=(-S "$dir/res")
            fi
        fi
    done < <(cd "$out/aar-files/$scope" && find . -name '*.aar' | sed 's|^\./||' | sort)
done

aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S "$base/src/main/res" "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$out/generated-sources/r" -F "$out/resources.ap_"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.draderen.stc
EOF
