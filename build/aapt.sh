#!/usr/bin/env bash
# Runs in generate-sources: unpacks the AARs that Maven copied to target/aar, puts their classes
# on the class path (target/classes; androidx.test:monitor's into target/test-libs), runs aapt
# over the app's resources and every AAR's, writes BuildConfig and Robolectric's test_config.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
host=${1:-127.0.0.1}
t=$base/target
main=$base/src/main
mkdir -p "$t/classes" "$t/test-libs" "$t/test-classes/com/android/tools" "$t/generated-sources/r/com/pelnono/chat/app" "$t/aar-x"

unpack() { # aar, classes dir
    local aar=$1 dir=$t/aar-x/$(basename "$1" .aar)
    rm -rf "$dir"; mkdir -p "$dir"
    (cd "$dir" && unzip -qo "$aar")
    if [ -f "$dir/classes.jar" ]; then (cd "$2" && unzip -qo "$dir/classes.jar" -x 'META-INF/*' 2>/dev/null || true); fi
    for j in "$dir"/libs/*.jar; do [ -f "$j" ] && (cd "$2" && unzip -qo "$j" -x 'META-INF/*' 2>/dev/null || true); done
    echo "$dir"
}

res_args=() packages=()
for aar in "$t"/aar/*.aar; do
    dir=$(unpack "$aar" "$t/classes")
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        packages+=("$pkg")
    fi
done
for aar in "$t"/aar-test/*.aar; do
    [ -f "$aar" ] && unpack "$aar" "$t/test-libs" >/dev/null
done

extra=com.br.tallania
for p in "${packages[@]}"; do extra="$extra:$p"; done

assets=()
[ -d "$main/assets" ] && assets=(-A "$main/assets")
aapt package -f -m --auto-add-overlay \
    -M "$main/AndroidManifest.xml" \
    -S "$main/res" "${res_args[@]}" "${assets[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$extra" \
    -J "$t/generated-sources/r" \
    -F "$t/resources.ap_"

cat > "$t/generated-sources/r/com/pelnono/chat/app/BuildConfig.java" <<JAVA
package com.pelnono.chat.app;

public final class BuildConfig {
    public static final boolean DEBUG = true;
    public static final String APPLICATION_ID = "com.pelnono.chat.app";
    public static final String BUILD_TYPE = "debug";
    public static final String SERVER_HOST = "$host";
}
JAVA

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_merged_assets=$main/assets
android_custom_package=com.pelnono.chat.app
PROPS
