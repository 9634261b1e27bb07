#!/bin/bash
# Unzips each fetched AAR under $1/unpacked/<name>/ and its classes.jar (or each plain jar) into $1/classes.
# aapt here cannot read <id name=".."/> in AAR values: it is rewritten to <item type="id" name=".."/>.
set -e
target="$1"
rm -rf "$target/unpacked"
mkdir -p "$target/unpacked" "$target/classes"
for f in "$target"/aar/*; do
    name=$(basename "$f"); name="${name%.*}"
    case "$f" in
        *.aar)
            mkdir -p "$target/unpacked/$name"
            (cd "$target/unpacked/$name" && unzip -qo "$f")
            if [ -f "$target/unpacked/$name/classes.jar" ]; then
                (cd "$target/classes" && unzip -qo "$target/unpacked/$name/classes.jar" -x 'META-INF/*')
            fi
            if [ -d "$target/unpacked/$name/res/values" ]; then
                sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' "$target/unpacked/$name"/res/values*/*.xml
            fi ;;
        *.jar)
            (cd "$target/classes" && unzip -qo "$f" -x 'META-INF/*') ;;
    esac
done
