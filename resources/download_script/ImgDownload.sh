#!/bin/sh
# ImgDownload.sh SERIAL DIR/ NAME: sends DIR/NAME over SERIAL into /lib/firmware/NAME on the board.
exec sh "$(dirname "$0")/ImgDownloadScript.sh" "$1" "$2" "$3" /
