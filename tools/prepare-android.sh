#!/usr/bin/env bash
# Run by Maven in generate-sources (see pom.xml). Maven puts no AAR on a class path, so:
#  1. unpack the classes of every AAR (classes.jar and libs/*.jar) into target/classes, and those
#     of test-only AARs into target/test-classes;
#  2. compile the manifest and res/ (with the AARs' resources) with Debian's aapt into
#     target/resources.ap_ and the R classes into target/generated-sources/r;
#  3. tell Robolectric where the manifest and the compiled resources are.
set -euo pipefail
base=${1:-.}
cd "$base"
target=target
framework=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework missing: apt-get install -y android-framework-res" >&2; exit 1; }

unpack() { # $1 aar, $2 class output folder
  local aar=$1 out=$2 dir
  dir=$target/aar/unpacked/$(echo "${aar#$target/aar/*/}" | tr '/' '_')
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
  fi
  mkdir -p "$out"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
  echo "$dir"
}

res_args=()
packages=()
while IFS= read -r aar; do
  dir=$(unpack "$aar" "$target/classes")
  if [ -d "$dir/res" ] && [ -n "$(find "$dir/res" -type f -print -quit)" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done < <(find "$target/aar/main" -name '*.aar' | sort)

if [ -d "$target/aar/test" ]; then
  while IFS= read -r aar; do
    rel=${aar#$target/aar/test/}
    [ -f "$target/aar/main/$rel" ] && continue
    unpack "$aar" "$target/test-classes" >/dev/null
  done < <(find "$target/aar/test" -name '*.aar' | sort)
fi

mkdir -p "$target/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$framework" -J "$target/generated-sources/r" \
  ${extra:+--extra-packages "$extra"} \
  -F "$target/resources.ap_"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.ap_
android_custom_package=fendania.btcontrollereditor
EOF
