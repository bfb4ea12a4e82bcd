# Run by the build: AAR classes into target/classes, R from the resources (aapt knows API 29).
set -e
cd target
for aar in dependency/*.aar; do
  dir=${aar%.aar}
  unzip -qo "$aar" -d "$dir"
  unzip -qo "$dir/classes.jar" -d classes
  rm -rf "$dir"/res/*-v31
  sed -i -e '/android:lStar/d' -e 's/<id name=/<item type="id" name=/' "$dir"/res/values/values.xml || true
  [ -d "$dir/res" ] && res="$res -S $dir/res"
done
aapt package -f -m --auto-add-overlay -M ../AndroidManifest.xml -S ../res $res -J . -F app.ap_ \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages androidx.glance.appwidget:androidx.glance:androidx.core:androidx.work:androidx.startup
javac -d classes $(find androidx com -name R.java)
