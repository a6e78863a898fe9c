#!/bin/sh
# Builds the plug-in and its stand-ins, assembles an Eclipse 4.39 IDE runtime from Maven Central and starts it.
#   ./run.sh start   opens the IDE workbench with the plug-in (under Xvfb when no DISPLAY is set)
#   ./run.sh test    runs the JUnit 5 tests inside that workbench, the board stand-in started for them;
#                    prints "N passed, N failed"
#   ./run.sh board start|stop   starts or stops the board stand-in (stubs/board/board.sh) with its SSH server
set -e
cd "$(dirname "$0")"
export JAVA_HOME="${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -n 1)}"
PATH="$JAVA_HOME/bin:$PATH"
MODE="${1:-start}"
RT="$PWD/target/runtime"
[ "$MODE" = board ] && [ -d plugin/target/plugins ] || mvn -B -q package
# The board stand-in's SSH server runs on these jars.
export BOARD_SSH_CP=$(ls "$PWD"/plugin/target/plugins/sshd-*.jar "$PWD"/plugin/target/plugins/slf4j-api-*.jar | paste -sd: -)
[ "$MODE" = board ] && exec stubs/board/board.sh "$2"
rm -rf "$RT/plugins" "$RT/configuration"
mkdir -p "$RT/plugins" "$RT/configuration" "$RT/wrap"
cp plugin/target/plugins/*.jar "$RT/plugins/"
# Jars that are not bundles, wrapped by bnd: "file-prefix symbolic-name version"
while read -r jar bsn version; do
	in=$(ls plugin/target/wrap/$jar-*.jar | head -n 1)
	printf 'Bundle-SymbolicName: %s\nBundle-Version: %s\nExport-Package: *;version=%s\nImport-Package: *;resolution:=optional\n' \
		"$bsn" "$version" "$version" > "$RT/wrap/$bsn.bnd"
	java -jar plugin/target/wrap/bnd.jar wrap -p "$RT/wrap/$bsn.bnd" -o "$RT/plugins/$bsn.jar" "$in"
done <<LIST
batik-css org.apache.batik.css 1.19.0
batik-util org.apache.batik.util 1.19.0
batik-i18n org.apache.batik.i18n 1.19.0
batik-constants org.apache.batik.constants 1.19.0
batik-shared-resources org.apache.batik.shared.resources 1.19.0
xmlgraphics-commons org.apache.xmlgraphics 2.10.0
xml-apis-ext org.w3c.css.sac 1.3.0
LIST
# The plug-in as a folder, so that its resources are real files and its scripts keep their run bit.
rm "$RT/plugins/com.st.stm32ide.mpu.debug-"*.jar 2>/dev/null || true
(mkdir "$RT/plugins/com.st.stm32ide.mpu.debug" && cd "$RT/plugins/com.st.stm32ide.mpu.debug" \
	&& unzip -q "$OLDPWD/plugin/target/com.st.stm32ide.mpu.debug-1.0.0.jar" && find . -name '*.sh' -exec chmod +x {} +)
[ "$MODE" = test ] && cp tests/target/com.st.stm32ide.mpu.debug.tests-*.jar "$RT/plugins/"
OSGI=$(ls "$RT"/plugins/org.eclipse.osgi-3*.jar)
LAUNCHER=$(ls "$RT"/plugins/org.eclipse.equinox.launcher-*.jar)
BUNDLES=$(for b in "$RT"/plugins/*; do
	case "$b" in
		"$OSGI") continue ;;
		*org.apache.felix.scr*|*org.eclipse.equinox.common*|*org.eclipse.equinox.event*) s=@2:start ;;
		*org.eclipse.core.runtime-*|*/com.st.stm32ide.mpu.debug) s=@start ;;
		*) s= ;;
	esac
	printf 'reference:file:%s%s,' "$b" "$s"
done)
cat > "$RT/configuration/config.ini" <<INI
osgi.bundles=${BUNDLES%,}
osgi.bundles.defaultStartLevel=4
eclipse.application=org.eclipse.ui.ide.workbench
osgi.instance.area.default=$RT/workspace
INI
set -- java -Dcom.st.stm32ide.mpu.debug.usbInetAddress="${BOARD_ADDR:-127.0.0.2}" -Dmpu.tests="$([ "$MODE" = test ] && echo "$RT/test-results.txt")" -Dosgi.framework="file:$OSGI" -jar "$LAUNCHER" \
	-configuration "$RT/configuration" -data "${WORKSPACE:-$RT/workspace}" -consoleLog
[ -n "$DISPLAY" ] || set -- xvfb-run -a -s "-screen 0 1280x1024x24" "$@"
if [ "$MODE" = test ]; then
	rm -f "$RT/test-results.txt"
	stubs/board/board.sh start
	trap 'stubs/board/board.sh stop' EXIT
	"$@" || true
	cat "$RT/test-results.txt"
	tail -n 1 "$RT/test-results.txt" | grep -q ' 0 failed$'
else
	exec "$@"
fi
