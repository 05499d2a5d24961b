#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that copy-dependencies left in
# target/aar, puts their classes on the class paths, links the app's and their resources with
# Debian's aapt into target/resources.ap_ and the R classes, and makes the stand-in notification
# hub's certificate and hosts file.
set -euo pipefail
T=target
R=$T/generated-sources/r
rm -rf "$T/aar/x" "$T/r-txt" "$R"
mkdir -p "$T/classes" "$T/test-classes" "$T/aar/x" "$T/aar/rtxt" "$T/r-txt" "$R"
res_args=()
for kind in main test; do
  dest=$T/classes
  [ "$kind" = test ] && dest=$T/test-classes
  for aar in "$T/aar/$kind"/*.aar; do
    d=$T/aar/x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"
    done
    if [ "$kind" = main ] && [ -d "$d/res" ]; then
      # aapt v1 rejects three forms that these AARs use: <id> in values, format= on android:
      # attributes of a styleable, and @id/ references to ids that are declared later.
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
        -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr name="\(android:[^"]*\)" format="[^"]*"#<attr name="\1"#g' \
        -e 's#<attr format="[^"]*" name="\(android:[^"]*\)"#<attr name="\1"#g' {} +
      find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
      res_args+=(-S "$d/res")
    fi
    if [ "$kind" = main ] && [ -s "$d/R.txt" ]; then
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
      cat "$d/R.txt" >> "$T/aar/rtxt/$pkg"
    fi
  done
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$R" --output-text-symbols "$T/r-txt" -F "$T/resources.ap_"

# One R class a library package, holding its own names with the app's final ids.
for f in "$T/aar/rtxt"/*; do
  pkg=$(basename "$f")
  mkdir -p "$R/${pkg//.//}"
  awk -v pkg="$pkg" '
    NR == FNR { final[$2 " " $3] = $0; next }
    ($2 " " $3) in final && !seen[$2 " " $3]++ {
      n = split(final[$2 " " $3], w, " ")
      value = w[4]; for (i = 5; i <= n; i++) value = value " " w[i]
      body[$2] = body[$2] "    public static final " w[1] " " w[3] " = " value ";\n"
    }
    END {
      print "package " pkg ";\n\npublic final class R {"
      for (type in body) print "  public static final class " type " {\n" body[type] "  }"
      print "}"
    }' "$T/r-txt/R.txt" "$f" > "$R/${pkg//.//}/R.java"
done

# The stand-in notification hub answers for the host of RegistrationIntentService's endpoint.
H=$T/hub
if [ ! -f "$H/truststore.jks" ]; then
  host=$(sed -n 's#.*Endpoint=sb://\([^/;]*\).*#\1#p' src/main/java/se/zenlevik/vardnadshavare/RegistrationIntentService.java)
  mkdir -p "$H"
  keytool -genkeypair -keystore "$H/keystore.jks" -storepass changeit -alias hub -keyalg RSA \
    -dname "CN=$host" -ext "SAN=dns:$host" -validity 3650
  keytool -exportcert -keystore "$H/keystore.jks" -storepass changeit -alias hub -file "$H/hub.cer"
  keytool -importcert -noprompt -keystore "$H/truststore.jks" -storepass changeit -alias hub \
    -file "$H/hub.cer"
  printf '127.0.0.1 %s localhost\n' "$host" > "$H/hosts"
fi
