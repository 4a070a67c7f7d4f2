#!/usr/bin/env bash
# Android build steps Maven lacks: puts the AARs' classes on the class path, makes R and
# resources.ap_ with Debian's aapt, and writes Robolectric's test_config.properties.
# Called by Maven at generate-sources: android.sh <project dir> <target dir>
set -euo pipefail
base=$1; target=$2; deps=$target/deps
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

for f in "$target"/android-libraries/*; do
  d=$deps/$(basename "${f%.*}")
  [ -d "$d" ] || { mkdir -p "$d" && (cd "$d" && unzip -qo "$f"); }
done

res=(-S "$base/src/main/res"); pkgs=()
for lib in "$deps"/*/; do
  lib=${lib%/}
  if [ -f "$lib/classes.jar" ]; then
    case "$lib" in
      *.monitor-*) (cd "$target/test-classes" && unzip -qo "$lib/classes.jar") ;;
      *) (cd "$target/classes" && unzip -qo "$lib/classes.jar") ;;
    esac
  fi
  [ -f "$lib/AndroidManifest.xml" ] || continue
  pkg=$(grep -o 'package="[^"]*"' "$lib/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  case "$lib" in *.monitor-*) continue ;; esac
  pkgs+=("$pkg")
  # design's resources clash with ViewPagerIndicator's attrs, and nothing uses them
  case "$lib" in *.design-*) continue ;; esac
  if [ -d "$lib/res" ] && [ -n "$(ls -A "$lib/res")" ]; then res+=(-S "$lib/res"); fi
done

extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -J "$target/generated-sources/r" \
  -M "$base/src/main/AndroidManifest.xml" -A "$base/src/main/assets" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.dalvatra.meiliwenhua
PROPS
