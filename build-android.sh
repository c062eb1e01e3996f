#!/usr/bin/env bash
# Called by pom.xml. "main": unpacks the AARs, makes R and the resource APK with aapt, compiles
# the app (src/main/java and stubs/ads) with Kotlin 1.7.22 and kotlin-android-extensions, then R
# with javac. "test": compiles src/test/java and stubs/device, and writes Robolectric's
# test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
ROOT=$(pwd)
T=$ROOT/target

# The AARs' classes come from their unpacked classes.jar. test-parameter-injector carries Kotlin
# 2 module metadata that Kotlin 1.7 cannot read, and the tests do not use it.
jars() { tr ':' '\n' < "$1" | grep -v -e '\.aar$' -e test-parameter-injector | paste -sd: -; }

kotlinc() {
    java -Xmx2g -cp "$(ls "$T"/kotlinc/*.jar | paste -sd:)" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler \
        -no-stdlib -no-reflect -jvm-target 1.8 -Xskip-metadata-version-check \
        -Xnullability-annotations=@android.annotation:warn -nowarn \
        -Xplugin="$(ls "$T"/kotlinc-plugin/kotlin-android-extensions-*.jar)" \
        -P "plugin:org.jetbrains.kotlin.android:package=com.ralnoren.mp4.videomerge,plugin:org.jetbrains.kotlin.android:variant=main;$ROOT/src/main/res" \
        "$@"
}

if [ "$1" = main ]; then
    rm -rf "$T"/aar "$T"/aar-classes "$T"/aar-test-classes "$T"/gen
    mkdir -p "$T"/aar "$T"/aar-classes "$T"/aar-test-classes "$T"/gen "$T"/classes
    res=() packages=()
    for aar in "$T"/aars/*.aar; do
        name=$(basename "$aar" .aar)
        dir=$T/aar/$name
        unzip -qo "$aar" -d "$dir"
        classes=$T/aar-classes
        case $name in androidx.test.*) classes=$T/aar-test-classes ;; esac
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
        done
        [ "$classes" = "$T/aar-classes" ] || continue
        [ -n "$(ls -A "$dir"/res 2>/dev/null)" ] && res+=(-S "$dir"/res)
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir"/AndroidManifest.xml | head -1)")
    done
    aapt package -f -m -J "$T"/gen -S src/main/res "${res[@]}" --auto-add-overlay \
        -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
        -A src/main/assets --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$T"/app.ap_
    cp="$(jars "$T"/classpath-main.txt):$T/aar-classes"
    kotlinc -cp "$cp" -d "$T"/classes src/main/java stubs/ads "$T"/gen
    javac -nowarn -Xlint:-options -encoding UTF-8 -source 8 -target 8 -d "$T"/classes $(find "$T"/gen -name '*.java')
else
    mkdir -p "$T"/test-classes/com/android/tools
    cp="$(jars "$T"/classpath-test.txt):$T/aar-classes:$T/aar-test-classes:$T/classes"
    kotlinc -cp "$cp" -d "$T"/test-classes src/test/java stubs/device
    cat > "$T"/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_resource_apk=$T/app.ap_
android_merged_assets=$ROOT/src/main/assets
android_custom_package=com.ralnoren.mp4.videomerge
EOF
fi
