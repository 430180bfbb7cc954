#!/usr/bin/env bash
# Resource step of the Maven build: unpacks the AARs that Maven copied to target/aar, puts their
# classes in target/classes, makes R and the resource table with aapt and tells Robolectric of it.
set -e
t=target c=target/classes
rm -rf $t/aars $t/gen && mkdir -p $t/aars $t/gen $c/com/android/tools
res=(-S src/main/res) pkgs=
for a in $t/aar/*.aar; do
  d=$t/aars/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $c
  if [ -d "$d/res" ]; then
    grep -rlZ '<id name=' "$d/res" | xargs -0r sed -i 's/<id name=/<item type="id" name=/g'
    res+=(-S "$d/res")
  fi
  [ -s "$d/R.txt" ] && pkgs+=:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" --extra-packages ${pkgs#:} \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/gen -F $t/app.apk
javac -nowarn -d $c $(find $t/gen -name R.java)
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/$t/app.apk" "$PWD/src/main/AndroidManifest.xml" \
  > $c/com/android/tools/test_config.properties
