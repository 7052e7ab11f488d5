#!/bin/bash
# Unpacks the AARs that Maven copied to target/aar (see pom.xml): their classes go to the class
# paths, their resources and packages to aapt, which makes R.java and target/resources.ap_.
set -e
cd "$(dirname "$0")/target"
res=() paquetes=()
for tipo in main test; do
  destino=classes; [ $tipo = test ] && destino=test-classes
  mkdir -p $destino
  for aar in aar/$tipo/*.aar; do
    [ -e "$aar" ] || continue
    d=${aar%.aar}; rm -rf "$d"; unzip -q -o "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -e "$jar" ] && unzip -q -o "$jar" -d $destino; done
    if [ $tipo = main ]; then
      [ -d "$d/res" ] && res+=(-S "$d/res")
      paquetes+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r \
  --extra-packages "$(IFS=:; echo "${paquetes[*]}")" -F resources.ap_
