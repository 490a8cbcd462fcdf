#!/bin/bash
# Build step (generate-sources): unpacks the AARs that Maven copied to target/aars, puts their classes on the
# class path (target/classes, and target/test-classes for the test-scope ones), rewrites the three things in the
# libraries' resources that Debian's aapt v1 can't read, and makes R and target/resources.ap_ with aapt.
set -e
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f $FW ]; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res >/dev/null
fi
rm -rf $T/aar $T/aar-ids $T/generated-sources/r
mkdir -p $T/aar $T/aar-ids/res/values $T/classes $T/test-classes $T/generated-sources/r
libres=()
packages=()
for scope in compile test; do
  for f in $T/aars/$scope/*.aar; do
    [ -f "$f" ] || continue
    d=$T/aar/$(basename "$f" .aar)
    unzip -qo "$f" -d "$d"
    out=$T/classes; [ $scope = test ] && out=$T/test-classes
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$out"
    done
    [ $scope = compile ] || continue
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's/<id name=/<item type="id" name=/g' \
        -e 's/(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"/\1/g' \
        -e 's/<attr format="[^"]*" (name="android:)/<attr \1/g' {} +
      libres+=(-S "$d/res")
    fi
  done
done
# Every @+id/ used in library layouts and menus, declared once
{
  echo '<?xml version="1.0" encoding="utf-8"?>'
  echo '<resources>'
  grep -rhoE '@\+id/[A-Za-z0-9_]+' $T/aar/*/res 2>/dev/null | sed 's/@+id\///' | sort -u | sed 's/.*/  <item type="id" name="&"\/>/'
  echo '</resources>'
} > $T/aar-ids/res/values/ids.xml
extra=$(printf '%s:' "${packages[@]}")me.zhanghai.android.materialprogressbar
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt_args=(package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml
  -S src/main/res "${libres[@]}" -S $T/aar-ids/res "${assets[@]}" -I $FW --extra-packages "$extra")
# A check that the res writers can run at any time without touching the build's output
printf '#!/bin/bash\ncd %q\nmkdir -p /tmp/aapt-check/gen\naapt' "$PWD" > $T/aapt-check.sh
printf ' %q' "${aapt_args[@]}" -J /tmp/aapt-check/gen -F /tmp/aapt-check/resources.ap_ >> $T/aapt-check.sh
echo >> $T/aapt-check.sh
aapt "${aapt_args[@]}" -J $T/generated-sources/r -F $T/resources.ap_
# The class path for compiling single files by hand
echo "$PWD/$T/classes:$(cat $T/deps-cp.txt 2>/dev/null)" > $T/cp.txt
