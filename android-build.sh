#!/usr/bin/env bash
# Maven's generate-sources step for what Maven does not know of Android: puts the classes of the
# AARs and jars in target/deps on the class path, and links the app's, Capacitor's and the AARs'
# resources with Debian's aapt into target/app.ap_, writing the libraries' R classes.
set -euo pipefail
cd "$(dirname "$0")"
cap=node_modules/@capacitor/android/capacitor/src/main
gen=target/generated-sources/r
rm -rf target/aar $gen target/assets
mkdir -p target/aar target/classes target/test-classes $gen target/assets
res=(-S src/main/res -S $cap/res)
packages=com.getcapacitor.android
for f in target/deps/*; do
  name=$(basename "$f")
  if [[ $name == *.jar ]]; then unzip -qo "$f" -d target/classes; continue; fi
  dir=target/aar/${name%.aar}
  unzip -qo "$f" -d "$dir"
  # androidx.test:monitor comes with Robolectric and belongs to the tests only.
  if [[ $name == monitor-* ]]; then unzip -qo "$dir/classes.jar" -d target/test-classes; continue; fi
  unzip -qo "$dir/classes.jar" -d target/classes
  if [ -d "$dir/res" ]; then
    res+=(-S "$dir/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
  fi
done
# aapt v1 knows neither the short <id name="x"/> nor android:lStar (API 31): a local attribute
# stands in for lStar, and R gets its index under the name that androidx.core reads.
sed -i -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' \
  -e 's/<attr name="android:lStar"\/>/<attr name="lStarStandIn" format="float"\/>/g' target/aar/*/res/values/values.xml
cp -r $cap/assets/. target/assets/
aapt package -f -m --auto-add-overlay --no-version-vectors --non-constant-id \
  -M src/main/AndroidManifest.xml -A target/assets "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $gen --extra-packages "$packages" -F target/app.ap_
# The app keeps its own R.java, whose ids res/values/public.xml pins.
rm $gen/in/velvato/fieldsales/R.java
find $gen -name R.java -exec sed -i \
  's/^\( *public static int ColorStateListItem_\)lStarStandIn\( =.*\)$/&\n\1android_lStar\2/' {} +
