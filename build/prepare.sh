#!/usr/bin/env bash
# Build step that Maven runs before compiling (pom.xml, antrun, generate-sources):
# unpacks the AARs that maven-dependency-plugin copied to target/aar, puts their classes on the class path
# (target/classes), compiles src/main/res, src/main/assets and the libraries' res into one resource apk with
# Debian's aapt (target/resources.ap_), generates the libraries' R classes, copies src/main/java less the
# files named in build/excluded-sources.txt to target/src, and tells Robolectric where the apk is.
set -euo pipefail
framework=$1
top=$(cd "$(dirname "$0")/.." && pwd)
t=$top/target
rm -rf "$t/aar-x" "$t/res-pins" "$t/generated-sources/r" "$t/src" "$t/resources.ap_"
mkdir -p "$t/aar-x" "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"

for f in "$t"/aar-test/*.aar; do unzip -q -o -p "$f" classes.jar > "${f%.aar}.jar"; done

res=() packages=()
for f in "$t"/aar/*.aar; do
  d=$t/aar-x/$(basename "$f" .aar)
  unzip -q -o "$f" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -q -o "$d/classes.jar" -d "$t/classes"; fi
  [ -n "$(ls -A "$d/res" 2>/dev/null)" ] || continue
  # aapt2-only constructs, rewritten for aapt1 (same resources)
  find "$d/res" -path '*/values*/*.xml' -print0 | xargs -0 -r sed -i -E \
    -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
    -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g'
  find "$d/res" -name '*.xml' ! -path '*/values*' -print0 | xargs -0 -r sed -i -e 's#"@id/#"@+id/#g'
  res+=(-S "$d/res")
  packages+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done

python3 "$top/build/pin_ids.py" "$top" "$t/res-pins" "$t"/aar-x/*/res
# the app's R is the hand-written src/main/java/cz/zalnevia/magent/R.java, pinned by res/values/public.xml
extra=$(printf '%s\n' "${packages[@]}" | grep -vx 'cz.zalnevia.magent\|androidx.asynclayoutinflater' | sort -u | paste -sd:)
aapt package -f -M "$top/src/main/AndroidManifest.xml" -S "$top/src/main/res" -S "$t/res-pins" "${res[@]}" --auto-add-overlay \
  -A "$top/src/main/assets" -I "$framework" -m --extra-packages "$extra" \
  -F "$t/resources.ap_" -J "$t/generated-sources/r"
rm -f "$t/generated-sources/r/cz/zalnevia/magent/R.java"

cp -r "$top/src/main/java" "$t/src"
{ grep -v '^\s*\(#\|$\)' "$top/build/excluded-sources.txt" || true; } | awk '{print $1}' | (cd "$t/src" && xargs -r rm -f)

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_custom_package=cz.zalnevia.magent
PROPS
