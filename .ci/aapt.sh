#!/bin/bash
# Unpacks the support library's AARs onto the class path and makes R and the resource table with aapt.
set -e
T=target
mkdir -p $T/classes $T/generated-sources/r
RES=(-S src/main/res); PKGS=()
for a in $T/aar/*.aar; do
  d=${a%.aar}; rm -rf $d; mkdir -p $d; unzip -qo $a -d $d
  if [ -f $d/classes.jar ]; then unzip -qo $d/classes.jar -d $T/classes -x 'META-INF/*' || [ $? -eq 11 ]; fi
  if [ -d $d/res ]; then RES+=(-S $d/res); PKGS+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)); fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${RES[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  --extra-packages $(IFS=:; echo "${PKGS[*]}") -F $T/resources.ap_
