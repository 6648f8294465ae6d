#!/usr/bin/env bash
# Build step (Maven's generate-sources): puts the AARs' classes into target/classes and links the
# app's resources and assets with the AARs' resources, using Debian's aapt, into
# target/resources.ap_, the resource apk that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-x" "$T/ids" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/ids/values" "$T/classes" "$T/generated-sources/r"
res=()
pkgs=()
for aar in "$T"/aar/*.aar; do
  d="$T/aar-x/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes"
  if [ -d "$d/res" ]; then
    # aapt v1 takes neither <id name=...> nor a format on an android: attr
    find "$d/res" -path '*/values*' -name '*.xml' -exec perl -pi -e \
      's/<id name=/<item type="id" name=/g; s/(<attr name="android:[^"]*")\s+format="[^"]*"/$1/g; s/<attr format="[^"]*" (name="android:)/<attr $1/g' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(perl -ne 'print $1 if /package="([^"]+)"/' "$d/AndroidManifest.xml")")
  fi
done
# ids that the AAR layouts use before they define them
{
  echo '<resources>'
  cat "$T"/aar-x/*/res/layout*/*.xml | grep -oE '@\+id/[A-Za-z0-9_]+' | sort -u \
    | sed -E 's#@\+id/(.*)#  <item type="id" name="\1"/>#'
  echo '</resources>'
} > "$T/ids/values/ids.xml"

# the API-29 framework-res.apk has no "microphone" service type: aapt links a copy without it,
# Robolectric reads the manifest itself
sed 's/ *android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > "$T/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$T/AndroidManifest.xml" -S src/main/res "${res[@]}" \
  -S "$T/ids" -A src/main/assets -I "$FW" -F "$T/resources.ap_" -J "$T/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# the committed R classes of these two packages are the ones compiled
rm -f "$T/generated-sources/r/com/callevik/aiassistant/R.java" "$T/generated-sources/r/androidx/fragment/R.java"

mkdir -p "$T/classes/com/android/tools"
cat > "$T/classes/com/android/tools/test_config.properties" <<CONF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.callevik.aiassistant
CONF
