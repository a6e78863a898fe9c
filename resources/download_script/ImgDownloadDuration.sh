#!/bin/sh
# ImgDownloadDuration.sh DIR/ NAME SERIAL: exits with the estimated seconds (1..255) that ImgDownloadScript.sh
# takes to send DIR/NAME over SERIAL: base64 (4/3 of the size), 10 bits a byte at the line's speed, plus 1 s.
SIZE=$(wc -c 2> /dev/null < "${1%/}/$2") || SIZE=0
SPEED=$(stty speed 2> /dev/null < "$3") || SPEED=115200
S=$(((SIZE * 4 / 3 * 10 + SPEED - 1) / SPEED + 1))
echo "Estimated transfer of ${1%/}/$2 over $3 at $SPEED baud: $S s"
exit $((S > 255 ? 255 : S))
