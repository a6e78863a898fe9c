#!/bin/sh
# ImgDownloadScript.sh SERIAL DIR/ NAME DEST: sends DIR/NAME over SERIAL into DEST/lib/firmware/NAME on the board
# (base64 lines decoded by the board's busybox, then checked by md5sum). Exits 0 when the copy is there.
TTY=$1 FILE=${2%/}/$3 DIR=${4%/}/lib/firmware
[ -f "$FILE" ] || { echo "No such file: $FILE" >&2; exit 1; }
. "$(dirname "$0")/SerialShell.sh"
open_tty || { echo "Cannot open $TTY" >&2; exit 1; }
B64=$(mktemp)
trap 'kill $READER 2> /dev/null; rm -f "$LOG" "$B64"' EXIT
base64 "$FILE" > "$B64"
SUM=$(md5sum < "$FILE" | cut -c1-32)
PART=$(q "$DIR/.$3.part")
run "mkdir -p $(q "$DIR")" || { echo "No Linux shell answers on $TTY" >&2; exit 1; }
run "base64 -d > $PART; stty echo; [ \"\$(md5sum < $PART | cut -c1-32)\" = $SUM ] && mv $PART $(q "$DIR/$3")" $(($(duration "$FILE") * 2 + 10)) "$B64"
R=$?
echo "Transfer of $FILE to $DIR on $TTY: $([ $R = 0 ] && echo done || echo "failed ($R)")"
exit $R
