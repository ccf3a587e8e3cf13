#!/usr/bin/env bash
# Packages src/main/res with the AARs' res/ and their assets/ (merged into one folder) by Debian's
# aapt: R for the app, for com.statoil.opoint.android (same ids) and for each AAR package;
# BuildConfig; and the test_config.properties that hands the packaged resources and the manifest
# to Robolectric.
set -euo pipefail
root=$1 aars=$2 target=$3
gen=$target/generated-sources/aapt
rm -rf "$gen" "$target/assets" && mkdir -p "$gen" "$target/assets" "$target/test-classes/com/android/tools"
args=() pkgs=com.statoil.opoint.android
for d in "$aars"/*/; do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
  args+=(-S "$d/res")
  [ -d "$d/assets" ] && cp -r "$d/assets/." "$target/assets/"
  pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
done
aapt package -f -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${args[@]}" \
  --auto-add-overlay -A "$target/assets" -I /usr/share/android-framework-res/framework-res.apk \
  -F "$target/resources.ap_" -m -J "$gen" --extra-packages "$pkgs"
mkdir -p "$gen/com/dralalix/android"
cat > "$gen/com/dralalix/android/BuildConfig.java" <<JAVA
package com.dralalix.android;

public final class BuildConfig {
  public static final boolean DEBUG = true;
  public static final String APPLICATION_ID = "com.dralalix.android";
}
JAVA
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
PROPS
