#!/usr/bin/env bash
# Build step that Maven runs at generate-sources (pom.xml, antrun), after it copied the AARs to
# target/aar:
#  1. unpacks each AAR into its own folder, and its classes into target/classes (class path);
#  2. links the app's resources with every library's by Debian's aapt: R.java for the app and each
#     library package, and the resources apk that Robolectric's default resource mode reads;
#  3. writes com/android/tools/test_config.properties for Robolectric;
#  4. writes the backend stand-in's hosts file and its certificate (every host name of the app's
#     URLs as a SAN), which the test JVM uses through jdk.net.hosts.file and javax.net.ssl.trustStore.
#     The names resolve to the loopback address given as the second argument (default 127.0.0.1),
#     so that builds in several checkouts can each run their own backend on port 6628.
set -euo pipefail

base=$(cd "$1" && pwd)
ip=${2:-127.0.0.1}
t=$base/target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/generated-sources/r"
mkdir -p "$t/unpacked" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"

res_args=(-S "$base/src/main/res")
packages=()
for aar in "$t"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$t/unpacked/$name
    if [ ! -f "$dir/.done" ] || [ "$aar" -nt "$dir/.done" ]; then
        rm -rf "$dir"
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$t/classes"
        done
        touch "$dir/.done"
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" \
    -I "$framework" -J "$t/generated-sources/r" --extra-packages "$extra" \
    -A "$base/src/main/assets" -F "$t/resources.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.syneria.qingyou
EOF

backend=$t/backend
mkdir -p "$backend"
hosts=$(grep -rhoE 'https://[a-z0-9.-]+\.example' "$base/src/main/java" "$base/stubs" | sed 's|https://||' | sort -u)
{
    echo "127.0.0.1 localhost"
    for h in $hosts; do echo "$ip $h"; done
} > "$backend/hosts.new"
if ! cmp -s "$backend/hosts.new" "$backend/hosts" || [ ! -f "$backend/backend.p12" ]; then
    mv "$backend/hosts.new" "$backend/hosts"
    san=$(for h in localhost $hosts; do printf 'dns:%s,' "$h"; done)
    rm -f "$backend/backend.p12"
    keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 \
        -dname CN=backend.example -ext "SAN=${san%,}" -keystore "$backend/backend.p12" \
        -storetype PKCS12 -storepass changeit -keypass changeit 2>/dev/null
else
    rm -f "$backend/hosts.new"
fi
