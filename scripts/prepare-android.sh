#!/usr/bin/env bash
# Prepares what the Maven build compiles against, before `mvn test` runs:
#  1. fetches the AARs listed in pom.xml (execution fetch-aars) and unpacks them under target/aar;
#  2. merges their classes.jar files into target/aar/aar-classes.jar (on the class paths);
#  3. compiles src/main/res with the AARs' res through Debian's aapt into R classes
#     (target/generated-sources/r) and a resource apk that Robolectric loads;
#  4. builds the native layer (src/main/cpp, stubs/cpp) into target/native.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target; A=$T/aar
mvn -B -q dependency:copy@fetch-aars
rm -rf "$A/unpacked" "$A/merged" && mkdir -p "$A/unpacked" "$A/merged"
pkgs=()
for f in "$A"/files/*.aar; do
  d=$A/unpacked/$(basename "$f" .aar); mkdir -p "$d"; unzip -q -o "$f" -d "$d"
  # this aapt rejects <id name="x"/> in values
  [ -f "$d/res/values/values.xml" ] && sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' "$d/res/values/values.xml"
  [ -f "$d/classes.jar" ] && (cd "$A/merged" && unzip -q -o "../../../$d/classes.jar" -x 'META-INF/*')
  p=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  # androidx.recyclerview has a hand-written R in the tree
  [ -d "$d/res" ] && [ "$p" != androidx.recyclerview ] && pkgs+=("$p")
done
rm -f "$A/aar-classes.jar"; (cd "$A/merged" && jar cf ../aar-classes.jar .)

# raw/default_soundfont: Debian's TimGM6mb General MIDI SoundFont, copied in, not committed
G=$T/res-generated; mkdir -p "$G/raw"
cp /usr/share/sounds/sf2/TimGM6mb.sf2 "$G/raw/default_soundfont.sf2"

R=$T/generated-sources/r; rm -rf "$R"; mkdir -p "$R"
res=(-S src/main/res -S "$G")
for d in "$A"/unpacked/*/; do [ -d "$d/res" ] && res+=(-S "$d/res"); done
extra=$(IFS=:; echo "${pkgs[*]}:net.raltenix.files_dialogs:net.raltenix.filedialog:net.raltenix.quit_confirm:net.raltenix.bluetooth_midi_scanner_activity")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$R" -F $T/resources.ap_ --extra-packages "$extra"

mkdir -p $T/test-config/com/android/tools $T/assets
cat > $T/test-config/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_merged_assets=$PWD/$T/assets
android_custom_package=net.raltenix.soundfont_drum_machine
P

# native layer into target/native (on java.library.path, see surefire's argLine): the app's JNI
# library midisynth (src/main/cpp) on Debian's FluidSynth, the JNI part of the Vorbis replacement
# in stubs/ on Debian's libvorbisenc, and a link to Debian's libfluidsynth.so, which
# System.loadLibrary("fluidsynth") looks for
N=$T/native; rm -rf "$N"; mkdir -p "$N"
J=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")/include
cc=(gcc -shared -fPIC -O2 -Wall -I"$J" -I"$J/linux")
"${cc[@]}" -o "$N/libmidisynth.so" src/main/cpp/*.c -lfluidsynth
"${cc[@]}" -o "$N/libvorbisfileoutputstream.so" stubs/cpp/*.c -lvorbisenc -lvorbis -logg
ln -s "/usr/lib/$(gcc -dumpmachine)/libfluidsynth.so" "$N/libfluidsynth.so"
