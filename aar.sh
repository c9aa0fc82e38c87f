#!/bin/sh
# Build step (run by maven-antrun-plugin): puts each AAR's classes into target/classes, writes an R
# class per AAR from its R.txt (AARs ship none) and packages the app's resources with Debian's aapt.
set -e
out=target/classes
gen=target/generated-sources/r
mkdir -p "$out" "$gen"
id=$((0x7f010000))
for aar in "$@"; do
  unzip -qo "$aar" classes.jar -d target/aar && unzip -qo target/aar/classes.jar -d "$out" -x 'META-INF/*'
  rm -f target/aar/classes.jar
  pkg=$(unzip -p "$aar" AndroidManifest.xml | grep -o 'package="[^"]*"' | head -1 | cut -d'"' -f2)
  unzip -l "$aar" R.txt >/dev/null 2>&1 || continue
  file="$gen/$(echo "$pkg" | tr . _).kt"
  unzip -p "$aar" R.txt | awk -v pkg="$pkg" -v id="$id" '
    { types[$2] = 1; if ($1 == "int") line[$2] = line[$2] "        const val " $3 " = " ($2 == "styleable" ? $4 : id++) "\n";
      else { v = $0; sub(/^[^{]*\{/, "", v); sub(/\}.*/, "", v); line[$2] = line[$2] "        @JvmField val " $3 " = intArrayOf(" v ")\n" } }
    END { print "package " pkg "\n\nobject R {"; for (t in types) printf "    object %s {\n%s    }\n", t, line[t]; print "}"; print id > "/dev/stderr" }
  ' > "$file" 2> target/aar/next
  id=$(cat target/aar/next)
done
aapt package -f -M src/main/AndroidManifest.xml -S src/main/res \
  -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_
