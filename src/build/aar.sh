#!/bin/sh
# Run by exec-maven-plugin (generate-sources) in the project dir, after maven-dependency-plugin
# copied every AAR dependency to target/aar/<scope>/<groupId>.<artifactId>-<version>.aar.
# 1. unpacks each AAR once and puts its classes.jar (+ libs/*.jar) into target/classes
#    (test-scope AARs: target/test-classes), since Maven puts no AAR on a class path;
# 2. runs aapt: R.java for com.tencent.live and for every AAR that ships resources,
#    and the binary resource apk target/resources.ap_ that Robolectric loads.
set -eu
mkdir -p target/classes target/test-classes target/generated-sources/r
res=""; pkgs=""
for aar in target/aar/*/*.aar; do
  d=${aar%.aar}
  case "$d" in target/aar/test/*) out=target/test-classes ;; *) out=target/classes ;; esac
  if [ ! -d "$d" ]; then
    unzip -qo "$aar" -d "$d.tmp"
    for j in "$d.tmp"/classes.jar "$d.tmp"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$out"; fi
    done
    mv "$d.tmp" "$d"
  fi
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    res="$res -S $d/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "${pkgs#:}" -J target/generated-sources/r -F target/resources.ap_
