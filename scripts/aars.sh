#!/usr/bin/env bash
# Build step called by pom.xml: Maven has no Android plugin here, so this unpacks the AARs that
# Maven copied to target/aar-main and target/aar-test, puts their classes on the class path
# (target/classes, target/test-classes), and packages the app's resources with those of the AARs
# with Debian's aapt into target/resources.ap_ and com.dranotia.R, which Robolectric reads.
set -euo pipefail
target=$1
base=$(dirname "$target")
cd "$target"
res=()
packages=()
for scope in main test; do
  classes=$([ "$scope" = main ] && echo classes || echo test-classes)
  mkdir -p "$classes"
  for aar in aar-"$scope"/*.aar; do
    [ -e "$aar" ] || continue
    dir=aar/$(basename "$aar" .aar)
    rm -rf "$dir"
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    if [ -d "$dir/res" ]; then
      # aapt 10 reads neither <id name="x"/> nor the newer android:lStar attribute.
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
      res+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
done
mkdir -p generated-sources/r
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J generated-sources/r -F resources.ap_ --extra-packages "$extra"
