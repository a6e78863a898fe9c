#!/bin/sh
# ImgDownloadDuration.sh DIR/ NAME SERIAL: exits with the estimated seconds (1..255) that ImgDownloadScript.sh
# takes to send DIR/NAME over SERIAL (at the speed it sets on the line).
. "$(dirname "$0")/SerialShell.sh"
S=$(duration "${1%/}/$2" 2> /dev/null) || S=1
echo "Estimated transfer of ${1%/}/$2 over $3 at $SPEED baud: $S s"
exit $((S > 255 ? 255 : S))
