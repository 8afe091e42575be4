#!/bin/bash
# Run from the pom (generate-sources), after maven-dependency-plugin copied the AARs
# into target/aar (compile scope) and target/aar-test (test scope).
# (dependency:unpack-dependencies can't: "No such archiver: 'aar'".)
#  1. AAR classes.jar + libs/*.jar -> target/classes (resp. target/test-classes),
#     i.e. onto Maven's compile and test class paths.
#  2. aapt: R.java for the app and every library package that has resources,
#     plus target/app-resources.ap_ (resource APK) for Robolectric.
set -euo pipefail
T=target
FRAMEWORK_RES=/usr/share/android-framework-res/framework-res.apk

extract_classes() {  # $1 = aar dir, $2 = destination
  mkdir -p "$2"
  for j in "$1"/classes.jar "$1"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$2"
  done
  return 0
}

for f in "$T"/aar/*.aar "$T"/aar-test/*.aar; do
  [ -f "$f" ] && unzip -qo "$f" -d "${f%.aar}"
done

for aar in "$T"/aar-test/*/; do extract_classes "$aar" "$T/test-classes"; done

res_args=(); pkgs=()
for aar in "$T"/aar/*/; do
  extract_classes "$aar" "$T/classes"
  if [ -n "$(ls -A "$aar/res" 2>/dev/null)" ]; then
    res_args+=(-S "$aar/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
  fi
done

mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" \
  -A src/main/assets \
  -I "$FRAMEWORK_RES" \
  -J "$T/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -F "$T/app-resources.ap_"
