#!/bin/bash
# Android build steps Maven has no plugin for. "main": unpack the AARs' classes into
# target/classes and run aapt once over the app's and the AARs' res/ to write R and the resource
# apk. "test": unpack the test-scope AARs and write Robolectric's test_config.properties.
set -e
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

unpack() { # aar folder, classes folder
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    [ "$1" = "$T/aar/test" ] && [ -e "$T/aar/main/$name.aar" ] && continue
    dir=$T/aar/x/$name
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qqo "$jar" -d "$2" -x 'META-INF/*'
    done
  done
  return 0
}

if [ "$1" = main ]; then
  unpack $T/aar/main $T/classes
  res=() packages=()
  for dir in $T/aar/x/*/; do
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages+=("$pkg")
  done
  mkdir -p $T/generated-sources/r $T/tmp
  aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I $FRAMEWORK -J $T/generated-sources/r \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $T/resources.ap_
else
  unpack $T/aar/test $T/test-classes
  mkdir -p $T/test-classes/com/android/tools $T/tmp
  cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=me.pqpo.cardmanger
EOF
fi
