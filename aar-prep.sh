#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, generate-sources) from the project directory, after
# maven-dependency-plugin wrote the resolved AAR files to target/aars.txt (':'-separated).
# Needs Debian's `aapt` and `android-framework-res` (apt-get install aapt android-framework-res).
#  1. unzips each AAR's classes.jar and libs/*.jar into target/classes (=> compile + test class path)
#  2. links src/main/res + every AAR's res/ with aapt into target/resources.ap_ (+ src/main/assets),
#     writing R.java for the app and for every library package into target/generated-sources/r
#  3. writes com/android/tools/test_config.properties, which Robolectric reads from the class path
#  The bundled H5 page (src/main/h5/html) is zipped into the assets as html.zip.
set -euo pipefail
T=target FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar; mkdir -p $T/aar $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
res=(-S src/main/res) pkgs=() aars=()
IFS=: read -ra aars < $T/aars.txt || true
for a in "${aars[@]}"; do
  d=$T/aar/$(basename "$a" .aar)/; unzip -q "$a" -d "$d"
  for j in "$d"classes.jar "$d"libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes; done
  if [ -d "$d"res ]; then  # make aapt2-era AAR resources digestible for aapt v1:
    # <id> tags -> <item type="id">, no format= on android: attrs, forward @id/ refs -> @+id/
    find "$d"res -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name=#<item type="id" name=#g;
      s#</id>#</item>#g; /<attr [^>]*name="android:/s# format="[^"]*"##' {} +
    find "$d"res -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
    res+=(-S "$d"res)
  fi
  if [ -d "$d"res ] || [ -s "$d"R.txt ]; then  # library code reads its own R class
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"AndroidManifest.xml | head -1)")
  fi
done
rm -rf $T/assets; cp -r src/main/assets $T/assets
(cd src/main/h5 && zip -qrX ../../../$T/assets/html.zip html)
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A $T/assets \
     -I $FW -J $T/generated-sources/r --extra-packages "$extra" -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.belromex.chuanbo
P
