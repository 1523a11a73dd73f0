#!/bin/sh
# Run by Maven (exec-maven-plugin) at generate-sources, from the project directory (adapted from shared/trial-build).
# 1. Puts the classes of every AAR that maven-dependency-plugin copied to target/aar into target/classes
#    (javac, kotlinc and surefire all have target/classes on their class path).
# 2. Generates R.java and the binary resources apk (target/resources.ap_) with Debian's aapt.
set -e
T=target
mkdir -p $T/classes $T/generated-sources/r
for a in $T/aar/*.aar; do
  unzip -qo "$a" classes.jar -d $T/aar/tmp || continue   # an AAR may hold no classes.jar
  unzip -qn $T/aar/tmp/classes.jar -d $T/classes
  rm -r $T/aar/tmp
done
# Debian's framework-res predates the "microphone" foreground service type, so aapt gets the
# manifest without that attribute (Robolectric reads src/main/AndroidManifest.xml itself).
sed 's/ android:foregroundServiceType="[a-zA-Z|]*"//' src/main/AndroidManifest.xml > $T/AndroidManifest.xml
aapt package -f -m -M $T/AndroidManifest.xml -S src/main/res \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_
