#!/usr/bin/env bash
# Unpacks the AndroidX AARs that Maven copied to target/aar (their classes into target/classes,
# test AARs' into target/test-classes), then links the app's and the AARs' resources with aapt:
# R.java for the app and each AAR package, compiled into target/classes, and target/resources.ap_,
# the resource apk that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar/unpacked" "$t/generated-sources/r"
mkdir -p "$t/aar/unpacked" "$t/classes" "$t/test-classes" "$t/generated-sources/r"

res=()
packages=()
for scope in main test; do
  classes=$t/classes
  [ "$scope" = test ] && classes=$t/test-classes
  for aar in "$t/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    dir=$t/aar/unpacked/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes"
    [ "$scope" = main ] || continue
    if [ -d "$dir/res" ]; then
      # aapt v1 rejects the <id name="x"/> shorthand.
      find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
      res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$framework" --extra-packages "$extra" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"
javac -nowarn -d "$t/classes" $(find "$t/generated-sources/r" -name '*.java')
