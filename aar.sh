#!/bin/bash
# Called by Maven (antrun, generate-sources) from the project directory:
#   aar.sh FRAMEWORK_RES_APK JDK_HOME "MAIN_AARS" "TEST_AARS"      (AAR lists space-separated)
# 1. unpacks each AAR; its classes.jar (+ libs/*.jar) goes into target/classes (test AARs: target/test-classes)
# 2. patches the unpacked copy of each library's res for aapt v1 + API 29, then links app + library res once:
#    R.java for the app and for every library package (final ids) and target/resources.ap_ for Robolectric
set -euo pipefail
fw=$1 jdk=$2 t=target
rm -rf $t/aar $t/generated-sources/r; mkdir -p $t/aar $t/classes $t/test-classes $t/generated-sources/r
S=(); A=(); pkgs=(); [ ! -d src/main/assets ] || A=(-A src/main/assets)
patch_res() { # make AAPT2-era library resources acceptable to aapt v1 and the API 29 framework
  find "$1" -maxdepth 1 -regextype egrep -regex '.*-v(3[0-9]|[4-9][0-9])' -exec rm -r {} +  # res for API 30+
  find "$1" -name '*.xml' -print0 | xargs -0 -r perl -0pi -e '
    BEGIN { $v = shift; %m = (-f $v ? `cat $v` : "") =~ m{<macro name="([^"]+)">([^<]*)</macro>}g }
    1 while s{\@macro/([\w.]+)}{$m{$1}}g;                          # inline AAPT2 <macro>s ...
    s{\s*<macro name="[^"]+">[^<]*</macro>}{}g;                     # ... and drop them
    s{<id name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;      # <id> -> <item type="id">
    s{<dimen name="([^"]+)">([^<]*%)</dimen>}{<item name="$1" type="dimen" format="fraction">$2</item>}g;
    s{<attr format="[^"]*" name="android:}{<attr name="android:}g;  # no format on framework attrs
    s{<attr name="android:lStar"/>}{<attr name="android_lStar" format="float"/>}g; # API 31 attr -> app attr
    s{"\@id/}{"\@+id/}g unless $ARGV =~ m{/values[^/]*/};          # forward @id references
  ' "$1/values/values.xml"
}
unpack() { # $1 aar, $2 where its classes go
  local d=$t/aar/$(basename "$1" .aar)
  unzip -qo "$1" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ ! -f "$j" ] || unzip -qo "$j" -d "$2" -x 'META-INF/*'; done
  [ ! -d "$d/assets" ] || A+=(-A "$d/assets")
  if [ -s "$d/R.txt" ]; then  # library has resources: it gets an R class and its res is linked
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    [ ! -d "$d/res" ] || { patch_res "$d/res"; S+=(-S "$d/res"); }
  fi
}
for a in $(printf '%s\n' $3 | sort); do unpack "$a" $t/classes; done
for a in $(printf '%s\n' $4 | sort); do unpack "$a" $t/test-classes; done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" "${A[@]}" -I "$fw" \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" -J $t/generated-sources/r -F $t/resources.ap_
