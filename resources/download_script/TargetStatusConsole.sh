#!/bin/sh
# TargetStatusConsole.sh SERIAL [-silent] FIRMWARE: asks the board's Linux over SERIAL for the Cortex-M state.
# Exits 0 when no Linux shell answers, 1 state unknown, 2 offline, 3 running, 4 running FIRMWARE.
TTY=$1
[ "$2" = -silent ] && SILENT=1 && shift
. "$(dirname "$0")/SerialShell.sh"
open_tty || exit 0
run '(RP=/sys/class/remoteproc/remoteproc0; S=$(cat $RP/state); R=1; [ "$S" = offline ] && R=2; [ "$S" = running ] && R=3 && [ "$(cat $RP/firmware)" = '"$(q "$2")"' ] && R=4; exit $R)' 3
R=$?
[ $R = 255 ] && R=0
[ -n "$SILENT" ] || echo "Target status on $TTY: $R (0 Linux not booted, 1 unknown, 2 offline, 3 running, 4 running $2)"
exit $R
