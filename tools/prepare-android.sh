#!/usr/bin/env bash
# Build step that Maven has no plugin for (called by pom.xml in generate-sources):
# unpacks the AARs, runs aapt to make R and the resource APK, writes Robolectric's test_config.properties,
# and builds the gsmlib stand-in (stubs/gsmlib) over Debian's libgsm.
# Usage: tools/prepare-android.sh <target dir> <java.home>
set -euo pipefail
T=$1; JH=$2
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/gsmlib"
res=()
for a in "$T"/aar/main/*.aar "$T"/aar/test/*.aar; do
  [ -f "$a" ] || continue
  d=${a%.aar}
  unzip -qo "$a" -d "$d"
  case $a in */test/*) out=$T/test-classes ;; *) out=$T/classes ;; esac
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$out" -x 'META-INF/*'; fi
  case $a in */main/*) if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi ;; esac
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets \
  --extra-packages com.zalvidor.wave.thinclient:android.support.v7.appcompat:android.support.design:android.support.compat:android.support.coreui:android.support.coreutils:android.support.fragment:android.support.mediacompat:android.support.v7.recyclerview:android.support.transition:android.support.graphics.drawable:net.hockeyapp.android \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.zalvidor.wave\n' \
  "$T/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > "$T/test-classes/com/android/tools/test_config.properties"
if [ -f stubs/gsmlib/gsmlib.c ]; then
  gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" -o "$T/gsmlib/libgsmlib.so" stubs/gsmlib/gsmlib.c -lgsm
fi
