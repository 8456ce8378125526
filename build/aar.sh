#!/bin/sh
# Unpacks the support library AARs, merges their classes into one jar and makes R with aapt.
set -e
T=target/aar
mkdir -p target/classes target/generated-sources/r
RES=""; PKGS=""
for a in $T/*.aar; do
  n=$(basename $a .aar); rm -rf $T/$n; mkdir -p $T/$n; (cd $T/$n && unzip -qo ../$n.aar)
  # unzip exits 11 when a jar has no META-INF to leave out
  if [ -f $T/$n/classes.jar ]; then (cd target/classes && unzip -qo ../aar/$n/classes.jar -x "META-INF/*") || [ $? -eq 11 ]; fi
  if [ -d $T/$n/res ] && [ -n "$(ls $T/$n/res)" ]; then
    RES="$RES -S $T/$n/res"
    PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $T/$n/AndroidManifest.xml | head -1)"
  fi
done
ASSETS=""; [ -d src/main/assets ] && ASSETS="-A src/main/assets"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES $ASSETS \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
  -F target/resources.ap_ --extra-packages ${PKGS#:}
