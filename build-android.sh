#!/usr/bin/env bash
# Builds under target/ what Maven can't: resources and assets, libespeak_jni.so, the stand-in
# server's keys, and the classes of androidx.test:monitor, the AAR at $1.
set -euo pipefail
T=target
mkdir -p $T/assets $T/jni
unzip -o -q "$1" classes.jar -d $T/monitor
aapt2 compile --dir src/main/res -o $T/res.zip
cp -r /usr/lib/*/espeak-ng-data $T/assets/
/usr/bin/python3 stubs/make_kokoro_model.py $T/assets/kokoro
aapt2 link -o $T/app.ap_ -I /usr/share/android-framework-res/framework-res.apk \
  --manifest src/main/AndroidManifest.xml $T/res.zip -A $T/assets
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" src/main/jni/espeak_jni.c \
  -lespeak-ng -o $T/jni/libespeak_jni.so
if [ ! -f $T/stub-trust.p12 ]; then
  keytool -genkeypair -keystore $T/stub-keys.p12 -storepass stubpass -alias server -keyalg RSA \
    -dname CN=aibot-server.example -ext SAN=dns:aibot-server.example -validity 3650
  keytool -exportcert -keystore $T/stub-keys.p12 -storepass stubpass -alias server -file $T/stub.crt
  keytool -importcert -noprompt -keystore $T/stub-trust.p12 -storepass stubpass -file $T/stub.crt
fi
