#!/bin/bash
# Run by Maven (exec-maven-plugin, generate-sources) from the repo root.
# 1. Unpacks the AARs (copied to target/aar by maven-dependency-plugin): classes onto
#    target/classes, res/ and package name for aapt.
# 2. Runs aapt: R.java for com.synolor.arke and each AAR package (target/generated-sources/r),
#    and target/resources.ap_ (read by Robolectric through test_config.properties).
set -e
T=target
mkdir -p $T/classes $T/generated-sources/r

res=(); pkgs=()
for a in $T/aar/*.aar; do
  x=${a%.aar}
  if [ ! -d "$x" ] || [ "$a" -nt "$x" ]; then
    rm -rf "$x" && unzip -qo "$a" -d "$x"
    find "$x/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} + 2>/dev/null || true
    for j in "$x"/classes.jar "$x"/libs/*.jar; do [ -f "$j" ] && unzip -qqo "$j" -d $T/classes -x 'module-info.class' 'META-INF/versions/*' 2>/dev/null || true; done
  fi
  [ -d "$x/res" ] && res+=(-S "$x/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && [ -d "$x/res" ] && pkgs+=("$p")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx com.synolor.arke | paste -sd:)
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  $( [ -d src/main/res ] && echo -S src/main/res ) "${res[@]}" \
  $( [ -d src/main/assets ] && echo -A src/main/assets ) \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "$extra"
