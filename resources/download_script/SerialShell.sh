# Sourced by the download scripts: runs commands in the board's Linux shell over the serial device $TTY
# at SPEED baud.
SPEED=115200

# duration FILE: the estimated seconds to send FILE: base64 (4/3 of the size), 10 bits a byte, plus 1 s.
duration() {
	echo $((($(wc -c < "$1") * 4 / 3 * 10 + SPEED - 1) / SPEED + 1))
}

# open_tty: raw line, a reader logging what the board sends, a Ctrl-C to clear its command line.
# run CMD [TIMEOUT [INPUT]]: the board runs CMD (fed INPUT, ended by Ctrl-D); returns CMD's exit status, or
# 255 when no end marker came within TIMEOUT seconds (default 5).
open_tty() {
	[ -c "$TTY" ] && stty $SPEED raw -echo < "$TTY" || return 1
	LOG=$(mktemp) N=0 CR=$(printf '\r')
	cat "$TTY" > "$LOG" 2> /dev/null &
	READER=$!
	trap 'kill $READER 2> /dev/null; rm -f "$LOG"' EXIT
	trap 'exit 1' HUP INT TERM
	exec 3> "$TTY"
	printf '\003' >&3
	sleep 0.3
}

# Waits for MARKER in the log (the board's echo of a command never holds it: it is sent split by quotes)
wait_for() {
	t=$(($2 * 10))
	until grep -q "$1" "$LOG"; do
		[ $t -gt 0 ] || return 1
		sleep 0.1
		t=$((t - 1))
	done
}

run() {
	N=$((N + 1))
	tag=$$x$N
	# The board echoes command lines but not the INPUT (stty echo also mends an interrupted transfer)
	[ -n "$3" ] && set -- "stty -echo; echo __RE\"\"ADY${tag}__; $1" "$2" "$3" || set -- "stty echo; $1" "$2"
	printf '%s; echo __E""ND%s__:$?\n' "$1" $tag >&3
	if [ -n "$3" ]; then
		wait_for "__READY${tag}__" "${2:-5}" || return 255
		cat "$3" >&3
		printf '\004' >&3
	fi
	wait_for "__END${tag}__:[0-9][0-9]*$CR" "${2:-5}" || return 255
	return $(sed -n "s/.*__END${tag}__:\([0-9]*\).*/\1/p" "$LOG")
}

# Single-quotes $1 for the board's shell
q() {
	printf "'%s'" "$(printf %s "$1" | sed "s/'/'\\\\''/g")"
}
