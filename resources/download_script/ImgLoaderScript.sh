#!/bin/sh
# ImgLoaderScript.sh SERIAL DEST [NAME]: over SERIAL, stops the Cortex-M firmware, puts DEST/lib/firmware/NAME
# (default: the newest file there) into /lib/firmware and starts it with remoteproc. Exits 0 when it runs.
TTY=$1
. "$(dirname "$0")/SerialShell.sh"
open_tty || { echo "Cannot open $TTY" >&2; exit 1; }
W='for i in $(seq 25); do [ "$(cat $RP/state)" = $1 ] && return; sleep 0.2; done; return 1'
run "(RP=/sys/class/remoteproc/remoteproc0; w() { $W; }; cd $(q "${2%/}/lib/firmware") && F=$(q "$3") && "'F=${F:-$(ls -t | head -n 1)} && [ -f "$F" ] && { [ "$(cat $RP/state)" = offline ] || { echo stop > $RP/state; w offline; }; } && { [ /lib/firmware/"$F" -ef "$F" ] || cp "$F" /lib/firmware/; } && echo -n "$F" > $RP/firmware && echo start > $RP/state && w running)' 15
R=$?
echo "Start of the firmware on $TTY: $([ $R = 0 ] && echo running || echo "failed ($R)")"
exit $R
