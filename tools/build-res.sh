#!/bin/bash
# build-res.sh BASEDIR -- run by exec-maven-plugin in generate-sources, after maven-dependency-plugin copied
# the AARs to target/aars/main (compile+runtime) and target/aars/test (all, incl. test-only ones).
#  1. unpack every AAR; classes.jar (+ libs/*.jar) -> target/classes (main) or target/test-classes (test-only)
#  2. merge the libraries' manifests into the app's (tools/merge-manifest.py) -> target/AndroidManifest.xml
#  3. rewrite the AARs' res/ so Debian's aapt v1 accepts it (tools/res-sanitize.py)
#  4. aapt v1 against framework-res.apk (API 29) + a one-attribute apk adding android:attr/lStar (API 31):
#     app res (first -S wins) + AAR res -> target/generated-sources/r/**/R.java (app + every library package)
#     and target/resources.ap_ (resources.arsc + compiled XML)
#  5. target/test-classes/com/android/tools/test_config.properties: Robolectric's binary-resources input
#  6. target/src: links to the sources in the build (src/main/java and stubs/, less tools/not-in-build.txt);
#     R$id.java stays out of javac: its ids are pinned in the app res (target/res-app/values/pinned_ids.xml)
set -euo pipefail
B=$(cd "${1:-.}" && pwd); T=$B/target
FW=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f $FW ]; then
  if [ "$(id -u)" = 0 ] && command -v apt-get >/dev/null; then
    echo "build-res: apt-get install aapt android-framework-res" >&2
    mkdir -p $T
    (apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q aapt android-framework-res) >$T/apt.log 2>&1 \
      || { cat $T/apt.log >&2; exit 1; }
  else
    echo "build-res: needs Debian's aapt and android-framework-res (apt-get install aapt android-framework-res)" >&2; exit 1
  fi
fi
APP_MANIFEST=$B/src/main/AndroidManifest.xml; MANIFEST=$T/AndroidManifest.xml
PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $APP_MANIFEST | head -1)
X=$T/aar-x; GEN=$T/generated-sources/r
# library classes go into target/classes: start it afresh so that no class of an older version stays behind
rm -rf $X $GEN $T/fwext $T/classes $T/test-classes $T/src $T/res-app
mkdir -p $X $GEN $T/classes $T/test-classes/com/android/tools $T/fwext/res/values $T/src

for root in $B/src/main/java $B/stubs; do
  [ -d $root ] || continue
  (cd $root && find . -name '*.java' -o -name '*.kt') | sed 's|^\./||' | grep -vxF -f <(sed 's/#.*//; /^ *$/d' $B/tools/not-in-build.txt; echo 'com/velvilia/smartinvoice/R$id.java') |
  while read f; do mkdir -p $T/src/$(dirname $f); ln -s $root/$f $T/src/$f; done
done
cp -r $B/src/main/res $T/res-app
python3 - $B/src/main/java/com/velvilia/smartinvoice/'R$id.java' > $T/res-app/values/pinned_ids.xml <<'PY'
import re, sys
ids = re.findall(r'public static final int (\w+) = (\d+);', open(sys.argv[1]).read())
print('<resources>')
for n, v in ids: print('  <item type="id" name="%s"/><public type="id" name="%s" id="0x%x"/>' % (n, n, int(v)))
print('</resources>')
PY

RES=(); PKGS=()
unpack() {  # $1 = aar, $2 = where its classes go
  local d=$X/$(basename $1 .aar); mkdir -p $d; unzip -q -o $1 -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -q -o $j -d $2; done
  rm -f $2/module-info.class
  if [ -d $d/res ] && [ -n "$(ls -A $d/res)" ]; then
    RES+=($d/res); PKGS+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1))
  fi
}
for f in $T/aars/main/*.aar; do unpack $f $T/classes; done
for f in $T/aars/test/*.aar; do [ -e $T/aars/main/$(basename $f) ] || unpack $f $T/test-classes; done

python3 $B/tools/merge-manifest.py $APP_MANIFEST $MANIFEST $(ls $T/aars/main | sed "s|\.aar$|/AndroidManifest.xml|; s|^|$X/|")
[ ${#RES[@]} -gt 0 ] && python3 $B/tools/res-sanitize.py "${RES[@]}" >$T/res-sanitize.log

# androidx.core >= 1.7 declares <attr name="android:lStar"/> (API 31, id 0x01010647) in a declare-styleable
cat > $T/fwext/AndroidManifest.xml <<'EOF'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
EOF
cat > $T/fwext/res/values/public.xml <<'EOF'
<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>
EOF
aapt package -f -x -M $T/fwext/AndroidManifest.xml -S $T/fwext/res -F $T/fwext/fwext.apk

S=(); for r in "${RES[@]}"; do S+=(-S $r); done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | grep -vx "$PKG" | sort -u | paste -sd: -)
ASSETS=(); [ -d $B/src/main/assets ] && ASSETS=(-A $B/src/main/assets)
if ! aapt package -f -m --auto-add-overlay --max-res-version 30 \
     -M $MANIFEST -S $T/res-app "${S[@]}" "${ASSETS[@]}" \
     -I $FW -I $T/fwext/fwext.apk \
     -J $GEN --extra-packages "$EXTRA" --output-text-symbols $T \
     -F $T/resources.ap_ >$T/aapt.log 2>&1; then
  grep -v "ResourceType W\|nothing matches overlay\|no default translation" $T/aapt.log >&2; exit 1
fi

cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$MANIFEST
android_resource_apk=$T/resources.ap_
android_custom_package=$PKG
EOF
